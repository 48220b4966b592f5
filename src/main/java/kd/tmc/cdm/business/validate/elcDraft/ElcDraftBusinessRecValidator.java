/*
 * Validates receiving-side operations on electronic drafts, one data entity at a time: sign-in,
 * endorse, discount, pledge, presentment for payment, guarantee, revoke and non-transferable
 * revoke. validate settles the operation type once, runs the shared rules in check, and only if
 * they pass runs the operation's own rule method. Most rules branch on whether
 * EleDraftHelper.isNewECDs, given notestatus and subrange, reports the NEW system: NEW drafts are
 * judged by notestatus and cirstatus codes, others by ticketstatus. Most failures add a message
 * and return false, but noteCancle throws KDBizException, which ends the whole validate call.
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
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * 电票收票业务操作校验器
*/
public class ElcDraftBusinessRecValidator extends AbstractTmcBizOppValidator {

    /**
     * Operation code shared by all methods; when it is null or empty, validate fills it from the
     * option, and later calls on the same instance reuse that value.
     */
    private String opType;

    /**
     * Fixes the operation up front, so the option variable is never consulted.
     */
    public ElcDraftBusinessRecValidator(String opType) {
        this.opType = opType;
    }

    /**
     * Leaves opType null so that validate reads it from the option variable "opType".
     */
    public ElcDraftBusinessRecValidator () {
    }

    /**
     * 获取需要的字段
     * @return
     */
    @Override
    public List<String> getSelector() {
        // Fields loaded onto each data entity; every getString or getDynamicObject call below
        // reads one of these names.
        List<String> selector = new ArrayList();
        selector.add("datasource");
        selector.add("ticketstatus");
        selector.add("backflag");
        selector.add("ebstatus");
        selector.add("datasource");
        selector.add("opstatus");
        selector.add("company");
        selector.add("signopinion");
        selector.add("tradetype");
        selector.add("notestatus");
        selector.add("cirstatus");
        selector.add("subrange");
        selector.add("signnoticebill");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Resolved once before the loop, so every entity in the batch is validated against the
        // same operation.
        if (StringUtils.isEmpty(opType)){
            opType = getOption().getVariableValue("opType");
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // When check returns false it has already added the message, so the operation-specific
            // rules are skipped for that entity.
            if (!check(extendedDataEntity,opType)) {

            } else {
                // Operations without a case here, such as NOTESIGNINREJECT, are validated by check
                // alone.
                switch (ElcDraftBillOpEnum.getByValue(opType)) {
                    case NOTESIGNIN: {
                        if (!noteSignIn(extendedDataEntity)) {

                        }
                        break;
                    }
                    case NOTEENDORSE:
                    case NOTEDISCOUNT:
                    case PLEDGENOTE:
                    case PRESENTPAYMENT:
                    // These five operations share one status rule, and noteNorse uses opType to
                    // name the operation in its message.
                    case GUARANTEE: {
                        if (!noteNorse(extendedDataEntity)) {

                        }
                        break;
                    }

                    case NOTECANCLE: {
                        if (noteCancle(extendedDataEntity)) {

                        }
                        break;
                    }
                    case NONNEGOTIABLECANCLE: {
                            if (notTransferCancle(extendedDataEntity)){

                            }
                        break;
                    }
                }
            }
        }
    }

    /**
     * 签收校验
     * @param extendedDataEntity
     * @return
     */
    boolean noteSignIn(ExtendedDataEntity extendedDataEntity){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // checksignnotice is a cdm application parameter read for the draft's company, so the rule
        // can differ between companies.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        boolean checkSignNotice = (Boolean) TmcParameterHelper.getAppParameter(appId, dataEntity.getDynamicObject("company").getLong("id"),"checksignnotice");
        // 通知签收
        String signOpinion = dataEntity.getString("signopinion");
        // With the parameter on, the opinion must equal SIGN; an empty opinion or a REJECT opinion
        // both block sign-in.
        if (checkSignNotice && !SignOpinionEnum.SIGN.getValue().equals(signOpinion)) {
            addMessage(extendedDataEntity, ResManager.loadKDString("系统参数控制签收通知单同意签收时才能签收票据", "EleDraftBillHandleList_5", "tmc-cdm-formplugin",new Object[0]));
            return false;
        }

        //交易类型
        String tradeType = dataEntity.getString("tradetype");
        String ebStatus = dataEntity.getString("ebstatus");

        // 已有交易类型时，只有交易失败的票据才能再次签收
        if (StringUtils.isNotEmpty(tradeType)){
            // A non-empty tradetype means an operation was already sent, and sign-in may only be
            // retried after the bank reported failure (BANK_FAIL).
            if (!EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收", "EleDraftHandleSignInValidator_6", "tmc-cdm-business", new Object[0]),ErrorLevel.Error);
                return false;
            }
        }
        return true;
    }

