/*
 * Creates one cheque inventory sheet (cdm_chequeinventory) for each selected row. It queries
 * cheques from cdm_cheque_f7data by organization, currency, purchase date no later than the row's
 * datdate and cheque status, and narrows the query by bank account when the row asks for it. It
 * then fills the sheet's blank and filled cheque entries and totals. All sheets are collected in
 * one set and run through a single save operation after the loop, and the id of a created sheet is
 * handed back through the operation result.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.CodeRuleHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 功能描述: 添加支票盘点单服务
 */
public class AddChequeInventoryService extends AbstractTmcBizOppService{

	private static final Log logger = LogFactory.getLog(AddChequeInventoryService.class);


	/**
	 * Only these header fields are loaded for process, so reading any other property of the
	 * incoming rows there needs it added here.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = new ArrayList<>(16);
		
		selector.add("inventorydate");
		selector.add("org");
		selector.add("bankaccount");
		selector.add("currency");
		selector.add("isinventoryfilled");
		selector.add("datdate");
		selector.add("isbybankaccount");

		
		return selector;
	}
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {

		// Collects the new sheets from all rows so they are saved in one batch at the end; each
		// row adds its own new object.
		Set<DynamicObject> saveCheuqeInventorySet = new HashSet<>(16);
		
		//1.循环每一个盘点日期
		for(DynamicObject data : dataEntities) {
			DynamicObject orgDy = data.getDynamicObject("org");
			DynamicObject bankaccountDy = data.getDynamicObject("bankaccount");
			Date dataDate = data.getDate("datdate");
			Date inventoryDate = data.getDate("inventorydate");
			DynamicObject currenDy = data.getDynamicObject("currency");
			boolean isByBankAccount = data.getBoolean("isbybankaccount");
			boolean isByFilled = data.getBoolean("isinventoryfilled");
			logger.info("dataDate is:" + dataDate);
			//2.通过组织、日期、币别（按银行账号盘点时加银行账号）查询F7取支票
			long orgId = orgDy.getLong("id");
			long curreyId = currenDy.getLong("id");
			QFilter orgIdQFilterF7 = new QFilter("org","=",orgId);
			QFilter currIdQFilterF7 = new QFilter("currency","=",curreyId);
			// Only cheques bought on or before the data date qualify; with datdate at a month end,
			// a cheque purchased on the first of the next month is left out.
			QFilter dateIdQFilterF7 = new QFilter("purchdate","<=",dataDate);
			
			QFilter paramQFliterF7 = orgIdQFilterF7.and(dateIdQFilterF7).and(currIdQFilterF7);
			
			// Status '0' is always queried, and the entry split below treats it as blank; filled
			// inventory adds '2' and '3' to the set.
			Set<String> chequeStatusSet = new HashSet<>(4);
			chequeStatusSet.add("0");
					
			//如果支票是按照银行分类盘点，那么银行账号要增加到条件上
			if(isByBankAccount) {
				long bankAccountid = bankaccountDy.getLong("id");
				QFilter accountIdQFilterF7 = new QFilter("accountbank","=",bankAccountid);
				paramQFliterF7.and(accountIdQFilterF7);
			}
			
			if(isByFilled) {
				chequeStatusSet.add("2");
				chequeStatusSet.add("3");
			}
			
			QFilter statusQFilter = new QFilter("chequestatus","in",chequeStatusSet);
			paramQFliterF7.and(statusQFilter);
			
			//通过参数表取支票数据
			DynamicObjectCollection chequeDraftIdArr = QueryServiceHelper.query("cdm_cheque_f7data", "id", new QFilter[]{paramQFliterF7});
			// The id is generated before numbering so the sheet carries its primary key into the
			// code rule and into the id lookup for the operation result.
			long pkId = DB.genGlobalLongId();
			//3.创建支票盘点单先赋值
			DynamicObject chequeInventoryDy = new DynamicObject(EntityMetadataCache.getDataEntityType("cdm_chequeinventory"));
			
			chequeInventoryDy.set("id", pkId);
			// The number comes from the code rule for cdm_chequeinventory, evaluated against the
			// object as it is now, with only its id set.
			String generateNumber = CodeRuleHelper.generateNumber("cdm_chequeinventory", chequeInventoryDy, (String) null, (String) null);
			chequeInventoryDy.set("billno", generateNumber);
			chequeInventoryDy.set("creator", RequestContext.get().getCurrUserId());
			chequeInventoryDy.set("company", orgDy);
			chequeInventoryDy.set("bankaccount", bankaccountDy);
			chequeInventoryDy.set("currency", currenDy);
			chequeInventoryDy.set("inventorydate", inventoryDate);
			chequeInventoryDy.set("bizdate", dataDate);
			chequeInventoryDy.set("isbybankaccount",isByBankAccount);
			chequeInventoryDy.set("isinventoryfilled", isByFilled);
			chequeInventoryDy.set("billstatus", "A");
			
			// The sheet is queued for saving even when the query finds no cheques, so an empty
			// sheet is still created.
			saveCheuqeInventorySet.add(chequeInventoryDy);
			if(EmptyUtil.isNoEmpty(chequeDraftIdArr)) {
				// The query returned only ids, so they are collected into a set and then loaded as
				// full cheque objects.
				Set<Long> chequeDraftIdSet = chequeDraftIdArr.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
				
				DynamicObject[] chequeDraftArr = BusinessDataServiceHelper.load(chequeDraftIdSet.toArray(new Object[] {}),
						EntityMetadataCache.getDataEntityType("cdm_cheque_f7data"));
				if(EmptyUtil.isEmpty(chequeDraftArr) || chequeDraftArr.length == 0) {
					logger.info("has no cheque data");
					//如果支票为空，那么直接返回
					return;
				}
				DynamicObjectCollection blankcheque_ncd_entrys = chequeInventoryDy.getDynamicObjectCollection("blankcheque_ncd_entry");
				DynamicObjectCollection filled_ncd_chequeentrys = chequeInventoryDy.getDynamicObjectCollection("filled_ncdcheque_entry");
				BigDecimal ncd_filledAmountTotal = BigDecimal.ZERO;
				Set<DynamicObject> needUpdateBankDraftSet = new HashSet<>(16);
				
				// Each loaded cheque goes to exactly one entry: status '0' to the blank entry, any
				// other queried status to the filled entry, both with check status 'A'.
				for(DynamicObject bankDraft : chequeDraftArr) {
						String chequeStatus = bankDraft.getString("chequestatus");
						if("0".equalsIgnoreCase(chequeStatus)) { //空白
							DynamicObject blankcheque_ncd_entry = blankcheque_ncd_entrys.addNew();
							blankcheque_ncd_entry.set("e_ncd_blankcheque", bankDraft);
							blankcheque_ncd_entry.set("e_ncd_blankcheckstatus", "A");
						} else { //非空白
							DynamicObject filled_ncd_chequeentry = filled_ncd_chequeentrys.addNew();
							filled_ncd_chequeentry.set("e_ncd_fillcheque",bankDraft);
							filled_ncd_chequeentry.set("e_ncd_fillcheckstatus", "A");
							// A filled cheque without an amount adds nothing to the total; amounts
							// 100, 50 and none give 150.
							BigDecimal amount = bankDraft.getBigDecimal("relateamount");
							if(EmptyUtil.isNoEmpty(amount)) {
								ncd_filledAmountTotal = ncd_filledAmountTotal.add(amount);
							}
						}
				}

				int blankDraftCount = blankcheque_ncd_entrys.size();
				int filledDraftCount = filled_ncd_chequeentrys.size();
				chequeInventoryDy.set("blankchequecount", blankDraftCount);
				// Differences are stored as zero minus the book figures, because no actual count
				// is set on the new sheet. For example, 3 blank cheques give a count of 3 and a
				// difference of -3, and a filled total of 150 gives a difference of -150.
				chequeInventoryDy.set("blankdifferecount", -blankDraftCount);
				chequeInventoryDy.set("filledchequecount", filledDraftCount);
				chequeInventoryDy.set("filledchequeamount", ncd_filledAmountTotal);
				chequeInventoryDy.set("filleddiffamount", BigDecimal.ZERO.subtract(ncd_filledAmountTotal));
				
				
				if(EmptyUtil.isNoEmpty(needUpdateBankDraftSet)) {
					SaveServiceHelper.save(needUpdateBankDraftSet.toArray(new DynamicObject[] {}));
				}
			}   
		}
		
		// A single save operation covers every sheet built in the loop.
		TmcOperateServiceHelper.execOperate("save", "cdm_chequeinventory", saveCheuqeInventorySet.toArray(new DynamicObject[] {}), OperateOption.create());
		
		operationResult.setSuccess(true); 
		// When several rows were processed, the set's iteration order decides which sheet's id is
		// reported under inventoryBillId.
		List<Long> idList = saveCheuqeInventorySet.stream().map(e-> e.getLong("id")).collect(Collectors.toList());
		operationResult.getBillNos().put("inventoryBillId",String.valueOf(idList.get(0)));
	}

}
