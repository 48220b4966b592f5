/*
 * Writes bank data onto payable draft bills. queryUpdate rebuilds the face from a pre-issue query,
 * deriving the sub-range with paySubRange and the unique code as note number plus range; the
 * creator reuses it for new bills. Operation acceptance is delegated to the receivable updater.
 * syncUpdate runs the receivable sync first, then overlays the interface type and, once the bank
 * has assigned one, the note number and range. Each query writeback also looks up the account bank
 * and the currency in the database.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillUpdater;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;

/**
 * 付票电票（cdm_electronic_pay_deal）回写：预出票查询回写票面，出票登记的受理与同步结果回写交易状态
 */
public class EleDraftPayBillUpdater implements IEleDraftBillUpdater<DraftBillInfo, DraftRecBillNoteDetail, DraftBillSyncDetail> {

    private static final Log logger = LogFactory.getLog(EleDraftPayBillUpdater.class);
    /**
     * Stateless singleton; operateUpdate and syncUpdate also reach the receivable updater's
     * singleton.
     */
    private static final EleDraftPayBillUpdater INSTANCE = new EleDraftPayBillUpdater();

    private EleDraftPayBillUpdater() {
    }

    public static EleDraftPayBillUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * 查询回写票面：状态、金额、子票区间、出票人、承兑人、收款人、持票人与日期，查询类别（querydrafttype）保持不变
     */
    @Override
    public void queryUpdate(DynamicObject payBill, DraftBillInfo info, String connectNo, String bizSubType) {
        logger.info("EleDraftPayBillUpdater queryUpdate noteNo = {},connectNo = {},bizSubType = {}", info.getNoteNo(), connectNo, bizSubType);
        // Any value other than the NEW code, null included, is treated as the old interface.
        boolean isNew = EleDraftIsNewECDS.NEW.getValue().equals(info.getIsNewECDS());
        payBill.set("interfacetype", isNew ? EleDraftIsNewECDS.NEW.getValue() : EleDraftIsNewECDS.OLD.getValue());
        if (isNew) {
            EleDraftNoteStatusEnum noteStatus = EleDraftNoteStatusEnum.getByValue(info.getNoteStatus());
            // New-generation statuses unknown to the enum are stored as the raw bank value.
            payBill.set("notestatus", noteStatus == null ? info.getNoteStatus() : noteStatus.getValue());
            // Sets the circulation status and splittable flag; the subrange and locamt it writes
            // are overwritten just below.
            newEleInterfaceFields(payBill, info, null);
        } else {
            EleDraftBillStatusEnum ticketStatus = EleDraftBillStatusEnum.getByEbValue(info.getNoteStatus());
            // Old-interface statuses are mapped from the bank code to the local value, again
            // falling back to the raw value.
            payBill.set("ticketstatus", ticketStatus == null ? info.getNoteStatus() : ticketStatus.getValue());
        }
        payBill.set("subrange", paySubRange(info));
        // Example: note 123 with range 1-100050 gives 123-1-100050; an empty range leaves just the
        // note number.
        payBill.set("uniquecode", EmptyUtil.isEmpty(payBill.getString("subrange")) ? info.getNoteNo() : info.getNoteNo() + "-" + payBill.getString("subrange"));
        payBill.set("amount", info.getAmount());
        payBill.set("locamt", info.getAmount());
        payBill.set("drafttype", info.getDraftType());
        // Each query refresh resets the operation status to its initial value.
        payBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());
        payBill.set("modifytime", new Date());
        payBill.set("modifier", RequestContext.get().getCurrUserId());
        payBill.set("conectno", connectNo);
        payBill.set("applicantacctext", connectNo);
        DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,company,name",
                new QFilter[]{new QFilter("number", "=", connectNo)});
        // Company and account are set only when an account bank with this number exists, using the
        // first match; otherwise earlier values stay.
        if (accountBank.length > 0) {
            payBill.set("company", accountBank[0].getDynamicObject("company"));
            payBill.set("applicanttext", accountBank[0].getDynamicObject("company").getString("name"));
            payBill.set("draftaccount", accountBank[0]);
        }
        String bizDateStr = info.getApplicationDate();
        // Without an application date, the business date defaults to now.
        payBill.set("bizdate", EmptyUtil.isEmpty(bizDateStr) ? new Date() : DateFormatUtil.FormatDate(bizDateStr));
        payBill.set("bizcode", info.getBusinessCode());
        payBill.set("bankconsultno", info.getBankRefKey());
        payBill.set("bankrefdate", info.getBankRefDate());
        DynamicObjectCollection currency = QueryServiceHelper.query("bd_currency", "id,name", new QFilter[]{new QFilter("number", "=", info.getCurrency())});
        // A currency number with no match leaves currency unchanged.
        if (EmptyUtil.isNoEmpty(currency)) {
            payBill.set("currency", currency.get(0).getLong("id"));
            payBill.set("currencytext", currency.get(0).getString("name"));
        }
        payBill.set("issueticketdate", DateFormatUtil.FormatDate(info.getIssueDate()));
        payBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(info.getDueDate()));
        // The acceptance date is taken from the issue date.
        payBill.set("promisedate", DateFormatUtil.FormatDate(info.getIssueDate()));
        // EM01 means not transferable and maps to "0"; any other flag, null included, maps to "1".
        payBill.set("istransfer", "EM01".equals(info.getTransferFlag()) ? "0" : "1");
        // Anything but "1" is stored as "0".
        payBill.set("autoaccept", "1".equals(info.getAutoAccept()) ? "1" : "0");
        payBill.set("autoreceive", "1".equals(info.getAutoReceive()) ? "1" : "0");
        // 出票人
        payBill.set("issueticketertext", info.getDrawerAccName());
        payBill.set("issueticketacctext", info.getDrawerAccNo());
        payBill.set("issueticketbanktext", info.getDrawerBankName());
        payBill.set("issueticketbankno", info.getDrawerCnapsCode());
        // 承兑人
        payBill.set("promisertext", info.getAcceptorAccName());
        payBill.set("promiseracctext", info.getAcceptorAccNo());
        payBill.set("promiserbanktext", info.getAcceptorBankName());
        payBill.set("promiserbankno", info.getAcceptorCnapsCode());
        // 收款人
        payBill.set("collectionertext", info.getPayeeAccName());
        payBill.set("collectionacctext", info.getPayeeAccNo());
        payBill.set("collectionbanktext", info.getPayeeBankName());
        payBill.set("collectionbankno", info.getPayeeCnapsCode());
        // 持票人
        payBill.set("holderaccno", info.getHolderAccNo());
        payBill.set("holderbankname", info.getHolderBankName());
        payBill.set("holdercnapscode", info.getHolderCnapsCode());
        payBill.set("explain", info.getExplain());
        payBill.set("remark", info.getRemark());
    }

    /**
     * 出票登记等操作的受理结果，与收票电票相同
     */
    @Override
    public void operateUpdate(DynamicObject payBill, DraftRecBillNoteDetail operateDetail) {
        EleDraftBillUpdater.getInstance().operateUpdate(payBill, operateDetail);
    }

    /**
     * 同步回写：交易状态与票据状态同收票电票；出票登记后银行给出的票号与子票区间写回电票
     */
    @Override
    public void syncUpdate(DynamicObject payBill, DraftBillSyncDetail syncDetail) {
        // A null bill or detail makes the call a no-op.
        if (payBill == null || syncDetail == null) {
            return;
        }
        // Common status writeback runs first, so the payable-specific fields below take
        // precedence.
        EleDraftBillUpdater.getInstance().syncUpdate(payBill, syncDetail);
        payBill.set("interfacetype", EleDraftIsNewECDS.NEW.getValue().equals(syncDetail.getIsNewECDS()) ? EleDraftIsNewECDS.NEW.getValue() : EleDraftIsNewECDS.OLD.getValue());
        // Only a sync that returns a note number rewrites the number, range, splittable flag and
        // unique code.
        if (EmptyUtil.isNoEmpty(syncDetail.getBillNo())) {
            payBill.set("billno", syncDetail.getBillNo());
            String subRange = EleDraftHelper.tranSubRangeStyle(syncDetail.getSubRange());
            payBill.set("subrange", EmptyUtil.isEmpty(subRange) ? "0" : subRange);
            // The bill is splittable exactly when the bank gave a non-empty range.
            payBill.set("grdbag", EmptyUtil.isNoEmpty(subRange));
            payBill.set("uniquecode", EmptyUtil.isEmpty(subRange) ? syncDetail.getBillNo() : syncDetail.getBillNo() + "-" + subRange);
        }
    }

    /**
     * 付票电票的子票区间，与预出票查询比对本地电票的键一致：新一代票据无区间时按金额生成 1-金额×100，
     * 否则取起止子票号或银行给出的区间（都没有时为空）
     */
    static String paySubRange(DraftBillInfo info) {
        // True only when none of the range, start number and end number is present.
        boolean noRange = EmptyUtil.isEmpty(info.getSubRange()) && EmptyUtil.isEmpty(info.getStartNo()) && EmptyUtil.isEmpty(info.getEndNo());
        String subRange;
        // Example: amount 1000.50 on a new-generation bill whose splittable flag is not "0" gives
        // 1000.50×100 = 100050.00, trimmed to 1-100050; amount 1000 gives 1-100000.
        if (noRange && EmptyUtil.isNoEmpty(info.getAmount()) && !"0".equals(info.getGrdBag()) && EleDraftIsNewECDS.NEW.getValue().equals(info.getIsNewECDS())) {
            subRange = "1-" + new BigDecimal(info.getAmount()).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString();
        } else if (EmptyUtil.isEmpty(info.getSubRange()) && EmptyUtil.isNoEmpty(info.getStartNo()) && EmptyUtil.isNoEmpty(info.getEndNo())) {
            // With both ends known, the range is built from "start,end".
            subRange = EleDraftHelper.tranSubRangeStyle(String.join(",", info.getStartNo(), info.getEndNo()));
        } else {
            // Otherwise the bank range is converted, which also covers the case where every field
            // is empty.
            subRange = EleDraftHelper.tranSubRangeStyle(info.getSubRange());
        }
        return subRange;
    }
}
