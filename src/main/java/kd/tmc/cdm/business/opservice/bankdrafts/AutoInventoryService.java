/*
 * Matches drafts between the bank-side and company-side unchecked lists of each inventory record,
 * then moves matched pairs into the checked lists. A bank row and a company draft match when their
 * draft number and range are equal, joined as "number:range" after getSubRange normalizes the
 * range. The receive side (bank_ncd_entryentity against rec_ncd_entryentity) is always compared,
 * and the pay side only when ischeckpaybill is set. Changed inventory records, and the bank draft
 * data rows whose statuses were set, are gathered across all passed entities and saved in two
 * batches at the end of process.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

public class AutoInventoryService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(AutoInventoryService.class);

    /**
     * Lists the header fields and the entry fields, with their draft references, that process
     * reads; both the unchecked and the checked collections are loaded because process removes
     * rows from the unchecked ones and appends rows to the checked ones.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("inventorydate");
        selector.add("company");
        selector.add("bankaccount");
        selector.add("currency");
        selector.add("ischeckpaybill");
        selector.add("isbybankaccount");
        selector.add("bizdate");
        selector.add("inventorydate");
        //银行存票
        selector.add("bank_ncd_entryentity");
        selector.add("bank_ncd_entryentity.e_ncd_bankdraft");
        selector.add("bank_cd_entryentity");
        selector.add("bank_cd_entryentity.e_cd_bankdraft");
        //企业收票
        selector.add("rec_ncd_entryentity");
        selector.add("rec_ncd_entryentity.e_ncd_recdraft");
        selector.add("rec_ncd_entryentity.e_ncd_reccheckstatus");
        selector.add("rec_cd_entryentity");
        selector.add("rec_cd_entryentity.e_cd_recdraft");
        selector.add("rec_cd_entryentity.e_cd_reccheckstatus");
        //银行取票
        selector.add("bank_ncd_payentryentity");
        selector.add("bank_ncd_payentryentity.e_ncd_paybankdraft");
        selector.add("bank_cd_payentryentity");
        selector.add("bank_cd_payentryentity.e_cd_paybankdraft");
        //企业付票
        selector.add("pay_cd_entryentity");
        selector.add("pay_cd_entryentity.e_cd_paydraft");
        selector.add("pay_cd_entryentity.e_cd_paycheckstatus");
        selector.add("pay_ncd_entryentity");
        selector.add("pay_ncd_entryentity.e_ncd_paydraft");
        selector.add("pay_ncd_entryentity.e_ncd_paycheckstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Both entity types are resolved once and reused for every record: cdm_bankdraftdatasf7
        // for the bank-side draft data rows whose statuses get updated, and cdm_draftbillf7 for
        // loading the company draft bills that supply number and range.
        DynamicObjectType typeBankDataF7 = EntityMetadataCache.getDataEntityType("cdm_bankdraftdatasf7");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_draftbillf7");
        // These sets collect work across all entities, so each kind of record is written in one
        // save call after the loop rather than once per inventory record.
        Set<DynamicObject> needUpdateInventoryDataSet = new HashSet<>(16);
        Set<DynamicObject> needUpdateBankDraftsSet = new HashSet<>(16);
        for (DynamicObject data : dataEntities) {
            boolean ischeckPaybill = data.getBoolean("ischeckpaybill");
            DynamicObjectCollection bank_ncd_entryentity = data.getDynamicObjectCollection("bank_ncd_entryentity");
            DynamicObjectCollection rec_ncd_entryentity = data.getDynamicObjectCollection("rec_ncd_entryentity");
            // Matching needs rows on both sides; if either unchecked receive list is empty this
            // block is skipped, but the pay-side check below still runs.
            if (EmptyUtil.isNoEmpty(bank_ncd_entryentity) && bank_ncd_entryentity.size() > 0 &&
                    EmptyUtil.isNoEmpty(rec_ncd_entryentity) && rec_ncd_entryentity.size() > 0) {
                // Maps each key to the set of bank row ids that share it; for example, two bank
                // rows both keyed "N1:1-100" give a set of two ids, and a single matching company
                // draft later moves both.
                Map<String, Set<Long>> draftnoSubRangeAndIdMap = new HashMap<>(16);
                for (DynamicObject bank_ncd_entry : bank_ncd_entryentity) {
                    DynamicObject e_ncd_bankdraft = bank_ncd_entry.getDynamicObject("e_ncd_bankdraft");
                    long entryid = e_ncd_bankdraft.getLong("id");
                    String e_subbillRange = e_ncd_bankdraft.getString("e_subbillrange");
                    String e_draftBillno = e_ncd_bankdraft.getString("e_draftbillno");
                    e_subbillRange = getSubRange(e_subbillRange);
                    String keyStr = e_draftBillno + ":" + e_subbillRange;
                    if (!draftnoSubRangeAndIdMap.containsKey(keyStr)) {
                        Set<Long> entryIdSet = new HashSet<>(1);
                        entryIdSet.add(entryid);
                        draftnoSubRangeAndIdMap.put(keyStr, entryIdSet);
                    } else {
                        draftnoSubRangeAndIdMap.get(keyStr).add(entryid);
                    }
                }
                // The company drafts are loaded in one batch by id, and their number and range are
                // read from the loaded bills rather than from the entry references; the map lets
                // the later loops find each bill by id.
                Set<Long> draftbillIdSet = rec_ncd_entryentity.stream().map(e -> e.getDynamicObject("e_ncd_recdraft").getLong("id")).collect(Collectors.toSet());
                DynamicObject[] draftBillSet = BusinessDataServiceHelper.load(draftbillIdSet.toArray(), type);
                Map<Long, DynamicObject> draftIdAndDyMap = Arrays.stream(draftBillSet).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                Set<Long> inventoriedBankDraftSet = new HashSet<>(16);
                Set<Long> inventoriedDraftSet = new HashSet<>(16);
                for (DynamicObject rec_ncd_entry : rec_ncd_entryentity) {
                    DynamicObject e_ncd_recdraft = rec_ncd_entry.getDynamicObject("e_ncd_recdraft");
                    long draftId = e_ncd_recdraft.getLong("id");
                    DynamicObject draftDy = draftIdAndDyMap.get(draftId);
                    draftDy.getString("draftbillstatus");
                    String draftBillno = draftDy.getString("draftbillno");
                    String subbillRange = draftDy.getString("subbillrange");
                    subbillRange = getSubRange(subbillRange);
                    String keyStr = draftBillno + ":" + subbillRange;
                    // A miss, meaning no bank row has the same key, leaves the company draft in
                    // the unchecked list.
                    Set<Long> bankDraftIdSet = draftnoSubRangeAndIdMap.get(keyStr);
                    if (EmptyUtil.isNoEmpty(bankDraftIdSet)) {
                        inventoriedBankDraftSet.addAll(bankDraftIdSet);
                        inventoriedDraftSet.add(draftId);
                    }
                }
                // The record changes only if at least one pair matched.
                if (EmptyUtil.isNoEmpty(inventoriedBankDraftSet)) {
                    // Matched rows are removed from the unchecked lists by their referenced ids
                    // before new rows are appended to the checked lists, so a draft does not end
                    // up on both sides.
                    rec_ncd_entryentity.removeIf(e -> inventoriedDraftSet.contains(e.getDynamicObject("e_ncd_recdraft").getLong("id")));
                    bank_ncd_entryentity.removeIf(e -> inventoriedBankDraftSet.contains(e.getDynamicObject("e_ncd_bankdraft").getLong("id")));
                    DynamicObjectCollection bank_cd_entryentity = data.getDynamicObjectCollection("bank_cd_entryentity");
                    DynamicObjectCollection rec_cd_entryentity = data.getDynamicObjectCollection("rec_cd_entryentity");
                    // The matched bank rows are reloaded with the cdm_bankdraftdatasf7 type so
                    // their check and inventory statuses can be set to "B" and saved, and the same
                    // loaded objects are referenced by the new checked bank rows.
                    DynamicObject[] bankDraftDataArr = BusinessDataServiceHelper.load(inventoriedBankDraftSet.toArray(), typeBankDataF7);
                    for (DynamicObject bankDraftData : bankDraftDataArr) {
                        bankDraftData.set("e_checkstatus", "B");
                        bankDraftData.set("e_inventorystatus", "B");
                        DynamicObject cd_bank_entry = bank_cd_entryentity.addNew();
                        cd_bank_entry.set("e_cd_bankdraft", bankDraftData);
                    }
                    // These loaded rows are saved after the loop, and the inventory record itself
                    // is saved separately through needUpdateInventoryDataSet.
                    needUpdateBankDraftsSet.addAll(Arrays.stream(bankDraftDataArr).collect(Collectors.toSet()));
                    // Adds one checked receive row per matched company draft, reusing the bill
                    // loaded above, with check status "B".
                    for (Long inventoriedDraft : inventoriedDraftSet) {
                        DynamicObject rec_cd_entry = rec_cd_entryentity.addNew();
                        DynamicObject draftDy = draftIdAndDyMap.get(inventoriedDraft);
                        rec_cd_entry.set("e_cd_recdraft", draftDy);
                        rec_cd_entry.set("e_cd_reccheckstatus", "B");
                    }
                    needUpdateInventoryDataSet.add(data);
                }
            }
            // The pay side repeats the same matching on bank_ncd_payentryentity against
            // pay_ncd_entryentity, and moves matches into bank_cd_payentryentity and
            // pay_cd_entryentity.
            if(ischeckPaybill){
                //付票银行盘点
                DynamicObjectCollection payBank_ncd_entryentity = data.getDynamicObjectCollection("bank_ncd_payentryentity");
                DynamicObjectCollection pay_ncd_entryentity = data.getDynamicObjectCollection("pay_ncd_entryentity");
                // If either unchecked pay list is empty, continue skips only the rest of this
                // record's pay check; receive-side changes already made stay queued for saving.
                if (!EmptyUtil.isNoEmpty(payBank_ncd_entryentity) || payBank_ncd_entryentity.size()<=0 ||
                        !EmptyUtil.isNoEmpty(pay_ncd_entryentity) || pay_ncd_entryentity.size()<=0) {
                    continue;
                }
                Map<String, Set<Long>> payDraftnoSubRangeAndIdMap = new HashMap<>(16);
                for (DynamicObject bank_ncd_entry : payBank_ncd_entryentity) {
                    DynamicObject e_ncd_bankdraft = bank_ncd_entry.getDynamicObject("e_ncd_paybankdraft");
                    long entryid = e_ncd_bankdraft.getLong("id");
                    String e_subbillRange = e_ncd_bankdraft.getString("e_subbillrange");
                    String e_draftBillno = e_ncd_bankdraft.getString("e_draftbillno");
                    e_subbillRange = getSubRange(e_subbillRange);
                    String keyStr = e_draftBillno + ":" + e_subbillRange;
                    if (!payDraftnoSubRangeAndIdMap.containsKey(keyStr)) {
                        Set<Long> entryIdSet = new HashSet<>(1);
                        entryIdSet.add(entryid);
                        payDraftnoSubRangeAndIdMap.put(keyStr, entryIdSet);
                    } else {
                        payDraftnoSubRangeAndIdMap.get(keyStr).add(entryid);
                    }
                }
                // As on the receive side, the company pay drafts are loaded as cdm_draftbillf7
                // bills so their number and range come from the full bill.
                Set<Long> payDraftbillIdSet = pay_ncd_entryentity.stream().map(e -> e.getDynamicObject("e_ncd_paydraft").getLong("id")).collect(Collectors.toSet());
                DynamicObject[] payDraftBillSet = BusinessDataServiceHelper.load(payDraftbillIdSet.toArray(), type);
                Map<Long, DynamicObject> payDraftIdAndDyMap = Arrays.stream(payDraftBillSet).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                Set<Long> payInventoriedBankDraftSet = new HashSet<>(16);
                Set<Long> payInventoriedDraftSet = new HashSet<>(16);
                for (DynamicObject rec_ncd_entry : pay_ncd_entryentity) {
                    DynamicObject e_ncd_recdraft = rec_ncd_entry.getDynamicObject("e_ncd_paydraft");
                    long draftId = e_ncd_recdraft.getLong("id");
                    DynamicObject draftDy = payDraftIdAndDyMap.get(draftId);
                    draftDy.getString("draftbillstatus");
                    String draftBillno = draftDy.getString("draftbillno");
                    String subbillRange = draftDy.getString("subbillrange");
                    subbillRange = getSubRange(subbillRange);
                    String keyStr = draftBillno + ":" + subbillRange;
                    Set<Long> bankDraftIdSet = payDraftnoSubRangeAndIdMap.get(keyStr);
                    if (EmptyUtil.isNoEmpty(bankDraftIdSet)) {
                        payInventoriedBankDraftSet.addAll(bankDraftIdSet);
                        payInventoriedDraftSet.add(draftId);
                    }
                }
                if (EmptyUtil.isNoEmpty(payInventoriedBankDraftSet)) {
                    pay_ncd_entryentity.removeIf(e -> payInventoriedDraftSet.contains(e.getDynamicObject("e_ncd_paydraft").getLong("id")));
                    payBank_ncd_entryentity.removeIf(e -> payInventoriedBankDraftSet.contains(e.getDynamicObject("e_ncd_paybankdraft").getLong("id")));
                    DynamicObjectCollection bank_cd_entryentity = data.getDynamicObjectCollection("bank_cd_payentryentity");
                    DynamicObjectCollection rec_cd_entryentity = data.getDynamicObjectCollection("pay_cd_entryentity");
                    DynamicObject[] bankDraftDataArr = BusinessDataServiceHelper.load(payInventoriedBankDraftSet.toArray(), typeBankDataF7);
                    for (DynamicObject bankDraftData : bankDraftDataArr) {
                        bankDraftData.set("e_checkstatus", "B");
                        bankDraftData.set("e_inventorystatus", "B");
                        DynamicObject cd_bank_entry = bank_cd_entryentity.addNew();
                        cd_bank_entry.set("e_cd_paybankdraft", bankDraftData);
                    }
                    needUpdateBankDraftsSet.addAll(Arrays.stream(bankDraftDataArr).collect(Collectors.toSet()));
                    for (Long inventoriedDraft : payInventoriedDraftSet) {
                        DynamicObject rec_cd_entry = rec_cd_entryentity.addNew();
                        DynamicObject draftDy = payDraftIdAndDyMap.get(inventoriedDraft);
                        rec_cd_entry.set("e_cd_paydraft", draftDy);
                        rec_cd_entry.set("e_cd_paycheckstatus", "B");
                    }
                    // A record matched on both sides is added here a second time with the same
                    // reference, and the set keeps it once.
                    needUpdateInventoryDataSet.add(data);
                }
            }
        }
        // Inventory records are saved before the bank draft data rows, and each save is skipped
        // when no entity produced a match.
        if (EmptyUtil.isNoEmpty(needUpdateInventoryDataSet) && needUpdateInventoryDataSet.size() > 0) {
            SaveServiceHelper.save(needUpdateInventoryDataSet.toArray(new DynamicObject[0]));
        }
        if (EmptyUtil.isNoEmpty(needUpdateBankDraftsSet) && needUpdateBankDraftsSet.size() > 0) {
            SaveServiceHelper.save(needUpdateBankDraftsSet.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取拼接后的区间值
     */
    private String getSubRange(String e_subbillRange) {
        String startFlagStr;
        String endFlagStr;
        // Normalizes a range so both sides compare equal regardless of zero padding: "0001-0100"
        // splits into "0001" and "0100", parses to 1 and 100, and returns "1-100". A non-empty
        // value without "-", such as "0", becomes "", and a value EmptyUtil treats as empty is
        // returned unchanged. Parts that are not whole numbers make Long.parseLong throw
        // NumberFormatException.
        if (EmptyUtil.isNoEmpty(e_subbillRange)) {
            if (e_subbillRange.contains("-")) {
                // Only the first two parts are used, so "1-2-3" gives "1-2"; with limit -1
                // trailing empty parts are kept, so "5-" yields an empty end that fails to parse.
                String[] subbillRangeArr = e_subbillRange.split("-", -1);
                startFlagStr = subbillRangeArr[0];
                endFlagStr = subbillRangeArr[1];
                long startFlag = Long.parseLong(startFlagStr);
                long endFlag = Long.parseLong(endFlagStr);
                e_subbillRange = startFlag + "-" + endFlag;
            }else {
                e_subbillRange = "";
            }
        }
        return e_subbillRange;
    }
}
