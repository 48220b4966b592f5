/*
 * Checks that each selected bill has an audited guarantee deposit bill before its deposit is
 * released. It handles cdm_payablebill records, which read paybilltype, and other entity types,
 * which read billingtype. Only types containing "guarantee" go on to the deposit lookup. That
 * lookup first searches fbd_suretybill by the bill's own primary key. For a payable bill with no
 * direct match, it falls back to the manual application bill whose entry row id equals
 * sourcebillid. A missing deposit or one that is not audited adds an error.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc 批量收回保证金校验
 */
public class PayableBillBatchSuretyReleaseValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>();
        selectors.add("billstatus");
        selectors.add("entry_surety");
        selectors.add("sourcebillid");
        selectors.add("paybilltype");
        selectors.add("billingtype");

        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject payDy = dataEntity.getDataEntity();
            // The entity type name decides which field holds the bill type.
            boolean isPayablebill = "cdm_payablebill".equals(payDy.getDataEntityType().getName());
            String paybillTypeStr = "";
            if (isPayablebill) {
                paybillTypeStr = payDy.getString("paybilltype");
            } else {
                paybillTypeStr = payDy.getString("billingtype");
            }
            // This is a substring match, so any type value containing "guarantee" passes. A null
            // or empty type goes to the else branch.
            if (!EmptyUtil.isEmpty(paybillTypeStr) && paybillTypeStr.contains("guarantee")) {
                // Deposit bills link to their debt bill through entry.debtbillid, here the primary
                // key of the bill being checked.
                QFilter idFilter = new QFilter("entry.debtbillid", QCP.equals, dataEntity.getBillPkId());
                DynamicObject suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill", "billstatus", new QFilter[]{idFilter});
                if (EmptyUtil.isEmpty(suretyBill)) {
                    // 开票登记单自身无保证金时，再按来源的手工开票申请查找保证金
                    boolean suretyBillExists = false;
                    if (isPayablebill) {
                        // sourcebillid holds an entry row id, not a bill id, so the query below
                        // matches it against entryentity.id.
                        Long sourceBillId = dataEntity.getDataEntity().getLong("sourcebillid");
                        if(EmptyUtil.isNoEmpty(sourceBillId)) {
                            DynamicObject payablebillApManual = TmcDataServiceHelper.loadSingle("cdm_payablebill_ap_manual", "id", new QFilter[]{new QFilter("entryentity.id", QCP.equals, sourceBillId)});
                            if(EmptyUtil.isNoEmpty(payablebillApManual)) {
                                // The second lookup uses the manual application bill's primary key
                                // as debtbillid and replaces the null suretyBill when it is found.
                                suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill", "billstatus", new QFilter[]{new QFilter("entry.debtbillid", QCP.equals, payablebillApManual.getPkValue())});
                                if(EmptyUtil.isNoEmpty(suretyBill)) {
                                    suretyBillExists = true;
                                }
                            }
                        }

                    }
                    // For types other than cdm_payablebill no fallback is tried, so a missing
                    // direct deposit always ends here with an error.
                    if (!suretyBillExists) {
                        addMessage(dataEntity, ResManager.loadKDString("所选数据无保证金信息，不能操作收回保证金", "PayableBillBatchSuretyReleaseValidator_0",
                                "tmc-cdm-business"), ErrorLevel.Error);
                        continue;
                    }
                }
                // Here suretyBill is never null: it comes from either the direct lookup or the
                // fallback.
                if (!BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus"))) {
                    addMessage(dataEntity,
                            ResManager.loadKDString("收回保证金失败，仅支持收回已审核的保证金单据", "PayableBillBatchSuretyReleaseValidator_1", "tmc-cdm-business"),
                            ErrorLevel.Error);
                }
            } else {
                // A type without "guarantee" gets the same message as a bill with no deposit
                // found.
                addMessage(dataEntity, ResManager.loadKDString("所选数据无保证金信息，不能操作收回保证金", "PayableBillBatchSuretyReleaseValidator_0",
                        "tmc-cdm-business"), ErrorLevel.Error);
            }
        }
    }

}
