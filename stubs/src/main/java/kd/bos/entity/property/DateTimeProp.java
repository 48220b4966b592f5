package kd.bos.entity.property;

/** 平台替身：日期类属性（替身的元数据只产生 DateProp）。 */
public class DateTimeProp extends DateProp {
    public DateTimeProp(String name, String column) {
        super(name, column);
    }
}
