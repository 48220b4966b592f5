package kd.bos.entity.operate.result;

/** 平台替身：一条操作或校验消息。 */
public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
