/*
 * Confirms the issuance of payable draft bills and carries the result to the payment, receivable
 * and guarantee records linked to them. process first calls addSightDraftIds with true so that the
 * receiver-to-company maps and the org sets exist before its loop reads them. For each bill,
 * process fills a missing identity code and sets the statuses. It pushes a receivable bill to an
 * internal receiving company when that company is eligible, notifies ifm-sourced trades, then
 * saves the batch. afterProcess runs payment on the source pay bill, updates the linked cas
 * entries, marks due bill types DraftHelper.isPromissory accepts as paid off and books them, then
 * confirms guarantee data and saves the changed objects once.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Instance fields are filled by addSightDraftIds with isNeedPreDbData true and then read by the
 * loop in process, so that call must run before the loop.
 */
public class PayableBillConfirmDrawService extends AbstractTmcBizOppService  {
	private static final Log logger = LogFactory.getLog(PayableBillConfirmDrawService.class);

	/**
	 * Maps a customer id to its internal company org id; customers whose internal_company is 0 get
	 * no entry.
	 */
	private Map<Long, Long> customIdAndInternalComMap = new HashMap<>(16);
	/**
	 * Maps a supplier id to its internal company org id; suppliers whose internal_company is 0 get
	 * no entry.
	 */
	private Map<Long, Long> supplyIdAndInternalComMap = new HashMap<>(16);
	/**
	 * Company org ids whose system parameter isreceiveoppnote is true; only these can have a
	 * receivable bill pushed to them.
	 */
	private Set<Long> openParamOrgIdSet = new HashSet<>(16);
	/**
	 * Company org ids whose fisbankroll is 1; the set is replaced, not merged, when the query
	 * returns rows.
	 */
	private Set<Long> bankrollOrgIdSet = new HashSet<>(16);

	/**
	 * Fields loaded onto each bill before process runs; payeetype, receiver and draftbilltype
	 * sub-fields drive the receiver lookup and medium checks, and the releatedcasbillentrys fields
	 * carry the linked cas entries.
	 */
	@Override
	public List<String> getSelector() {
		List<String> sic = new ArrayList<>(19);
		sic.add("payeetype");
		sic.add("receiver");
		sic.add("electag");
		sic.add("draftbilltranstatus");
		sic.add("draftbilltype");
		sic.add("draftbilltype.billmedium");
		sic.add("draftbilltype.settlementtype");
		sic.add("issuedate");
		sic.add("bizdate");
		sic.add("draftbillstatus");
		sic.add("sourcebillid");
		sic.add("basedraftbillno");
		sic.add("source");
		sic.add("eledraftstatus");
		sic.add("issplit");
		sic.add("billidentitycode");
		sic.add("draftbillno");
		sic.add("subbillrange");

		sic.add("supperbillid");
		sic.add("eledraftstatusnew");
		sic.add("releatedcasbillentrys");
		sic.add("releatedcasbillentrys.rel_billtype");
		sic.add("releatedcasbillentrys.rel_billno");
		sic.add("releatedcasbillentrys.rel_billid");
		sic.add("releatedcasbillentrys.rel_bizdate");
		sic.add("releatedcasbillentrys.rel_billamount");
		sic.add("releatedcasbillentrys.rel_createtime");
		sic.add("releatedcasbillentrys.rel_modifytime");
		sic.add("releatedcasbillentrys.rel_isrefuse");
		return sic;
	}

