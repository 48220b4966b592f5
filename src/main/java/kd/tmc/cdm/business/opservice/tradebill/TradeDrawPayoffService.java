/*
 * Handles payoff trades by pushing payment bills (cas_paybill) and, for bills flagged with a
 * deposit, a second deposit push. process fills a shared push list through
 * TradeBillHelper.fillPushData and gathers the keys of payoff bills whose deposit flag is set.
 * pushCasBill keeps the payoff entries and drops two kinds. The first is promissory-note bills of
 * companies with the "ispushpay" parameter whose single draft comes from or is referenced by cash
 * management. The second is bills whose deposit plus deduction equals the amount. It then pushes
 * the rest under "pushpaybill". The ordinary push always runs before the deposit push, and both
 * carry an option whose tradetype is payoff.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 票据交易-还票
 */
public class TradeDrawPayoffService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);
    /**
     * 参数定义——推式（下游给上游推单界面）
     * 付款单
     */
    public static final String PUSHPAYBILL = "pushpaybill";

    /**
     * 转贴现应收单
     */
    public static final String PUSHRECBILL = "pushrecbill";

    /**
     *  常规BD 推送应收单
     */
    public static final String PUSHANDSAVERECBILL="pushandsaverecbill";

    /**
     * 质押退款推质押，质押释放推质押单
     */
    public static final String PUSHPLEDGE = "pushpledge";

    /**
     * BD 保证金到期推付款单
     */
    public static final String DEPOSITPUSH = "depositpush";

    /**
     * BD-付息
     */
    public static final String PAYINTERESTPUSH = "payinterestpush";

    /**
     * 常规BD 票据拆分转贴现
     */
    public static final String SPLITPUSHRECBILL="splitpushrecbill";

    /**
     * 常规BD  票据拆分回购(付息)
     */
    public static final String SPLITPUSHPAYCBILL="splitpushpaycbill";

    @Override
    public List<String> getSelector() {
        // Among the added fields, the code in this class reads tradetype, deposit, company,
        // drafttype.settlementtype, entrys with their draftbill, depositamount, deductamount and
        // amount. Dropping any of these would break the filters below.
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetype");
        selector.add("beendorsor");
        selector.add("description");
        selector.add("oldstatus");
        selector.add("company");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("exchangerate");
        selector.add("locamt");
        selector.add("billno");
        selector.add("createtime");
        selector.add("allocbillentryid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("deposit");
        selector.add("depositamount");

        selector.add("transtatus");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("draftcount");

        selector.add("amount");
        selector.add("discamt");
        selector.add("discount_interest");
        selector.add("roughly_interest");

        selector.add("collection");
        selector.add("electag");
        selector.add("transtatus");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("interestday");
        selector.add("discount_days");
        selector.add("rate");
        selector.add("sourcebilltype");
        selector.add("isrepay");
        selector.add("isrejectrefundgen");
        selector.add("poundage");
        selector.add("refunddesc");
        selector.add("pledgeenddate");
        selector.add("rptype");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("bizfinishdate");
        selector.add("iseditdiscountentry");
        selector.add("discountentry");
        selector.add("depositentry");
        selector.add("depositentry.dpbillno");
        selector.add("depositentry.dpdeductamount");
        selector.add("depositentry.dpbillnos_tag");
        selector.add("depositentry.dpbillnos");
        selector.add("depositentry.revenueway");
        selector.add("billno");
        selector.add("isrejectrefund");
        selector.add("bizdate");
        selector.add("isrepaygen");
        selector.add("billamt");
        selector.add("agreerate");
        selector.add("alldiscountinterest");
        selector.add("owndiscountinterest");
        selector.add("agreepayertype");
        selector.add("payerofinterest");
        selector.add("payerofinterestname");
        selector.add("payinterbankaccount");
        selector.add("payinteropenbank");
        selector.add("payinterestamount");
        selector.add("dis_payinterestamount");
        selector.add("payinteramount_bank");
        selector.add("payerofinteresttype");
        selector.add("dis_owninterest_bank");
        selector.add("dis_payinterest_bank");
        selector.add("dis_subamount");
        selector.add("isgenbysplit");
        selector.add("euqaldifferetype");
        selector.add("isneedsplit");
        selector.add("billoldelestatus");
        selector.add("equalamount");
        selector.add("ispaybyagree");
        selector.add("billlogid");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("isequalsplit");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        selector.add("isnotneedgen");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeetypebase");
        selector.add("isrejectrefundgen");
        selector.add("deducttype");
        selector.add("depositentry.dinterestamount");
        selector.add("entrys.entryisrejectrefund");
        selector.add("entrys.entryisrepay");
        selector.add("entrys.draftbillstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reading element 0 requires a non-empty array; an empty one throws here.
        logger.info("TradeDrawPayoffService is start :" + dataEntities[0].getString("billno"));
        ArrayList<DynamicObject> pushdataEmtities = new ArrayList<>();
        List<Object> depositPushList = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            TradeBillHelper.fillPushData(pushdataEmtities, data);
            String tradeType = data.getString("tradetype");
            // Deposit keys are taken from the input bills, not from the filled push list, and only
            // payoff bills with the deposit box ticked qualify.
            if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) && data.getBoolean("deposit")) {
                depositPushList.add(data.getPkValue());
            }
        }
        logger.info("pushdataEmtities size is:" + pushdataEmtities.size());
        // The payment-bill push runs first; the deposit push follows only if at least one key was
        // collected.
        pushCasBill(pushdataEmtities.toArray(new DynamicObject[0]));
        if (!CollectionUtils.isEmpty(depositPushList)) {
            depositPushPayBill(depositPushList);
        }
        logger.info("TradeDrawPayoffService is end!");
    }

    /**
     * BD 保证金业务相关付款单推送
     */
    private void depositPushPayBill(List<Object> depositPushList) {
        // Starts from getOperateOption, so the deposit push carries tradetype payoff plus deposit
        // set to the string "true".
        OperateOption operateOption = getOperateOption();
        operateOption.setVariableValue("deposit", String.valueOf(Boolean.TRUE));
        String entityName = "cas_paybill";
        TradeBillHelper.pushCasBill(DEPOSITPUSH, depositPushList.toArray(), operateOption, entityName);
    }

    /**
     * 自动推付款单，不需要人工确定
     */
    private void pushCasBill(DynamicObject[] dataEntities) {
        // The whole objects are kept, not just the keys, because both exclusion steps below read
        // fields from them.
        List<DynamicObject> pushPayingBillList = Arrays.stream(dataEntities)
                .filter(e -> DraftTradeTypeEnum.PAYOFF.getValue().equals(e.getString("tradetype")))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(pushPayingBillList)) {
            //若公司参数勾选推送付款单，且票据来源为现金管理或被现金管理引用，且结算方式为本票，则不推送付款单
            Iterator<DynamicObject> iterators = pushPayingBillList.iterator();
            while (iterators.hasNext()) {
                DynamicObject ite=iterators.next();
                // 公司
                DynamicObject company = ite.getDynamicObject("company");
                // A missing company skips this exclusion, so the bill stays. The company parameter
                // is checked before checkFromCas, so the draft lookup runs only for companies with
                // ispushpay enabled.
                if (company != null && DraftHelper.getCdmParameterBoolean(company.getLong("id"), "ispushpay") && checkFromCas(ite)) {
                    // drafttype must be present on these bills; a null reference would throw a
                    // NullPointerException on this line.
                    String settlementtype = ite.getDynamicObject("drafttype").getString("settlementtype");
                    if (StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), settlementtype)) {
                        // The iterator's remove is used so the list can shrink during the loop
                        // without a ConcurrentModificationException.
                        iterators.remove();
                    }
                }
            }
            // 移除保证金金额与抵扣金额之和等于票据金额的单据
            pushPayingBillList.removeIf(bill ->
                    Objects.equals(bill.getString("tradetype"), DraftTradeTypeEnum.PAYOFF.getValue()) &&
                            bill.getBigDecimal("depositamount").add(bill.getBigDecimal("deductamount")).compareTo(bill.getBigDecimal("amount")) == 0);
            // Before this check, the removeIf drops fully covered bills. For example,
            // depositamount 30000 plus deductamount 70000 against amount 100000 gives compareTo 0,
            // so that bill is removed. compareTo ignores scale, so 100000.00 also matches. If both
            // exclusions empty the list, no push is made.
            if (!CollectionUtils.isEmpty(pushPayingBillList)) {
                // Only primary keys are sent, in one call, under the "pushpaybill" rule with the
                // payoff option.
                TradeBillHelper.pushCasBill(PUSHPAYBILL,
                        pushPayingBillList.stream().map(DataEntityBase::getPkValue).toArray(),
                        getOperateOption(),
                        "cas_paybill");
            }
        }

    }

    /**
     * 操作选项
     */
    private OperateOption getOperateOption() {
        // A new option is built on each call, so the deposit variable set in depositPushPayBill
        // cannot reach the ordinary payment-bill push.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("tradetype", DraftTradeTypeEnum.PAYOFF.getValue());
        return operateOption;
    }

    /**
     * 验证单据的票据是否来源于现金管理 或者 是否被现金管理引用
     * @param info 传入单据
     * @return 单据仅有一条分录且其票据来源于现金管理或被现金管理引用时为true
     */
    private boolean checkFromCas(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
        // A bill with zero entries, more than one entry, or no entrys collection returns false, so
        // the promissory-note exclusion never applies to it.
        if (entrys != null && entrys.size() == 1) {
            DynamicObject entry = entrys.get(0);
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill != null) {
                Long draftId = draftBill.getLong("id");
                // The source field is checked first. LockDraftHelper.draftIsQuoteCas is queried
                // only when the source is not "cas".
                if ("cas".equals(draftBill.getString("source")) || LockDraftHelper.draftIsQuoteCas(draftId)) {
                    return true;
                }
            }
        }
        return false;
    }

}
