package kd.bos.entity.botp.plugin.args;

/** 平台替身：转换取源单数据前的事件参数。 */
public class AfterBuildQueryParemeterEventArgs {
}
