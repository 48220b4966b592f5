/*
 * Registers and confirms credit limit usage for bills that reference a credit limit. For each such
 * bill, getCreditLimitUseInfo turns the bill into a credit use request, which process marks as a
 * pre-occupation tied to the limit's number and id and sends. process then confirms the limit at
 * the bill's business date. A failure in either step marks the operation unsuccessful and throws,
 * so later bills in the batch are not processed.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 提交的后的授信服务 服务
 */
public class PayableBillApBatchCreaditSubmitService extends AbstractTmcBizOppService {

  private static Log logger = LogFactory.getLog(PayableBillApBatchCreaditSubmitService.class);

  /**
   * Builds the field list fresh rather than extending the parent's selector.
   */
  @Override
  public List<String> getSelector() {
    List<String> sic = new ArrayList();
    sic.add("draweraccount");// 出票方开户行账号
    sic.add("drawerbankname");// 出票开户银行
    sic.add("drawerbankno");// 出票方开户行联行号
    sic.add("creditlimit");// 授信登记
    sic.add("company");
    sic.add("currency");
    sic.add("draftbilltype");
    sic.add("accepterfinorg");//承兑方银行
    sic.add("acceptercompany");//承兑方企业
    sic.add("creditamount");// 授信金额
    sic.add("creditlimitorg");// 授信金融组织
    sic.add("creditlimitcompany");// 授信企业
    sic.add("amounttotal");
    return sic;
  }

  @Override
  public void process(DynamicObject[] dataEntities) throws KDException {
    logger.info("afterProcess is start");
    for (DynamicObject data : dataEntities) {
      if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))) {
        try {
          logger.info("start to do cfm");
          Long id = data.getLong("id");
          DynamicObject creditLimit = data.getDynamicObject("creditlimit");
          if (EmptyUtil.isEmpty(creditLimit)) {
            continue;
          }
          CreditLimitUseBean useBean = getCreditLimitUseInfo(data);
          useBean.setPreOccupy(true);
          useBean.setCreditLimitNo(creditLimit.getString("number"));
          useBean.setCreditLimitId(creditLimit.getLong("id"));
          CreditLimitServiceHelper.autoUseCreditLimit(useBean);
          logger.info("do cfm end");
        } catch (Exception e) {
          logger.error("afterProcess e:", e);
          operationResult.setSuccess(false);
          throw new TmcBizException(TmcErrorCode.COMMON, new String[]{e.getMessage()});
        }
        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data, null, true, data.getDate("bizdate"));
        boolean isRpcSuccess = creditLimitInfo.isSuccess();
        if (!isRpcSuccess) {
          operationResult.setSuccess(false);
          throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
        }
      }
      logger.info("afterProcess is end");
    }
  }

  /**
   * Maps the bill to a credit use request: org and currency from the bill, credit counterpart and
   * credit type from the draft type, and a period of thirteen months from the business date.
   */
  private CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill) {
    CreditLimitUseBean useBean = new CreditLimitUseBean();
    useBean.setPkId(bill.getLong("id"));
    useBean.setEntityName(bill.getDataEntityType().getName());
    useBean.setOrgId((Long) bill.getDynamicObject("company").getPkValue());
    useBean.setCurrencyId((Long) bill.getDynamicObject("currency").getPkValue());
    DynamicObject draftbilltype = bill.getDynamicObject("draftbilltype");
    if (EmptyUtil.isNoEmpty(draftbilltype)) {
      String settlementType = draftbilltype.getString("settlementtype");
      // The settlement type picks the credit counterpart: bank settlement uses creditlimitorg as a
      // finance org, business settlement uses creditlimitcompany as an org, and any other value
      // leaves both unset.
      if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
        useBean.setFinOrgId(bill.getDynamicObject("creditlimitorg").getLong("id"));
        useBean.setCreditFinType("bd_finorginfo");
      } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
        useBean.setFinOrgId(bill.getDynamicObject("creditlimitcompany").getLong("id"));
        useBean.setCreditFinType("bos_org");
      }
      DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
      if (EmptyUtil.isNoEmpty(credittypeDO)) {
        useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
      } else {
        // Without a credit type on the draft type, the credit type record flagged comprehensive is
        // used instead; loadSingle selects only that flag, and the record's primary key is what
        // gets set.
        DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive", new QFilter[]{
            new QFilter("iscomprehensive","=","1")
        });
        useBean.setCreditTypeId((Long) creditType.getPkValue());
      }
      useBean.setCreditVariety(draftbilltype.getString("name"));
    }
    // The maximum is the bill's total amount, while the business amount below is the separate
    // credit amount, so the two can differ.
    useBean.setMaxAmt(bill.getBigDecimal("amounttotal"));
    useBean.setStartDate(bill.getDate("bizdate"));

    Date bizdate = bill.getDate("bizdate");
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(bizdate);
    // The credit period ends thirteen calendar months after the business date. Calendar clamps the
    // day, so the 31st becomes the 30th when the target month has only 30 days.
    calendar.add(Calendar.MONTH,13);
    Date afterTime = calendar.getTime();
    useBean.setEndDate(afterTime);
    //放款金额
    useBean.setBizAmt(bill.getBigDecimal("creditamount"));
    useBean.setSourceBillId(bill.getLong("id"));
    return useBean;
  }

  /**
   * Returns the credit ratio recorded on the credit use bill found for this bill's id and entity
   * name, or Constants.ONE_HUNDRED when no such bill exists.
   */
  private BigDecimal getCreditRatio(DynamicObject bill) {
    String entityName = bill.getDataEntityType().getName();
    DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(((Long) bill.getPkValue()), entityName);
    if (creditUseBill != null) {
      return creditUseBill.getBigDecimal("creditratio");
    } else {
      return Constants.ONE_HUNDRED;
    }
  }
}
