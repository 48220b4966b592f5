package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;

/** 平台替身：操作结果（成功主键、校验消息与操作错误）。 */
public class OperationResult implements IOperationResult {
    private boolean success = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<OperateErrorInfo> validateInfo = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();
    private final List<DynamicObject> targetDataEntities = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** 未设置消息时为全部错误消息。 */
    public String getMessage() {
        return message != null ? message
                : getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Always false in this stub, whatever the operation or its bills, so code here that branches
     * on signing never takes the signing path.
     */
    public boolean isNeedSign() {
        return false;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public List<OperateErrorInfo> getValidateInfo() {
        return validateInfo;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateInfo);
        all.addAll(allErrorInfo);
        return all;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** 下推操作生成的目标单（转换规则不保存时即未保存的目标单）。 */
    public List<DynamicObject> getTargetDataEntities() {
        return targetDataEntities;
    }
}
