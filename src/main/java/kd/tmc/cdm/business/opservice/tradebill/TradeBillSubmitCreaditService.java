/*
 * Takes up credit limit for draft trade bills on submit. process handles each bill that references
 * a credit limit scheme. getCreditLimitUseInfo builds a usage bean from the bill's organisation,
 * currency, draft type, amount and date range. The helper records that usage, and
 * confirmCreditLimit then checks it, failing the operation with the helper's message when it is
 * unsuccessful. findSrcdate resolves the linked discount application for bizapply-sourced bills,
 * and loadCreditUse reads the unreleased amount recorded in cfm_credituse for a source bill id.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 业务处理单提交时占用信用额度
 *
 */
public class TradeBillSubmitCreaditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillSubmitCreaditService.class);

    private boolean isRpcSuccess = false;

    /**
     * Adds the fields read by process and getCreditLimitUseInfo to the inherited selector;
     * creditlimited decides which bills are processed at all.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("source");
        selector.add("tradetype");
        selector.add("draftbill");
        selector.add("oldstatus");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("allocbillentryid");
        selector.add("pledgeebase");
        selector.add("bizdate");
        selector.add("bizfinishdate");
        selector.add("bankacct");
        selector.add("bank");
        selector.add("bankcode");
        selector.add("pledgeetype");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeeopenbanknumber");
        selector.add("payinteramount_bank");
        selector.add("owndiscountinterest");
        selector.add("payinterestamount");
        selector.add("discount_interest");
        selector.add("allbillsamount");
        selector.add("billlogid");
        selector.add("billamt");
        selector.add("isrepaygen");
        selector.add("isrejectrefundgen");
        selector.add("billno");
        selector.add("rptype");

        // 业务主体信用
        selector.add("creditlimited");
        selector.add("drafttype");
        selector.add("billstatus");

        selector.add("bizdate");
        selector.add("billno");
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("source");
        selector.add("sourcebillid");

        // recbody, company and currency supply the financial organisation, organisation and
        // currency of the usage bean.
        selector.add("recbody");
        selector.add("company");
        selector.add("currency");

        return selector;
    }

    /**
     * 业务处理
     * @param dataEntities 单据数据包
     * @throws KDException KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("TradeBillSaveService is start:" + dataEntities[0].getString("billno"));
        for (DynamicObject data : dataEntities) {
            // 额度方案
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimited"))) {
                logger.info("start to do cfm");
                DynamicObject creditLimit = data.getDynamicObject("creditlimited");
                if (EmptyUtil.isNoEmpty(creditLimit)) {
                    // 将单据信息填充到信用额度使用信息里
                    CreditLimitUseBean useBean = getCreditLimitUseInfo(data);
                    // The usage is recorded with pre-occupy off and tied to the scheme on the bill
                    // by its number and id.
                    useBean.setPreOccupy(false);
                    useBean.setCreditLimitNo(creditLimit.getString("number"));
                    useBean.setCreditLimitId(creditLimit.getLong("id"));

                    // 保存信用额度使用信息
                    CreditLimitServiceHelper.autoUseCreditLimit(useBean);
                    logger.info("do cfm end");

                    // Confirmation runs only after the usage is stored, passing the linked
                    // discount application (null unless the source is bizapply) and the bill's
                    // business date.
                    DynamicObject srcdate = findSrcdate(data);
                    CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data, srcdate,
                        false, data.getDate("bizdate"));
                    boolean isRpcSuccess = creditLimitInfo.isSuccess();
                    // On failure the inherited operation result is marked unsuccessful before
                    // throwing, and the throw skips any later bills in the batch.
                    if (!isRpcSuccess) {
                        operationResult.setSuccess(false);
                        throw new TmcBizException(TmcErrorCode.COMMON, new String[] {creditLimitInfo.getMessage() });
                    }
                }
            }
        }
    }

    /**
     * Builds the usage bean; it expects company and currency to be filled, and recbody whenever a
     * draft type is set.
     */
    private CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill) {
        // 收集基础信息 --> useBean
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        useBean.setOrgId((Long)bill.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long)bill.getDynamicObject("currency").getPkValue());

        // 获取金融组织及授信品种信息
        DynamicObject draftbilltype = bill.getDynamicObject("drafttype");
        // Financial organisation, credit type and variety are set only when the bill has a draft
        // type; the credit type id stays unset if that type has none.
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            useBean.setFinOrgId(bill.getDynamicObject("recbody").getLong("id"));

            useBean.setCreditFinType("bd_finorginfo");
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long)credittypeDO.getPkValue());
            }
            useBean.setCreditVariety(draftbilltype.getString("name"));
        }
        // 额度
        long billId = bill.getLong("id");
        // The amount comes from the unreleased credit use recorded against this bill; if that is
        // empty and the bill came from bizapply, the lookup is repeated with the source
        // application's id.
        BigDecimal realamt = loadCreditUse(billId);

        if (EmptyUtil.isEmpty(realamt)) {
            String sourceStr = bill.getString("source");
            if ("bizapply".equals(sourceStr)) {
                billId = bill.getLong("sourcebillid");
                realamt = loadCreditUse(billId);
            }
        }
        // realamt serves as both the maximum amount here and the business amount below.
        useBean.setMaxAmt(realamt);

        // 获取明细中最大期限 --> 同一笔单据，相同的期限
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
        // The end date is the latest draft expiry across entries, e.g. drafts expiring 30, 90 and
        // 60 days out give the 90-day one; every entry needs a draftbill and the collection must
        // not be empty for get() to return.
        DynamicObject maxDateDy = entrys.stream().max(Comparator.comparing(
            e -> e.getDynamicObject("draftbill").getDate("draftbillexpiredate"))).get();

        // 赋值
        useBean.setStartDate(bill.getDate("bizdate"));
        useBean.setEndDate(maxDateDy.getDynamicObject("draftbill").getDate("draftbillexpiredate"));
        useBean.setBizAmt(realamt);

        DynamicObject srcdate = findSrcdate(bill);
        // Only a found discount application sets the source link; otherwise those fields stay
        // unset.
        if (null != srcdate) {
            logger.info("srcdate is not null");
            // 关联对象
            useBean.setSourceBillId(srcdate.getLong("id"));
            useBean.setSourceType(srcdate.getDataEntityType().getName());
        }

        return useBean;
    }

    /**
     * Returns null for any source other than bizapply; otherwise loads the cdm_discount_apply row
     * by sourcebillid with only its id field, since callers read just its id and entity name.
     */
    private DynamicObject findSrcdate(DynamicObject data) {
        String source = data.getString("source");
        if (!"bizapply".equals(source)) {
            return null;
        }

        long sourcebillid = data.getLong("sourcebillid");
        QFilter qFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("cdm_discount_apply", "id", new QFilter[] {qFilter});
        return srcbill;
    }

    /**
     * Returns ZERO for an empty id; otherwise takes realamt from the first unreleased (isrelease
     * 0) cfm_credituse row whose sourcebillid matches, or ZERO if none matches; with several
     * matching rows, only the first returned is used.
     */
    private BigDecimal loadCreditUse(Long sourceBillId) {
        BigDecimal realamt = BigDecimal.ZERO;
        if (EmptyUtil.isEmpty(sourceBillId)) {
            return realamt;
        }
        QFilter source_qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
        DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse",
            "sourcebillentryid, currency, realamt", new QFilter[] {source_qFilter, isrele_qFilter});

        if (EmptyUtil.isNoEmpty(creditUses)) {
            DynamicObject creditUs = creditUses.get(0);
            realamt = creditUs.getBigDecimal("realamt");
        }
        return realamt;

    }

}
