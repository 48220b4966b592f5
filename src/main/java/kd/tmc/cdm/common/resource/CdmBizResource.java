/*
 * Returns the localized user messages of the commercial draft module. Each message is loaded
 * through ResManager.loadKDString with its own CdmBizResource_n key in the tmc-cdm-common project.
 * The methods are instance methods and the class holds no state. Texts containing %s are templates
 * the caller fills with String.format; getZeroAmount fills its own template, and
 * getOccupyMessageTipBySourceType picks one by document type.
 */
package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 商业汇票业务提示信息
 */
public class CdmBizResource {

    // 应付票据
    public String getExistsDraftBillNo() {
        // Fixed text with no placeholder; each call looks it up again by key, and nothing is
        // cached in this class.
        return ResManager.loadKDString("票据号码已存在，请修改。", "CdmBizResource_1", "tmc-cdm-common");
    }

    public String getMustInputDraftBillNo() {
        // Key numbers rise in method order from CdmBizResource_1, so a new message needs an unused
        // number.
        return ResManager.loadKDString("非电子票据的票据号码必填。", "CdmBizResource_2", "tmc-cdm-common");
    }

    public String getAmount() {
        // No placeholder, so the maximum amount is not part of the text.
        return ResManager.loadKDString("票据金额超出票据类型的最大金额。", "CdmBizResource_3", "tmc-cdm-common");
    }

    public String getBatchAmount() {
        // Same check as getAmount, but for an apply-bill detail row and under its own key.
        return ResManager.loadKDString("开票申请明细金额超出票据类型的最大金额。", "CdmBizResource_4", "tmc-cdm-common");
    }

    public String getCurrencyNotEqual() {
        return ResManager.loadKDString("票据币别与支票币别不一致。", "CdmBizResource_5", "tmc-cdm-common");
    }

    public String getPayStatausCheck() {
        // Plain message returned as is; no formatting needed.
        return ResManager.loadKDString("付款单为暂存或已提交状态，不允许保存。", "CdmBizResource_6", "tmc-cdm-common");
    }

    public String getTipPayDraft() {
        return ResManager.loadKDString("付款单已关联其他应付票据。", "CdmBizResource_7", "tmc-cdm-common");
    }

    public String getApplyAmountWrong() {
        // Has one %s for the application amount, e.g. String.format(text, "1000.00").
        return ResManager.loadKDString("票据金额与开票申请金额%s不一致。", "CdmBizResource_8", "tmc-cdm-common");
    }

    public String getSubPayAmountWrong() {
        // One %s, for the pay bill's actual amount.
        return ResManager.loadKDString("票据金额与付款单实付金额%s不一致。", "CdmBizResource_9", "tmc-cdm-common");
    }

    public String getPbBillnof7Check() {
        // One %s inside the quotes, for the cheque number.
        return ResManager.loadKDString("支票“%s”已被使用，请选择空白支票。", "CdmBizResource_10", "tmc-cdm-common");
    }

    public String getTipSumbtiCheck() {
        // Two %s: the draft number, then the failure reason, filled in that order.
        return ResManager.loadKDString("票据“%s”支票填写失败：%s", "CdmBizResource_11", "tmc-cdm-common");
    }

    public String getMustInputDrawerBankNo() {
        // The three bank-number messages differ only in the party they name, and each has its own
        // key.
        return ResManager.loadKDString("出票人开户行行号必填。", "CdmBizResource_12", "tmc-cdm-common");
    }

    public String getMustInputReceiverBankNo() {
        return ResManager.loadKDString("收款人开户行行号必填。", "CdmBizResource_13", "tmc-cdm-common");
    }

    public String getMustInputAccepterBankNo() {
        return ResManager.loadKDString("承兑人开户行行号必填。", "CdmBizResource_14", "tmc-cdm-common");
    }

    public String getMustInputAccepterAccount() {
        // No placeholder; the text names the electronic-draft case itself.
        return ResManager.loadKDString("电子票据的承兑人账号必填。", "CdmBizResource_15", "tmc-cdm-common");
    }

    // 应付票据交易
    public String getRbTradeStausCheck() {
        // Plain text; no arguments are expected.
        return ResManager.loadKDString("单据状态必须为已审核。", "CdmBizResource_16", "tmc-cdm-common");
    }

    public String getDraftBillTranStatusWrong() {
        return ResManager.loadKDString("票据交易状态必须为交易成功。", "CdmBizResource_17", "tmc-cdm-common");
    }

