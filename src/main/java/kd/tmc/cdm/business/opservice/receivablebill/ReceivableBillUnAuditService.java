/*
 * Clears draftbilltranstatus on each bill passed to the unaudit operation. The selector also loads
 * pool, bank account, bill type and pool entry time, which process does not read.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ReceivableBillUnAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = new ArrayList<>();
		selector.add("billpool");
		selector.add("bankaccount");
		selector.add("draftbilltype");
		selector.add("intopooltime");
		selector.add("draftbilltranstatus");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dynamicObjects) throws KDException {
		for (DynamicObject receivableBill : dynamicObjects) {
			//清空票据交易状态
			receivableBill.set("draftbilltranstatus",null);
		}
	}

}
