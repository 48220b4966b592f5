package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** 资金框架替身：业务通用小工具。 */
public class TmcBusinessBaseHelper {

    /** 主键列表转为逗号分隔的文本（用于 SQL 的 in (…)），略过 null。 */
    public static String idListToString(List<Long> ids) {
        if (ids == null) {
            return "";
        }
        return ids.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(","));
    }
}