    public String getLockAmountTradeCheck() {
        // No placeholder, so the locked amount is not shown.
        return ResManager.loadKDString("票据存在锁定金额，不能进行该业务处理。", "CdmBizResource_18", "tmc-cdm-common");
    }

    public String getBillSettlementValidatorMsg() {
        return ResManager.loadKDString("电票处理中的票据不能进行该业务处理。", "CdmBizResource_19", "tmc-cdm-common");
    }

    public String getPayableBillTradeCheck() {
        // Plain text with no arguments.
        return ResManager.loadKDString("票据存在未付款的付款单，不能进行该业务处理。", "CdmBizResource_20", "tmc-cdm-common");
    }

    public String getPBTradeRemitCheck() {
        return ResManager.loadKDString("已解付的票据不能免缴。", "CdmBizResource_21", "tmc-cdm-common");
    }

    public String getPBTradeDraftBillStatusRemitCheck() {
        return ResManager.loadKDString("非已登记状态的票据不能免缴。", "CdmBizResource_22", "tmc-cdm-common");
    }

    public String getOnlyOneSelectedBillSplitValidatorMsg() {
        return ResManager.loadKDString("票据拆分只能选择一张票据。", "CdmBizResource_23", "tmc-cdm-common");
    }

    public String getPayableBillTradeSplitValidatorMsg() {
        // One sentence lists every split condition, with no placeholder, so no single failed
        // condition is named.
        return ResManager.loadKDString("只有票据状态为已登记、交易状态为交易成功、可拆分、子票据张数大于1且未被占用的票据才能拆分。", "CdmBizResource_24", "tmc-cdm-common");
    }

    // 应收票据
    public String getDraftBillNoCheck() {
        // No placeholder, so the duplicate number is not shown.
        return ResManager.loadKDString("票据号码重复，已存在相同票据号码的应收票据。", "CdmBizResource_25", "tmc-cdm-common");
    }

    public String getTipRecDrafts() {
        return ResManager.loadKDString("收款单已关联其他票据。", "CdmBizResource_26", "tmc-cdm-common");
    }

    public String getCasSubAmountWrong() {
        // One %s, for the actual receipt amount.
        return ResManager.loadKDString("票据金额与收款单实收金额%s不一致。", "CdmBizResource_27", "tmc-cdm-common");
    }

    public String getSubAmountWrong() {
        return ResManager.loadKDString("票据包金额不能小于子票包金额。", "CdmBizResource_28", "tmc-cdm-common");
    }

    public String getSubStartFlagWrong() {
        // Keys 29 and 30 hold the start-flag and end-flag messages, neither with a placeholder.
        return ResManager.loadKDString("子票区间起止标志不能为0。", "CdmBizResource_29", "tmc-cdm-common");
    }

    public String getSubEndFlagWrong() {
        return ResManager.loadKDString("子票区间截止标志不能为0。", "CdmBizResource_30", "tmc-cdm-common");
    }

    public String getIssuePromiseDateCheck() {
        // No placeholder, so neither date value appears in the text.
        return ResManager.loadKDString("出票人承诺日期必须在出票日期与票据到期日之间。", "CdmBizResource_31", "tmc-cdm-common");
    }

    public String getAcceptPromiseDateCheck() {
        return ResManager.loadKDString("承兑人承诺日期必须在出票日期与票据到期日之间。", "CdmBizResource_32", "tmc-cdm-common");
    }

    public String getIssueGradeExpireDateCheck() {
        return ResManager.loadKDString("出票人评级到期日不能早于出票日期。", "CdmBizResource_33", "tmc-cdm-common");
    }

    public String getPromiseGradeExpireDateCheck() {
        return ResManager.loadKDString("承兑人评级到期日不能早于出票日期。", "CdmBizResource_34", "tmc-cdm-common");
    }

    public String getBankAccountCheck() {
        // Plain text with no arguments.
        return ResManager.loadKDString("电子票据的托收账号必填。", "CdmBizResource_35", "tmc-cdm-common");
    }

    public String getRbSecondbillCheck() {
        return ResManager.loadKDString("票据收款人与公司不一致，请确认。", "CdmBizResource_36", "tmc-cdm-common");
    }

    public String getInPoolChangeBankAccountCheck() {
        return ResManager.loadKDString("已入池的票据不能修改银行账户。", "CdmBizResource_37", "tmc-cdm-common");
    }

    // 应收票据反审核
    public String getLockAmountCheck() {
        // No placeholder; the locked amount is not shown.
        return ResManager.loadKDString("存在锁定金额的票据不允许反审核。", "CdmBizResource_38", "tmc-cdm-common");
    }

