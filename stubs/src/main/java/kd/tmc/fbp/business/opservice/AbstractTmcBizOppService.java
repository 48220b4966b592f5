package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.host.OpService;

/** 资金框架替身：单据操作服务模板；平台操作引擎依次调用各钩子，默认什么都不做。 */
public abstract class AbstractTmcBizOppService implements OpService {
    protected Map<String, String> operationVariable = new HashMap<>();
    protected OperationResult operationResult = new OperationResult();

    @Override
    public void initialize(OperateOption option, OperationResult result) {
        this.operationVariable = option.getVariables();
        this.operationResult = result;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult result) throws KDException {
    }
}
