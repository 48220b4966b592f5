/*
 * Handles the deletion of inventory result records by unlinking them from the inventory records
 * they came from. Each result's sourcebillid is sorted by inventorytype: "blank" goes to
 * cdm_chequeinventory and anything else to cdm_businessnventory. For each of those inventory
 * records, the report id is reset to 0 and the report number to an empty string.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InventoryResultDeleteService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(InventoryResultDeleteService.class);


    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("billno");
        selector.add("sourcebillid");
        selector.add("inventorytype");//blank 银票
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("process is start");
        Set<Long> needUpdateBlankInventorySet = new HashSet<>(16);
        Set<Long> needUpdateBussinesInventorySet = new HashSet<>(16);
        for (DynamicObject inventoryResultDy : dataEntities) {

            // sourcebillid is the id of the inventory record that the result refers to.
            long sourcebillid = inventoryResultDy.getLong("sourcebillid");
            String inventorytype = inventoryResultDy.getString("inventorytype");
            // Only the exact value "blank" routes to the cheque inventory. Null or any other type
            // is treated as a business inventory.
            if("blank".equals(inventorytype)){
                //银票库存
                needUpdateBlankInventorySet.add(sourcebillid);
            }else {
                //商票库存
                needUpdateBussinesInventorySet.add(sourcebillid);
            }
        }
        //删除盘点结果要把对应的库存里的 盘点结果id和盘点结果单号删除
        updateInventoryData(needUpdateBlankInventorySet,"cdm_chequeinventory");
        updateInventoryData(needUpdateBussinesInventorySet,"cdm_businessnventory");
    }

    /**
     * Loads the inventory records of the given entity whose ids are in the set. It does nothing
     * for an empty set, and ids with no matching record are ignored.
     */
    private void updateInventoryData(Set<Long> needUpdateBussinesInventorySet, String inventoryType) {
        if(EmptyUtil.isNoEmpty(needUpdateBussinesInventorySet) && needUpdateBussinesInventorySet.size()>0){
            DynamicObject[] bussinessInventorys = BusinessDataServiceHelper.load(inventoryType,
                    "id,draftinventoryreport,draftinventoryreportid",
                    new QFilter[]{new QFilter("id", "in", needUpdateBussinesInventorySet)});
            for(DynamicObject bussinessInventory : bussinessInventorys){
                // The report reference is reset to 0 and its text to empty, so the inventory
                // record no longer points to the deleted result.
                bussinessInventory.set("draftinventoryreportid",0L);
                bussinessInventory.set("draftinventoryreport","");
                SaveServiceHelper.save(bussinessInventorys);
            }
        }
    }
}
