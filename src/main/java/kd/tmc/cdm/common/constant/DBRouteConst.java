package kd.tmc.cdm.common.constant;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {

    /** 出纳 */
    public static final DBRoute cas = DBRoute.of("cas");
}
