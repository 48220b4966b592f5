package kd.tmc.cdm.business.service.billstorage;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收票登记入库服务：按收到的电子票据生成或更新应收票据（真实库存关系、电子票据库存）
 */
public class RecEleBillStorageService {

    private static final Log logger = LogFactory.getLog(RecEleBillStorageService.class);
    /**
     * 锁标识
     */
    private static final String STORAGE_OP_KEY = "storage_op_key";

    /**
     * 电子票据入库为应收票据，每张电子票据返回一个结果
     * @param eleBillIds 电子票据id集
     * @param company 持票组织
     */
    public static List<StorageResult> storage(List<Long> eleBillIds, DynamicObject company) {
        logger.info("RecEleBillStorageService.storage eleBillIds = {}", JSON.toJSONString(eleBillIds));
        if (eleBillIds == null || eleBillIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<StorageResult> storageResults = new ArrayList<>(eleBillIds.size());
        DynamicObject[] eleBills = TmcDataServiceHelper.load(eleBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
        for (DynamicObject eleBill : eleBills) {
            StorageResult sr = new StorageResult();
            storageResults.add(sr);
            // 付票、作废、退回的电票不入库
            if (!ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(eleBill.getString("rptype"))
                    || EleDraftBillStatusEnum.DESTROY.getValue().equals(eleBill.getString("ticketstatus"))
                    || "1".equals(eleBill.getString("backflag"))) {
                sr.setErrMsg(String.format(ResManager.loadKDString("电子票据“%s”不是可入库的收票。", "RecEleBillStorageService_1", "tmc-cdm-business"),
                        eleBill.getString("billno")));
                continue;
            }
            String eleBillIdStr = String.valueOf(eleBill.getLong("id"));
            if (!MutexServiceHelper.request(eleBillIdStr, "cdm_electronicbill", STORAGE_OP_KEY)) {
                sr.setErrCode("BILL_MUTEX_LOCK");
                sr.setErrMsg(ResManager.loadKDString("单据被其他操作锁定, 请稍后再试", "RecEleBillStorageService_0", "tmc-cdm-business"));
                continue;
            }
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject holder = company == null ? eleBill.getDynamicObject("company") : company;
                    DynamicObject recBill = findRecBill(eleBill, holder);
                    boolean isNew = recBill == null;
                    if (isNew) {
                        recBill = BusinessDataServiceHelper.newDynamicObject("cdm_receivablebill");
                        buildNewRecBill(recBill, eleBill, holder);
                        recBill.set("billno", CodeRuleHelper.generateNumber("cdm_receivablebill", recBill, null, null));
                    }
                    // 电票状态
                    recBill.set("eledraftstatus", eleBill.getString("ticketstatus"));
                    recBill.set("eledraftstatusnew", eleBill.getString("notestatus"));
                    recBill.set("elccirculatestatus", eleBill.getString("cirstatus"));
                    recBill.set("sourcebillid", eleBill.getLong("id"));
                    TmcDataServiceHelper.save(new DynamicObject[]{recBill});
                    // 电票关联应收票据
                    eleBill.set("sourceid", recBill.getLong("id"));
                    eleBill.set("sourcenumber", recBill.getString("billno"));
                    TmcDataServiceHelper.save(new DynamicObject[]{eleBill});
                    sr.setSuccess(true);
                    sr.setBillId(recBill.getLong("id"));
                    sr.setBillNo(recBill.getString("billno"));
                    logger.info("RecEleBillStorageService.storage eleBillId = {},recBillId = {},isNew = {}", eleBillIdStr, recBill.getLong("id"), isNew);
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("RecEleBillStorageService.storage eleBillId = " + eleBillIdStr + " error:", e);
                    throw e;
                }
            } finally {
                MutexServiceHelper.release(eleBillIdStr, "cdm_electronicbill", STORAGE_OP_KEY);
            }
        }
        return storageResults;
    }

