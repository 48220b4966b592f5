/*
 * Prepares receivable bills during save and links them to cash receipt bills afterwards. process
 * fills defaults on each bill: the parent amount, the equal-split status, the bill code info and
 * the electronic circulation status. beforeCommit clears pool and lock fields on the source drafts
 * named by sourcedraft, but only when the operation carries the draft-schedule flag. afterProcess
 * handles bills that came from a cash receipt. It either attaches the bill to an already paid
 * receipt or runs the receipt's receivingrec operation, then records the link through DraftHelper.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.cdm.common.enums.BillMediumEnum;

/**
 1.生成应收记录
 */
public class ReceivableBillSaveService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(ReceivableBillSaveService.class);

    public ReceivableBillSaveService() {
    }

    /**
     * Fields used by process and afterProcess, including the bill medium of the bill type and the
     * releatedcasbillentrys columns.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(17);
        selector.add("draftbillno");
        selector.add("draftbilltype");
        selector.add("draftbilltype.billmedium");
        selector.add("elccirculatestatus");
        selector.add("source");
        selector.add("id");
        selector.add("sourcebillid");
        selector.add("locksourcebilltype");
        selector.add("locksourcebillid");
        selector.add("amount");
        selector.add("supperbillamount");
        selector.add("draftbillstatus");
        selector.add("isfromequalspilt");
        selector.add("isequalbill");
        selector.add("euqaldifferetype");
        selector.add("supperbillid");
        selector.add("draftbilltranstatus");
        selector.add("subbillrange");
        selector.add("billidentitycode");
        selector.add("originalsubbillamount");
        selector.add("originalsubbillrang");
        selector.add("availableamount");
        selector.add("lockedamount");
        selector.add("usedamount");
        selector.add("issuedate");

        selector.add("draftbillexpiredate");
        selector.add("draftbilltype");
        selector.add("drawerbank");
        selector.add("billno");
        selector.add("releatedcasbillentrys");
        selector.add("releatedcasbillentrys.rel_billtype");
        selector.add("releatedcasbillentrys.rel_billno");
        selector.add("releatedcasbillentrys.rel_billid");
        selector.add("releatedcasbillentrys.rel_bizdate");
        selector.add("releatedcasbillentrys.rel_billamount");
        selector.add("releatedcasbillentrys.rel_createtime");
        selector.add("releatedcasbillentrys.rel_modifytime");
        selector.add("releatedcasbillentrys.rel_isrefuse");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        if(EmptyUtil.isNoEmpty(dataEntities)){
            for(DynamicObject bill: dataEntities){
                // A bill with no parent amount is treated as its own parent, so supperbillamount
                // defaults to amount.
                BigDecimal billAmount= bill.getBigDecimal("supperbillamount");
                BigDecimal amount= bill.getBigDecimal("amount");
                if(EmptyUtil.isEmpty(billAmount)){
                    bill.set("supperbillamount",amount);
                }

                // Equal bills from an equal split take their draft status from their difference
                // type; when DraftHelper returns no status, the existing draftbillstatus stays.
                if(bill.getBoolean("isfromequalspilt") && bill.getBoolean("isequalbill")){
                    String euqaldifferetype = bill.getString("euqaldifferetype");
                    String tradeTypeStatus = DraftHelper.tradeTypeStatus(euqaldifferetype);
                    if (EmptyUtil.isNoEmpty(tradeTypeStatus)){
                        bill.set("draftbillstatus",tradeTypeStatus);
                    }
                }

                // Whether the bill was loaded from the database or is new is passed to
                // setBillCodeinfo.
                boolean isExsit = bill.getDataEntityState().getFromDatabase();
                DraftHelper.setBillCodeinfo(bill,isExsit);

                // 设置电票流转状态
                String elccirculatestatus=bill.getString("elccirculatestatus");
                // Only an empty status is filled, so a value set earlier is kept, and only
                // electric-medium bill types get the initial value TF0301.
                if(EmptyUtil.isEmpty(elccirculatestatus)){
                    DynamicObject draftbilltype=bill.getDynamicObject("draftbilltype");
                    String billmedium=draftbilltype.getString("billmedium");
                    if(BillMediumEnum.ELECTRIC.getValue().equals(billmedium)){
                        bill.set("elccirculatestatus","TF0301");
                    }
                }
            }
        }


    }

   @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);

        // The whole step is skipped unless the operation variable fromdraftschedule is exactly
        // "Y"; any other value, or no value, returns at once.
        Map<String, String> variables = this.getOperationVariable();
        String isFromDraftSchedule = "fromdraftschedule";
        if (!"Y".equals(variables.get(isFromDraftSchedule))) {
            return;
        }

        List<DynamicObject> origDrafts = new ArrayList<>(dataEntities.length);
        String sourceDraft = "sourcedraft";
        // Collects positive sourcedraft ids; a bill without a source draft (0) adds nothing, and
        // duplicates collapse in the set.
        Set<Long> sourceDraftIds = (Set)Arrays.stream(dataEntities).filter((o) -> {
            return o.getLong(sourceDraft) > 0L;
        }).map((o) -> {
            return o.getLong(sourceDraft);
        }).collect(Collectors.toSet());

        QFilter sourceDraftFilter = new QFilter("id", "in", sourceDraftIds);
        // Only the pool and lock fields are loaded, since these are the fields that get reset.
        DynamicObject[] origDraftBills = TmcDataServiceHelper.load("cdm_receivablebill",
            "billpool,intopooltime,poollockstatus,poollockorg,poollocktime,isendorsepay,locksourcebillid,locksourcebilltype",
            new QFilter[]{sourceDraftFilter});

        // Takes each original draft out of the bill pool and drops its lock: pool, entry time,
        // lock status, lock org, lock time and lock source become null, and isendorsepay becomes
        // "0".
        for (DynamicObject origDraftBill : origDraftBills) {
            origDraftBill.set("billpool", null);
            origDraftBill.set("intopooltime", null);
            origDraftBill.set("poollockstatus", null);
            origDraftBill.set("poollockorg", null);
            origDraftBill.set("poollocktime", null);
            origDraftBill.set("isendorsepay", "0");
            origDraftBill.set("locksourcebillid", null);
            origDraftBill.set("locksourcebilltype", null);

            origDrafts.add(origDraftBill);
        }
        SaveServiceHelper.update(origDrafts.toArray(new DynamicObject[0]));
    }
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Skips bills not from source "cas" or without a sourcebillid; for the rest,
        // Long.parseLong throws NumberFormatException if sourcebillid is not numeric.
        for(DynamicObject data : dataEntities){
            String src=data.getString("source");
            String sourceBillid=data.getString("sourcebillid");
            if(EmptyUtil.isEmpty(sourceBillid)|| !"cas".equals(src)){
                continue;
            }
            // The receipt is updated, or its operation run, first. Then the bill's related entries
            // get the receipt link through updateDratBillCasEntry with cas_recbill and "add", and
            // whatever that helper returns is saved.
            genReceivingrec(sourceBillid,data);
            long sourCasBillId =Long.parseLong(sourceBillid);
            Set<DynamicObject> billSet=new HashSet<>(1);
            billSet.add(data);
            Set<DynamicObject> needUpdateDySet= DraftHelper.updateDratBillCasEntry(billSet,"cas_recbill","add", sourCasBillId);
            if(EmptyUtil.isNoEmpty(needUpdateDySet)){
                SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[0]));
           }

        }

    }

    /**
     * Links one receivable bill to the cash receipt with id sourceBillId. A paid receipt is edited
     * in place: its settlement number becomes the draft number, and the bill is added to its draft
     * list and draft info rows. An unpaid receipt instead gets the receivingrec operation, with
     * operation variables naming the draft it comes from.
     */
    public void genReceivingrec(String sourceBillId,DynamicObject cdmRecBill){
        // The work runs in a new transaction scope of its own, opened and closed by the
        // try-with-resources handle.
        try (TXHandle tx = TX.requiresNew()) {

            String draftbillno=cdmRecBill.getString("id");
            String draftbillnoStr=cdmRecBill.getString("draftbillno");
            BigDecimal amount = cdmRecBill.getBigDecimal("amount");
            DynamicObject currency = cdmRecBill.getDynamicObject("currency");

            DynamicObject[] recBills=TmcDataServiceHelper.load("cas_recbill", "id,billstatus,settletnumber,draftbill,cas_draftinfo,cas_draftinfo.transamount,cas_draftinfo.recbillcurrency,cas_draftinfo.draftbillinfo", new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
            // A missing receipt ends the method without error.
            if(null == recBills || recBills.length == 0){
                return;
            }
            List<Long> ids = new ArrayList<>(recBills.length);
            List<DynamicObject> casUpdateDyns = new ArrayList<>(recBills.length);
            for (DynamicObject recBill : recBills) {

                if (BillStatusEnum.PAYED.getValue().equals(recBill.getString("billstatus"))) {
                    // 已支付状态 更新即可
                    // 更新 settletnumber
                    recBill.set("settletnumber", draftbillnoStr);
                    DynamicObjectCollection draftBills = recBill.getDynamicObjectCollection("draftbill");
                    // A paid receipt that already lists any draft is skipped and not saved.
                    if (draftBills.size() > 0) {
                        continue;
                    }
                    DynamicObject payEntry = draftBills.addNew();

                    payEntry.set("fbasedataid", cdmRecBill);
                    // Both the object and its _id key are set, so the entry carries the bill and
                    // its primary key.
                    payEntry.set("fbasedataid" + "_id", cdmRecBill.getPkValue());

                    DynamicObjectCollection draftInfoEntries = recBill.getDynamicObjectCollection("cas_draftinfo");
                    Set<Object> draftIdSet = (Set)draftInfoEntries.stream().map((draft)->{
                        return draft.getDynamicObject("draftbillinfo").getPkValue();
                    }).collect(Collectors.toSet());

                    // Draft info rows are matched by draft id, so a repeat run adds no second row
                    // for the same bill.
                    if (!draftIdSet.contains(cdmRecBill.getPkValue())) {
                        DynamicObject cas_draftinfo = draftInfoEntries.addNew();
                        cas_draftinfo.set("transamount", amount);
                        cas_draftinfo.set("recbillcurrency", currency);
                        cas_draftinfo.set("draftbillinfo", cdmRecBill);
                    }

                    // 保存
                    casUpdateDyns.add(recBill);

                } else {
                    ids.add(recBill.getLong("id"));
                }
            }

            if (casUpdateDyns.size() > 0) {
                logger.info("casUpdateDyns size:"+casUpdateDyns.size());
                SaveServiceHelper.save(casUpdateDyns.toArray(new DynamicObject[0]));
            }
            if (ids.size() > 0) {
                //生成收款记录
                OperateOption create = OperateOption.create();
                // The variable draftbillno carries the bill id, not its draft number, and draftids
                // is a one-element JSON array of that id: id "123" gives ["123"].
                create.setVariableValue("isfromdraftbill", "y");
                create.setVariableValue("draftbillno", draftbillno);
                create.setVariableValue("draftids", JSON.toJSONString(Collections.singletonList(draftbillno)));
                TmcOperateServiceHelper.execOperate("receivingrec", "cas_recbill", ids.toArray(), create);
            }


        }
    }

}
