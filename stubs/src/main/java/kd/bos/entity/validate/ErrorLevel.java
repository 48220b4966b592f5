package kd.bos.entity.validate;

/** 平台替身：校验消息级别；Error 阻止该单据继续操作。 */
public enum ErrorLevel {
    Error, Warning
}