	/**
	 * Runs per batch inside the operation; an exception from the ifm call aborts before the final
	 * save, so no bill of the batch is saved.
	 */
	public void process(DynamicObject[] dataEntities) throws KDException {
		logger.info("PayableBillConfirmDrawService process is start:"+ dataEntities.length);
		// 根据业务规则，所有即期票，票据日期小于等于系统当前日期时，对票据进行付款处理并生成预付单。
		Set<Long> sightDraftIds = new HashSet<>(10); //即期票据id
		// Passing true makes the call query customers, suppliers, parameters and bankroll orgs for
		// all receivers in one go, instead of once per bill.
		addSightDraftIds(sightDraftIds, dataEntities,true);
		// parseBoolean accepts "true" in any case; a missing or other value means not an inner
		// bill, which allows the receivable push below.
		boolean isInnerBill =Boolean.parseBoolean((String) operationVariable.getOrDefault("isInnerBill","false"));
		for(DynamicObject data : dataEntities){
			String draftbillNo =data.getString("draftbillno");
			String billidentitycode =data.getString("billidentitycode");
			boolean isSplit = data.getBoolean("issplit");
			// Builds the identity code only when a draft number exists and no code is set; split
			// bills append the sub range, e.g. draft number A with sub range 1-100 gives A-1-100.
			if(EmptyUtil.isNoEmpty(draftbillNo) && EmptyUtil.isEmpty(billidentitycode)){
				if(isSplit){
					String subbillrange =data.getString("subbillrange");
					String billidentitycodeStr = draftbillNo + "-" + subbillrange;
					data.set("billidentitycode",billidentitycodeStr);
				}else{
					data.set("billidentitycode",draftbillNo);
				}

			}
			// Every confirmed bill gets the CS03 note status, whatever its medium.
			data.set("eledraftstatusnew",EleDraftNoteStatusEnum.CS03.getValue());

			// Stays 0 when there is no receiver or the payee type matches none of the three cases;
			// for suppliers and customers it comes from the maps built earlier.
			Long companyId = 0L;
			//获取收款方所在企业id
			if(null != data.getDynamicObject("receiver")){
				String payeeType = data.getString("payeetype");
				DynamicObject receiverObj = data.getDynamicObject("receiver");
				if(null != receiverObj){
					long receiverId = receiverObj.getLong("id");
					switch (payeeType){
						case "bos_org" :
							companyId = receiverId;
							break;
						case "bd_supplier" :
							companyId = supplyIdAndInternalComMap.get(receiverId);
							break;
						case "bd_customer" :
							companyId = customIdAndInternalComMap.get(receiverId);
							break;
						default:
							break;
					}
				}
			}
			//收款方所在企业存在且非内部票
			logger.info("PayableBillConfirmDrawService process isInnerBill : {}",isInnerBill);
			// Inner bills never trigger a receivable push, even when the receiving company
			// qualifies.
			if(EmptyUtil.isNoEmpty(companyId) && !isInnerBill){
				boolean isReceiveOppNote = openParamOrgIdSet.contains(companyId);
				//票据类型<结算方式>不为本票
				String settlementType = data.getDynamicObject("draftbilltype").getString("settlementtype");
				boolean bankrollDy = EmptyUtil.isNoEmpty(bankrollOrgIdSet) && bankrollOrgIdSet.contains(companyId);
				logger.info("companyId" + companyId + "is isbankroll that" + bankrollDy);
				logger.info("PayableBillConfirmDrawService.process draftbillNo = {}", draftbillNo);
				// A receivable bill is pushed only when the company is a bankroll org, has
				// isreceiveoppnote on, and the bill type's settlement type is not PROMISSORY.
				if (bankrollDy && isReceiveOppNote && !StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
					// 判断收款方所在企业，是否存在应收单，如果不存在则推送
					QFilter recQFilter = new QFilter("draftbillno", "=",  draftbillNo);
					recQFilter.and(new QFilter("company.name", "=",  data.getString("receivername")));
					recQFilter.and(new QFilter("subbillrange", "=", data.getString("subbillrange")));
					recQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue())); // 收款
					boolean isExistRecBill = QueryServiceHelper.exists("cdm_receivablebill", new QFilter[]{recQFilter});
					logger.info("PayableBillConfirmDrawService.process draftbillNo = {}, recQFilter = {}, isExistRecBill = {}", draftbillNo, recQFilter.toString(), isExistRecBill);
					if (!isExistRecBill) {
						// The draft number travels to the pushrece operation as an option
						// variable.
						OperateOption operateOption = OperateOption.create();
						operateOption.setVariableValue("draftbillnobydraw",data.getString("draftbillno"));

				        TmcOperateServiceHelper.execOperate("pushrece","cdm_payablebill", new DynamicObject[]{data},operateOption);
					}
				}
			}
			// Marked as a successful transfer whether or not a receivable bill was pushed.
			data.set("draftbilltranstatus", "success");

