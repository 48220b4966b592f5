package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/** 资金框架替身：资金云数据库路由。 */
public class DBRouteConst {
    /** 资金（tmc）库 */
    public static final DBRoute TMC = DBRoute.of("tmc");
}
