/*
 * Prepares a trade bill from a pledge application after field mapping. Each target bill loads its
 * source by the id on the first source row and records that id. Entries whose draft face amount
 * exceeds billamt are flagged for splitting. Drafts that the source marks invalid are then
 * removed, and the draft count is reset to the remaining entries.
 */
package kd.tmc.cdm.business.convert;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PledgeApplyBill2TradeBillConvertPlugin extends AbstractConvertPlugIn {
	
	@Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for(ExtendedDataEntity entity : billDataEntities) {
        	DynamicObject targetBill = entity.getDataEntity();
        	
        	// 根据源单据分录关联单据ID加载源单
        	List<DynamicObject> srcRows = (List<DynamicObject>)entity.getValue("ConvertSource");
        	// Only the first source row's id is read, so one source bill backs each target bill.
        	Object pkValue = ((DynamicProperty)e.getFldProperties().get("id")).getValue(srcRows.get(0));
        	DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, getSrcMainType());
        	
        	// 源单ID
        	targetBill.set("sourcebillid", pkValue);
        	DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entrys");
        	for(DynamicObject entry : entrys){
        		BigDecimal amount = entry.getDynamicObject("draftbill").getBigDecimal("amount");
        		BigDecimal billAmount = entry.getBigDecimal("billamt");        		
        		// Flags are set before invalid rows are removed, so flags on removed rows have no
        		// effect; a draft of 100000 carried at 40000 is flagged.
        		if(amount.compareTo(billAmount)>0){
        			entry.set("isneedsplit", true);
        		}
        	}
        	// 过滤作废票据
        	DynamicObjectCollection discountApplyEntry = sourceBill.getDynamicObjectCollection("entrys");
        	// Invalidity is read from the source entries, and the ids of their drafts filter the
        	// target entries.
        	Set<Long> invalidDraftIdSet = discountApplyEntry.stream().filter(row -> row.getBoolean("isinvalid")).map(row -> row.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        	entrys.removeIf(row -> invalidDraftIdSet.contains(row.getDynamicObject("draftbill").getLong("id")));
        	// Counts the rows left after removal, so four mapped rows with one invalid give 3.
        	targetBill.set("draftcount", entrys.size());
        }
    }

}