    /**
     * 背书、贴现、质押、提示付款、保证
     * @param extendedDataEntity
     * @return
     */
    boolean noteNorse(ExtendedDataEntity extendedDataEntity){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        String ticketStatus = dataEntity.getString("ticketstatus");//票据状态
        String noteStatus = dataEntity.getString("notestatus");//票据状态
        String cirStatus = dataEntity.getString("cirstatus");//流通标识
        String opName = ElcDraftBillOpEnum.getByValue(opType).getName();//背书、贴现、质押
        String subRange = dataEntity.getString("subrange");
        // Only drafts outside the NEW system are restricted; a NEW draft passes with no status
        // check at all.
        if (!EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus,subRange))) {
            boolean have = ticketStatus.equals(EleDraftBillStatusEnum.INVOICESIGNED.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.RECITESIGNED.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue());
            if (!have) {
                // The operation name from ElcDraftBillOpEnum fills %s, so one message text serves
                // all five operations.
                String content = String.format(ResManager.loadKDString("只有背书已签收状态,提示收票已签收,质押解除已签收的票据才能 %s 操作。", "ElcDraftBusinessRecValidator_4",
                        "tmc-cdm-business", new Object[]{}), opName);
                addMessage(extendedDataEntity, content, ErrorLevel.Error);
                return false;
            }
        }

        return true;
    }

    /**
     * 票据撤销
     * @param extendedDataEntity
     * @return
     */
    boolean noteCancle(ExtendedDataEntity extendedDataEntity){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        String cirStatus = dataEntity.getString("cirstatus");
        String ebStatus = dataEntity.getString("ebstatus");
        String subRange = dataEntity.getString("subrange");
        String tradeType=dataEntity.getString("tradetype");

        // A tradetype equal to the revoke code means a revoke was already sent for this draft.
        if(ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)){
            addMessage(extendedDataEntity, ResManager.loadKDString("不允许多次点击撤销操作", "ElcDraftBusinessRecValidator_7",
                    "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
            return false;
        }

        // For NEW drafts the circulation flag must be TF0302, which the message calls locked.
        if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus,subRange))) {
            if (!EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)) {
                throw new KDBizException(ResManager.loadKDString("票据流通标识为“已锁定”才可以撤销。", "ElcDraftBusinessRecValidator_6",
                        "tmc-cdm-business", new Object[]{}));
            }
        } else {
            // For other drafts the ticket status must be one of the five pending-signature
            // statuses listed in the message.
            boolean have = ticketStatus.equals(EleDraftBillStatusEnum.RECITE.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.NOTEDISCOUNT.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.PLEDGE.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.ENSURE.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.RELEASEPLEDGE.getValue());
            if (!have) {
                throw new KDBizException(ResManager.loadKDString("只有背书待签收,买断式贴现待签收,质押待签收,保证待签收,质押解除待签收状态的票据才能撤销", "ElcDraftBusinessRecValidator_3",
                        "tmc-cdm-business", new Object[]{}));
            }
        }

        // ebstatus is tested against both BankReturnStatusEnum values and EbStatus names; anything
        // outside these five, for example a success status, blocks the revoke.
        if (!BankReturnStatusEnum.EB_PROCESSING.getValue().equals(ebStatus)
                && !BankReturnStatusEnum.BANK_PROCESSING.getValue().equals(ebStatus)
                && !BankReturnStatusEnum.BANK_UNKNOWN.getValue().equals(ebStatus)
                && !EbStatus.BANK_EXCEPTION.getName().equals(ebStatus)
                && !EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
            throw new KDBizException(ResManager.loadKDString("只有操作状态为银企处理中、银行处理中、交易失败或交易未确认可以操作撤销。", "ElcDraftBusinessRecValidator_5",
                    "tmc-cdm-business", new Object[]{}));
        }
        return true;
    }

    /**
     * 各业务操作的通用前置校验
     * @param extendedDataEntity
     * @param opType
     * @return
     */
    boolean check(ExtendedDataEntity extendedDataEntity, String opType){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        String ebStatus = dataEntity.getString("ebstatus");
        String isBack = dataEntity.getString("backflag");//是否打回
        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        String cirStatus = dataEntity.getString("cirstatus");
        String subRange = dataEntity.getString("subrange");

        String signNoticeBill = dataEntity.getString("signnoticebill");


        // For NEW drafts, voided means notestatus CS05 together with cirstatus TF0501; either code
        // on its own does not block.
        if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus,subRange))) {
            // 流通描述是作废的情况
            if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作", "ElcDraftBusinessPayValidator_10", "tmc-cdm-business",new Object[0]),ErrorLevel.Error);
                return false;
            }
        } else {
            //票据已作废则不能操作
            if (EleDraftBillStatusEnum.DESTROY.getValue().equals(ticketStatus)){
                addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作", "ElcDraftBusinessPayValidator_10", "tmc-cdm-business",new Object[0]),ErrorLevel.Error);
                return false;
            } else if(!ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(opType) && !("wait".equals(EleDraftBillStatusEnum.getFlag(ticketStatus)))){
                addMessage(extendedDataEntity, ResManager.loadKDString("非待签收电票状态","EleDraftHandleSignInValidator_0", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                return false;
            }
        }

        //已打回的票据不能进行业务操作
        if("1".equals(isBack)){
            addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作", "ElcDraftBusinessPayValidator_9", "tmc-cdm-business",new Object[0]),ErrorLevel.Error);
            return false;
        }

        // Revoke is exempt from this and the next two checks because noteCancle accepts these
        // in-progress statuses.
        if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(opType) && (EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || EbStatus.EB_PROCESSING.getName().equals(ebStatus))){
            addMessage(extendedDataEntity, ResManager.loadKDString("请先更新操作结果后再进行下次操作","ElcDraftBusinessPayValidator_4", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
            return false;
        }

        // BankReturnStatusEnum values get their own messages, separate from the EbStatus-name
        // check above.
        if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(opType) && BankReturnStatusEnum.EB_PROCESSING.getValue().equals(ebStatus)){
            addMessage(extendedDataEntity, ResManager.loadKDString("银企处理中状态不能重复操作", "EleDraftHandleSignInValidator_1", "tmc-cdm-business", new Object[0]),ErrorLevel.Error);
            return false;
        }

        if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(opType) && BankReturnStatusEnum.BANK_PROCESSING.getValue().equals(ebStatus)){
            addMessage(extendedDataEntity, ResManager.loadKDString("银行处理中状态不能重复操作", "EleDraftHandleSignInValidator_3", "tmc-cdm-business",new Object[0]),ErrorLevel.Error);
            return false;
        }
        String dataSource = dataEntity.getString("datasource");
        // Only sign-in and reject are blocked for non-bank data sources; other operations carry on
        // to the next rules.
        if (!"bank".equals(dataSource)){
            if ("notesignin".equals(opType)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("数据来源为非银企接口的请操作手工签收", "EleDraftHandleSignInValidator_4", "tmc-cdm-business", new Object[0]),ErrorLevel.Error);
                return false;
            } else if ("notesigninreject".equals(opType)){
                addMessage(extendedDataEntity, ResManager.loadKDString("请手动拒收数据来源为非银企业接口的数据。", "EleDraftHandleSignInValidator_5", "tmc-cdm-business", new Object[0]),ErrorLevel.Error);
                return false;
            }
        }

        //交易类型
        String tradeType = dataEntity.getString("tradetype");
        // 已有交易类型时，只有交易失败的票据才能拒收
        if (StringUtils.isNotEmpty(tradeType)){
            // Reject follows the same retry rule that noteSignIn applies to sign-in: with a
            // tradetype already set, only a BANK_FAIL draft may be rejected again.
            if ("notesigninreject".equals(opType)){
                if (!EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
                    addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收", "EleDraftHandleSignInValidator_6", "tmc-cdm-business", new Object[0]),ErrorLevel.Error);
                    return false;
                }
            }
        }

        String signOpinion = dataEntity.getString("signopinion");
        // A linked sign notice bill with no opinion yet means the notice claim is unfinished, so
        // neither sign-in nor reject may go ahead.
        if ((ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(opType) || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(opType))
                && StringUtils.isNotEmpty(signNoticeBill) && StringUtils.isEmpty(signOpinion) ) {
            addMessage(extendedDataEntity, ResManager.loadKDString("未完成通知认领的待签收票据不能操作签收或拒收。", "EleDraftHandleSignInValidator_7", "tmc-cdm-business", new Object[0]),ErrorLevel.Error);
            return false;
        }

        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        boolean checkSignNotice = (Boolean) TmcParameterHelper.getAppParameter(appId, dataEntity.getDynamicObject("company").getLong("id"),"checksignnotice");
        // 通知签收
        if (checkSignNotice && ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(opType) && !SignOpinionEnum.REJECT.getValue().equals(signOpinion)) {
            addMessage(extendedDataEntity, ResManager.loadKDString("系统参数控制签收通知单同意拒收时才能拒收票据", "EleDraftHandleSignInValidator_8", "tmc-cdm-business", new Object[0]));
            return false;
        }

        return true;
    }


    /**
     * Passes only when cirstatus is TF0303 (not transferable, per the message) and ebstatus is the
     * BANK_SUCCESS name; any other combination adds the message and returns false.
     */
    boolean notTransferCancle(ExtendedDataEntity extendedDataEntity){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        String cirStatus = dataEntity.getString("cirstatus");
        String ebStatus = dataEntity.getString("ebstatus");
        boolean isNotTransfer = EleDraftCirStatusEnum.TF0303.getValue().equals(cirStatus);
        boolean isSuccess = EbStatus.BANK_SUCCESS.getName().equals(ebStatus);
        if (isNotTransfer && isSuccess) {
            return true;
        }
        addMessage(extendedDataEntity, ResManager.loadKDString("只能对流通标识为不可转让且交易成功的数据撤销。", "ElcDraftBusinessRecValidator_8",
                "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
        return false;
    }
}