    public String getRecDraftAllocationCheck() {
        return ResManager.loadKDString("票据调度生成的票据不允许反审核。", "CdmBizResource_39", "tmc-cdm-common");
    }

    public String getRbTradeUnauditCheck() {
        // One %s inside the quotes, for the draft number.
        return ResManager.loadKDString("票据“%s”已背书支付，不允许反审核。", "CdmBizResource_40", "tmc-cdm-common");
    }

    public String getBillPoolCheck() {
        return ResManager.loadKDString("已入池的票据不允许反审核。", "CdmBizResource_41", "tmc-cdm-common");
    }

    public String getSplitBillCheck() {
        return ResManager.loadKDString("拆分生成的票据不允许反审核。", "CdmBizResource_42", "tmc-cdm-common");
    }

    public String getEleReceiveBillUnAuditMsg() {
        return ResManager.loadKDString("电票处理中的票据不允许反审核。", "CdmBizResource_43", "tmc-cdm-common");
    }

    public String getBillLockCheck() {
        // One %s, for the draft number.
        return ResManager.loadKDString("票据“%s”已被收款单关联，不允许反审核。", "CdmBizResource_44", "tmc-cdm-common");
    }

    public String getTipUnAuditClaim() {
        // Plain text with no arguments.
        return ResManager.loadKDString("票据已发起收款认领通知，不允许反审核。", "CdmBizResource_45", "tmc-cdm-common");
    }

    // 应收票据交易
    public String getAviableAmountCheck() {
        // One %s for the draft number; the zero amount is in the wording itself.
        return ResManager.loadKDString("票据“%s”可用金额为0，不能进行业务处理。", "CdmBizResource_46", "tmc-cdm-common");
    }

    public String getPayInterestWrong() {
        return ResManager.loadKDString("票据已买方付息，不能重复付息。", "CdmBizResource_47", "tmc-cdm-common");
    }

    public String getRecTradeDraftBillStatusRemitCheck() {
        // No placeholder; both required states are written into the text.
        return ResManager.loadKDString("只有已背书且交易成功的票据才能买方付息。", "CdmBizResource_48", "tmc-cdm-common");
    }

    public String getDraftBillStatusWrong() {
        return ResManager.loadKDString("票据状态必须为已登记。", "CdmBizResource_49", "tmc-cdm-common");
    }

    public String getCannotSplitWrong() {
        return ResManager.loadKDString("票据不可拆分。", "CdmBizResource_50", "tmc-cdm-common");
    }

    public String getSubBillQuantityWrong() {
        return ResManager.loadKDString("子票据张数必须大于1。", "CdmBizResource_51", "tmc-cdm-common");
    }

    public String getRbTradeCompanyCheck() {
        // This message and the next three check that the selected drafts agree; none takes an
        // argument.
        return ResManager.loadKDString("所选票据的公司必须一致。", "CdmBizResource_52", "tmc-cdm-common");
    }

    public String getRbTradeCurrencyCheck() {
        return ResManager.loadKDString("所选票据的币别必须一致。", "CdmBizResource_53", "tmc-cdm-common");
    }

    public String getRbTradeDraftbillStatusCheck() {
        return ResManager.loadKDString("所选票据的票据状态必须一致。", "CdmBizResource_54", "tmc-cdm-common");
    }

    public String getRbTradeDelivernameCheck() {
        return ResManager.loadKDString("退票时所选票据的前手必须一致。", "CdmBizResource_55", "tmc-cdm-common");
    }

    public String getNoReFund() {
        // Plain text with no arguments.
        return ResManager.loadKDString("票据不满足退票条件，不允许退票。", "CdmBizResource_56", "tmc-cdm-common");
    }

    public String getDiscountTradeTranserCheck() {
        // This message and the next four each take one %s, the draft number, and name the status
        // required.
        return ResManager.loadKDString("票据“%s”不是已登记状态，不能贴现。", "CdmBizResource_57", "tmc-cdm-common");
    }

    public String getPledgeTradeTranserCheck() {
        return ResManager.loadKDString("票据“%s”不是已登记状态，不能质押。", "CdmBizResource_58", "tmc-cdm-common");
    }

    public String getMandatorTradeTranserCheck() {
        return ResManager.loadKDString("票据“%s”不是已登记状态，不能委托收款。", "CdmBizResource_59", "tmc-cdm-common");
    }

    public String getRlspledgeTradeTranserCheck() {
        return ResManager.loadKDString("票据“%s”不是已质押状态，不能质押解除。", "CdmBizResource_60", "tmc-cdm-common");
    }

