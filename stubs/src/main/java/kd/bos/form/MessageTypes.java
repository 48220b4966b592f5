package kd.bos.form;

/** 平台替身：消息类型。 */
public enum MessageTypes {
    Default
}
