/*
 * Reconciles existing cheque inventory sheets by matching, on bill number, the book cheques listed
 * in a sheet against the physical cheques recorded in it. For the blank section, and for the
 * filled section when isinventoryfilled is set, matched cheques are removed from the ncd entries
 * and added to the cd entries. The book entries get check status 'B', and the matched physical
 * cheque records from cdm_actualchequef7 get checkstatus 'B'. Changed sheets and changed physical
 * cheque records are gathered across all rows and saved in two batches at the end, sheets first.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 功能描述:支票盘点自动盘点服务
 */
public class AutoInventoryChequeService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(AutoInventoryChequeService.class);

    /**
     * Besides the header fields, every entry collection and the reference fields inside it must be
     * listed here, because process reads and rewrites those entries and a property left out is not
     * loaded.
     */
    @Override
    public List<String> getSelector() {
	List<String> selector = new ArrayList<>(16);

	selector.add("inventorydate");
	selector.add("company");
	selector.add("bankaccount");
	selector.add("currency");
	selector.add("isbybankaccount");
	selector.add("isinventoryfilled");
	selector.add("bizdate");
	selector.add("inventorydate");
	selector.add("filledacutaiamount");
	selector.add("filledchequeamount");
	selector.add("blankactualcount");
	selector.add("blankchequecount");
	selector.add("filledactualcount");
	selector.add("filledchequecount");

	// 空白页签
	selector.add("blankactual_ncd_entry");
	selector.add("blankactual_ncd_entry.e_ncd_blankactual");
	selector.add("blankcheque_ncd_entry");
	selector.add("blankcheque_ncd_entry.e_ncd_blankcheque");
	selector.add("blankcheque_ncd_entry.e_ncd_blankcheckstatus");

	selector.add("blankactual_cd_entry");
	selector.add("blankactual_cd_entry.e_cd_blankactualdraft");
	selector.add("blankcheque_cd_entry");
	selector.add("blankcheque_cd_entry.e_cd_blankcheque");
	selector.add("blankcheque_cd_entry.e_cd_blankcheckstatus");

	// 填充信息
	selector.add("filledactual_ncd_entry");
	selector.add("filledactual_ncd_entry.e_ncd_fiillactual");
	selector.add("filled_ncdcheque_entry");
	selector.add("filled_ncdcheque_entry.e_ncd_fillcheque");
	selector.add("filled_ncdcheque_entry.e_ncd_fillcheckstatus");

	selector.add("filledactual_cd_entry");
	selector.add("filledactual_cd_entry.e_cd_filledactual");
	selector.add("filled_cd_chequeentry");
	selector.add("filled_cd_chequeentry.e_cd_fillcheque");
	selector.add("filled_cd_chequeentry.e_cd_fillcheckstatus");

	return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
	// 1.获取实体
	DynamicObjectType typeActualDataF7 = EntityMetadataCache.getDataEntityType("cdm_actualchequef7");
	DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_cheque_f7data");

	// These sets gather the objects to save across all rows. A sheet changed in both sections is
	// added twice as the same instance, so it is kept once.
	Set<DynamicObject> needUpdateInventoryDataSet = new HashSet<>(16);
	Set<DynamicObject> needUpdateAcutalDraftsSet = new HashSet<>(16);

	// 2.循环dataEntities
	for (DynamicObject data : dataEntities) {
	    // 3. 是否盘点填充支票
	    boolean isInventoryFilled = data.getBoolean("isinventoryfilled");

	    // 4. 空白支票与实物支票对账
	    DynamicObjectCollection actual_ncd_entryentity = data.getDynamicObjectCollection("blankactual_ncd_entry");
	    DynamicObjectCollection cheque_ncd_entryentity = data.getDynamicObjectCollection("blankcheque_ncd_entry");
	    // Blank matching runs only when both the physical and the book blank entries hold rows;
	    // otherwise this section of the sheet is left untouched.
	    if (EmptyUtil.isNoEmpty(actual_ncd_entryentity) && actual_ncd_entryentity.size() > 0 && EmptyUtil.isNoEmpty(cheque_ncd_entryentity) && cheque_ncd_entryentity.size() > 0) {
		// 1.按编号归集实物支票id
		Map<String, Set<Long>> draftnoSubRangeAndIdMap = new HashMap<>(16);
		Set<Long> acutalDraftBillNoSet = new HashSet<>(16);

		for (DynamicObject actual_ncd_entry : actual_ncd_entryentity) {
		    DynamicObject e_ncd_actualdraft = actual_ncd_entry.getDynamicObject("e_ncd_blankactual");
		    if (e_ncd_actualdraft == null) {
			continue;
		    }
		    long draftId = e_ncd_actualdraft.getLong("id");
		    // 1.1 实物支票编号 -> 实物支票id集合
		    String e_draftBillno = e_ncd_actualdraft.getString("billno");

		    if (!draftnoSubRangeAndIdMap.containsKey(e_draftBillno)) {
			Set<Long> entryIdSet = new HashSet<>(1);
			entryIdSet.add(draftId);
			draftnoSubRangeAndIdMap.put(e_draftBillno, entryIdSet);
		    } else {
			draftnoSubRangeAndIdMap.get(e_draftBillno).add(draftId);
		    }

		    
		}

		// 取支票分录中的支票id
		Set<Long> draftbillIdSet = cheque_ncd_entryentity.stream()
			.filter(e -> e.getDynamicObject("e_ncd_blankcheque") != null)
			.map(e -> e.getDynamicObject("e_ncd_blankcheque").getLong("id"))
			.collect(Collectors.toSet());
		// 根据支票id加载支票数据
		DynamicObject[] draftBillSet = BusinessDataServiceHelper.load(draftbillIdSet.toArray(new Object[] {}), type);
		// 处理结果集合，便于取值
		Map<Long, DynamicObject> draftIdAndDyMap = Arrays.stream(draftBillSet)
			.collect(Collectors.toMap(e -> e.getLong("id"), (e) -> e));


		// 后续从Map中依次添加即可
		Set<Long> inventoriedBankDraftSet = new HashSet<>(16);
		Set<Long> inventoriedDraftSet = new HashSet<>(16);

		// 按支票编号匹配实物支票
		for (DynamicObject cheque_ncd_entry : cheque_ncd_entryentity) {
		    DynamicObject e_ncd_blankCheuqe = cheque_ncd_entry.getDynamicObject("e_ncd_blankcheque");
		    if (e_ncd_blankCheuqe == null) {
			continue;
		    }
		    long draftId = e_ncd_blankCheuqe.getLong("id");
		    String draftBillno = e_ncd_blankCheuqe.getString("billno");

		    Set<Long> acutalDraftIdSet = draftnoSubRangeAndIdMap.get(draftBillno);

		    // 支票编号相同的实物支票与支票一起记为已盘点
		    if (EmptyUtil.isNoEmpty(acutalDraftIdSet)) {
			inventoriedBankDraftSet.addAll(acutalDraftIdSet);
			inventoriedDraftSet.add(draftId);
		    }
		}

		// 将匹配到的数据移到已盘点分录
		if (EmptyUtil.isNoEmpty(inventoriedBankDraftSet)) {
		    // 1.1剔除已盘点的支票
		    cheque_ncd_entryentity.removeIf(e -> e.getDynamicObject("e_ncd_blankcheque") != null && inventoriedDraftSet
			    .contains(e.getDynamicObject("e_ncd_blankcheque").getLong("id")));
		    // 1.2剔除已盘点的实物支票
		    actual_ncd_entryentity.removeIf(e -> e.getDynamicObject("e_ncd_blankactual") != null && inventoriedBankDraftSet
			    .contains(e.getDynamicObject("e_ncd_blankactual").getLong("id")));

		    DynamicObjectCollection actual_cd_entryentity = data.getDynamicObjectCollection("blankactual_cd_entry");
		    DynamicObjectCollection cheque_cd_entryentity = data.getDynamicObjectCollection("blankcheque_cd_entry");

		    // Matched physical cheques are reloaded as full cdm_actualchequef7 records so their
		    // checkstatus can be changed and saved; the same objects are referenced from the new
		    // cd entries.
		    DynamicObject[] actualDataArr = BusinessDataServiceHelper.load(inventoriedBankDraftSet.toArray(new Object[] {}), typeActualDataF7);
		    // 1.1 修改对应的实物支票为已盘点
		    for (DynamicObject actualData : actualDataArr) {
			actualData.set("checkstatus", "B");
			DynamicObject cd_actual_entry = actual_cd_entryentity.addNew();
			cd_actual_entry.set("e_cd_blankactualdraft", actualData);
		    }
		    needUpdateAcutalDraftsSet.addAll(Arrays.stream(actualDataArr).collect(Collectors.toSet()));

		    // 1.2 将已盘点的支票添加到已盘点分录
		    for (Long inventoriedDraft : inventoriedDraftSet) {
			DynamicObject cheque_cd_entry = cheque_cd_entryentity.addNew();
			DynamicObject draftDy = draftIdAndDyMap.get(inventoriedDraft);
			cheque_cd_entry.set("e_cd_blankcheque", draftDy);
			cheque_cd_entry.set("e_cd_blankcheckstatus", "B");
		    }

		    needUpdateInventoryDataSet.add(data);
		}
	    }

	    // 2.处理填充信息
	    if (isInventoryFilled) {

		DynamicObjectCollection fillAcutal_ncd_entryentity = data.getDynamicObjectCollection("filledactual_ncd_entry");
		DynamicObjectCollection fillCheque_ncd_entryentity = data.getDynamicObjectCollection("filled_ncdcheque_entry");

		// As with blank cheques, matching needs rows on both the physical and the book side of the
		// filled entries.
		if (EmptyUtil.isNoEmpty(fillAcutal_ncd_entryentity) && fillAcutal_ncd_entryentity.size() > 0 && EmptyUtil.isNoEmpty(fillCheque_ncd_entryentity) && fillCheque_ncd_entryentity.size() > 0) {
		    // 1.按编号归集实物支票id
		    Map<String, Set<Long>> draftnoSubRangeAndIdMap = new HashMap<>(16);

		    for (DynamicObject fillacutal_ncd_entry : fillAcutal_ncd_entryentity) {
			DynamicObject e_ncd_actualdraft = fillacutal_ncd_entry.getDynamicObject("e_ncd_fiillactual");
			if (e_ncd_actualdraft == null) {
			    continue;
			}

			long actualId = e_ncd_actualdraft.getLong("id");
			// 1.1 实物支票编号 -> 实物支票id集合
			String e_draftBillno = e_ncd_actualdraft.getString("billno");

			if (!draftnoSubRangeAndIdMap.containsKey(e_draftBillno)) {
			    Set<Long> entryIdSet = new HashSet<>(1);
			    entryIdSet.add(actualId);
			    draftnoSubRangeAndIdMap.put(e_draftBillno, entryIdSet);
			} else {
			    draftnoSubRangeAndIdMap.get(e_draftBillno).add(actualId);
			}
		    }

		    // 后续从Map中依次添加即可
		    Set<Long> inventoriedBankDraftSet = new HashSet<>(16);
		    Set<Long> inventoriedDraftSet = new HashSet<>(16);

			// 按支票编号匹配填充支票与实物支票
		    for (DynamicObject cheque_ncd_entry : fillCheque_ncd_entryentity) {
			DynamicObject e_ncd_filledcheque = cheque_ncd_entry.getDynamicObject("e_ncd_fillcheque");
			if (e_ncd_filledcheque == null) {
			    continue;
			}
			long chequeId = e_ncd_filledcheque.getLong("id");
			String draftBillno = e_ncd_filledcheque.getString("billno");

			// A filled book cheque counts as matched when any physical filled cheque shares its
			// bill number, and then all physical ids under that number are taken.
			Set<Long> bankDraftIdSet = draftnoSubRangeAndIdMap.get(draftBillno);
			if (EmptyUtil.isNoEmpty(bankDraftIdSet)) {
			    inventoriedBankDraftSet.addAll(bankDraftIdSet);
			    inventoriedDraftSet.add(chequeId);
			}
		    }

		    if (EmptyUtil.isNoEmpty(inventoriedBankDraftSet)) {
			// 1.1剔除已盘点的支票
			fillCheque_ncd_entryentity.removeIf(e -> e.getDynamicObject("e_ncd_fillcheque") != null && inventoriedDraftSet.contains(e.getDynamicObject("e_ncd_fillcheque").getLong("id")));
			// 1.2剔除已盘点的实物支票
			fillAcutal_ncd_entryentity.removeIf(e -> e.getDynamicObject("e_ncd_fiillactual") != null && inventoriedBankDraftSet.contains(e.getDynamicObject("e_ncd_fiillactual").getLong("id")));

			DynamicObjectCollection actual_cd_entryentity = data.getDynamicObjectCollection("filledactual_cd_entry");
			DynamicObjectCollection cheque_cd_entryentity = data.getDynamicObjectCollection("filled_cd_chequeentry");

			DynamicObject[] fillActualDataArr = BusinessDataServiceHelper.load(inventoriedBankDraftSet.toArray(new Object[] {}), typeActualDataF7);
			// 1.1 修改对应的实物支票为已盘点
			for (DynamicObject fillActualData : fillActualDataArr) {
			    fillActualData.set("checkstatus", "B");
			    DynamicObject cd_actual_entry = actual_cd_entryentity.addNew();
			    cd_actual_entry.set("e_cd_filledactual", fillActualData);
			}
			needUpdateAcutalDraftsSet.addAll(Arrays.stream(fillActualDataArr).collect(Collectors.toSet()));

			// 1.2 将已盘点的支票添加到已盘点分录
			DynamicObject[] fillChequeArr = BusinessDataServiceHelper.load(inventoriedDraftSet.toArray(new Object[] {}), type);

			for (DynamicObject fillCheque : fillChequeArr) {
			    DynamicObject cheque_cd_entry = cheque_cd_entryentity.addNew();
			    cheque_cd_entry.set("e_cd_fillcheque", fillCheque);
			    cheque_cd_entry.set("e_cd_fillcheckstatus", "B");
			}
			needUpdateInventoryDataSet.add(data);
		    }

		}

	    }

	}
	// Sheets are saved only if at least one of their sections had a match; changes from both
	// sections go out in the same save.
	if (EmptyUtil.isNoEmpty(needUpdateInventoryDataSet) && needUpdateInventoryDataSet.size() > 0) {
	    SaveServiceHelper.save(needUpdateInventoryDataSet.toArray(new DynamicObject[] {}));
	}

	// Physical cheque status changes from every row are saved in a separate batch, after the
	// sheets.
	if (EmptyUtil.isNoEmpty(needUpdateAcutalDraftsSet) && needUpdateAcutalDraftsSet.size() > 0) {
	    SaveServiceHelper.save(needUpdateAcutalDraftsSet.toArray(new DynamicObject[] {}));
	}

    }
}
