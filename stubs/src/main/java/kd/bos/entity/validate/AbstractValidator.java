package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/** 平台替身：操作校验器基类；操作引擎设置参数、操作键与单据后调用 validate()，收集每张单据的消息。 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private final List<Object[]> messages = new ArrayList<>();

    public void initialize(String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addMessage(ExtendedDataEntity row, String message, ErrorLevel level) {
        messages.add(new Object[]{row, new OperateErrorInfo(row.getBillPkId(), message, level)});
    }

    public void addMessage(ExtendedDataEntity row, String message) {
        addMessage(row, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity row, String message) {
        addMessage(row, message, ErrorLevel.Error);
    }

    /** 收集到的消息：{单据, 错误信息}。 */
    public List<Object[]> getMessages() {
        return messages;
    }
}
