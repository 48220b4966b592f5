package kd.bos.logging;

/** 平台替身：日志接口，{} 占位符依次替换为参数。 */
public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void error(String msg);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
