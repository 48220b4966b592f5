/*
 * Pushes payment bills (cas_paybill) for discount-interest trades. Every bill given to process is
 * expanded into one shared list by TradeBillHelper.fillPushData. pushCasBill keeps the entries
 * whose tradetype equals the pay-interest type and logs how many there are. It then hands their
 * primary keys in a single call to TradeBillHelper.pushCasBill under the "payinterestpush" rule,
 * with a freshly created OperateOption.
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
 * 贴现付息
 */
public class TradeDrawPayInterestService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);
    /**
     * 参数定义——推式（下游给上游推单界面）
     * 付息推对应的付款单
     */
    public static final String PAYINTERESTPUSH = "payinterestpush";

    @Override
    public List<String> getSelector() {
        // These fields are added so the bills carry what is read later, such as billno for logging
        // and tradetype for the pay-interest filter.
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
        // An empty input array fails here with ArrayIndexOutOfBoundsException, because element 0
        // is read before any check.
        logger.info("TradeDrawPayInterestService is start :" + dataEntities[0].getString("billno"));
        ArrayList<DynamicObject> pushdataEmtities = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            // Each bill adds its own push data to the shared list, so the filter below runs over
            // that list and not over the raw input.
            TradeBillHelper.fillPushData(pushdataEmtities, data);
        }
        logger.info("pushdataEmtities size is:" + pushdataEmtities.size());
        pushCasBill(pushdataEmtities.toArray(new DynamicObject[0]));
        logger.info("TradeDrawPayInterestService is end!");
    }

    /**
     * 自动推付款单，不需要人工确定
     */
    private void pushCasBill(DynamicObject[] dataEntities) {
        // The filter compares the enum value with tradetype, so a null tradetype does not throw;
        // the entry is just excluded.
        List<Object> pushPayInterestRecBillIdList = Arrays.stream(dataEntities)
                .filter(e -> DraftTradeTypeEnum.PAYINTEREST.getValue().equals(e.getString("tradetype")))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());

        // No pay-interest entries means no log line and no push.
        if (!CollectionUtils.isEmpty(pushPayInterestRecBillIdList)) {
            logger.info("PayInerestBillList size:" + pushPayInterestRecBillIdList.size());
            String entityName = "cas_paybill";
            TradeBillHelper.pushCasBill(PAYINTERESTPUSH, pushPayInterestRecBillIdList.toArray(), OperateOption.create(),entityName);
        }

    }
}
