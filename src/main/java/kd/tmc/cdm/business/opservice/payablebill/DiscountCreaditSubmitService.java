/*
 * Registers and confirms credit limit usage for discount bills that reference a credit limit and
 * still have at least one entry not flagged invalid. For each such bill, getCreditLimitUseInfo
 * turns the bill into a credit use request, which process marks as a pre-occupation and sends.
 * process then confirms the limit at the bill's business date. A failure in either step marks the
 * operation unsuccessful and throws, so later bills in the batch are not processed.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DiscountCreaditSubmitService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(DiscountCreaditSubmitService.class);
    /**
     * Set false by the constructor; process keeps its confirmation outcome in a local variable of
     * the same name instead.
     */
    private boolean isRpcSuccess;

    public DiscountCreaditSubmitService() {
        this.isRpcSuccess = false;
    }

    /**
     * Builds the field list from scratch rather than extending the parent's selector; bizdate
     * feeds both the start date and the confirmation call.
     */
    public List<String> getSelector() {
        List<String> sic = new ArrayList();
        sic.add("creditlimited");
        sic.add("company");
        sic.add("currency");
        sic.add("drafttype");//票据类型
        sic.add("recbody");//承兑方金融组织
        sic.add("entrys");
        sic.add("draftbill");//票据
        sic.add("amount");
        sic.add("actualcreditamount");
        sic.add("isinvalid");
        sic.add("bizdate");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("afterProcess is start");
        for (DynamicObject data :dataEntities) {
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimited"))) {
                try {
                    DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                    // A bill whose entries are all flagged invalid is skipped with no credit use
                    // or confirmation. This also guarantees that getCreditLimitUseInfo finds at
                    // least one valid entry for its max lookup.
                    List<DynamicObject> availDraftEntry = entrys.stream().filter(e -> !e.getBoolean("isinvalid")).collect(Collectors.toList());
                    if (EmptyUtil.isEmpty(availDraftEntry)){
                        continue;
                    }
                    logger.info("start to do cfm");
                    DynamicObject creditLimit = data.getDynamicObject("creditlimited");
                    CreditLimitUseBean useBean = getCreditLimitUseInfo(data);
                    // The bean is marked as a pre-occupation and bound to the chosen credit limit
                    // by number and id before the automatic use call.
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
                // Confirmation runs only after the use call returned normally. It sits outside the
                // try, so its own exceptions propagate unwrapped, while an unsuccessful result is
                // turned into an exception carrying the service's message.
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data, null, true,data.getDate("bizdate"));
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
      * Maps the bill to a credit use request. Org and currency come from the bill; when a draft
      * type is set, the finance org comes from recbody and the credit type and variety from the
      * draft type. amount serves as both maximum and business amount. The period runs from the
      * business date to the latest draft expiry date among valid entries: of two valid entries,
      * the one whose draft expires later gives the end date.
      */
     private CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill) {
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        useBean.setOrgId((Long)bill.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long)bill.getDynamicObject("currency").getPkValue());
        DynamicObject draftbilltype = bill.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            useBean.setFinOrgId(bill.getDynamicObject("recbody").getLong("id"));
            useBean.setCreditFinType("bd_finorginfo");
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long)credittypeDO.getPkValue());
            }
            useBean.setCreditVariety(draftbilltype.getString("name"));
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
        DynamicObject maxDateDy = entrys.stream().filter(e -> !e.getBoolean("isinvalid"))
                .max(Comparator.comparing(e -> e.getDynamicObject("draftbill").getDate("draftbillexpiredate"))).get();
        useBean.setMaxAmt(bill.getBigDecimal("amount"));
        useBean.setStartDate(bill.getDate("bizdate"));
        useBean.setEndDate(maxDateDy.getDynamicObject("draftbill").getDate("draftbillexpiredate"));
        useBean.setBizAmt(bill.getBigDecimal("amount"));
        useBean.setSourceBillId(bill.getLong("id"));
        return useBean;
    }
}
