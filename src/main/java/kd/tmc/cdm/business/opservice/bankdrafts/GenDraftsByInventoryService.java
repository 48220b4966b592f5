/*
 * Turns bank-reported receivable drafts that are missing from an inventory document's check
 * entries into new electronic receivable draft records. For each document, the drafts referenced
 * by bank_ncd_entryentity are loaded and keyed as "draftbillno:subrange". They are then compared
 * against the same key built from the drafts in rec_ncd_entryentity. Each unmatched bank draft
 * becomes a cdm_electronic_rec_deal record filled from its fields, and the bank draft is given
 * that record's id in gendraftbillid. The new records of each document are saved and passed with
 * the document's company to RecEleBillStorageService.storage. Once all documents are done, the
 * documents and then the updated bank drafts are saved.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.common.enums.DataSourceMethodEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class GenDraftsByInventoryService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(GenDraftsByInventoryService.class);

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
        //收款银行信息
        selector.add("bank_ncd_entryentity");
        selector.add("bank_ncd_entryentity.e_ncd_bankdraft");
        //收款银行信息 信息取成功的数据
        selector.add("bank_cd_entryentity");
        selector.add("bank_cd_entryentity.e_cd_bankdraft");
        //收款核对信息
        selector.add("rec_ncd_entryentity");
        selector.add("rec_ncd_entryentity.e_ncd_recdraft");
        selector.add("rec_ncd_entryentity.e_ncd_reccheckstatus");
        //收款核对信息
        selector.add("rec_cd_entryentity");
        selector.add("rec_cd_entryentity.e_cd_recdraft");
        selector.add("rec_cd_entryentity.e_cd_reccheckstatus");
        //付款银行信息
        selector.add("bank_ncd_payentryentity");
        selector.add("bank_ncd_payentryentity.e_ncd_paybankdraft");
        //付款银行信息 银行信息取成功的数据
        selector.add("bank_cd_payentryentity");
        selector.add("bank_cd_payentryentity.e_cd_paybankdraft");
        //付款核对信息
        selector.add("pay_cd_entryentity");
        selector.add("pay_cd_entryentity.e_cd_paydraft");
        selector.add("pay_cd_entryentity.e_cd_paycheckstatus");
        //付款核对信息
        selector.add("pay_ncd_entryentity");
        selector.add("pay_ncd_entryentity.e_ncd_paydraft");
        selector.add("pay_ncd_entryentity.e_ncd_paycheckstatus");
        return selector;
    }

//    1.生成电子票据，并且生成关系
//    2.把票据回存在外部库存里
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Both entity types are resolved once, before the loop. The bank draft type is needed to
        // load full draft records by id.
        DynamicObjectType typeBankDataF7 = EntityMetadataCache.getDataEntityType("cdm_bankdraftdatasf7");
        DynamicObjectType typeDarftF7 = EntityMetadataCache.getDataEntityType("cdm_draftbillf7");

        // Collects, across all documents, the bank drafts that received a gendraftbillid. They are
        // saved in one batch after the documents.
        Set<DynamicObject> needUpdateBankDraftsSet = new HashSet<>(16);
        for (DynamicObject data : dataEntities) {
            boolean ischeckpaybill = data.getBoolean("ischeckpaybill");

            DynamicObjectCollection bank_ncd_entryentity = data.getDynamicObjectCollection("bank_ncd_entryentity");
            DynamicObjectCollection rec_ncd_entryentity = data.getDynamicObjectCollection("rec_ncd_entryentity");
            //收款转电子
            if (EmptyUtil.isNoEmpty(bank_ncd_entryentity) && bank_ncd_entryentity.size()>0) {
                // The id set removes duplicate references before the full bank draft records are
                // loaded.
                Set<Long> ncd_bankDraftIdSet = bank_ncd_entryentity.stream().map(e -> e.getDynamicObject("e_ncd_bankdraft").getLong("id")).collect(Collectors.toSet());
                DynamicObject[] ncdBankDraftsArr = BusinessDataServiceHelper.load(ncd_bankDraftIdSet.toArray(), typeBankDataF7);
                // Keys of drafts already present on the check side. If rec_ncd_entryentity is
                // empty, this set stays empty and every bank draft gets a new record.
                Set<String> rec_ncdKeySet = new HashSet<>(16);
                if(EmptyUtil.isNoEmpty(rec_ncd_entryentity) && rec_ncd_entryentity.size()>0) {
                    Set<Long> ncd_recDraftIdSet = rec_ncd_entryentity.stream().map(e -> e.getDynamicObject("e_ncd_recdraft").getLong("id")).collect(Collectors.toSet());
                    DynamicObjectCollection ncdRecDraftsArr = QueryServiceHelper.query("cdm_draftbillf7",
                            "id,subbillrange,draftbillno",
                            new QFilter[]{new QFilter("id", "in", ncd_recDraftIdSet)});
                    for(DynamicObject ncdRecDraft : ncdRecDraftsArr){
                        String draftBillNo = ncdRecDraft.getString("draftbillno");
                        String subRange = ncdRecDraft.getString("subbillrange");
                        // A null, empty or "0" sub-range is normalized to "0". A draft "X" with no
                        // sub-range therefore gives the key "X:0", and that key matches a bank
                        // draft "X" with sub-range "0".
                        if(EmptyUtil.isEmpty(subRange) || "0".equals(subRange)){
                            subRange="0";
                        }
                        String keyStr = draftBillNo + ":" + subRange;
                        rec_ncdKeySet.add(keyStr);
                    }
                }
                //票据打散成电子票据
                MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal");
                // Decides which banks need a channel lookup. A document with bankaccount set uses
                // only that account's bank. Otherwise it uses the banks of the accounts on the
                // loaded bank drafts, skipping drafts that have no account.
                DynamicObject accountBank = data.getDynamicObject("bankaccount");
                Set<Long> openBankIdSet = new HashSet<>(16);
                if(EmptyUtil.isNoEmpty(accountBank)){
                    long bankId = accountBank.getDynamicObject("bank").getLong("id");
                    openBankIdSet.add(bankId);
                }else {
                    Set<Long> bankIdSet = Arrays.stream(ncdBankDraftsArr)
                            .filter(e ->EmptyUtil.isNoEmpty(e.getDynamicObject("e_bankaccount")))
                            .map(e->e.getDynamicObject("e_bankaccount").getDynamicObject("bank").getLong("id"))
                            .collect(Collectors.toSet());
                    if(EmptyUtil.isNoEmpty(bankIdSet)){
                        openBankIdSet = bankIdSet;
                    }
                }
                // Maps each bank id to its bank_cate from bd_finorginfo. The map stays empty when
                // no bank could be found.
                Map<Long, String> bankIdAndCateMap = new HashMap<>(16);
                if(EmptyUtil.isNoEmpty(openBankIdSet)){
                    DynamicObjectCollection bankDyColl = QueryServiceHelper.query("bd_finorginfo","id,bank_cate,finorgtype",new QFilter[]{new QFilter("id","in",openBankIdSet)});
                    bankIdAndCateMap = bankDyColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("bank_cate")));
                }

                Set<DynamicObject> eleRecDraftSet = new HashSet<>(16);
                for (DynamicObject ncd_bankDraft : ncdBankDraftsArr) {
                    String draftBillNo = ncd_bankDraft.getString("e_draftbillno");
                    String subRange = ncd_bankDraft.getString("e_subbillrange");
                    // Uses the same normalization as the check-side keys, so that both sides build
                    // keys in an identical way.
                    if(EmptyUtil.isEmpty(subRange) || "0".equals(subRange)){
                        subRange="0";
                    }
                    String bankKeyStr = draftBillNo + ":" + subRange;
                    // Only bank drafts with no matching check-side key are converted. For example,
                    // a bank draft with no sub-range gives "X:0", and it is skipped if a check
                    // entry has draftbillno X with sub-range "0".
                    if(!rec_ncdKeySet.contains(bankKeyStr)){
                        // The id is generated before the save so that it can be written into
                        // gendraftbillid on the bank draft.
                        long pkId = DB.genLongId(draftBillEntityType.getAlias());
                        DynamicObject eleDraftBill = new DynamicObject(draftBillEntityType, pkId );
                        eleDraftBill.set("issueticketdate", ncd_bankDraft.getDate("e_issuedate"));
                        eleDraftBill.set("ticketstatus", ncd_bankDraft.getString("e_ticketstatus"));
                        eleDraftBill.set("bizdate", data.getDate("inventorydate"));

                        eleDraftBill.set("exchangebillexpiredate",ncd_bankDraft.getDate("e_draftbillexpiredate"));
                        eleDraftBill.set("billno",ncd_bankDraft.getString("e_draftbillno"));
                        eleDraftBill.set("currencytext", null!=ncd_bankDraft.getDynamicObject("e_billcurrency") ? ncd_bankDraft.getDynamicObject("e_billcurrency").getString("name") : "");
                        // With no bill currency, the text becomes an empty string and the currency
                        // reference is set to 0L.
                        eleDraftBill.set("currency", null!=ncd_bankDraft.getDynamicObject("e_billcurrency") ?ncd_bankDraft.getDynamicObject("e_billcurrency") : 0L);
                        eleDraftBill.set("issueticketertext", ncd_bankDraft.getString("e_drawername"));
                        eleDraftBill.set("issueticketacctext", ncd_bankDraft.getString("e_draweraccountname"));
                        eleDraftBill.set("issueticketbanktext", null!=ncd_bankDraft.getDynamicObject("e_drawerbank") ?ncd_bankDraft.getDynamicObject("e_drawerbank").getString("name") : "");
                        eleDraftBill.set("issueticketbankno", ncd_bankDraft.getString("e_drawerbankno"));
                        eleDraftBill.set("collectionertext", ncd_bankDraft.getString("e_receivername"));
                        eleDraftBill.set("collectionacctext", ncd_bankDraft.getString("e_receiveraccount"));
                        eleDraftBill.set("collectionbanktext", null!=ncd_bankDraft.getDynamicObject("e_receiverbank") ?ncd_bankDraft.getDynamicObject("e_receiverbank").getString("name") : "");
                        eleDraftBill.set("collectionbankno", ncd_bankDraft.getString("e_receiverbankno"));
                        eleDraftBill.set("promisertext", ncd_bankDraft.getString("e_acceptername"));
                        eleDraftBill.set("promiseracctext", ncd_bankDraft.getString("e_accepteraccount"));
                        eleDraftBill.set("promiserbanktext", null!=ncd_bankDraft.getDynamicObject("e_accepterbank") ? ncd_bankDraft.getDynamicObject("e_accepterbank").getString("name") : "");
                        eleDraftBill.set("promiserbankno", ncd_bankDraft.getString("e_accepterbankno"));
                        // "0" only when e_transferflag equals "EM01". Any other value, including
                        // null, gives "1".
                        eleDraftBill.set("istransfer", "EM01".equals(ncd_bankDraft.getString("e_transferflag")) ? "0" : "1");
                        eleDraftBill.set("promisedate", ncd_bankDraft.getDate("e_issuedate"));
                        eleDraftBill.set("promiseinfo", ResManager.loadKDString("本汇票已经承兑，到期无条件付款", "EleDraftBillCreator_1", "tmc-cdm-business"));
                        eleDraftBill.set("amount", ncd_bankDraft.getBigDecimal("e_draftamount"));
                        eleDraftBill.set("company", ncd_bankDraft.getDynamicObject("e_org"));
                        eleDraftBill.set("drafttype", ncd_bankDraft.getString("e_drafttype"));
                        eleDraftBill.set("preholdername", ncd_bankDraft.getString("e_delivername"));
                        eleDraftBill.set("oppaccname", ncd_bankDraft.getString("e_delivername"));
                        eleDraftBill.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
                        eleDraftBill.set("conectno", null==ncd_bankDraft.getDynamicObject("e_bankaccount") ? "" : ncd_bankDraft.getDynamicObject("e_bankaccount").getString("number"));
                        eleDraftBill.set("notestatus",ncd_bankDraft.getString("e_notestatus"));
                        eleDraftBill.set("cirstatus",ncd_bankDraft.getString("e_cirstatus"));
                        eleDraftBill.set("subrange",ncd_bankDraft.getString("e_subbillrange"));
                        eleDraftBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
                        eleDraftBill.set("querydrafttype",EleDraftExistCatEnum.HOLD.getValue());
                        eleDraftBill.set("datasource",  DataSourceMethodEnum.IMPORT.getValue());
                        eleDraftBill.set("initsubrange" , ncd_bankDraft.getString("e_subbillrange"));
                        eleDraftBill.set("grdbag" , ncd_bankDraft.getBoolean("e_issplit"));
                        eleDraftBill.set("locamt" , BigDecimal.ZERO);
                        eleDraftBill.set("settleway" , "ST01");
                        String delivername = ncd_bankDraft.getString("e_delivername");
                        String drawername = ncd_bankDraft.getString("e_drawername");
                        // "03" when the deliverer name equals the drawer name, otherwise "10".
                        // e_delivername must be non-null here, because equals is called on it.
                        if(delivername.equals(drawername)){
                            eleDraftBill.set("trantype","03");
                        }else {
                            eleDraftBill.set("trantype","10");
                        }
                        eleDraftBill.set("cleartype" , "CT01");
                        DynamicObject draftBankAccount = ncd_bankDraft.getDynamicObject("e_bankaccount");
                        // The channel comes from the bank of the draft's own account. It is null
                        // when the draft has no account, or when that bank is missing from the
                        // map. This happens, for example, when the document's account is at a
                        // different bank, because then only that bank was looked up.
                        String bankCate = null == draftBankAccount ? null : bankIdAndCateMap.get(draftBankAccount.getDynamicObject("bank").getLong("id"));
                        eleDraftBill.set("connchannel"  , bankCate);
                        eleDraftBill.set("isinsertpayorrec" , true);
                        // The document's bankaccount, which is null when the document has none.
                        eleDraftBill.set("draftaccount" , accountBank);
                        //回存
                        ncd_bankDraft.set("gendraftbillid", pkId);
                        needUpdateBankDraftsSet.add(ncd_bankDraft);
                        eleRecDraftSet.add(eleDraftBill);
                    }
                }
                if(EmptyUtil.isNoEmpty(eleRecDraftSet) && eleRecDraftSet.size()>0){
                    // The new records are saved before storage is called, so the ids passed on
                    // belong to records that are already persisted.
                    SaveServiceHelper.save(eleRecDraftSet.toArray(new DynamicObject[0]));
                    //生成真实库存关系、电子票据库存
                    List<Long> eleRecDraftIdList = eleRecDraftSet.stream().map(e->e.getLong("id")).collect(Collectors.toList());
                    // Storage runs once per document, with that document's company.
                    RecEleBillStorageService.storage(eleRecDraftIdList,data.getDynamicObject("company"));
                }
            }
        }
        // Documents are saved first and the bank drafts last, so each gendraftbillid points to a
        // record that was already saved in the loop.
        SaveServiceHelper.save(dataEntities);
        if(EmptyUtil.isNoEmpty(needUpdateBankDraftsSet) && needUpdateBankDraftsSet.size()>0){
            SaveServiceHelper.save(needUpdateBankDraftsSet.toArray(new DynamicObject[0]));
        }
    }
}
