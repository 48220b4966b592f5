/*
 * Pushes receipt bills (cas_recbill) for discount trades. Each bill passed to process goes through
 * TradeBillHelper.fillPushData, which fills one shared list. pushCasBill then keeps the entries
 * whose tradetype is the discount type. It sends their primary keys in one call to
 * TradeBillHelper.pushCasBill under the "pushrecbill" rule, with no manual confirmation.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 票据交易-转贴现
 */
public class TradeDrawDiscountService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);

    /**
     * 参数定义——推式（下游给上游推单界面）
     * 应收单     pushrecbill
     */
    public static final String PUSHRECBILL = "pushrecbill";

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list the fields read later by process, pushCasBill and the
        // helper, such as billno for the start log and tradetype for the filter.
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("draftbill");
        selector.add("company");
        selector.add("drafttype");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // At least one bill is required: an empty array throws ArrayIndexOutOfBoundsException
        // here, before anything is pushed.
        logger.info("TradeDrawDiscountService is start :" + dataEntities[0].getString("billno"));
        ArrayList<DynamicObject> pushdataEmtities = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            // The helper decides what each bill adds to the shared list, so the size logged next
            // need not match the input count.
            TradeBillHelper.fillPushData(pushdataEmtities, data);
        }

        logger.info("pushdataEmtities size is:" + pushdataEmtities.size());
        pushCasBill(pushdataEmtities.toArray(new DynamicObject[0]));
        logger.info("TradeDrawDiscountService is end!");
    }

    /**
     * 自动推收款单，不需要人工确定
     */
    private void pushCasBill(DynamicObject[] dataEntities) {
        // Entries of any other trade type are dropped silently, so only their primary keys reach
        // the push.
        List<Object> pushDiscountRecBillIdList = Arrays.stream(dataEntities)
                .filter(e -> DraftTradeTypeEnum.DISCOUNT.getValue().equals(e.getString("tradetype")))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        // A batch with no discount entries makes no push call at all.
        if (!CollectionUtils.isEmpty(pushDiscountRecBillIdList)) {
            TradeBillHelper.pushCasBill(PUSHRECBILL, pushDiscountRecBillIdList.toArray(), OperateOption.create(), "cas_recbill");
        }
    }
}
