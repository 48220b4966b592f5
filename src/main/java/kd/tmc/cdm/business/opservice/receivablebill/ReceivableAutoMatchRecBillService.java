/*
 * Runs the receipt-bill auto-match helper on the ids of all bills passed to the operation and logs
 * how many it matched. No field on the bills is changed or saved here; all work is in
 * afterProcess, and process is left empty.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.helper.RecBillAutoMatchHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * CDM 应收票据 自动匹配回款单服务类
 */
public class ReceivableAutoMatchRecBillService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReceivableAutoMatchRecBillService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(10);
        selector.add("id");
        selector.add("amount");
        selector.add("company");
        selector.add("draftbillno");
        selector.add("sourcebillid");
        selector.add("rectype");
        selector.add("rulename");
        selector.add("draftbillno");
        selector.add("billstatus");
        return selector;
    }

    /**
     * Left empty; matching runs in afterProcess.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
    }


    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("ReceivableAutoMatchRecBillService afterProcess start");
//        1. 自动匹配回款单
        List<Long> selectIds = Arrays.stream(dynamicObjects).map(o -> o.getLong("id")).collect(Collectors.toList());
        logger.info("ReceivableAutoMatchRecBillService afterProcess selectIds.size = {}", selectIds.size());
        // The returned map is used only for its size in the log line below.
        Map<Long, String> successCdmRecBillMap = RecBillAutoMatchHelper.autoMatch(selectIds);
        logger.info("ReceivableAutoMatchRecBillService afterProcess successCdmRecBillMap.size = {}", successCdmRecBillMap.size());
    }
}
