/*
 * Checks a batch of payable bills before they are linked to pre-issued bills. Each bill is
 * rejected if its issue transaction has already succeeded, if it is not in status C or is already
 * linked, or if it is not a bank-settled electronic bill whose acceptor bank category has type
 * code 105. Across the batch, company, currency, drawer account, receiver and contract number are
 * collected into sets. If any set holds more than one distinct value, one error is attached to the
 * first entity. A bill can collect several errors in one pass.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @描述: 应付单据 关联预出票据 校验器
 */
public class PayableBillRelatedPreBillValidator extends AbstractTmcBizOppValidator {

  /**
   * Lists every field read in validate. The settlementtype and billmedium values are read from the
   * loaded draftbilltype object.
   */
  @Override
  public List<String> getSelector() {
    List<String> sic = new ArrayList<>();
    sic.add("billstatus");
    sic.add("relatedelcbillid");
    sic.add("draftbilltype");
    sic.add("accepterfinorg");
    sic.add("isrelatedprebill");
    sic.add("currency");
    sic.add("company");
    sic.add("draweraccount");
    sic.add("receiver");
    sic.add("draftbilltranstatus");
    sic.add("contractno");
    return sic;
  }

  @Override
  public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
    Set<Long> companyids = new HashSet<>();
    Set<Long> currencyids = new HashSet<>();
    Set<Long> draweraccountids = new HashSet<>();
    Set<Long> receiverids = new HashSet<>();
    // Contract numbers go in as given, null included. Two bills with null and X give a set of size
    // 2, which causes an error. Two bills that are both null give size 1, which passes.
    Set<String> contractnos = new HashSet<String>(8);
    for (ExtendedDataEntity dataEntity : dataEntities) {
      // banktype is reset for each bill. It stays null unless the bank category lookup finds a
      // type_code, and null fails the 105 check.
      String banktype = null;
      DynamicObject paybill = dataEntity.getDataEntity();
      String status = paybill.getString("billstatus");
      Long relatedelcbillid = paybill.getLong("relatedelcbillid");
      boolean isrelatedprebill = paybill.getBoolean("isrelatedprebill");
      DynamicObject billtype = paybill.getDynamicObject("draftbilltype");
      String settlementType = billtype.getString("settlementtype");
      String billmedium = billtype.getString("billmedium");
      DynamicObject accepterfinorg = paybill.getDynamicObject("accepterfinorg");
      DynamicObject company = paybill.getDynamicObject("company");
      // 已完成出票的应付票据不能和预出票票据关联
      String draftbilltranstatus = paybill.getString("draftbilltranstatus");
      //交易合同号
      String contractno = paybill.getString("contractno");
      contractnos.add(contractno);

      // This check does not skip the later checks, so the same bill can also receive the status
      // and bank-type errors.
      if (DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatus)) {
        this.addErrorMessage(dataEntity, ResManager.loadKDString("已经完成出票的应付票据不能关联预出票票据。",
            "PayableBillRelatedPreBillValidator_2", "tmc-cdm-business"));
      }

      // An empty company is not added to the set, so a bill without a company never causes the
      // company mismatch. The same holds for currency, drawer account and receiver.
      if (EmptyUtil.isNoEmpty(company)){
        companyids.add(company.getLong("id"));
      }
      DynamicObject currency = paybill.getDynamicObject("currency");
      if (EmptyUtil.isNoEmpty(currency)){
        currencyids.add(currency.getLong("id"));
      }
      DynamicObject draweraccount = paybill.getDynamicObject("draweraccount");
      if (EmptyUtil.isNoEmpty(draweraccount)){
        draweraccountids.add(draweraccount.getLong("id"));
      }
       DynamicObject receiver = paybill.getDynamicObject("receiver");
      if (EmptyUtil.isNoEmpty(receiver)){
        receiverids.add(receiver.getLong("id"));
      }

      if (EmptyUtil.isNoEmpty(accepterfinorg)){
        DynamicObject bank_cate = accepterfinorg.getDynamicObject("bank_cate");
        if (EmptyUtil.isNoEmpty(bank_cate)){
          // The type code is loaded separately for each bill that has a bank category, so a batch
          // of n such bills makes n lookups.
          DynamicObject bankCateTypeCodeDy = BusinessDataServiceHelper.loadSingle("bd_bankcgsetting", "type_code",
              new QFilter[]{new QFilter("id", "=", bank_cate.getLong("id"))});
          if (EmptyUtil.isNoEmpty(bankCateTypeCodeDy)){
            banktype = bankCateTypeCodeDy.getString("type_code");
          }
        }
      }
      // A bill passes only with status C, relatedelcbillid 0 and the flag false. Status C with
      // relatedelcbillid 5 fails.
      if (!"C".equals(status) || relatedelcbillid != 0L || isrelatedprebill) {
        this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择已审核状态且未关联电票的数据。",
            "PayableBillRelatedPreBillValidator_0", "tmc-cdm-business"));
      }
      // All three conditions must hold. A bill with type code 105 and bank settlement but a
      // non-electronic medium still gets the error.
      if (!("105".equals(banktype) && SettleMentTypeEnum.BANK.getValue().equals(settlementType)
          && BillMediumEnum.ELECTRIC.getValue().equals(billmedium))) {
        this.addErrorMessage(dataEntity, ResManager.loadKDString("只有建行电子银行承兑汇票能关联预出票票据。",
            "PayableBillRelatedPreBillValidator_1", "tmc-cdm-business"));
      }
    }
    // Example: two bills with company ids 1 and 2 give a set size of 2. A single error is then
    // added, to the first entity only.
    if (companyids.size() > 1) {
      this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据资金组织不一致，请重新选择。",
          "PayableBillRelatedPreBillValidator_3", "tmc-cdm-business"));
    }
    if (currencyids.size() > 1){
      this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据币种不一致，请重新选择。",
          "PayableBillRelatedPreBillValidator_4", "tmc-cdm-business"));
    }
    if (draweraccountids.size() > 1){
      this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据出票人银行账户不一致，请重新选择。",
          "PayableBillRelatedPreBillValidator_5", "tmc-cdm-business"));
    }
    if (receiverids.size() > 1){
      this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据出票人收款人全称不一致，请重新选择。",
          "PayableBillRelatedPreBillValidator_6", "tmc-cdm-business"));
    }
    // This compares raw strings, so blank and null contract numbers count as different values.
    if (contractnos.size() > 1){
      this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据交易合同号不一致，请重新选择。",
          "PayableBillRelatedPreBillValidator_7", "tmc-cdm-business"));
    }

  }

}
