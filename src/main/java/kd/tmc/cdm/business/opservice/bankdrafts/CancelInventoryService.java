/*
 * Reverses the cash-side records of a bank-draft inventory bill. Each bill's cash-side deposit and
 * receipt entries, and also its cash-side draft-issue and payment-audit entries when
 * ischeckpaybill is set, are replaced by new non-cash-side entries that point to the same drafts,
 * reloaded by id. getSelector names the bill fields and entry subfields that process reads.
 * process collects every draft record whose e_checkstatus it resets so they can be saved after the
 * bills. Receipt and payment-audit drafts get their status "A" on the new entry instead of on the
 * draft record.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CancelInventoryService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(CancelInventoryService.class);

    /**
     * Each entry collection is listed together with the subfield that process reads the draft
     * reference from, so each pair has to stay listed together.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        //银行票据盘点单
        selector.add("inventorydate");
        //组织
        selector.add("company");
        //银行账号
        selector.add("bankaccount");
        //币别
        selector.add("currency");
        //是否已核销付款单
        selector.add("ischeckpaybill");
        //是否按银行帐号盘点
        selector.add("isbybankaccount");
        //业务日期
        selector.add("bizdate");
        //盘点日期
        selector.add("inventorydate");

        //现金存入票据（非现金方）
        selector.add("bank_ncd_entryentity");
        selector.add("bank_ncd_entryentity.e_ncd_bankdraft");

        //现金存入票据（现金方）
        selector.add("bank_cd_entryentity");
        selector.add("bank_cd_entryentity.e_cd_bankdraft");

        //收票签收（非现金方）
        selector.add("rec_ncd_entryentity");
        selector.add("rec_ncd_entryentity.e_ncd_recdraft");
        selector.add("rec_ncd_entryentity.e_ncd_reccheckstatus");

        //收票签收（现金方）
        selector.add("rec_cd_entryentity");
        selector.add("rec_cd_entryentity.e_cd_recdraft");
        selector.add("rec_cd_entryentity.e_cd_reccheckstatus");

        //出票登记（非现金方）
        selector.add("bank_ncd_payentryentity");
        selector.add("bank_ncd_payentryentity.e_ncd_paybankdraft");

        //出票登记（现金方）
        selector.add("bank_cd_payentryentity");
        selector.add("bank_cd_payentryentity.e_cd_paybankdraft");

        //付票审核（现金方）
        selector.add("pay_cd_entryentity");
        selector.add("pay_cd_entryentity.e_cd_paydraft");
        selector.add("pay_cd_entryentity.e_cd_paycheckstatus");

        //付票审核（非现金方）
        selector.add("pay_ncd_entryentity");
        selector.add("pay_ncd_entryentity.e_ncd_paydraft");
        selector.add("pay_ncd_entryentity.e_ncd_paycheckstatus");
        return selector;
    }

    /**
     * Changes every bill in place, then saves all bills in one call and the collected draft
     * records in a second call; a bill with no cash-side entries is still saved, unchanged.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        //票据基础资料
        DynamicObjectType typeBankDataF7 = EntityMetadataCache.getDataEntityType("cdm_bankdraftdatasf7");

        // Two draft types are used: cdm_bankdraftdatasf7 for deposit and draft-issue entries,
        // whose loaded records get e_checkstatus reset and saved, and this one for receipt and
        // payment-audit entries, whose loaded records are only referenced from the new entries.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_draftbillf7");
        //需要更新的票据基础资料
        Set<DynamicObject> needUpdateBankDraftsSet = new HashSet<>(16);
        // ischeckpaybill is read once per bill and decides whether the payment half further down
        // runs at all.
        for (DynamicObject data : dataEntities) {
            //是否已核销付款单
            boolean ischeckPaybill = data.getBoolean("ischeckpaybill");
            //现金存入票据（现金方）
            DynamicObjectCollection bank_cd_entryentity = data.getDynamicObjectCollection("bank_cd_entryentity");
            //收票签收（现金方）
            DynamicObjectCollection rec_cd_entryentity = data.getDynamicObjectCollection("rec_cd_entryentity");

            // The block is skipped for an empty collection, so no load is made with an empty id
            // array and nothing is cleared.
            if (EmptyUtil.isNoEmpty(bank_cd_entryentity) && bank_cd_entryentity.size() > 0) {
                //现金存入票据（现金方）分录中的票据ID
                Set<Long> cd_bankDraftIdSet = bank_cd_entryentity.stream().map(e -> e.getDynamicObject("e_cd_bankdraft").getLong("id")).collect(Collectors.toSet());

                // The ids pass through a Set, so a draft referenced twice loads once: entries
                // pointing at drafts 11, 11 and 12 give ids {11, 12}, two loaded records and two
                // new non-cash entries.
                DynamicObject[] cdBankDraftsArr = BusinessDataServiceHelper.load(cd_bankDraftIdSet.toArray(), typeBankDataF7);

                //现金存入票据（非现金方）
                DynamicObjectCollection bank_ncd_entryentity = data.getDynamicObjectCollection("bank_ncd_entryentity");

                for (DynamicObject cdBankDraft : cdBankDraftsArr) {

                    // The new non-cash entry holds the freshly loaded record rather than the old
                    // entry's reference; the cash-side collection is cleared after the loop, so
                    // the move leaves no copy behind.
                    DynamicObject bank_ncd_entry = bank_ncd_entryentity.addNew();
                    bank_ncd_entry.set("e_ncd_bankdraft", cdBankDraft);

                    // Status "A" is written onto the draft record itself, which is not part of the
                    // bill, so it is persisted only by the second save at the end of process.
                    cdBankDraft.set("e_checkstatus", "A");
                    needUpdateBankDraftsSet.add(cdBankDraft);
                }
                //清空分录
                bank_cd_entryentity.clear();
            }

            // Same move for receipt entries, except the loaded drafts are not collected for
            // saving; the status "A" goes into the new entry's own e_ncd_reccheckstatus.
            if (EmptyUtil.isNoEmpty(rec_cd_entryentity) && rec_cd_entryentity.size() > 0) {

                //收票签收（现金方）分录中的票据ID
                Set<Long> cd_recDraftIdSet = rec_cd_entryentity.stream().map(e -> e.getDynamicObject("e_cd_recdraft").getLong("id")).collect(Collectors.toSet());

                DynamicObject[] cdRecDraftsArr = BusinessDataServiceHelper.load(cd_recDraftIdSet.toArray(), type);

                //收票签收（非现金方）
                DynamicObjectCollection rec_ncd_entryentity = data.getDynamicObjectCollection("rec_ncd_entryentity");

                for (DynamicObject cdBankDraft : cdRecDraftsArr) {
                    DynamicObject rec_ncd_entry = rec_ncd_entryentity.addNew();
                    rec_ncd_entry.set("e_ncd_recdraft", cdBankDraft);
                    rec_ncd_entry.set("e_ncd_reccheckstatus", "A");
                }
                //清空分录
                rec_cd_entryentity.clear();
            }


            // Draft-issue and payment-audit entries move only when the bill has ischeckpaybill
            // set; otherwise they stay on the cash side untouched.
            if (ischeckPaybill) {
                //出票登记（现金方）
                DynamicObjectCollection payBank_cd_entryentity = data.getDynamicObjectCollection("bank_cd_payentryentity");
                //付票审核（现金方）
                DynamicObjectCollection pay_cd_entryentity = data.getDynamicObjectCollection("pay_cd_entryentity");

                if (EmptyUtil.isNoEmpty(payBank_cd_entryentity) && payBank_cd_entryentity.size() > 0) {
                    //出票登记（现金方）分录中的票据ID
                    Set<Long> cd_payBankDraftIdSet = payBank_cd_entryentity.stream().map(e -> e.getDynamicObject("e_cd_paybankdraft").getLong("id")).collect(Collectors.toSet());

                    // Draft-issue drafts use the bank-draft type like the deposit block, so their
                    // e_checkstatus reset joins the same update set.
                    DynamicObject[] cdPayBankDraftsArr = BusinessDataServiceHelper.load(cd_payBankDraftIdSet.toArray(), typeBankDataF7);

                    //出票登记（非现金方）
                    DynamicObjectCollection bank_ncd_payEntryentity = data.getDynamicObjectCollection("bank_ncd_payentryentity");

                    for (DynamicObject cdPayBankDraft : cdPayBankDraftsArr) {
                        DynamicObject bank_ncd_entry = bank_ncd_payEntryentity.addNew();
                        bank_ncd_entry.set("e_ncd_paybankdraft", cdPayBankDraft);

                        cdPayBankDraft.set("e_checkstatus", "A");
                        needUpdateBankDraftsSet.add(cdPayBankDraft);
                    }
                    //清空分录
                    payBank_cd_entryentity.clear();
                }

                if (EmptyUtil.isNoEmpty(pay_cd_entryentity) && pay_cd_entryentity.size() > 0) {
                    //付票审核（现金方）分录中的票据ID
                    Set<Long> cd_payDraftIdSet = pay_cd_entryentity.stream().map(e -> e.getDynamicObject("e_cd_paydraft").getLong("id")).collect(Collectors.toSet());

                    DynamicObject[] cdPayDraftsArr = BusinessDataServiceHelper.load(cd_payDraftIdSet.toArray(), type);

                    //付票审核（非现金方）
                    DynamicObjectCollection pay_ncd_entryentity = data.getDynamicObjectCollection("pay_ncd_entryentity");

                    // Mirrors the receipt block: status "A" goes on e_ncd_paycheckstatus of the
                    // new entry, and the draft records themselves are not saved.
                    for (DynamicObject cdPayBankDraft : cdPayDraftsArr) {
                        DynamicObject pay_ncd_entry = pay_ncd_entryentity.addNew();
                        pay_ncd_entry.set("e_ncd_paydraft", cdPayBankDraft);
                        pay_ncd_entry.set("e_ncd_paycheckstatus", "A");
                    }
                    //清空分录
                    pay_cd_entryentity.clear();
                }
            }
        }
        // Persists the new non-cash entries and the emptied cash-side collections of all bills.
        SaveServiceHelper.save(dataEntities);

        // Skipped when no bill had deposit entries or eligible draft-issue entries, so no save is
        // issued for an empty array.
        if (EmptyUtil.isNoEmpty(needUpdateBankDraftsSet) && needUpdateBankDraftsSet.size() > 0) {
            SaveServiceHelper.save(needUpdateBankDraftsSet.toArray(new DynamicObject[0]));
        }
    }
}
