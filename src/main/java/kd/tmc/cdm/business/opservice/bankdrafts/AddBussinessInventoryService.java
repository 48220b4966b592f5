/*
 * Creates one business inventory bill (cdm_businessnventory) for each source record, setting the
 * drafts the bank reports against the drafts held in the books. For each record it loads bank
 * draft rows matching organization, data date and currency, and optionally bank account, then
 * sorts them into bank receipt and bank payment entry lists. It asks QueryDraftBillIdsService for
 * receivable, and optionally payable, book draft ids and sorts those into two further lists.
 * Counts, totals and bank-minus-book differences go to the header. The bank rows are saved with
 * their new inventory status, and then the inventory bill is saved in status A.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.CodeRuleHelper;
import kd.tmc.cdm.common.property.DraftDynamicQueryParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AddBussinessInventoryService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(AddBussinessInventoryService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("inventorydate");
        selector.add("org");
        selector.add("bankaccount");
        selector.add("currency");
        selector.add("ischeckpaybill");
        selector.add("datdate");
        selector.add("isbybankaccount");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        // Metadata for the new bill and for the two F7 entities is fetched once and reused for
        // every record.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cdm_businessnventory");

        MainEntityType bankDraftF7 = EntityMetadataCache.getDataEntityType("cdm_bankdraftdatasf7");
        MainEntityType draftbillF7 = EntityMetadataCache.getDataEntityType("cdm_draftbillf7");
        for (DynamicObject data : dataEntities) {
            // A fresh global id is taken up front so that it can be set on the new bill and
            // returned in the operation result.
            long pkId = DB.genGlobalLongId();
            DynamicObject orgDy = data.getDynamicObject("org");
            DynamicObject bankaccountDy = data.getDynamicObject("bankaccount");
            Date dataDate = data.getDate("datdate");
            Date inventoryDate = data.getDate("inventorydate");
            DynamicObject currenDy = data.getDynamicObject("currency");
            boolean isbyBankAccount = data.getBoolean("isbybankaccount");
            boolean ischeckPaybill = data.getBoolean("ischeckpaybill");

            logger.info("dataDate is:" + dataDate);
            long orgId = orgDy.getLong("id");
            long curreyId = currenDy.getLong("id");
            //生成银行票据明细
            QFilter orgIdQFilterF7 = new QFilter("e_org", "=", orgId);
            QFilter dateIdQFilterF7 = new QFilter("e_datadate", "=", dataDate);
            QFilter curreyIdQFilterF7 = new QFilter("e_billcurrency", "=", curreyId);
            QFilter paramQFliterF7 = orgIdQFilterF7.and(dateIdQFilterF7).and(curreyIdQFilterF7);
            // 按银行账号盘点
            if (isbyBankAccount) {
                long bankAccountid = bankaccountDy.getLong("id");
                QFilter accountIdQFilterF7 = new QFilter("e_bankaccount", "=", bankAccountid);
                paramQFliterF7.and(accountIdQFilterF7);
            }

            // Only ids are loaded here; the full rows are then loaded by id with the
            // cdm_bankdraftdatasf7 metadata. When nothing matches, the array stays empty and the
            // loop below adds no rows.
            DynamicObject[] bankDraftIdArr = BusinessDataServiceHelper.load("cdm_bankdraftdatasf7",
                    "id",new QFilter[]{paramQFliterF7});
            DynamicObject[] bankDraftArr = new DynamicObject[0];
            if (EmptyUtil.isNoEmpty(bankDraftIdArr)) {
                Set<Long> bankDraftIdSet = Arrays.stream(bankDraftIdArr)
                        .map(e -> e.getLong("id")).collect(Collectors.toSet());
                bankDraftArr = BusinessDataServiceHelper.load(bankDraftIdSet.toArray(new Object[0]), bankDraftF7);
            }

            //业务盘点单
            DynamicObject bussinessInventoryDy =  new DynamicObject(dataEntityType);
            bussinessInventoryDy.set("id", pkId);
            // The bill number comes from the code rule of cdm_businessnventory, applied to the new
            // object after its id has been set.
            String generateNumber = CodeRuleHelper.generateNumber("cdm_businessnventory", bussinessInventoryDy, (String) null, (String) null);
            bussinessInventoryDy.set("billno", generateNumber);
            bussinessInventoryDy.set("company", orgDy);
            bussinessInventoryDy.set("bankaccount", bankaccountDy);
            bussinessInventoryDy.set("currency", currenDy);
            bussinessInventoryDy.set("inventorydate", inventoryDate);
            bussinessInventoryDy.set("bizdate", dataDate);
            bussinessInventoryDy.set("isbybankaccount", isbyBankAccount);
            bussinessInventoryDy.set("ischeckpaybill", ischeckPaybill);
            bussinessInventoryDy.set("billstatus", "A");
            bussinessInventoryDy.set("creator", RequestContext.get().getCurrUserId());

            //银行收票信息
            DynamicObjectCollection bank_ncd_entryentity = bussinessInventoryDy.getDynamicObjectCollection("bank_ncd_entryentity");
            //应收票据信息
            DynamicObjectCollection rec_ncd_entryentity = bussinessInventoryDy.getDynamicObjectCollection("rec_ncd_entryentity");
            //银行付票信息
            DynamicObjectCollection bank_ncd_payentryentity = bussinessInventoryDy.getDynamicObjectCollection("bank_ncd_payentryentity");
            //应付票据信息
            DynamicObjectCollection pay_ncd_entryentity = bussinessInventoryDy.getDynamicObjectCollection("pay_ncd_entryentity");
            // Running totals for the four entry lists start at zero, so an empty list gives a
            // total of 0 and a difference equal to the other side's total.
            BigDecimal ncd_bankRecAmountTotal = BigDecimal.ZERO;
            BigDecimal ncd_recAmountTotal = BigDecimal.ZERO;
            BigDecimal ncd_bankPayAmountTotal = BigDecimal.ZERO;
            BigDecimal ncd_payAmountTotal = BigDecimal.ZERO;
            Set<DynamicObject> needUpdateBankDraftSet = new HashSet<>(16);

            for (DynamicObject bankDraft : bankDraftArr) {

                // Rows whose e_biztype equals pay, ignoring case, go to the bank payment list only
                // when ischeckpaybill is set; otherwise they are skipped and left unmarked. Every
                // other row goes to the bank receipt list. Each row taken is marked B and queued
                // for saving, and its e_draftamount is added to its total.
                String draftType = bankDraft.getString("e_biztype");
                if ("pay".equalsIgnoreCase(draftType)) {
                    if (ischeckPaybill) {
                        DynamicObject bank_ncd_payentry = bank_ncd_payentryentity.addNew();
                        bank_ncd_payentry.set("e_ncd_paybankdraft", bankDraft);
                        //盘点状态，银行已盘
                        bankDraft.set("e_inventorystatus", "B");
                        needUpdateBankDraftSet.add(bankDraft);
                        ncd_bankPayAmountTotal = ncd_bankPayAmountTotal.add(bankDraft.getBigDecimal("e_draftamount"));
                    }
                } else {
                    DynamicObject bank_ncd_entry = bank_ncd_entryentity.addNew();
                    bank_ncd_entry.set("e_ncd_bankdraft", bankDraft);
                    //盘点状态，银行已盘
                    bankDraft.set("e_inventorystatus", "B");
                    needUpdateBankDraftSet.add(bankDraft);
                    ncd_bankRecAmountTotal = ncd_bankRecAmountTotal.add(bankDraft.getBigDecimal("e_draftamount"));
                }
            }

            // One query parameter is serialized to JSON for the draft-id service. It uses the data
            // date as the query end date, plus the organization, the currency and, for
            // account-based inventory, the bank account.
            DraftDynamicQueryParam draftDynamicQueryParam = new DraftDynamicQueryParam();
            draftDynamicQueryParam.setRpType("receivebill");
            draftDynamicQueryParam.setOrgId(orgId);
            draftDynamicQueryParam.setCurrencyId(curreyId);
            draftDynamicQueryParam.setQueryEndDate(dataDate);

            // 按银行账号盘点
            if (isbyBankAccount) {
                long bankAccountid = bankaccountDy.getLong("id");
                draftDynamicQueryParam.setBankAccountId(bankAccountid);
            }

            Set<Long> recDraftIdSet = (Set)DispatchServiceHelper.invokeBizService("tmc", "cdm",
                    "QueryDraftBillIdsService", "queryDraftBillIds", new Object[] {JSON.toJSONString(draftDynamicQueryParam) });

            // When payment drafts are checked, the same parameter is switched to paybill and
            // queried again, and the payable ids are merged into the receivable set.
            if (ischeckPaybill) {
                draftDynamicQueryParam.setRpType("paybill");
                Set<Long> payDraftIdSet = (Set) DispatchServiceHelper.invokeBizService("tmc", "cdm",
                        "QueryDraftBillIdsService", "queryDraftBillIds", new Object[] {JSON.toJSONString(draftDynamicQueryParam) });
                if (EmptyUtil.isNoEmpty(payDraftIdSet)) {
                    recDraftIdSet.addAll(payDraftIdSet);
                }
            }


            if (EmptyUtil.isNoEmpty(recDraftIdSet) ) {
                DynamicObject[] draftsArr = BusinessDataServiceHelper.load(recDraftIdSet.toArray(new Object[0]), draftbillF7);
                // Book drafts are split by rptype. A receivebill draft goes to the receivable
                // list; any other draft goes to the payable list only when payment drafts are
                // checked. Each new row gets check status A and adds its amount to its total.
                for (DynamicObject draft : draftsArr) {
                    String rpType = draft.getString("rptype");
                    if ("receivebill".equalsIgnoreCase(rpType)) {
                        DynamicObject rec_ncd_entry = rec_ncd_entryentity.addNew();
                        rec_ncd_entry.set("e_ncd_recdraft", draft);
                        rec_ncd_entry.set("e_ncd_reccheckstatus", "A");
                        ncd_recAmountTotal = ncd_recAmountTotal.add(draft.getBigDecimal("amount"));
                    } else {
                        if (ischeckPaybill) {
                            DynamicObject pay_ncd_entry = pay_ncd_entryentity.addNew();
                            pay_ncd_entry.set("e_ncd_paydraft", draft);
                            pay_ncd_entry.set("e_ncd_paycheckstatus", "A");
                            ncd_payAmountTotal = ncd_payAmountTotal.add(draft.getBigDecimal("amount"));
                        }
                    }
                }
            }

            // Counts are the sizes of the entry lists, and each difference is the bank total minus
            // the book total. For example, bank receipts of 300 against receivable drafts of 250
            // give a recdiffereamount of 50, and 200 against 250 gives -50.
            int bankDraftCount = bank_ncd_entryentity.size();
            bussinessInventoryDy.set("recbankdraftcount", bankDraftCount);
            bussinessInventoryDy.set("recbankdraftamount", ncd_bankRecAmountTotal);
            int recDraftCount = rec_ncd_entryentity.size();
            bussinessInventoryDy.set("recdraftcount", recDraftCount);
            bussinessInventoryDy.set("recdraftamount", ncd_recAmountTotal);
            bussinessInventoryDy.set("recdiffereamount", ncd_bankRecAmountTotal.subtract(ncd_recAmountTotal));

            // Payment counts, totals and the difference are written only when payment drafts are
            // checked; otherwise those header fields are not set here.
            if (ischeckPaybill) {
                int bankPayDraftCount = bank_ncd_payentryentity.size();
                bussinessInventoryDy.set("paybankdraftcount", bankPayDraftCount);
                bussinessInventoryDy.set("paybankdraftamount", ncd_bankPayAmountTotal);
                int payDraftCount = pay_ncd_entryentity.size();
                bussinessInventoryDy.set("paydraftcount", payDraftCount);
                bussinessInventoryDy.set("paydraftamount", ncd_payAmountTotal);
                bussinessInventoryDy.set("paydiffereamount", ncd_bankPayAmountTotal.subtract(ncd_payAmountTotal));
            }

            // The marked bank rows are saved directly, before the inventory bill goes through its
            // own save operation.
            if (EmptyUtil.isNoEmpty(needUpdateBankDraftSet)) {
                SaveServiceHelper.save(needUpdateBankDraftSet.toArray(new DynamicObject[0]));
            }

            // The inventory bill is saved through the save operation of cdm_businessnventory with
            // default options.
            TmcOperateServiceHelper.execOperate("save","cdm_businessnventory",
                    new DynamicObject[] {bussinessInventoryDy }, OperateOption.create());

            operationResult.setSuccess(true);
            // The id is written under the same inventoryBillId key for every record processed, so
            // with several records the map keeps the last one.
            operationResult.getBillNos().put("inventoryBillId", String.valueOf(pkId));

        }
    }
}
