/*
 * Converts trade bill source rows into reject/refund target bills as a conversion plugin hook.
 * beforeBuildRowCondition limits source entries to those not yet rejected/refunded, not repaid and
 * in the failing trade status. afterFieldMapping then reworks each mapped target bill: it copies
 * the source entries' bill log ids onto its entries and reads those logs. Where the logs point to
 * split sub-bills, it removes the matching entries and adds entries for the sub-bills, then sets
 * header fields and recomputes totals. Draft bills loaded in one batch at the start are saved once
 * at the end.
 */
package kd.tmc.cdm.business.convert;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/*
拒付/返兑转换插件
 */
public class TradeBillRejectRefundConvertPlugin extends AbstractConvertPlugIn {
    private static final Log LOGGER = LogFactory.getLog(TradeBillRejectRefundConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
    }

    /**
     * 源单分录过滤：未拒付/返兑、未还款且交易状态为 failing
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // The same three conditions are applied twice, once as a text expression and once as a
        // QFilter added to the custom filter list; the QFilter takes the failing status from the
        // enum instead of the literal.
        e.setCustFilterExpression(" entryisrejectrefund = false and entryisrepay = false and transtatus = 'failing' ");


        QFilter qFilter = new QFilter("entryisrejectrefund", "=", false)
                .and(new QFilter("entryisrepay", "=", false))
                .and(new QFilter("transtatus", "=", DraftTranStatusEnum.FAILING.getValue()));
        e.getCustQFilters().add(qFilter);
        // Logs the custom filter list after the addition, for tracing which conditions were
        // applied.
        LOGGER.info(e.getCustQFilters().toString());
    }

    /**
     * 1.自动设置拒付/返兑单据;
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);


        // The target main type's name is the entity key under which this conversion's generated
        // bills are grouped, so billDataEntitys holds every target bill built in this batch.
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        //分录中的所有票据id
        Stream<DynamicObjectCollection> dynamicObjectStream = Arrays.stream(billDataEntitys)
                .map(o -> o.getDataEntity().getDynamicObjectCollection("entrys"));
        // Draft bill primary keys from the entrys of every target bill are gathered into one
        // array, so the drafts load with a single call; the map built next keys them by primary
        // key for lookup in the entry loop.
        Object[] idArr = dynamicObjectStream.flatMap(Collection::stream)
                .map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
        //票据id与票据对象的映射
        Map<Object, DynamicObject> draftIdToDraftMap = Arrays.stream(TmcDataServiceHelper.load(idArr, EntityMetadataCache.getDataEntityType("cdm_draftbillf7")))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));

        //找出转换源
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            List<DynamicObject> srcRows =
                    (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first source row is used: its id field value identifies the source bill,
            // which is then loaded in full so its own entrys can be read.
            Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
            // The source entries are next indexed from draft bill id to billlogid;
            // Collectors.toMap throws if the same draft id occurs in two source entries.
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, getSrcMainType());
            //源单据entry.draftbillid.id,entry.billlogid
            Map<Long, Long> draftIdAndBillLogIdMap = sourceBill.getDynamicObjectCollection("entrys").stream()
                    .collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"),
                            o -> o.getLong("billlogid")));


            //判断源单据票据是否是分割的票据
            String rpType = "";
            //设置日志表里面的id到分录
            //过滤已经被分割掉的票据，添加分割出来的票据

            String sourceBillType = targetBill.getString("source");
            long sourceBillId = targetBill.getLong("sourcebillid");


            DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
            //获取单据里面所有的日志id
            Set<Long> supperBillLogSet = new HashSet<>(8);
            // Each entry gets the billlogid of the source entry for the same draft, and every id
            // found is collected so the logs can be read in one query below; entries with no match
            // keep the billlogid the mapping gave them.
            for (DynamicObject entry : entryList) {
                // Clears the trade status copied from the failing source row, so the new bill's
                // entries start without one.
                entry.set("transtatus", null);
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                Long billLogId = draftIdAndBillLogIdMap.get(draftBill.getLong("id"));
                if (EmptyUtil.isNoEmpty(billLogId)) {
                    entry.set("billlogid", billLogId);
                    supperBillLogSet.add(billLogId);
                }
                draftBill = draftIdToDraftMap.get(draftBill.getPkValue());
                // rpType is overwritten on each pass, so the header ends with the rptype of the
                // last entry's draft, read from the batch-loaded map instead of the mapped
                // reference.
                rpType = draftBill.getString("rptype");
            }
            //如果日志table里面id有值(判断是否分割了票据) ==》删除所有分录里面id的数据+新增分割子票据到分录
            // 找出本次需要生成的票据的主要思路：(日志表中没有找到;找到的新产生的票据)
            // 1.分割的票据日志id
            // 2.产生的子票据的日志id

            if (EmptyUtil.isNoEmpty(supperBillLogSet)) {
                // Logs are read only when at least one entry was matched to a log; with an empty
                // set the entries stay as mapped.
                QFilter idQf = new QFilter("id", "in", supperBillLogSet);
                DynamicObject[] draftLogAllArr = BusinessDataServiceHelper.load("cdm_draftbill_log",
                        "id,issplit,bizstatus,deleteflag,draftid,splitedsubbillid,newchildlogid",
                        new QFilter[]{idQf});

                // notLogIdSet collects split log ids, logIdSet collects new child log ids, and
                // subLogIdAndLogIdMap links each collected id back to the log an entry points to.
                Set<Long> notLogIdSet = new HashSet<>(8);
                Set<Long> logIdSet = new HashSet<>(8);
                Map<Long, Long> subLogIdAndLogIdMap = new HashMap<>(8);
                for (DynamicObject draftLog : draftLogAllArr) {
                    Boolean isSplit = draftLog.getBoolean("issplit");
                    Long newChildLogId = draftLog.getLong("newchildlogid");
                    String bizStatus = draftLog.getString("bizstatus");
                    // A split log is kept under its own id and maps to itself; an unsplit log
                    // counts only with a positive newchildlogid and the PROCESS bizstatus, and
                    // then its child log id is kept and mapped to it. Logs meeting neither case
                    // are ignored.
                    if (isSplit) {
                        // 分割的票据
                        notLogIdSet.add(draftLog.getLong("id"));
                        subLogIdAndLogIdMap.put(draftLog.getLong("id"), draftLog.getLong("id"));
                    } else if (!isSplit && EmptyUtil.isNoEmpty(newChildLogId) && newChildLogId > 0L && StringUtils.equals(bizStatus, LogBizStatusEnum.PROCESS.getValue())) {
                        // 没有分割的日志且有新票据id且日志的业务状态为处理中
                        logIdSet.add(newChildLogId);
                        subLogIdAndLogIdMap.put(newChildLogId, draftLog.getLong("id"));
                    }
                }
                // The two sets are merged so split logs and child logs are reloaded together in
                // one query.
                notLogIdSet.addAll(logIdSet);
                QFilter idQFilter = new QFilter("id", "in", notLogIdSet);
                DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log",
                        "id,issplit,bizstatus,deleteflag,draftid,splitedsubbillid,newchildlogid",
                        new QFilter[]{idQFilter});
                if (EmptyUtil.isNoEmpty(draftLogArr)) {

                    Map<Long, DynamicObject> logIdAndDyMap = Arrays.stream(draftLogArr).collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1));
                    Set<Long> needLogIds = logIdAndDyMap.keySet();
                    // 只移除已拆出子票据的分录（子票据在下面加回）
                    Set<Long> replacedLogIdSet = Arrays.stream(draftLogArr).filter(x -> x.getLong("splitedsubbillid") > 0L)
                            .map(x -> subLogIdAndLogIdMap.get(x.getLong("id"))).collect(Collectors.toSet());
                    // Example: entry log 20 is unsplit with newchildlogid 21 in PROCESS, so 21
                    // maps to 20; if reloaded log 21 has splitedsubbillid 500, replacedLogIdSet
                    // holds 20, the entry with billlogid 20 is removed, and draft 500 is added
                    // below as a new entry.
                    entryList.removeIf(o -> replacedLogIdSet.contains(o.getLong("billlogid")));
                    // Sub-bill ids are taken from the reloaded logs and loaded as cdm_draftbillf7
                    // drafts; each becomes a new entry whose billamt is the draft's amount.
                    Set<Long> splitedSubBillIdSet = Arrays.stream(draftLogArr).map(x -> x.getLong("splitedsubbillid")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(splitedSubBillIdSet)) {
                        DynamicObject[] subDrafts = TmcDataServiceHelper.load(splitedSubBillIdSet.toArray(),
                                EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                        for (DynamicObject subDraft : subDrafts) {
                            DynamicObject newSelectEntry = entryList.addNew();
                            newSelectEntry.set("draftbill", subDraft);
                            newSelectEntry.set("billamt", subDraft.getBigDecimal("amount"));
                        }
                    }
                }
            }
            // Header fields are set after the entries are rebuilt: source, sourcebillid and
            // sourcebilltype are fixed to the trade bill, overwriting the mapped values, and
            // totals are computed last so they reflect added and removed entries.
            targetBill.set("rptype", rpType);
            targetBill.set("source", "drafttradebill");
            targetBill.set("sourcebillid", sourceBill.getPkValue());
            targetBill.set("sourcebilltype", "cdm_drafttradebill");
            //计算汇总信息
            TradeBillAmountHelper.calcTradeBillAmount(targetBill);
        }
        // Runs once after all target bills, saving the drafts from the batch load at the start.
        TmcDataServiceHelper.save(draftIdToDraftMap.values().toArray(new DynamicObject[]{}));
    }


}
