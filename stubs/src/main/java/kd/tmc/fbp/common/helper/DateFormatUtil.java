package kd.tmc.fbp.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 资金框架替身：银行日期文本解析（yyyyMMdd、yyyy-MM-dd，可带时间），空文本为 null。 */
public class DateFormatUtil {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd", "yyyyMMdd", "yyyy/MM/dd"};

    public static Date FormatDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        for (String pattern : PATTERNS) {
            if (pattern.length() != s.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(s);
            } catch (ParseException e) {
                // 换下一种格式
            }
        }
        throw new IllegalArgumentException("日期格式不对：" + text);
    }
}
