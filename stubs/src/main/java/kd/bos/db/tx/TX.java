package kd.bos.db.tx;

/** 平台替身：事务；同一连接上嵌套，requiresNew/notSupported 以保存点实现。 */
public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle notSupported() {
        return new TXHandle();
    }
}