			String billmedium =data.getDynamicObject("draftbilltype").getString("billmedium");
			// Only electronic media get the invoice-signed draft status.
			if(BillMediumEnum.ELECTRIC.getValue().equals(billmedium)){
				data.set("eledraftstatus", EleDraftBillStatusEnum.INVOICESIGNED.getValue());
			}
			// Bills without a source bill id have no upstream trade, so the ifm notification is
			// skipped.
			if(EmptyUtil.isEmpty(data.getLong("sourcebillid"))) {
				continue;
			}
			// 调用接口更新交易服务付款状态
			String sourceStr = data.getString("source");
			// Case-insensitive match; the call gets flag "D", and any returned message becomes a
			// business exception naming the bill number.
			if ("ifm".equalsIgnoreCase(sourceStr)) {
				String failErrorMsg = DraftHelper.callIfmTransBillPayStatus(data, "D");
				if (EmptyUtil.isNoEmpty(failErrorMsg)) {
					throw new KDBizException(String.format(ResManager.loadKDString("票据 %1$s 付款交易处理付款失败：%2$s。", "PayableBillSubmitService_2",
							"tmc-cdm-business", new Object[0]), data.getString("billno"), failErrorMsg));
				}
			}
		}
		// save
		SaveServiceHelper.save(dataEntities);
		logger.info("PayableBillConfirmDrawService process is end");
	}
	/**
	 * Runs in its own new transaction: loads the pay bill by id, runs manualbook for it if its
	 * status is PAYED, then resets matchflag "8" to "0" and saves it. Errors are logged and
	 * rethrown to the caller.
	 */
	private void book(long sourceBillId){
		// 对已付款的付款单补偿登账
		try(TXHandle tx = TX.requiresNew()){
			DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus,matchflag", new QFilter[]{new QFilter("id", "=",sourceBillId)});
			if (payBills.length > 0){
				List<Long> ids = new ArrayList<>(payBills.length);
				for (DynamicObject payBill : payBills) {
					if (BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
						ids.add(payBill.getLong("id"));
					}
				}
				if (!ids.isEmpty()){
					logger.info("is will to book");
					OperateOption create = OperateOption.create();
					TmcOperateServiceHelper.execOperate("manualbook","cas_paybill",ids.toArray(), create);
					// The id filter gives at most one row, so the first element is the bill just
					// booked.
					DynamicObject payBill = payBills[0];
					String matchflag = payBill.getString("matchflag");
					if(EmptyUtil.isNoEmpty(matchflag) && "8".equals(matchflag)){
						payBill.set("matchflag", "0");
						SaveServiceHelper.save(new DynamicObject[]{payBill});
					}
				}
			}
		}catch (Exception e){
			logger.error("开票登记确认出票补偿登账出现异常。", e);
			throw e;
		}

	}
	/**
	 * Adds to sightDraftIds the ids of bills that have a base draft number, come from CAS with a
	 * source id, have a bill type DraftHelper.isPromissory accepts, and whose issue date,
	 * truncated to the day, is today or earlier. An issue date later today still counts, since
	 * truncation makes the comparison 0.
	 */
	private void addSightDraftIds(Set<Long> sightDraftIds,DynamicObject[] dataEntities,boolean isNeedPreDbData) {
		Set<Long> supplyIdSet = new HashSet<>(16);
		Set<Long> customerIdSet = new HashSet<>(16);
		Set<Long> companyIdSet = new HashSet<>(16);
		for(DynamicObject data : dataEntities){
			Object billNo = data.get("basedraftbillno");
			if(!EmptyUtil.isEmpty(billNo)){
				// 判断是否是即期票
				if (isFromCasPromissory(data)) {
					Date issueDate = data.getDate("issuedate");
					if(DateUtils.getCurrentDate().compareTo(DateUtils.truncateDate(issueDate)) >= 0){
						sightDraftIds.add((Long)data.getPkValue());
					}
				}

			}
			// Receivers are grouped by payee type so each master table is queried once with an
			// "in" filter.
			if(isNeedPreDbData){
				String payeeType = data.getString("payeetype");
				DynamicObject receiverObj = data.getDynamicObject("receiver");
				if (EmptyUtil.isNoEmpty(receiverObj)) {
					long receiverId = receiverObj.getLong("id");
					switch (payeeType){
						case "bos_org" :
							companyIdSet.add(receiverId);
							break;
						case "bd_supplier" :
							supplyIdSet.add(receiverId);
							break;
						case "bd_customer" :
							customerIdSet.add(receiverId);
							break;
						default:
							break;
					}
				}
			}
		}

		// With false, only sightDraftIds is filled and the instance maps and sets are left as they
		// are.
		if(!isNeedPreDbData){
			return;
		}
		//预查询
		// 1,若收款方类型为客户，需要优先取客户的“收款企业名称（内部企业类型）”中录入的企业；
		// 2,若收款方是供应商，优先取供应商的“所属企业（internal_company）”；
		// 3,若收款方是企业，直接取收款方
		if(EmptyUtil.isNoEmpty(customerIdSet)){
			// Customer and supplier rows with internal_company 0 are dropped, so their receivers
			// resolve to no company in process.
			DynamicObjectCollection customerDyColl = QueryServiceHelper.query("bd_customer", "id,internal_company", new QFilter[]{new QFilter("id","in",customerIdSet)});
			for (DynamicObject customerDy : customerDyColl) {
				long id = customerDy.getLong("id");
				long internal_company = customerDy.getLong("internal_company");
				if(0L != internal_company){
					customIdAndInternalComMap.put(id,internal_company);
					companyIdSet.add(internal_company);
				}
			}
		}
		if(EmptyUtil.isNoEmpty(supplyIdSet)){
			DynamicObjectCollection supplyDyColl = QueryServiceHelper.query("bd_supplier", "id,internal_company", new QFilter[]{new QFilter("id","in",supplyIdSet)});
			for (DynamicObject supplyDy : supplyDyColl) {
				long id = supplyDy.getLong("id");
				long internal_company = supplyDy.getLong("internal_company");
				if(0L != internal_company){
					supplyIdAndInternalComMap.put(id,internal_company);
					companyIdSet.add(internal_company);
				}
			}
		}
		// Parameter map keys are org ids as strings, parsed back to long; a non-empty
		// isreceiveoppnote value is cast to boolean.
		if(EmptyUtil.isNoEmpty(companyIdSet)){
			Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
			for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
				//企业组织id
				String keyId = paraMap.getKey();
				//参数信息
				Map<String,Object> valueMap = paraMap.getValue();
				if(EmptyUtil.isNoEmpty(paraMap)){
					Object isreceiveoppnoteObj = valueMap.get("isreceiveoppnote");
					if(EmptyUtil.isNoEmpty(isreceiveoppnoteObj)){
						boolean isreceiveoppnote = (boolean)isreceiveoppnoteObj;
						if(isreceiveoppnote){
							openParamOrgIdSet.add(Long.parseLong(keyId));
						}
					}
				}
			}
			// Second filter keeps only orgs flagged as bankroll within the collected company ids.
			DynamicObjectCollection bankrollDyColl = QueryServiceHelper.query("bos_org","id,fisbankroll", new QFilter[]{new QFilter("id","in",companyIdSet),new QFilter("fisbankroll", "=", "1")});
			if(EmptyUtil.isNoEmpty(bankrollDyColl)){
				bankrollOrgIdSet = bankrollDyColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
			}
		}
		logger.info("PayableBillDraw Service preDealDbData is end:");
	}
	/**
	 *	判断是否是即期票
	 */
	private boolean isFromCasPromissory(DynamicObject data) {
		// Both a non-empty source bill id and source CAS are required before the bill type is
		// checked.
		if(!EmptyUtil.isEmpty(data.getLong("sourcebillid")) && SourceEnum.CAS.getValue().equals(data.getString("source"))){
			DynamicObject billtypeObj = data.getDynamicObject("draftbilltype");

			if(DraftHelper.isPromissory(billtypeObj)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * In a new transaction, runs the "pay" operation on the source pay bill unless it is already
	 * PAYED. The options pass the draft id, mark the payment as started from a draft, and set
	 * bizFinishDate to the issue date as yyyy-MM-dd. cdmbook Y is added for sight drafts. Errors
	 * are logged and rethrown.
	 */
	public void genPurPay(long sourceBillId,String draftBillId,Boolean isSighDraft,Date issuedate){
		try(TXHandle tx = TX.requiresNew()) {
			DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus", new QFilter[]{
					new QFilter("id", "=", sourceBillId)});

			if(payBills.length>0) {
				List<Long> ids=new ArrayList<>(payBills.length);
				for(DynamicObject payBill : payBills) {
					if(!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
						ids.add(payBill.getLong("id"));
					}
				}
				if(!ids.isEmpty()) {
					// 调用执行付款逻辑
					//execute payBill op
					logger.info("drawsave issuedate is:"+issuedate+",draftbillno is:"+draftBillId);
					OperateOption create = OperateOption.create();
					create.setVariableValue("draftbillno", draftBillId);
					create.setVariableValue("isfrompaydraft", "Y");   //标记为付票发起的付款
					create.setVariableValue("bizFinishDate", DateUtils.formatString(issuedate, "yyyy-MM-dd"));
					if(isSighDraft) {
						create.setVariableValue("cdmbook", "Y");
					}
					TmcOperateServiceHelper.execOperate("pay","cas_paybill", ids.toArray(), create);
				}
			}
		} catch (Exception e) {
			logger.error("确认付款出现异常。",e);
			throw e;
		}
	}

	/**
	 * Runs after process; exceptions from payment or the final save are logged and rethrown, while
	 * booking and guarantee failures are only logged.
	 */
	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		logger.info("PayableBillConfirmDrawService afterProcess is start:");
		super.afterProcess(dataEntities);
		// 根据业务规则，所有即期票，票据日期小于等于系统当前日期时，对票据进行付款处理并生成预付单。
		Set<Long> sightDraftIds = new HashSet<>(10); //即期票据id
		// false reuses the sight-draft rule without repeating the master-data queries.
		addSightDraftIds(sightDraftIds, dataEntities,false);
		Set<DynamicObject> needUpdateData = new HashSet<>(8);
		//确认出票后，如果是商票，执行出票确认动作
		try{
			List<DynamicObject> needCallCfm = new ArrayList<>(8);
			for(DynamicObject data : dataEntities){
				Long billId = (Long)data.getPkValue();
				Boolean isSightDraft = Boolean.FALSE;
				logger.error("sight draft ids:"+sightDraftIds.toString());

				if(sightDraftIds.contains(billId)) {
					isSightDraft = Boolean.TRUE;
				}

				Date issuedate = data.getDate("issuedate");
				// Falls back to the business date so the payment always receives a finish date.
				if(EmptyUtil.isEmpty(issuedate)){
					issuedate = data.getDate("bizdate");
				}

				long sourceBillId = data.getLong("sourcebillid");
				String draftBillId = data.getString("id");
				// Payment is generated only for bills with a non-zero source pay bill id.
				if(EmptyUtil.isNoEmpty(sourceBillId)){
					genPurPay(sourceBillId,draftBillId,isSightDraft,issuedate);
				}

				// Exact-case match here: "ifm" maps to the transaction handle bill, anything else
				// to the cas pay bill.
				String sourceBillType = "cas_paybill";
				String sourceStr = data.getString("source");
				if ("ifm".equals(sourceStr)) {
					sourceBillType = "ifm_transhandlebill";
				} else if ("cas".equals(sourceStr)) {
					sourceBillType = "cas_paybill";
				}
				//sourcebillid不为空，sourcetype来源于CAS->付款单add、update；
				Set<DynamicObject> billSet = new HashSet<>(1);
				billSet.add(data);
				// The "add" call returns objects that need saving; they are collected and saved
				// together at the end.
				Set<DynamicObject> needUpdateDySet = DraftHelper.updateDratBillCasEntry(billSet, sourceBillType, "add", sourceBillId);
				if(EmptyUtil.isNoEmpty(needUpdateDySet)) {
					needUpdateData.addAll(needUpdateDySet);
				}

				//1.判断票据类型是否是商票 --已在确认出票校验类型是否相同
				DynamicObject billtypeObj = data.getDynamicObject("draftbilltype");
				// When the issue date is today or earlier for a bill type DraftHelper.isPromissory
				// accepts, the bill is set to paid off. A booking failure is logged and swallowed,
				// so the status change is still saved.
				if(DraftHelper.isPromissory(billtypeObj)){
					Date issueDate = data.getDate("issuedate");
					if(DateUtils.getCurrentDate().compareTo(DateUtils.truncateDate(issueDate)) >= 0){
						data.set("draftbillstatus", DraftBillStatusEnum.PAYOFFED.getValue());
						//登账
						try{
							long sourceId = data.getLong("sourcebillid");
							if(EmptyUtil.isNoEmpty(sourceId)) {
								book(sourceId);
							}
						}catch(Exception e){
							logger.error("book has exception:",e);
						}					
					needUpdateData.add(data);

					}
				}
				// Only bills with no superior bill id are sent to guarantee confirmation.
				long supperbillid = data.getLong("supperbillid");
				if (EmptyUtil.isEmpty(supperbillid)) {
					needCallCfm.add(data);
				}
			}

			try{
				//同步保证金信息
				if(EmptyUtil.isNoEmpty(needCallCfm)){
					logger.info("needCallCfm size:"+needCallCfm.size());
					// Calls the cfm guaranteeService confirm with all collected bills in one call;
					// a failure is logged and does not stop the save below.
					DispatchServiceHelper.invokeBizService("tmc", "cfm", "guaranteeService", "confirm", needCallCfm.toArray());
					logger.info("needCallCfm end");
				}
			}catch(Exception e){
				logger.error("needCallCfm has exception:",e);
			}

			// A single save covers both the cas entry updates and the paid-off bills.
			if (EmptyUtil.isNoEmpty(needUpdateData) && needUpdateData.size() > 0) {
				logger.info("will save needUpdateData");
				SaveServiceHelper.save(needUpdateData.toArray(new DynamicObject[0]));
			}

		}catch (Exception e){
			logger.error("PayableBillConfirmDrawService has exception:",e);
			throw e;
		}
		logger.info("PayableBillConfirmDrawService afterProcess is end:");
	}
}
