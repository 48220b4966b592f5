/*
 * Decides whether payable bills may have their drawing cancelled. Each broken rule adds its own
 * message, so one bill can report several reasons. Before the loop, one query collects the stored
 * locked amount of every bill in the batch into a map keyed by id. Each bill then goes through
 * independent checks on its own data. Some checks use downstream-bill lookups through the BOTP
 * tracker, and others query trade bills, receivable bills and cashier payment bills. A bill's
 * source decides which payment-bill rule applies: a bill not sourced from the cashier module is
 * checked against its related-bill entries, and a cashier-sourced bill is checked against its
 * source payment bill's match flag.
 */
package kd.tmc.cdm.business.validate.payablebill;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 可取消出票校验器
 *
 */
public class PayableCanDrawValidator extends AbstractTmcBizOppValidator {
    /**
     * Used only to log the parent id and source read for the split-bill check.
     */
    private static final Log logger = LogFactory.getLog(PayableCanDrawValidator.class);

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList(32);
        sic.add("draftbilltranstatus");//获取交易状态
        sic.add("electag");//获取电子票标识
        sic.add("isendorsepay");
        sic.add("draweraccount");//出票人账号
        sic.add("billstatus");//单据状态
        sic.add("draftbillstatus");//票据状态
        sic.add("draftbilltype");//票据类型
        sic.add("draftbillstatus");//票据状态
        sic.add("source");//来源
        sic.add("sourcebillid");//来源单据
        sic.add("draftbillno");//票据号码
        sic.add("locksourcebilltype");
        sic.add("locksourcebillid");
        sic.add("supperbillid");//父票据id
        sic.add("billno");
        sic.add("lockedamount");//已锁定金额
        sic.add("releatedcasbillentrys");
        sic.add("releatedcasbillentrys.rel_billtype");
        sic.add("releatedcasbillentrys.rel_billno");
        sic.add("releatedcasbillentrys.rel_billid");
        sic.add("releatedcasbillentrys.rel_bizdate");
        sic.add("releatedcasbillentrys.rel_billamount");
        sic.add("releatedcasbillentrys.rel_createtime");
        sic.add("releatedcasbillentrys.rel_modifytime");
        sic.add("releatedcasbillentrys.rel_isrefuse");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        CdmBizResource resource = new CdmBizResource();
        // Stays empty when there are no entities, in which case the loop below does nothing
        // either.
        Map<Long, BigDecimal> idAndLockAmountMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(dataEntities)) {

            // Ids are collected into a set, so the same bill passed twice is queried once and
            // toMap sees no duplicate keys.
            Set<Long> payBillIdSet = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toSet());

            DynamicObjectCollection payBilLockAmount = QueryServiceHelper.query("cdm_payablebill", "id,lockedamount", new QFilter[]{
                    new QFilter("id", "in", payBillIdSet),
            });
            // Maps each found id to its stored locked amount. An id missing from the result has no
            // entry, so the lookup in the loop returns null for it.
            idAndLockAmountMap = payBilLockAmount.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBigDecimal("lockedamount")));


        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            String billStatus = data.getString("billstatus");
            // Only the status code "C" passes; the message names it as the audited status.
            if (!"C".equals(billStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为已审核才可以取消出票", "PayableCanDrawValidator_2", "tmc-cdm-business"));
            }
            long payBIllId = data.getLong("id");

            //票据锁定金额大于0
            BigDecimal lockedamount = idAndLockAmountMap.get(payBIllId);
            // A null amount, meaning no stored row, is skipped, and zero passes. For example, 0.01
            // gives compareTo < 0 and adds the error.
            if (EmptyUtil.isNoEmpty(lockedamount) && BigDecimal.ZERO.compareTo(lockedamount) < 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据锁定金额大于0，不能取消出票。", "CdmBizResource_179", "tmc-cdm-common"));
            }

            //交易状态不是交易成功或是电子票
            String draftTranStatus = data.getString("draftbilltranstatus") == null ? "" : data.getString("draftbilltranstatus");
            boolean eleBoolean = data.getBoolean("electag");

            // Electronic bills fail this check whatever their trade status. Paper bills pass only
            // with a successful trade status.
            if (!draftTranStatus.equals(DraftTranStatusEnum.SUCCESS.getValue()) || eleBoolean) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有票据交易状态为交易成功且不是提交电票的记录才可以取消出票。", "PayableCanDrawValidator_0", "tmc-cdm-business"));
            }

            //票据状态不能是已拆分
            if (DraftBillStatusEnum.SPLITED.getValue().equals(data.getString("draftbillstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据状态是已拆分的票据不能取消出票", "PayableCanDrawValidator_6", "tmc-cdm-business"));
            }

            //票据状态为已解付，并且该票据已关联（票据解付 ）类型的业务单据不能取消出票
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{data.getLong("id")});
            HashSet<Long> pkValues = (HashSet<Long>) botpMap.get("cdm_drafttradebill");
            // 如果是已解付，提示已经存在票据解付
            if (DraftBillStatusEnum.PAYOFFED.getValue().equals(data.getString("draftbillstatus")) && null != pkValues && pkValues.size() > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据状态是已解付，只有没有关联的（票据解付）业务处理单据的票据可以取消出票", "PayableCanDrawValidator_3", "tmc-cdm-business"));
            }
            // 票据下游单据判断
            Map<String, HashSet<Long>> botpMapPay = BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{data.getLong("id")});
            // Looks only at downstream receivable bills.
            HashSet<Long> pkValuesPay = botpMapPay.get("cdm_receivablebill");

            if (null != pkValuesPay && pkValuesPay.size() > 0) {
                // Any downstream receivable bill whose status is not 'A' blocks cancellation; the
                // message names 'A' as the temporary status.
                QFilter qfbookstype = new QFilter("billstatus", "!=", 'A');
                QFilter qfid = new QFilter("id", "in", pkValuesPay);
                DynamicObjectCollection dynBookTypeColl = QueryServiceHelper.query("cdm_receivablebill", "id", new QFilter[]{qfbookstype, qfid});
                if (dynBookTypeColl.size() > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("票据下游的应收票据不是暂存状态，不允许取消出票", "PayableCanDrawValidator_4", "tmc-cdm-business"));
                }
            }
            //票据已经被出纳付款单关联，不允许应付票据取消出票
            String source = data.getString("source");
            // For a bill not sourced from the cashier module, any related entry of type
            // cas_paybill that is not refused blocks cancellation. For example, entries {refused
            // cas_paybill, accepted cas_paybill} block, while entries {refused cas_paybill} pass.
            if (!SourceEnum.CAS.getValue().equals(source)) {
                DynamicObjectCollection casEntrys = data.getDynamicObjectCollection("releatedcasbillentrys");
                if (EmptyUtil.isNoEmpty(casEntrys)) {
                    Set<DynamicObject> matchCasPayEntry = casEntrys.stream().filter(e -> !e.getBoolean("rel_isrefuse") && "cas_paybill".equals(e.getString("rel_billtype"))).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(matchCasPayEntry)) {
                        String draftBillno = data.getString("billno");
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据 %s 已被出纳付款单关联,不允许取消出票。", "PayableCanDrawValidator_9", "tmc-cdm-business"), draftBillno));
                    }
                }
            } else {
                String draftStatus = data.getString("draftbillstatus");
                //申请出纳付款中关联的应付票据，如果是本票且解付状态是已解付，其上游的付款单的匹配状态必须为未匹配或匹配异常

                if (DraftBillStatusEnum.PAYOFFED.getValue().equals(draftStatus) && DraftHelper.isPromissory(data.getDynamicObject("draftbilltype"))) {
                    String sourceIdStr = data.getString("sourcebillid");
                    // Expects sourcebillid to hold a numeric id, since parseLong throws on text
                    // that is not numeric.
                    long sourCasBillId = Long.parseLong(sourceIdStr);
                    DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,matchflag", new QFilter[]{
                            new QFilter("id", "=", sourCasBillId),
                    });
                    // If the source payment bill is not found, no error is added.
                    if (EmptyUtil.isNoEmpty(payBills)) {
                        DynamicObject paybill = payBills.get(0);
                        String matchflag = paybill.getString("matchflag");
                        // Only match flags "0" and "8" allow cancellation; any other value,
                        // including null, adds the error.
                        if (!"0".equals(matchflag) && !"8".equals(matchflag)) {
                            String draftBillno = data.getString("billno");
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据 %s 对应的付款处理已匹配交易明细或匹配异常，不能取消出票。", "PayableCanDrawValidator_10", "tmc-cdm-business"), draftBillno));
                        }
                    }
                }
            }

            //拆分后的票据不能取消出票
            long supperbillid = data.getLong("supperbillid");
            String sourceStr = data.getString("source");
            logger.info("supperbillid is:" + supperbillid + ",sourceStr:" + sourceStr);
            // A bill is treated as a split child when its source is "cdm", in any letter case, and
            // it has a parent bill id.
            if (EmptyUtil.isNoEmpty(sourceStr)
                    && "cdm".equalsIgnoreCase(sourceStr)
                    && EmptyUtil.isNoEmpty(supperbillid)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该票据属于拆分后的票据，不能取消出票", "PayableCanDrawValidator_5", "tmc-cdm-business"));
            }

            //如果票据已锁定不能取消出票
            String sourceLockType = data.getString("locksourcebilltype");
            // Any non-empty lock source type blocks cancellation, whichever bill type holds the
            // lock.
            if (EmptyUtil.isNoEmpty(sourceLockType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该票据已被其他单据使用而锁定，不能取消出票", "PayableCanDrawValidator_7", "tmc-cdm-business"));
            }
            //票据存在非作废状态的票据退票的业务处理单据，不能取消出票
            boolean isRefund = QueryServiceHelper.exists("cdm_drafttradebill", new QFilter("entrys.draftbill.id", "=", data.getLong("id"))
                    .and("tradetype", "=", DraftTradeTypeEnum.REFUND.getValue())
                    .and("billstatus", "!=", "S").toArray());
            if (isRefund) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据存在非作废状态的票据退票的业务处理单据，不能取消出票", "PayableCanDrawValidator_8", "tmc-cdm-business"));

            }

        }
    }

}
