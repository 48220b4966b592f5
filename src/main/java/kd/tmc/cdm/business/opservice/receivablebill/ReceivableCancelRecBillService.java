/*
 * Undoes a receivable bill's receipt link after the operation. It clears the bill's receipt type
 * and rule name and deletes a receipt with billstatus "A" that still lists the bill as its draft.
 * All bills are saved at the end with the cleared fields.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class ReceivableCancelRecBillService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ReceivableCancelRecBillService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(12);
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

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
    	
    }
    
    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
    	logger.info("ReceivableCancelRecBillService afterProcess start");
    	for (DynamicObject draftRecBill : dynamicObjects) {
			draftRecBill.set("rectype","");
			draftRecBill.set("rulename","");
			long id = draftRecBill.getLong("id");
			//删除该汇票的收款记录
			QFilter[] filter = new QFilter[] {new QFilter("draftbill.fbasedataid.id", "in", id), 
					new QFilter("billstatus", "=","A")};
			// Matches receipts whose draft list holds this bill and whose billstatus is "A"; only
			// the first match is deleted, through the variant of execOperate that does not throw.
			DynamicObject[] casRecBill = TmcDataServiceHelper.load("cas_recbill","id",filter);
			if(casRecBill.length>0) {
				TmcOperateServiceHelper.execOperateWithoutThrow("delete", "cas_recbill",new Object[]{casRecBill[0].getPkValue()},OperateOption.create());
			}
		}
    	// One save covers all bills after the loop, so the cleared rectype and rulename are
    	// written even when no receipt was found.
    	SaveServiceHelper.save(dynamicObjects);
    	logger.info("ReceivableCancelRecBillService afterProcess end");
    }

}
