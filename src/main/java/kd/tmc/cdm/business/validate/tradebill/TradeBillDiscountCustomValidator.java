/*
 * Before saving a discount-type trade flow, requires complete invoice details on every discount
 * entry. This applies only when the receiving bank's category setting has type code "102" and the
 * draft type's medium is electronic. Other trade types are skipped, and flows that fail either
 * condition pass unchecked. For each entry, type, number, code, date and amount must be present.
 * The check code is also required when the invoice type is "004" or "007". At most one error is
 * added per flow.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 贴现交易流水发票信息校验器
 */
public class TradeBillDiscountCustomValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("recbody");
        selector.add("drafttype");
        selector.add("discountentry");
        selector.add("invctype");
        selector.add("invcno");
        selector.add("invccode");
        selector.add("invcchkno");
        selector.add("invcdate");
        selector.add("invcamt");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {

            DynamicObject tradeBill = data.getDataEntity();
            String tradeType = tradeBill.getString("tradetype");
            // 非贴现交易类型跳过
            if (!tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) {
                continue;
            }

            DynamicObject recBody = tradeBill.getDynamicObject("recbody");
            DynamicObject draftType = tradeBill.getDynamicObject("drafttype");

            // 是否为贴现收款银行为工商银行
            boolean isICBCBankFlag = false;
            if (!EmptyUtil.isEmpty(recBody)) {
                DynamicObject bankCate = recBody.getDynamicObject("bank_cate");
                if (!EmptyUtil.isEmpty(bankCate)) {
                    // The bank category's type code is read from bd_bankcgsetting by id; if there
                    // is no receiving body, category or setting row, the flag stays false and no
                    // invoice check runs.
                    DynamicObject[] bankCgSettings = BusinessDataServiceHelper.load("bd_bankcgsetting",
                            "type_code", new QFilter[]{new QFilter("id", "=", bankCate.getPkValue())});
                    if (!EmptyUtil.isEmpty(bankCgSettings)) {
                        String typeCode = bankCgSettings[0].getString("type_code");
                        isICBCBankFlag = StringUtils.equals(typeCode, "102");
                    }
                }
            }
            // 票据介质是否为电票
            String billMedium = draftType.getString("billmedium");
            boolean isEleMedium = StringUtils.equals(billMedium, BillMediumEnum.ELECTRIC.getValue());

            if (isICBCBankFlag && isEleMedium) {
                DynamicObjectCollection discountEntrys = tradeBill.getDynamicObjectCollection("discountentry");
                for (DynamicObject discountEntry : discountEntrys) {
                    String invoiceType = discountEntry.getString("invctype");
                    String invoiceNumber = discountEntry.getString("invcno");
                    String invoiceCode = discountEntry.getString("invccode");
                    // 校验码
                    String checkCode = discountEntry.getString("invcchkno");
                    Date invoiceDate = discountEntry.getDate("invcdate");
                    BigDecimal invoiceAmount = discountEntry.getBigDecimal("invcamt");
                    // 除校验码外的发票字段是否存在为空的情况
                    boolean isInvoiceFieldEmpty = EmptyUtil.isEmpty(invoiceType) || EmptyUtil.isEmpty(invoiceNumber)
                            || EmptyUtil.isEmpty(invoiceCode) || EmptyUtil.isEmpty(invoiceDate)
                            || EmptyUtil.isEmpty(invoiceAmount);

                    // 发票类型为专票或普票
                    boolean isFourOrSeven = StringUtils.equals(invoiceType, "004")
                            || StringUtils.equals(invoiceType, "007");
                    // 校验码为空的情况
                    boolean isCheckCodeEmpty = isFourOrSeven && EmptyUtil.isEmpty(checkCode);

                    if (isInvoiceFieldEmpty || isCheckCodeEmpty) {
                        addErrorMessage(data, ResManager.loadKDString("电票在受理机构贴现时，要求完整填写发票信息（专票或普票时，校验码必填），请补充贴现明细内的发票信息。", "CdmBizResource_178",
                                "tmc-cdm-common"));
                        // The first incomplete entry adds the single message and ends the scan, so
                        // several incomplete entries still yield one error.
                        break;
                    }
                }
            }
        }
    }
}
