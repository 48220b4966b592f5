/*
 * Undoes an audit: for each cheque inventory bill it takes the linked result id and clears the
 * link fields to 0 and an empty string, then deletes all collected cdm_inventoryresult records in
 * one call and saves the bills.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ChequeInventoryCancelAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ChequeInventoryCancelAuditService.class);

    @Override
    public List<String> getSelector() {
        // process reads and writes only the two link fields that ChequeInventoryAuditService
        // filled in.
        List<String> selector = new ArrayList<>(16);
        //银行票据盘点单
        selector.add("draftinventoryreport");
        selector.add("draftinventoryreportid");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("process is start");
        //结果
        DynamicObjectType inventoryResultType = EntityMetadataCache.getDataEntityType("cdm_inventoryresult");
        //需要更新的数据
        Set<DynamicObject> needUpdateInventoryDataSet = new HashSet<>(16);
        //需要删除的结果
        Set<Long> needDeleteInventoryResultSet = new HashSet<>(16);

        for (DynamicObject chequeInventoryDy : dataEntities) {
            //结果ID
            long draftinventoryReportid = chequeInventoryDy.getLong("draftinventoryreportid");
            chequeInventoryDy.set("draftinventoryreportid", 0L);
            chequeInventoryDy.set("draftinventoryreport", "");
            needUpdateInventoryDataSet.add(chequeInventoryDy);
            needDeleteInventoryResultSet.add(draftinventoryReportid);
        }
        // Deletion runs before the bills are saved; if it throws, the save is never reached and
        // the bills keep their links.
        DeleteServiceHelper.delete(inventoryResultType, needDeleteInventoryResultSet.toArray(new Object[0]));
        SaveServiceHelper.save(needUpdateInventoryDataSet.toArray(new DynamicObject[0]));

    }

}
