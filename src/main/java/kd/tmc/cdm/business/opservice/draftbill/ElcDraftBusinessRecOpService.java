/*
 * Sends the selected drafts to the bank service under one operation type and reports back per
 * draft. callBank returns a result per draft. Each ERROR or ROLLBACK result for a draft in this
 * batch becomes an error labelled with its bill number and marks the whole operation unsuccessful.
 * The operation type comes from the constructor, or failing that from the opType operation
 * variable; subclasses replace only the bank call.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 电票收票业务操作（签收、背书、贴现、质押、提示付款、保证、撤销、不得转让撤销）：把电票提交银行，
 * 银行的受理结果回写电票（交易结果由更新操作结果取回），银行未受理或拒绝的电票带回操作结果
 */
public class ElcDraftBusinessRecOpService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ElcDraftBusinessRecOpService.class);

    /**
     * Once read from the operation variable, it stays set on this instance for later process
     * calls.
     */
    private String opType;

    public ElcDraftBusinessRecOpService(String opType) {
        this.opType = opType;
    }

    public ElcDraftBusinessRecOpService() {
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // A constructor value wins; the no-arg constructor leaves it null so the variable is used.
        if (StringUtils.isEmpty(opType)) {
            opType = getOperationVariable().get("opType");
        }
        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
        logger.info("{}.process opType = {},ids = {}", getClass().getSimpleName(), opType, ids);
        List<NoteResult> results = callBank(ids);
        // Maps draft id to bill number, both to keep results to this batch and to label the
        // messages.
        Map<Long, String> billNos = new HashMap<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            billNos.put(data.getLong("id"), data.getString("billno"));
        }
        for (NoteResult result : results) {
            // 只报本次操作的电票（同步按批次，同批的其他电票也有结果）中失败或未送达银行的
            boolean failed = result.getStatusCode() == EBResultStatusCode.ERROR || result.getStatusCode() == EBResultStatusCode.ROLLBACK;
            if (failed && billNos.containsKey(result.getBillId())) {
                String msg = String.format(ResManager.loadKDString("票据%1$s：%2$s", "ElcDraftBusinessRecOpService_0", "tmc-cdm-business"),
                        billNos.get(result.getBillId()), result.getErrMsg());
                operationResult.addErrorInfo(new OperateErrorInfo(result.getBillId(), msg, ErrorLevel.Error));
                // One failure marks the whole operation unsuccessful, while the other drafts'
                // failures are still added.
                operationResult.setSuccess(false);
            }
        }
    }

    /** 把电票提交银行，返回每张电票的结果 */
    protected List<NoteResult> callBank(List<Long> ids) {
        // Submits all ids in one call under the current opType.
        return EBServiceFacadeFactory.getBankService().draftBillOp(opType, ids);
    }
}
