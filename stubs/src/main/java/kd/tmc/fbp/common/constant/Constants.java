package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/** 资金框架替身：通用常量。 */
public class Constants {
    /** 一百（百分比的基数，如默认授信占用比例 100%） */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