    /**
     * 已入库的应收票据：电票关联的票据、来源为该电票的票据，或本组织同票号同子票区间的登记状态票据
     */
    private static DynamicObject findRecBill(DynamicObject eleBill, DynamicObject company) {
        long recBillId = eleBill.getLong("sourceid");
        if (EmptyUtil.isNoEmpty(recBillId) && TmcDataServiceHelper.exists(recBillId, "cdm_receivablebill")) {
            return TmcDataServiceHelper.loadSingle(recBillId, "cdm_receivablebill");
        }
        QFilter eleFilter = new QFilter("sourcebillid", "=", eleBill.getLong("id"));
        eleFilter.and("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
        DynamicObject rec = QueryServiceHelper.queryOne("cdm_receivablebill", "id", new QFilter[]{eleFilter});
        if (rec == null && company != null) {
            String subRange = eleBill.getString("subrange");
            QFilter noFilter = new QFilter("draftbillno", "=", eleBill.getString("billno"));
            noFilter.and("company", "=", company.getPkValue());
            noFilter.and("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            noFilter.and("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
            noFilter.and("billstatus", "!=", "H");
            if (isSubRange(subRange)) {
                noFilter.and("subbillrange", "=", subRange);
            }
            rec = QueryServiceHelper.queryOne("cdm_receivablebill", "id", new QFilter[]{noFilter});
        }
        return rec == null ? null : TmcDataServiceHelper.loadSingle(rec.getLong("id"), "cdm_receivablebill");
    }

    /**
     * 按电票要素填写新的应收票据：票面信息、子票区间、金额和状态
     */
    private static void buildNewRecBill(DynamicObject recBill, DynamicObject eleBill, DynamicObject company) {
        recBill.set("company", company);
        recBill.set("currency", eleBill.getDynamicObject("currency"));
        recBill.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
        recBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        recBill.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
        recBill.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
        recBill.set("draftbillno", eleBill.getString("billno"));
        // 票据类型：电子银承（AC01）或电子商承（AC02）
        String settlementType = "AC02".equals(eleBill.getString("drafttype")) ? SettleMentTypeEnum.BUSINESS.getValue() : SettleMentTypeEnum.BANK.getValue();
        DynamicObject billType = QueryServiceHelper.queryOne("cdm_billtype", "id", new QFilter[]{
                new QFilter("billmedium", "=", BillMediumEnum.ELECTRIC.getValue()), new QFilter("settlementtype", "=", settlementType)});
        if (billType != null) {
            recBill.set("draftbilltype", billType.getLong("id"));
        }
        recBill.set("issuedate", eleBill.getDate("issueticketdate"));
        recBill.set("draftbillexpiredate", eleBill.getDate("exchangebillexpiredate"));
        recBill.set("acceptdate", eleBill.getDate("promisedate"));
        recBill.set("drawername", eleBill.getString("issueticketertext"));
        recBill.set("acceptername", eleBill.getString("promisertext"));
        recBill.set("receivername", eleBill.getString("collectionertext"));
        recBill.set("receiveraccount", eleBill.getString("collectionacctext"));
        recBill.set("delivername", eleBill.getString("preholdername"));
        recBill.set("istransfer", eleBill.getString("istransfer"));
        recBill.set("bankaccount", eleBill.getDynamicObject("draftaccount"));
        // 子票区间与金额
        BigDecimal amount = eleBill.getBigDecimal("amount") == null ? BigDecimal.ZERO : eleBill.getBigDecimal("amount");
        String subRange = eleBill.getString("subrange");
        boolean isSplit = isSubRange(subRange);
        recBill.set("issplit", isSplit && eleBill.getBoolean("grdbag"));
        if (isSplit) {
            long startFlag = Long.parseLong(subRange.split("-")[0].trim());
            long endFlag = Long.parseLong(subRange.split("-")[1].trim());
            recBill.set("subbillstartflag", startFlag);
            recBill.set("subbillendflag", endFlag);
            recBill.set("subbillquantity", endFlag - startFlag + 1);
        } else {
            subRange = "0";
        }
        recBill.set("subbillrange", subRange);
        recBill.set("originalsubbillrang", subRange);
        String uniqueCode = eleBill.getString("uniquecode");
        recBill.set("billidentitycode", EmptyUtil.isNoEmpty(uniqueCode) ? uniqueCode
                : (isSplit ? eleBill.getString("billno") + "-" + subRange : eleBill.getString("billno")));
        recBill.set("amount", amount);
        recBill.set("originalsubbillamount", amount);
        recBill.set("availableamount", amount);
        recBill.set("lockedamount", BigDecimal.ZERO);
        recBill.set("usedamount", BigDecimal.ZERO);
        recBill.set("createtime", new Date());
    }

    private static boolean isSubRange(String subRange) {
        return EmptyUtil.isNoEmpty(subRange) && subRange.contains("-");
    }
}
