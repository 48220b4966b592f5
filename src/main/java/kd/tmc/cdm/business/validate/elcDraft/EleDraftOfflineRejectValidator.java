/*
 * Validates drafts for the offline reject operation, adding row messages rather than throwing.
 * Each row is first checked against the sign notice rules, using the per-company checksignnotice
 * parameter of the cdm app. It is then checked for void and pending-sign status, read from note
 * and circulation status for new ECDS drafts and from the bill status flag otherwise. A voided
 * draft skips the remaining checks. Otherwise a sent-back draft, or one with a non-empty trade
 * type, is rejected.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

import org.apache.commons.lang3.StringUtils;

public class EleDraftOfflineRejectValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> fields = new ArrayList<>();
        fields.add("basedraftbillno");
        fields.add("sourcebillid");
        fields.add("ticketstatus");
        fields.add("backflag");
        fields.add("ebstatus");
        fields.add("datasource");
        fields.add("opstatus");
        fields.add("tradetype");
        fields.add("notestatus");
        fields.add("cirstatus");
        fields.add("grdbag");
        fields.add("subrange");
        fields.add("signopinion");
        fields.add("signnoticebill");
        return fields;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Resolved once per call because the app id is the same for every row; it keys the
        // parameter lookup below.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ticketStatus = dataEntity.getString("ticketstatus");
            String noteStatus = dataEntity.getString("notestatus"); /*票据状态*/
            String cirStatus = dataEntity.getString("cirstatus"); /*票据流转状态*/
            String subRange = dataEntity.getString("subrange"); /*票据子介质*/
            // Read per row because the parameter is set per company. The cast unboxes the result,
            // so a null parameter value would throw NullPointerException.
            boolean checkSignNotice = (boolean)TmcParameterHelper.getAppParameter(appId, dataEntity.getDynamicObject("company").getLong("id"), "checksignnotice");
            //存在签收通知单但尚未填写签收意见时，不允许操作
            String signOpinion = dataEntity.getString("signopinion");
            String signNoticeBill =  dataEntity.getString("signnoticebill");
            // When the parameter is on, a row with a sign notice bill but a blank opinion also
            // fails the next check, since a blank opinion is not REJECT, and so collects two
            // messages.
            if(StringUtils.isNotEmpty(signNoticeBill) && StringUtils.isEmpty(signOpinion)){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("未完成通知认领的待签收票据不能操作签收或拒收。", "EleDraftHandleSignInValidator_7", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            }
            //启用了签收通知单参数，但是签收意见不是拒收的情况，也不允许拒收
            if(checkSignNotice && !SignOpinionEnum.REJECT.getValue().equals(signOpinion)){
                // Uses the addMessage overload without an ErrorLevel, unlike the other checks in
                // this method.
                this.addMessage(extendedDataEntity, ResManager.loadKDString("系统参数控制签收通知单同意拒收时才能拒收票据", "EleDraftHandleSignInValidator_8", "tmc-cdm-business", new Object[0]));
            }
            if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
                // Both conditions must hold to count as voided. A new ECDS draft with note status
                // CS05 but another circulation status is not caught here and goes on to the
                // back-flag checks.
                if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作", "EleDraftOfflineSignInValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                    // Skips the back-flag and trade type checks, so a voided draft carries only
                    // this status message.
                    continue ;
                }
            }else {
                if (EleDraftBillStatusEnum.DESTROY.getValue().equals(ticketStatus)) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作", "EleDraftOfflineSignInValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                    continue ;
                }
                // Unlike the void check, a draft whose flag is not wait still falls through to the
                // back-flag checks and may collect several messages.
                if (!"wait".equals(EleDraftBillStatusEnum.getFlag(ticketStatus))) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("非待签收电票状态", "EleDraftOfflineRejectValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                }
            }
            String isBack = dataEntity.getString("backflag");
            // backflag is compared as the string "1". The trade type check only runs when the
            // draft has not been sent back.
            if ("1".equals(isBack)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作", "EleDraftOfflineSignInValidator_2", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            }else {
                String tradeType = dataEntity.getString("tradetype");
                if(StringUtils.isNotEmpty(tradeType)){
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收", "EleDraftHandleSignInValidator_6", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                }
            }
        }

    }
}
