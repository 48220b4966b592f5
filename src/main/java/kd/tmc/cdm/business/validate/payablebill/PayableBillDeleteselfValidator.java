/*
 * Checks payable bills before they are deleted on their own and adds an error message to each bill
 * that is still in use. For each bill it queries in-process, undeleted draft log rows tied to that
 * bill and weighs them with the locked amount; bills whose log query is narrowed by a cash
 * management source id are handled by a different rule from all other bills. Refunded bills from
 * cash management are collected first, and their source pay bills are then loaded in one query
 * after the loop, so each source bill can be traced back to the entity that gets the message.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 应付票据单独删除校验器
 */
public class PayableBillDeleteselfValidator extends AbstractTmcBizOppValidator {

    /**
     * Fields the platform must load on each entity, because validate reads them directly.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("lockedamount");
        sic.add("basedraftbillno");
        sic.add("billstatus");
        sic.add("relatedelcbillid");
        sic.add("isrelatedprebill");
        sic.add("source");
        sic.add("sourcebillid");
        sic.add("draftbilltype");
        sic.add("isrefund");

        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // Filled during the loop and used by the single pay bill query after it, mapping each
        // source pay bill id back to its bill.
        Set<Long> casBillsIdSet = new HashSet<>(8);
        Map<Long, ExtendedDataEntity> mapData = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject data = dataEntity.getDataEntity();
            String sourceStr = data.getString("source");
            String sourceBillId = data.getString("sourcebillid");
            boolean isrefund = data.getBoolean("isrefund");
            // Only refunded bills from cash management that carry a source id are collected; the
            // id must be numeric or Long.parseLong throws NumberFormatException.
            if (SourceEnum.CAS.getValue().equals(sourceStr) && EmptyUtil.isNoEmpty(sourceBillId) && isrefund) {
                // 付款单Id
                long casId = Long.parseLong(sourceBillId);
                casBillsIdSet.add(casId);
                // A later entity with the same source id replaces an earlier one, so only that
                // entity receives the refund message.
                mapData.put(casId, dataEntity);
            }

            Long payBillId = data.getLong("id");
            // Looks for draft log rows of this bill that are still being processed and are not
            // flagged as deleted.
            QFilter qFilter = new QFilter("draftid", "=", payBillId );

            QFilter qFilterStatus = new QFilter("bizstatus", "=", "process");//交易状态：处理中

            qFilter.and("deleteflag", "=", "0").and(qFilterStatus);//删除标记
            BigDecimal lockedamount = data.getBigDecimal("lockedamount");
            // 来源系统为现金管理
            if (SourceEnum.CAS.getValue().equals(sourceStr) && EmptyUtil.isNoEmpty(sourceBillId)) {
                long casId = Long.parseLong(sourceBillId);
                QFilter qFilterSourceId = new QFilter("sourcebillid", "=", casId);
                // For cash management bills the log search is narrowed further to rows created by
                // the same source pay bill.
                qFilter.and(qFilterSourceId);
                DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,sourcebillid", new QFilter[]{qFilter});
                // Here the error is raised only when no matching log row exists and the locked
                // amount is set and non-zero; a null locked amount never blocks.
                if (!EmptyUtil.isNoEmpty(draftLogArr)) {
                    if (lockedamount != null && lockedamount.compareTo(new BigDecimal(0)) != 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("票据已经被单据使用，不能删除或作废。",
                                "PayableBillDeleteselfValidator_0", "tmc-cdm-business"));
                    }
                }
            } else {
                // Any other source blocks deletion when an open log row exists or the locked
                // amount is non-zero.
                DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,sourcebillid", new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(draftLogArr) || (lockedamount != null && lockedamount.compareTo(new BigDecimal(0)) != 0)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("票据已经被单据使用，不能删除或作废。",
                            "PayableBillDeleteselfValidator_0", "tmc-cdm-business"));
                }
            }
        }
        // Done once for the whole batch instead of one query per bill.
        if (EmptyUtil.isNoEmpty(casBillsIdSet)) {
            // 付款单
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id",
                    new QFilter[]{new QFilter("id", "in", casBillsIdSet), new QFilter("billstatus", "=", "D")});
            // Each source pay bill found in status D marks the refunded bill mapped to its id as
            // not deletable.
            for (DynamicObject payBill : payBills) {
                long casBillId = payBill.getLong("id");
                ExtendedDataEntity extendedDataEntity = mapData.get(casBillId);
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("对应的付款单已付款，且票据已经发生退票的票据，不能删除或作废。",
                        "PayableBillDeleteselfValidator_1", "tmc-cdm-business"));
            }
        }

    }

}