    public String getRetrieveTradeTranserCheck() {
        return ResManager.loadKDString("票据“%s”不是已托管状态，不能托管解除。", "CdmBizResource_61", "tmc-cdm-common");
    }

    public String getRbTradeProcessCheck() {
        // General wording with one %s, the draft number.
        return ResManager.loadKDString("票据“%s”当前状态不能进行该业务处理。", "CdmBizResource_62", "tmc-cdm-common");
    }

    public String getRbTradeCollocatedCheck() {
        // One %s, for the draft number.
        return ResManager.loadKDString("票据“%s”已托管，只能进行转让或托管解除。", "CdmBizResource_63", "tmc-cdm-common");
    }

    public String getRbTradePledgedCheck() {
        return ResManager.loadKDString("票据“%s”已质押，只能进行质押解除或托收。", "CdmBizResource_64", "tmc-cdm-common");
    }

    public String getRbTradeReleaseCheck() {
        return ResManager.loadKDString("票据“%s”为已登记状态，不能质押解除或托管解除。", "CdmBizResource_65", "tmc-cdm-common");
    }

    public String getRefundTradeTranserCheck() {
        // One %s; a single text covers both the refund check and the payer-interest check.
        return ResManager.loadKDString("票据“%s”不是已背书状态，不能退票或买方付息。", "CdmBizResource_66", "tmc-cdm-common");
    }

    // 业务处理单
    public String getTipExistSourceBill() {
        // The trade bill messages through key 71 are plain texts with no placeholder.
        return ResManager.loadKDString("存在上游单据，不能删除。", "CdmBizResource_67", "tmc-cdm-common");
    }

    public String getTraDraftAllocationCheck() {
        return ResManager.loadKDString("票据调度产生的背书交易不能取消完成。", "CdmBizResource_68", "tmc-cdm-common");
    }

    public String getCancelTipExistTargetBill() {
        return ResManager.loadKDString("存在有效的下游单据，不允许取消完成。", "CdmBizResource_69", "tmc-cdm-common");
    }

    public String getTipNewBizHappen() {
        return ResManager.loadKDString("票据已发生新业务，不允许取消完成。", "CdmBizResource_70", "tmc-cdm-common");
    }

    public String getCancelSameDraftBillCheck() {
        return ResManager.loadKDString("已存在相同票据号码的已登记应收票据，不允许取消完成。", "CdmBizResource_71", "tmc-cdm-common");
    }

    /**
     * 开票申请明细金额为0
     * @param rowNo 行号（从1开始）
     */
    public String getZeroAmount(int rowNo) {
        // Fills the template itself instead of returning it: rowNo 3 puts 3 into the row position,
        // and %s accepts the int through boxing.
        return String.format(ResManager.loadKDString("开票申请明细第%s行金额不能为0。", "CdmBizResource_72", "tmc-cdm-common"), rowNo);
    }

    /**
     * 票据被占用提示（含一个票据编号占位符）
     * @param lockSourceBillType 占用票据的单据（locksourcebilltype）
     */
    public String getOccupyMessageTipBySourceType(String lockSourceBillType) {
        // Switching on a null String throws NullPointerException, so null becomes empty text and
        // falls to the default branch.
        if (lockSourceBillType == null) {
            lockSourceBillType = "";
        }
        switch (lockSourceBillType) {
            // Each case is an exact entity key, and the returned template still holds one %s for
            // the draft number.
            case "cdm_drafttradebill":
                return ResManager.loadKDString("票据“%s”已被业务处理单占用，不能进行该业务处理。", "CdmBizResource_73", "tmc-cdm-common");
            case "cdm_discount_apply":
                return ResManager.loadKDString("票据“%s”已被贴现申请单占用，不能进行该业务处理。", "CdmBizResource_74", "tmc-cdm-common");
            case "cdm_pledge_apply":
                return ResManager.loadKDString("票据“%s”已被质押申请单占用，不能进行该业务处理。", "CdmBizResource_75", "tmc-cdm-common");
            case "cas_paybill":
                return ResManager.loadKDString("票据“%s”已被付款单占用，不能进行该业务处理。", "CdmBizResource_76", "tmc-cdm-common");
            case "cas_recbill":
                return ResManager.loadKDString("票据“%s”已被收款单占用，不能进行该业务处理。", "CdmBizResource_77", "tmc-cdm-common");
            default:
                // Any other key, empty included, gets the general text under key 78.
                return ResManager.loadKDString("票据“%s”已被其他单据占用，不能进行该业务处理。", "CdmBizResource_78", "tmc-cdm-common");
        }
    }
}
