/*
 * Checks each payable bill selected for a remittance-exemption (transfer) trade. Each failed rule
 * adds an error message to that entity instead of throwing, so one bill can collect several
 * messages. getSelector lists the fields the framework loads onto each entity, and validate reads
 * them in one pass over the batch. Three sets live across that pass, so the first entity's
 * company, currency and settlement type become the reference for every later entity. Each bill
 * also costs two queries: one for open cashier payment bills that reference it, and one reload of
 * its cdm_payablebill record to check endorse-pay locks and draft status.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 免缴（转移）处理单据保存校验器
 *
 */
public class PayableBillTradeValidator extends AbstractTmcBizOppValidator {

    /**
     * Only the fields named here are loaded onto the entities that validate reads, so any field
     * added to validate must be added here too.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("company");//获取公司
        sic.add("currency");//获取币种
        sic.add("isendorsepay");
        sic.add("draftbilltype");//获取票据类型
        sic.add("draftbillstatus");//票据状态
        sic.add("electag");//获取电子票标识
        sic.add("draftbilltranstatus");//票据交易状态
        sic.add("billstatus");//单据状态
        sic.add("availableamount");//可用金额
        sic.add("lockedamount");//已锁定金额
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        HashSet<Long> companySet = new HashSet<>();
        HashSet<Long> currencySet = new HashSet<>();
        HashSet<String> draftbilltypeSet = new HashSet<>();
        CdmBizResource cdmBizResource = new CdmBizResource();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            //应收票据锁定金额必须为空
            BigDecimal lockedAmount = receivableBillDO.getBigDecimal("lockedamount");
            // Any nonzero value fails, whether positive or negative. compareTo ignores scale, so a
            // stored 0.00 passes just like 0.
            if (BigDecimal.ZERO.compareTo(lockedAmount) != 0) {
                addErrorMessage(dataEntity, cdmBizResource.getLockAmountTradeCheck());
            }
            //电票不能处于交易中
            boolean electag = receivableBillDO.getBoolean("electag");
            String draftBillTranStatus = receivableBillDO.getString("draftbilltranstatus");
            // Only an electronic bill whose trade status is "handleing" gets this message. The
            // same bill then also fails the success check below, because "handleing" is not
            // "success".
            if (electag && "handleing".equals(draftBillTranStatus)) {
                addErrorMessage(dataEntity, cdmBizResource.getBillSettlementValidatorMsg());
            }
            //单据状态必须用已审核
            String billStatus = receivableBillDO.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(dataEntity, cdmBizResource.getRbTradeStausCheck());
            }
            //票据交易状态必须为交易成功
            boolean isSuccess = StringUtils.equals(receivableBillDO.getString("draftbilltranstatus"), "success");
            if (!isSuccess) {
                addErrorMessage(dataEntity, cdmBizResource.getDraftBillTranStatusWrong());
            }
            DynamicObject company = receivableBillDO.getDynamicObject("company");
            DynamicObject currency = receivableBillDO.getDynamicObject("currency");
            DynamicObject draftbilltypeObj = receivableBillDO.getDynamicObject("draftbilltype");
            String draftbilltype = draftbilltypeObj.getString("settlementtype");
            // The first entity seeds the set and each later entity is compared with it. For
            // companies A, A, B, only the third gets the company error. The first entity stays the
            // reference even if it failed other checks.
            if (companySet.isEmpty()) {
                companySet.add(company.getLong("id"));
            } else {
                if (!companySet.contains(company.getLong("id"))) {
                    addErrorMessage(dataEntity, cdmBizResource.getRbTradeCompanyCheck());
                }
            }
            if (currencySet.isEmpty()) {
                currencySet.add(currency.getLong("id"));
            } else {
                if (!currencySet.contains(currency.getLong("id"))) {
                    addErrorMessage(dataEntity, cdmBizResource.getRbTradeCurrencyCheck());
                }
            }
            if (draftbilltypeSet.isEmpty()) {
                draftbilltypeSet.add(draftbilltype);
            } else {
                if (!draftbilltypeSet.contains(draftbilltype)) {
                    // 票据类型不同时不作校验
                }
            }
            // The primary key is cast to Long and used both for the payment-bill filter and for
            // the reload below.
            Long pkValue = (Long) receivableBillDO.getPkValue();
            //判断应付单中是否开在途且不是付款状态的付款单
            QFilter qFilter = new QFilter("draftbill.fbasedataid", "in", pkValue);
            QFilter qFilter1 = new QFilter("billstatus", "!=", BillStatusEnum.PAYED.getValue());
            DynamicObject[] Objs = BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[]{qFilter, qFilter1});
            if (EmptyUtil.isNoEmpty(Objs) && Objs.length > 0) {
                addErrorMessage(dataEntity, cdmBizResource.getPayableBillTradeCheck());
            }

            // Loads a separate copy of the same bill by primary key to read isendorsepay,
            // locksourcebilltype and draftbillstatus.
            DynamicObject payBill = TmcDataServiceHelper.loadSingle(receivableBillDO.getPkValue(), "cdm_payablebill", "id,isendorsepay,locksourcebilltype,draftbillstatus");
            if (payBill.getBoolean("isendorsepay")) {
                String lockSourceType = payBill.getString("locksourcebilltype");
                // The bill is blocked only when it is endorse-pay and locked by something other
                // than a cashier payment bill. The message template is chosen by the lock source
                // type and filled with the bill number.
                if (!"cas_paybill".equals(lockSourceType)) {
                    String message = String.format(cdmBizResource.getOccupyMessageTipBySourceType(lockSourceType),
                            receivableBillDO.getString("billno"));
                    addErrorMessage(dataEntity, message);
                }
            }

            //已解付不能免缴
            if (StringUtils.equals(DraftBillStatusEnum.PAYOFFED.getValue(), payBill.getString("draftbillstatus"))) {
                addErrorMessage(dataEntity, cdmBizResource.getPBTradeRemitCheck());
            }

            //非已登记状态不能免缴
            if (!StringUtils.equals(DraftBillStatusEnum.REGISTERED.getValue(), payBill.getString("draftbillstatus"))) {
                // Every draft status other than registered is rejected here, so this check is
                // stricter than the paid-off check above it.
                addErrorMessage(dataEntity, cdmBizResource.getPBTradeDraftBillStatusRemitCheck());
            }
        }
    }

}
