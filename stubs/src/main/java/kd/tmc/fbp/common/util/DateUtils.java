package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 资金框架替身：日期工具。 */
public class DateUtils {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** 按格式输出日期，日期为 null 时返回 null。 */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** 按格式解析日期，文本为空时返回 null，格式不对时抛出 IllegalArgumentException。 */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** 今天 00:00:00.000。 */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** 去掉时间部分（当天 00:00:00.000），null 原样返回。 */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** startOfDay 为 true 时取当天 00:00:00.000，否则取当天 23:59:59.999；null 原样返回。 */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        if (date == null) {
            return null;
        }
        if (startOfDay) {
            return truncateDate(date);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** 从 from 到 to 相差的整天数（按日期计，不计时间；to 早于 from 时为负）。 */
    public static int getDiffDays(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        long diff = truncateDate(to).getTime() - truncateDate(from).getTime();
        // 夏令时的日子不足或超过 24 小时，四舍五入到整天
        return (int) Math.round((double) diff / DAY_MILLIS);
    }

    /** n 天之后。 */
    public static Date getNextDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, n);
    }

    /** n 天之前。 */
    public static Date getLastDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, -n);
    }

    /** n 年之后。 */
    public static Date getNextYear(Date date, int n) {
        return add(date, Calendar.YEAR, n);
    }

    /** n 年之前。 */
    public static Date getLastYear(Date date, int n) {
        return add(date, Calendar.YEAR, -n);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
