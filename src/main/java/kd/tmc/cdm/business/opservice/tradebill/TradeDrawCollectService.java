/*
 * Builds push data from each trade bill through TradeBillHelper.fillPushData into one shared list.
 * From that list, the entries whose tradetype equals the collect enum value are pushed and saved
 * as cas_recbill receipts in a single call. The push is skipped when no collect entry is present.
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
 * 取票接口
 *  收集待下推数据，托收类交易下推收款单
 */
public class TradeDrawCollectService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TradeBillAuditService.class);

    /**
     * Operation key handed to TradeBillHelper.pushCasBill for the push-and-save to cas_recbill.
     */
    public static final String PUSHANDSAVERECBILL = "pushandsaverecbill";

    @Override
    public List<String> getSelector() {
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
        // Reads the first entity's billno for the log, so the array must hold at least one entity.
        logger.info("TradeDrawCollectService is start :" + dataEntities[0].getString("billno"));
        ArrayList<DynamicObject> pushdataEmtities = new ArrayList<>();

        for (DynamicObject data : dataEntities) {
            // Each trade bill is passed to fillPushData along with the shared list. Whatever that
            // list holds afterwards is what gets pushed.
            TradeBillHelper.fillPushData(pushdataEmtities, data);
        }
        logger.info("pushdataEmtities size is:" + pushdataEmtities.size());
        pushCasBill(pushdataEmtities.toArray(new DynamicObject[0]));

        logger.info("TradeDrawCollectService is end!");
    }

    private void pushCasBill(DynamicObject[] dataEntities) {
        // Keeps only entries whose tradetype equals the collect enum value and collects their pk
        // values as the push source ids.
        List<Object> pushCollectRecBillIdList = Arrays.stream(dataEntities).filter(e -> DraftTradeTypeEnum.COLLECT.getValue().equals(e.getString("tradetype"))).
                map(DataEntityBase::getPkValue).collect(Collectors.toList());

        // With no collect entries, no push call is made. Otherwise the push runs once for all ids,
        // with a fresh OperateOption.
        if (!CollectionUtils.isEmpty(pushCollectRecBillIdList)) {
            //托收交易下推并保存收款单
            TradeBillHelper.pushCasBill(PUSHANDSAVERECBILL, pushCollectRecBillIdList.toArray(), OperateOption.create(), "cas_recbill");
        }
    }
}
