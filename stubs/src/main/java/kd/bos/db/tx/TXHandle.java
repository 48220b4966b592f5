package kd.bos.db.tx;

import java.sql.Savepoint;

import kd.bos.host.Db;

/** 平台替身：事务句柄；未 markRollback 而关闭即提交（内层为释放保存点）。 */
public class TXHandle implements AutoCloseable {
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        this.savepoint = Db.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Db.end(savepoint, rollback);
        }
    }
}
