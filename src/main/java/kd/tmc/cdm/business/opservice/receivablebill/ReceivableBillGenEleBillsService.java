/*
 * Creates electronic receivable deal records for bills produced by an equal split, so that each
 * split piece gets its own deal. process filters the candidates and takes a mutex lock per bill
 * id. It then maps each bill through its parent bill (supperbillid) to the parent's deal (the
 * parent's sourcebillid) and clones that deal for every split bill it does not already point at.
 * Each clone's id is written back into the split bill's sourcebillid, and both sets are saved.
 * Lock failures and any exception are gathered into one message, which is thrown after the locks
 * are released.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReceivableBillGenEleBillsService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ReceivableBillGenEleBillsService.class);

    public ReceivableBillGenEleBillsService() {
    }

    /**
     * Fields loaded onto the bills passed to process; the filter and the linking steps read
     * supperbillid, sourcebillid, isfromequalspilt, isequalbill, euqaldifferetype, subbillrange,
     * amount and billno.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("draftbilltype");
        selector.add("draftbilltranstatus");
        selector.add("draftbillstatus");
        selector.add("amount");
        selector.add("supperbillamount");
        selector.add("company");
        selector.add("draftbillno");
        selector.add("isfromequalspilt");
        selector.add("isequalbill");
        selector.add("euqaldifferetype");
        selector.add("sourcebillid");
        selector.add("subbillrange");
        selector.add("supperbillid");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("start to deal EleRecDeals");

        // Keeps split bills that have a parent and no deal yet. Because && binds tighter than ||,
        // the last clause reads as "not an equal bill, or an equal bill whose difference type is
        // pledge". A bill whose sourcebillid is already set is left out, which stops a second run
        // from cloning again.
        List<DynamicObject> willGenEleBIlls= Arrays.stream(dynamicObjects).filter(x -> EmptyUtil.isNoEmpty(x.getLong("supperbillid"))
                && EmptyUtil.isEmpty(x.getLong("sourcebillid"))
                &&x.getBoolean("isfromequalspilt")
                &&(!x.getBoolean("isequalbill")
                || (x.getBoolean("isequalbill"))
                && "pledge".equals(x.getString("euqaldifferetype")))).collect(Collectors.toList());
        if(EmptyUtil.isEmpty(willGenEleBIlls)){
            logger.info("willGenEleBIlls is empty");
            return ;
        }
        // Used only to put bill numbers into lock-failure messages; Collectors.toMap throws
        // IllegalStateException on a repeated id.
        Map<String,String> idAndBillnoMap= willGenEleBIlls.stream().collect(Collectors.toMap(bill ->bill.getString("id"),bill->bill.getString("billno")));
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds=new ArrayList<>();
        List<String> requestFailIds=new ArrayList<>();
        List<String> idsList=willGenEleBIlls.stream().map(bill->bill.getString("id")).collect(Collectors.toList());
        // The lock is per bill id under the entity and operation keys, and the returned map tells
        // for each id whether the lock was taken.
        Map<String,Boolean> request= MutexServiceHelper.batchRequestWithLostTime(idsList,"cdm_receivablebill","equalgenelebills");
        try{
            for(Map.Entry<String,Boolean> entry:request.entrySet()){
               String key= entry.getKey();
               if(entry.getValue()){
                   requestIds.add(key);
               }else{
                   requestFailIds.add(key);
               }
            }
            // Adds one message per bill that could not be locked; the messages are thrown only
            // after the finally block.
            if(requestFailIds.size()>0){
                for(String requestFailId:requestFailIds){
                    String billno= idAndBillnoMap.get(requestFailId);
                    errorMsg.add(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试。","ReceivableBillGenEleBillsService_0","tmc-cdm-business", new Object[]{billno}));
                }
            }

            if(requestIds.size()>0){
                // Groups by parent id so that all parent bills load in one query.
                Map<Long,List<DynamicObject>> supperIdAndBillIdMap= willGenEleBIlls.stream().collect(Collectors.groupingBy(bill->bill.getLong("supperbillid")));

                Set<Long> supperIds=supperIdAndBillIdMap.keySet();

                QFilter qFilterId = new QFilter("id","in",supperIds);
                DynamicObject[] supperRecBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,sourcebillid,amount", new QFilter[]{qFilterId});
                // Maps each parent id to its electronic deal id, read from the parent's
                // sourcebillid.
                Map<Long,Long> supperIdAndEleBillIdMap= Arrays.stream(supperRecBills).collect(Collectors.toMap(rec ->rec.getLong("id"),rec -> rec.getLong("sourcebillid")));

                Map<Long,List<DynamicObject>> sourceIdAndBillDyMap = new HashMap<>();
                // Several parents may point at the same deal, so their child lists are merged
                // under that deal id; parents without a deal id are dropped.
                for(Map.Entry<Long,List<DynamicObject>> entry:supperIdAndBillIdMap.entrySet()){
                    Long supperId=entry.getKey();
                    List<DynamicObject> bill=entry.getValue();

                    Long eleBillId=supperIdAndEleBillIdMap.get(supperId);
                    if(EmptyUtil.isNoEmpty(eleBillId)){
                        if(sourceIdAndBillDyMap.containsKey(eleBillId)){
                            sourceIdAndBillDyMap.get(eleBillId).addAll(bill);
                        }else{
                            sourceIdAndBillDyMap.put(eleBillId,bill);
                        }

                    }

                }
                Set<Long> sourceIdSet=sourceIdAndBillDyMap.keySet();
                DynamicObjectType eleBillType = EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal");
                // The deal's own sourceid tells which bill it already belongs to.
                DynamicObject[] eleRecDeals = BusinessDataServiceHelper.load(sourceIdSet.toArray(),eleBillType);

                if(EmptyUtil.isNoEmpty(eleRecDeals)){
                    Set<DynamicObject> newEleRecDeals = new HashSet<>();
                    Set<DynamicObject> recBillSet =new HashSet<>();

                    for (DynamicObject eleRecDeal : eleRecDeals) {
                        long eleRecDealId = eleRecDeal.getLong("id");

                        List<DynamicObject> recBills=sourceIdAndBillDyMap.get(eleRecDealId);

                        for(DynamicObject recBill:recBills){

                            long recBIllId = recBill.getLong("id");
                            boolean isPledgeEqualBill =recBill.getBoolean("isequalbill")&& ("pledge".equals(recBill.getString("euqaldifferetype")));
                            long eleSourceId = eleRecDeal.getLong("sourceid");

                            // Example: bills 11 and 12 are children of parent 10, whose
                            // sourcebillid is 100. Deal 100 has sourceid 11, so bill 11 is skipped
                            // and only bill 12 gets a cloned deal.
                            if(recBIllId==eleSourceId){
                                logger.info("ele bill:"+eleRecDealId+"has match this bill:"+recBIllId);
                                // 这个电子票据已经生成过了，不需要拆分
                                continue;
                            }else{
                                // The copy of the original deal gets a fresh global id, then its
                                // amount and source link fields are overridden.
                                DynamicObject newEleBill = (DynamicObject)OrmUtils.clone(eleRecDeal, eleRecDeal.getDataEntityType(), true, true);
                                long eleBillId = DB.genGlobalLongId();
                                newEleBill.set("id", eleBillId);
                                newEleBill.set("amount", recBill.getBigDecimal("amount"));
                                // locamt is zero for ordinary split pieces and carries the piece
                                // amount only for pledge equal bills.
                                newEleBill.set("locamt", 0);
                                if (isPledgeEqualBill) {
                                    logger.info("is isPledgeEqualBill"+recBill.getLong("id"));
                                    newEleBill.set("locamt", recBill.getBigDecimal("amount"));
                                }

                                newEleBill.set("sourceid", recBIllId);
                                newEleBill.set("sourcenumber", recBill.getString("billno"));
                                newEleBill.set("subrange", recBill.getString("subbillrange"));
                                newEleRecDeals.add(newEleBill);
                                // This back-link makes the bill fail the sourcebillid-empty test
                                // on the next run.
                                recBill.set("sourcebillid", eleBillId);
                                recBillSet.add(recBill);
                            }
                        }
                    }
                    logger.info("will save new EleRecDeals:"+newEleRecDeals.size());
                    if (EmptyUtil.isNoEmpty(newEleRecDeals)) {
                       // Deals are saved before the bills that reference their new ids, and both
                       // saves happen only when at least one clone was built.
                       TmcDataServiceHelper.save(newEleRecDeals.toArray(new DynamicObject[0]));
                       TmcDataServiceHelper.save(recBillSet.toArray(new DynamicObject[0]));
                    }
                }
            }
        }catch (Exception e){
            logger.error("to get lock Exception is:",e);
            errorMsg.add(ResManager.loadKDString("生成差额电票异常","ReceivableBillGenEleBillsService_1","tmc-cdm-business", new Object[0]));
        } finally {
            // Releases only the ids whose lock was acquired, and because it runs in finally it
            // does so even after a failure.
            MutexServiceHelper.batchRelease(requestIds,"cdm_receivablebill","equalgenelebills");
        }

        // Messages are joined with ";", so lock failures and the generic error surface together as
        // one business exception.
        if(errorMsg.length() > 0) {
           logger.info("equalgenelebills eror is:"+errorMsg.toString());
            throw new KDBizException(errorMsg.toString());
        }

    }
}
