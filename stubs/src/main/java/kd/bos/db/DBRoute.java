package kd.bos.db;

/** 平台替身：数据库路由；替身只有一个库，路由只作标识。 */
public class DBRoute {
    public static final DBRoute basedata = of("basedata");

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
