package kd.bos.ext.fi.ai;

/** 平台替身：财务数据检查项；控制台 task 命令调用 execute。 */
public interface FIDataCheckTask {
    boolean execute();
}
