/*
 * Runs a claim-notice step for receivable bills after the operation's main processing. process
 * does nothing, and afterProcess passes each bill's id, one at a time, to
 * ElectRecClaimRuleHelper.recBillNoticeFromEle.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.helper.ElectRecClaimRuleHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ReceivableBillNoticeFromEleService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(ReceivableBillNoticeFromEleService.class);

    public ReceivableBillNoticeFromEleService() {
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(17);
        selector.add("draftbillno");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("claimnoticebillno");
        selector.add("amount");
        selector.add("currency");
        selector.add("id");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    /**
     * Runs after process, once per bill in input order; only the id from the selector is read
     * here.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject cdmRecBill : dataEntities) {
            ElectRecClaimRuleHelper.recBillNoticeFromEle(cdmRecBill.getLong("id"));
        }
    }
}
