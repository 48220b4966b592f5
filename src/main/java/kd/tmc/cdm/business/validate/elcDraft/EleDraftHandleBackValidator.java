/*
 * Decides whether each draft may be sent back, reporting problems as row messages without
 * throwing. A row already flagged as sent back, or whose trade type is the remit-accept operation,
 * gets a single error and no further checks. Other rows must show a failed or cancel state. Drafts
 * that EleDraftHelper.isNewECDs classes as new are tested against note and circulation status, and
 * the rest against the bill status enum. A separate check then requires cancel-type rows to have a
 * bank success or bank failure ebstatus.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票打回校验器
 */
public class EleDraftHandleBackValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> fields = new ArrayList<>();
        fields.add("basedraftbillno");
        fields.add("sourcebillid");
        fields.add("ticketstatus");
        fields.add("ebstatus");
        fields.add("backflag");
        fields.add("tradetype");
        fields.add("notestatus");
        fields.add("cirstatus");
        fields.add("grdbag");
        fields.add("subrange");
        return fields;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ticketStatus = dataEntity.getString("ticketstatus");
            String noteStatus = dataEntity.getString("notestatus");
            String cirStatus = dataEntity.getString("cirstatus");
            String subRange = dataEntity.getString("subrange");
            String ebStatus = dataEntity.getString("ebstatus");
            String tradeType = dataEntity.getString("tradetype");
            // The else-if chain means a row collects at most one of these first two messages and
            // then skips the status checks below.
            if (dataEntity.getBoolean("backflag")) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("不允许重复打回", "EleDraftHandleBackValidator_2", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            } else if (ElcDraftBillOpEnum.REMITACCEPT.getValue().equals(tradeType)) {
                this.addMessage(extendedDataEntity,
                        ResManager.loadKDString("提示承兑的票据不允许打回。", "EleDraftHandleBackValidator_3",
                                "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            } else {
                if(EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus,subRange))){
                    // An error is raised only when none of the listed conditions holds. Any one of
                    // a BANK_FAIL ebstatus, note status CS05, circulation status TF0501 or a
                    // cancel trade type is enough to pass, so CS05 alone suffices even when the
                    // circulation status differs.
                    if (!"BANK_FAIL".equals(ebStatus) && !EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus) && !EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus) && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                        this.addMessage(extendedDataEntity,
                                ResManager.loadKDString("仅允许打回如下条件的票据：1、操作类型为“撤销”且操作状态为“交易成功”的票据；2、操作类型不为“撤销”且操作状态为“交易失败”的票据。",
                                        "EleDraftHandleBackValidator_1", "tmc-cdm-business",
                                        new Object[0]), ErrorLevel.Error);
                    }
                }else{
                    // getByValue maps the stored status string to the enum so it can be compared
                    // with DESTROY. Old-style drafts pass when the ebstatus is BANK_FAIL, the bill
                    // is destroyed, or the trade type is cancel.
                    EleDraftBillStatusEnum ticStatusEnum = EleDraftBillStatusEnum.getByValue(ticketStatus);
                    if (!"BANK_FAIL".equals(ebStatus) && ticStatusEnum != EleDraftBillStatusEnum.DESTROY && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                        this.addMessage(extendedDataEntity,
                                ResManager.loadKDString("仅允许打回如下条件的票据：1、操作类型为“撤销”且操作状态为“交易成功”的票据；2、操作类型不为“撤销”且操作状态为“交易失败”的票据。",
                                        "EleDraftHandleBackValidator_1", "tmc-cdm-business",
                                        new Object[0]), ErrorLevel.Error);
                    }
                }
                // Runs after either branch, so a cancel row that passed above only because of its
                // trade type is still rejected here unless ebstatus is the bank success or bank
                // failure name. For example, a cancel row whose ebstatus is still pending gets
                // this message.
                if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus)&&!EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
                    this.addMessage(extendedDataEntity,
                            ResManager.loadKDString("仅允许打回如下条件的票据：1、操作类型为“撤销”且操作状态为“交易成功”的票据；2、操作类型不为“撤销”且操作状态为“交易失败”的票据。",
                                    "EleDraftHandleBackValidator_4", "tmc-cdm-business",
                                    new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
}
