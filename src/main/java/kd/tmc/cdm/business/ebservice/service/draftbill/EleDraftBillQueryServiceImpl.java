/*
 * Queries a bank note service for electronic draft details page by page and reconciles each
 * returned note against locally stored draft records. getRequestBuilder builds a request for the
 * current page and advances the page counter. handleResultBody parses the JSON reply and records
 * paging state. It then either writes the notes into a bank-draft record (the bank-import path),
 * or splits them into new and matched notes and saves them in their own transaction. resultList
 * collects one NoteResult per saved bill, and validate, rollback, handleEBException and
 * replaceResultsWithError replace it with a single entry. When the final page of a HOLD query is
 * handled, hold bills missing from the batch are demoted to history-hold and the batch is passed
 * on for storage.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillQueryRequestBuilder;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * @Desc: 查询电子票据信息明细Service
 */
public class EleDraftBillQueryServiceImpl implements IEBService<List<NoteResult>> {

	// 打印日志
	private static Log logger = LogFactory.getLog(EleDraftBillQueryServiceImpl.class);
	/**
	 * Results returned by getEBResult. Each bill created or updated adds one SUCCESS entry. Every
	 * error path clears the list and leaves exactly one entry, so callers see either per-bill
	 * successes or a single failure.
	 */
	private List<NoteResult> resultList;


	/**
	 * Receive-side creator and updater used by handleResultBody; their output is saved through the
	 * cdm_electronic_sign_deal "save" operation.
	 */
	private EleDraftBillCreator billCreator = EleDraftBillCreator.getInstance();
	private EleDraftBillUpdater billUpdater = EleDraftBillUpdater.getInstance();

	/**
	 * Pay-side creator and updater, used only on the PREREGISTER path in
	 * saveOrUpdatePreRegisterResultBody.
	 */
	private EleDraftPayBillCreator payBillCreator = EleDraftPayBillCreator.getInstance();
	private EleDraftPayBillUpdater payBillUpdater = EleDraftPayBillUpdater.getInstance();
	/**
	 * Query parameters and mutable state shared across calls: pageNum, keepFlag, totalPage and
	 * concurrent are written back into it, so the same instance carries paging state from one
	 * request to the next.
	 */
	private EleDraftBillQueryInfo eleDraftBillQueryInfo;

	/**
	 * Bank status values that are skipped only during HOLD queries. Notes in these three states
	 * get no record and no result.
	 */
	private static final List<String> ELECT_PAYBILL_NOT_IN = Arrays.asList(EleDraftBillStatusEnum.REGISTED.getEbValueState(),
			EleDraftBillStatusEnum.ACCEPTANCE.getEbValueState(), EleDraftBillStatusEnum.ACCEPTANCESIGNED.getEbValueState());

	/**
	 * Each service instance starts with an empty result list and keeps a reference to the query
	 * info it updates.
	 */
	public EleDraftBillQueryServiceImpl(EleDraftBillQueryInfo eleDraftBillQueryInfo){
		resultList = new ArrayList<>(10);
		this.eleDraftBillQueryInfo = eleDraftBillQueryInfo;
	}

	/**
	 * Builds the request body from the query info. The issue-date window ends on the start date
	 * and the due-date window begins on the end date. Both are formatted as yyyyMMdd, and the
	 * other ends are shifted through the DateUtils helpers.
	 */
	@Override
	public IEBRequestBuilder getRequestBuilder() {
		logger.info("execute is getRequestBuilder:");
		DraftBillQueryRequestBody body = new DraftBillQueryRequestBody();
		// 银承汇票：（ECDS）1，（老版）0
		body.setIsNewECDS(eleDraftBillQueryInfo.getIsNewECDS());
		body.setTranType(eleDraftBillQueryInfo.getStatus());
		// 银行承兑汇票：AC01 商业承兑汇票：AC02
		body.setDraftType(eleDraftBillQueryInfo.getDraftType());

		// The window is taken from the query dates only when both are set; with either one
		// missing, the current date anchors both windows instead.
		if (eleDraftBillQueryInfo.getStartDate() != null && eleDraftBillQueryInfo.getEndDate() != null) {
			body.setStartIssueDate(DateUtils.formatString(DateUtils.getLastYear(DateUtils.getNextDay(eleDraftBillQueryInfo.getStartDate(), 1), 1),
					"yyyyMMdd"));
			body.setEndIssueDate( DateUtils.formatString(eleDraftBillQueryInfo.getStartDate(), "yyyyMMdd"));
			body.setStartDueDate( DateUtils.formatString(eleDraftBillQueryInfo.getEndDate(), "yyyyMMdd"));
			body.setEndDueDate(DateUtils.formatString(DateUtils.getNextYear(DateUtils.getLastDay(eleDraftBillQueryInfo.getEndDate(), 1), 1),
					"yyyyMMdd"));
		} else {
			// Each new Date() call here is evaluated separately. All four bounds therefore derive
			// from the moment of this call rather than from the query info.
			body.setStartIssueDate( DateUtils.formatString(DateUtils.getLastYear(DateUtils.getNextDay(new Date(), 1), 1), "yyyyMMdd"));
			body.setEndIssueDate(DateUtils.formatString(new Date(), "yyyyMMdd"));
			body.setStartDueDate(DateUtils.formatString(new Date(), "yyyyMMdd"));
			body.setEndDueDate(DateUtils.formatString(DateUtils.getNextYear(DateUtils.getLastDay(new Date(), 1), 1), "yyyyMMdd"));
		}
		// The body receives the current page number before it is incremented. If pageNum is 3,
		// this request asks for page 3 and the next call to this method asks for page 4.
		body.setPageNum( String.valueOf(eleDraftBillQueryInfo.getPageNum()));
		eleDraftBillQueryInfo.setPageNum(eleDraftBillQueryInfo.getPageNum()+1);
		return new EleDraftBillQueryRequestBuilder(body,eleDraftBillQueryInfo);
	}


	public String getEntityName() {
		return "cdm_electronicbill";
	}

	/**
	 * Looks up the bank account whose number equals the query account and builds the log entry
	 * from its company. At least one matching account must exist, because get(0) on an empty
	 * result throws.
	 */
	@Override
	public BankLogInfo getBankLogInfo() {
		DynamicObjectCollection accountBank = QueryServiceHelper.query("bd_accountbanks",
				"id,company",new QFilter[]{new QFilter("number","=",eleDraftBillQueryInfo.getAcct())});
		return BankLogInfoElcFactory.generateBankLogInfo("", accountBank.get(0).getLong("company"), null);
	}

	@Override
	public List<NoteResult> getEBResult() {
		return resultList;
	}

	@Override
	public void beforeRequest() {

	}


	/**
	 * A placeholder result is added so the list passed to the timing helper is not empty. On
	 * success the list is cleared so the placeholder never reaches the caller. On failure it
	 * stays, and keepFlag is set to "1", the value handleResultBody treats as the last page.
	 */
	@Override
	public boolean validate() {
		NoteResult result = new NoteResult();
		resultList.add(result);
		boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(resultList,eleDraftBillQueryInfo.getObj().getDynamicObject("company").getLong("id"));
		if(isCorrectTime){
			resultList.clear();
			return Boolean.TRUE;
		}
		eleDraftBillQueryInfo.setKeepFlag("1");
		return Boolean.FALSE;
	}


	/**
	 * Replaces any collected results with one ROLLBACK entry carrying the message and sets
	 * keepFlag to "1" so paging stops.
	 */
	@Override
	public void rollback(String errMsg, Exception e) {
		logger.info("execute is rollback:"+errMsg + "e:" + e.getMessage());
		NoteResult result = new NoteResult();
		result.setStatusCode(EBResultStatusCode.ROLLBACK);
		result.setErrMsg(errMsg);
		resultList.clear();
		resultList.add(result);
		eleDraftBillQueryInfo.setKeepFlag("1");
	}


	/**
	 * Same replacement as rollback but with an ERROR status code; the query batch sequence is
	 * logged to tie the failure to its batch.
	 */
	@Override
	public void handleEBException(String resultBody,String errMsg, Exception e) {
		logger.info("execute is handleEBException:"+errMsg + "e:" + e.getMessage() + ",querySeq:" + eleDraftBillQueryInfo.getQueryBatchSeq());
		NoteResult result = new NoteResult();
		result.setStatusCode(EBResultStatusCode.ERROR);
		result.setErrMsg(errMsg);
		resultList.clear();
		resultList.add(result);
		eleDraftBillQueryInfo.setKeepFlag("1");
	}

	/**
	 * Parses the reply, stores paging state and then reconciles notes. On the receive and
	 * pre-register paths, all writes run in one new transaction that is marked for rollback on any
	 * save failure. After that transaction closes, a second step may demote leftover hold bills
	 * and start storage.
	 */
	@Override
	public void handleResultBody(String resultBody) {
		logger.info("EleDraftBillQueryServiceImpl handleResultBody resultBody.length is :" + resultBody.length());
		// TX.requiresNew opens a transaction separate from any caller transaction. Closing it at
		// the end of the block commits it, unless markRollback was called.
		try(TXHandle tx = TX.requiresNew()) {
			DraftBillQueryResponseBody draftBillQueryResponseBody= JSON.parseObject(resultBody, DraftBillQueryResponseBody.class);
			// Only HOLD queries take totalPage and concurrent from the reply; an empty string
			// becomes 0. A concurrent of 0 or 1 later allows the final remain-data step to run.
			if(EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
				eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
				eleDraftBillQueryInfo.setTotalPage(StringUtils.isEmpty(draftBillQueryResponseBody.getTotalPage())?0:Integer.parseInt(draftBillQueryResponseBody.getTotalPage()));
				eleDraftBillQueryInfo.setConcurrent(StringUtils.isEmpty(draftBillQueryResponseBody.getConcurrent())?0:Integer.parseInt(draftBillQueryResponseBody.getConcurrent()));
			}else if(EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
				// PREREGISTER queries take only keepFlag from the reply, so concurrent keeps its
				// previous value.
				eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
			}else{
				// Any other sub-type is treated as a single page by forcing keepFlag to "1".
				eleDraftBillQueryInfo.setKeepFlag("1");
			}

			List<DraftBillInfo> draftInfoList = draftBillQueryResponseBody.getDetails();
			boolean isFromBankImport = eleDraftBillQueryInfo.getFromBankImport();
			logger.info("isFromBankImport is："+isFromBankImport);
			// The bank-import path only writes the bank-draft record. The return exits the method,
			// so the final remain-data and storage step after this try block is not reached.
			if(isFromBankImport){
				genDynamicObject(draftInfoList);
				return;
			}else {
				// Note numbers are collected into a set so local records are fetched in one query;
				// duplicate numbers in the reply collapse into one filter value.
				Set<String> draftBillNoSet = draftInfoList.stream()
						.map(DraftBillInfo::getNoteNo).collect(Collectors.toSet());
				// 获取本地票据
				Map<String, DynamicObject> localDraftBillMap = getLocalDraftBillMap(draftBillNoSet);
				List<DraftBillInfo> addNewInfoList = new ArrayList<>(10);
				List<Tuple<DraftBillInfo, Object>> updateInfoList = new ArrayList<>(10);
				for(DraftBillInfo draftBillInfo : draftInfoList){
					// 跳过不需要处理的待付状态
					if( ELECT_PAYBILL_NOT_IN.contains(draftBillInfo.getNoteStatus())
						&& EleDraftExistCatEnum.HOLD.getValue().equals(eleDraftBillQueryInfo.getBizSubType())){
						// Reached only for HOLD queries whose note status is in
						// ELECT_PAYBILL_NOT_IN; the note is neither added nor updated.
						logger.info("EleDraftBillQueryServiceImpl handleResultBody is paybill and noteNo {},noteStatus {}",
								draftBillInfo.getNoteNo(),draftBillInfo.getNoteStatus());
							continue;
					}

					// The key has the same format as the keys of localDraftBillMap (note number,
					// account, receive/pay type, sub-range). A local record matches only if its
					// stored rptype string equals the paybill or receivebill literal used in
					// getUniqueKey.
					String key = getUniqueKey(draftBillInfo);
					DynamicObject localBill = localDraftBillMap.get(key);
					logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},noteStatus {},key {},bizSubType = {},localBill is {}",
							draftBillInfo.getNoteNo(),draftBillInfo.getNoteStatus(),key,eleDraftBillQueryInfo.getBizSubType(),localBill == null?"null":"not null");
					// 背书信息与本地票据不一致时按新票据处理
					if(localBill != null && !EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
						// For a matched bill outside PREREGISTER, a reply flagged "Y" for
						// endorsement-side errors is skipped with no record and no result.
						if("Y".equals(draftBillInfo.getIsNoteSidesError())){
							logger.info("EleDraftBillQueryServiceImpl handleResultBody draftBillInfo isNoteSidesError is Y noteNo {}",draftBillInfo.getNoteNo());
							continue;
						}else if(!localBill.getBoolean("isnotesideserror")){
							// Compares the number of endorsement rows stored locally with the
							// number returned; a missing remote list counts as 0.
							int localSize = localBill.getDynamicObjectCollection("entryentity").size();
							int remoteSize = draftBillInfo.getNoteSidesInfo() == null ? 0 : draftBillInfo.getNoteSidesInfo().size();
							// Exactly one extra remote endorsement is accepted only when the
							// earliest side (sorted by numeric resv1, empty as 0) names the local
							// draft account as opponent. For example, local 2 and remote 3 runs
							// this name check. Remote 2 keeps the match, while remote 4 or remote
							// 1 drops it.
							if(remoteSize == localSize + 1){
								// 按照票据序号排序
								List<ReciteInfo> sideInfos = draftBillInfo.getNoteSidesInfo().stream().sorted(Comparator.comparing(o ->
										Integer.valueOf(StringUtils.isEmpty(o.getResv1())?"0":o.getResv1()))).collect(Collectors.toList());
								String acctName = localBill.getDynamicObject("draftaccount").getString("acctname");
								String opponentName = sideInfos.get(0).getOpponentName();
								if(!acctName.equals(opponentName)){
									localBill = null;
								}
							}else if (localSize  !=  remoteSize){
								// Any other size difference drops the match, so the note is saved
								// as a new bill instead of overwriting the local one.
								localBill = null;
							}
							logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is not Y noteNo {},compare noteSidesInfo localSize {},remoteSize {}",
									draftBillInfo.getNoteNo(),localSize,remoteSize);
						}else{
							//local bill is Y
							logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is Y noteNo {}",draftBillInfo.getNoteNo());
						}
					}

					// 处理票据重开场景 本地票据是签收状态 查出待收
					if(localBill != null && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(localBill.getString("tradetype"))
								&& EbStatus.BANK_SUCCESS.getName().equals(localBill.getString("ebstatus"))
								&& EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
						// Dropping the match sends the note to addNewInfoList. The already
						// signed-in local record is left as it is, and a fresh pending record is
						// created.
						localBill = null;
						logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},tradeType is note_sign_in,ebStatus is BANK_SUCCESS",
								draftBillInfo.getNoteNo());
					}

					logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},compared noteSidesInfo localBill is {}",
							draftBillInfo.getNoteNo(),localBill == null?"null":"not null");
					// Matched notes carry only the local id; the full record is reloaded before
					// updating, because the map held a field subset.
					if(localBill == null){
						addNewInfoList.add(draftBillInfo);
					}else{
						updateInfoList.add(Tuple.create(draftBillInfo,localBill.get("id")));
					}
				}
				// 预出票插入 另一种单据类型（付款类型）
				if(EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
					// The pre-register path saves pay-side bills. Any exception rolls back the
					// whole transaction and leaves one error result. The return then skips the
					// final remain-data step.
					try{
						saveOrUpdatePreRegisterResultBody(addNewInfoList,updateInfoList);
					}catch (Exception e){
						tx.markRollback();
						logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody has Exception:",e);
						replaceResultsWithError(ResManager.loadKDString("预出票票据新增入库失败。", "EleDraftBillQueryServiceImpl_3", "tmc-cdm-business", new Object[0]));
					}
					return;
				}else{
					logger.info("EleDraftBillQueryServiceImpl handleResultBody bizSubType:"+ eleDraftBillQueryInfo.getBizSubType());
					// New bills are created only when a query status is set. With a null status,
					// unmatched notes get no record and no result.
					if(eleDraftBillQueryInfo.getStatus() != null
							&& addNewInfoList.size() > 0){
						List<DynamicObject> addNewDraftBillList = billCreator.createDraftBill(addNewInfoList,
								eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getStatus(), eleDraftBillQueryInfo.getBizSubType());
						logger.info("start to add data");
						// querybatchseq tags each bill with this batch;
						// updateRemainDataWhenQueryHold and storageQueryHoldBill later find the
						// batch by this value. Success results are added before saving, and a
						// failed save discards them via replaceResultsWithError.
						for(DynamicObject draftBill : addNewDraftBillList){
							long billId = draftBill.getLong("id");
							draftBill.set("querybatchseq",eleDraftBillQueryInfo.getQueryBatchSeq());
							// For REPLY queries, the operation code and transaction type both take
							// the query status.
							if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
								draftBill.set("operationcode",eleDraftBillQueryInfo.getStatus());
								draftBill.set("trantype",eleDraftBillQueryInfo.getStatus());
							}
							NoteResult result = new NoteResult();
							result.setBillId(billId);
							result.setStatusCode(EBResultStatusCode.SUCCESS);
							resultList.add(result);
						}
						try{
							// The ishasright variable is passed to the save operation. A
							// non-success result is turned into a KDBizException, so operation
							// failures and thrown exceptions reach the same catch.
							OperateOption option = OperateOption.create();
							// 传递是否有电票查询权限参数
							option.setVariableValue("ishasright","true");
							OperationResult saveResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cdm_electronic_sign_deal", addNewDraftBillList.toArray(new DynamicObject[0]), option);
							if (!saveResult.isSuccess()) {
								throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(saveResult));
							}
						}catch (Exception e){
							// Marking rollback undoes every write in this transaction; the results
							// are then reduced to one error entry.
							tx.markRollback();
							logger.error("EleDraftBillQueryServiceImpl handleResultBody save has Exception:",e);
							replaceResultsWithError(ResManager.loadKDString("待签收票据或在手票据更新入库失败。", "EleDraftBillQueryServiceImpl_2", "tmc-cdm-business", new Object[0]));
						}
					}

					if(updateInfoList.size() > 0){
						List<DynamicObject> updateList = new ArrayList<>(10);
						// Several notes can map to the same local id, so the ids are de-duplicated
						// before loading. toMap keeps the first object per primary key so the
						// lookup below never meets a duplicate key.
						DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(updateInfoList.stream()
										.map(o->o.item2).distinct().toArray(),
								EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
						Map<Object,DynamicObject> localBillMap = Arrays.stream(localDraftBillArr)
								.collect(Collectors.toMap(DataEntityBase::getPkValue,o->o,(a,b)->a));
						logger.info("start to update data");
						for(Tuple<DraftBillInfo,Object> needUpdateInfo : updateInfoList){
							DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
							// The updater copies the remote note onto the loaded bill; the batch
							// sequence and REPLY fields are then overwritten as for new bills.
							billUpdater.queryUpdate(needUpdateBill,needUpdateInfo.item1,eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getBizSubType());
							long billId =  needUpdateBill.getLong("id");
							needUpdateBill.set("querybatchseq",eleDraftBillQueryInfo.getQueryBatchSeq());
							if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
								needUpdateBill.set("operationcode",eleDraftBillQueryInfo.getStatus());
								needUpdateBill.set("trantype",eleDraftBillQueryInfo.getStatus());
							}
							updateList.add(needUpdateBill);
							NoteResult result = new NoteResult();
							result.setBillId(billId);
							result.setStatusCode(EBResultStatusCode.SUCCESS);
							resultList.add(result);
						}
						try{
							OperateOption option = OperateOption.create();
							// 传递是否有电票查询权限参数
							option.setVariableValue("ishasright","true");
							// The same save path as for new bills, so a failure here also rolls
							// back the new bills saved above in this transaction.
							OperationResult saveResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cdm_electronic_sign_deal", updateList.toArray(new DynamicObject[0]), option);
							if (!saveResult.isSuccess()) {
								throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(saveResult));
							}
						}catch (Exception e){
							tx.markRollback();
							logger.error("EleDraftBillQueryServiceImpl handleResultBody update has Exception:",e);
							replaceResultsWithError(ResManager.loadKDString("待签收票据或在手票据更新入库失败。", "EleDraftBillQueryServiceImpl_2", "tmc-cdm-business", new Object[0]));
						}
					}
				}
			}
		}

		// 更新剩余数据为非在手状态
		// keepFlag 1 且当前队列已经是最后一笔时才更新维护状态 concurrent 查询exist队列笔数

		if("1".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getConcurrent() <= 1){
			// A separate transaction follows the reconcile transaction. A failure in either step
			// is rolled back and only logged, so results already in resultList stay unchanged.
			try(TXHandle tx = TX.requiresNew()) {
				try {
					// Hold states are settled before storage, and both steps filter on this
					// batch's sequence.
					updateRemainDataWhenQueryHold( eleDraftBillQueryInfo.getQueryBatchSeq(),
							eleDraftBillQueryInfo.getDraftType(), eleDraftBillQueryInfo.getIsNewECDS());
					storageQueryHoldBill(eleDraftBillQueryInfo.getQueryBatchSeq());
				}catch (Exception e){
					tx.markRollback();
					logger.error("EleDraftBillQueryServiceImpl handleResultBody keepFlag = 1 update or storage Exception:",e);
				}
			}
		}
	}


	/**
	 * Pre-register counterpart of the receive path. Bills are created with the pay-side creator,
	 * matched bills are loaded as cdm_electronic_pay_deal, and both lists are saved directly.
	 * Exceptions are logged and rethrown so handleResultBody rolls back its transaction.
	 */
	private void saveOrUpdatePreRegisterResultBody(List<DraftBillInfo> addNewInfoList, List<Tuple<DraftBillInfo, Object>> updateInfoList) {
		logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody start.");
		// As on the receive path, unmatched notes are created only when a query status is set.
		if(eleDraftBillQueryInfo.getStatus() != null && addNewInfoList.size() > 0){
			List<DynamicObject> addNewDraftBillList = payBillCreator.createDraftBill(addNewInfoList,
					eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getStatus(),eleDraftBillQueryInfo.getBizSubType());
			logger.info("start to add data");
			for(DynamicObject draftBill : addNewDraftBillList){
				long billId = draftBill.getLong("id");
				draftBill.set("querybatchseq",eleDraftBillQueryInfo.getQueryBatchSeq());
				NoteResult result = new NoteResult();
				result.setBillId(billId);
				result.setStatusCode(EBResultStatusCode.SUCCESS);
				resultList.add(result);
			}
			try{
				// Save failures are rethrown; the caller then replaces the success results
				// collected above with one error.
				TmcDataServiceHelper.save(addNewDraftBillList.toArray(new DynamicObject[0]));
			}catch (Exception e){
				logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody save has Exception:",e);
				throw e;
			}
		}

		if(updateInfoList.size() > 0){
			List<DynamicObject> updateList = new ArrayList<>(10);
			// Distinct ids are loaded once, and a first-wins merge in the map keeps lookups
			// unambiguous when ids repeat.
			DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(updateInfoList.stream()
							.map(o->o.item2).distinct().toArray(),
					EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
			Map<Object,DynamicObject> localBillMap = Arrays.stream(localDraftBillArr)
					.collect(Collectors.toMap(DataEntityBase::getPkValue,o->o,(a,b)->a));
			logger.info("start to update data");
			for(Tuple<DraftBillInfo,Object> needUpdateInfo : updateInfoList){
				DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
				payBillUpdater.queryUpdate(needUpdateBill,needUpdateInfo.item1,eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getBizSubType());
				long billId =  needUpdateBill.getLong("id");
				needUpdateBill.set("querybatchseq",eleDraftBillQueryInfo.getQueryBatchSeq());
				updateList.add(needUpdateBill);
				NoteResult result = new NoteResult();
				result.setBillId(billId);
				result.setStatusCode(EBResultStatusCode.SUCCESS);
				resultList.add(result);
			}
			try{
				TmcDataServiceHelper.save(updateList.toArray(new DynamicObject[0]));
			}catch (Exception e){
				logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody update has Exception:",e);
				throw e;
			}
		}
		logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody end.");
	}

	/** 入库失败时整批只返回一条失败结果。 */
	private void replaceResultsWithError(String errMsg) {
		// Bill id 0 marks an entry tied to no bill; clearing first drops every success entry
		// collected before the failure.
		NoteResult result = new NoteResult();
		result.setBillId(0L);
		result.setStatusCode(EBResultStatusCode.ERROR);
		result.setErrMsg(errMsg);
		resultList.clear();
		resultList.add(result);
	}


	/**
 	* keepFlag=1 时，把不在当前批次中的剩余在手电票置为“历史在手”状态
	*/
	private void updateRemainDataWhenQueryHold(String queryBatchSeq, String draftType,String isNewECDS) {
		// 只有存量电票查询时才需要将剩余数据更新至历史在手
		if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
			// Runs in its own new transaction nested inside the caller's. A save failure marks it
			// for rollback and is rethrown, so the caller rolls back too.
			try (TXHandle tx = TX.requiresNew()) {
				// 获取当前批次的在手票据
				QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
				// The batch lookup also filters on interface type, so bills of the other ECDS
				// variant never count as part of this batch.
				queryBatchSeqFilter.and(new QFilter("interfacetype", "=", isNewECDS));
				DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill",
						"id,conectno,ticketstatus,querydrafttype,modifytime,modifier", new QFilter[]{queryBatchSeqFilter});
				logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold queryBatchSeq = {},batchHoldDraftBills.length = {},isNewECDS = {}",
						queryBatchSeq,batchHoldDraftBills.length,isNewECDS);
				// An empty batch means the bank returned no hold bills. Every HOLD bill of this
				// account, draft type and interface type becomes HISTORYHOLD, and the method
				// returns early.
				if(EmptyUtil.isEmpty(batchHoldDraftBills)){
					QFilter noHoldBillFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
					noHoldBillFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
					noHoldBillFilter.and(new QFilter("drafttype", "=", draftType));
					noHoldBillFilter.and(new QFilter("interfacetype", "=", isNewECDS));
					DynamicObject[] noHoldBills = BusinessDataServiceHelper.load("cdm_electronicbill",
							"id,conectno,ticketstatus,querydrafttype,modifytime,modifier,billno", new QFilter[]{noHoldBillFilter});
					if(noHoldBills.length > 0){
						for(DynamicObject noHoldBill : noHoldBills){
						noHoldBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
						noHoldBill.set("modifytime", new Date());
						noHoldBill.set("modifier", RequestContext.get().getCurrUserId());
						logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold noHoldBills queryBatchSeq = {},noteNo {},isNewECDS = {},draftType = {}",
								queryBatchSeq,noHoldBill.getString("billno"),isNewECDS,draftType);
							}
						TmcDataServiceHelper.save(noHoldBills);
						logger.info("updateRemainDataWhenQueryHold update hold bill to historyhold bill");

					}else{
						logger.info("updateRemainDataWhenQueryHold has not hold bill");
					}
					return;
				}


				// Bills in the batch are set back to HOLD, so a bill earlier demoted to
				// history-hold regains HOLD when it appears again.
				for(DynamicObject batchHoldDraftBill : batchHoldDraftBills){
					batchHoldDraftBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
					batchHoldDraftBill.set("modifytime", new Date());
					batchHoldDraftBill.set("modifier", RequestContext.get().getCurrUserId());
				}
				try {
					TmcDataServiceHelper.save(batchHoldDraftBills);
				}catch (Exception e){
					logger.error("update batchHoldDraftBill data has Exception:",e);
					tx.markRollback();
					throw e;
				}

				logger.info("is start to update remain data");
				// 对批量票据根据企业银行账户进行分类
				Map<String, Set<Long>> mapOfData = new HashMap<>();
				// 将同一账户下的票据id放入同一个Set中
				for (DynamicObject obj : batchHoldDraftBills) {
					// Batch bill ids are grouped by account number, so each account's leftovers
					// are compared only with that account's batch ids.
					String connectNo = obj.getString("conectno");
					long billId = obj.getLong("id");
					if (mapOfData.containsKey(connectNo)) {
						mapOfData.get(connectNo).add(billId);
					} else {
						Set<Long> idSet = new HashSet<>();
						idSet.add(billId);
						mapOfData.put(connectNo, idSet);
					}
				}
				for (Map.Entry<String, Set<Long>> entry : mapOfData.entrySet()) {
					String connectNo = entry.getKey();
					Set<Long> idSet = entry.getValue();

					// For each account, HOLD bills of the same draft and interface type that are
					// outside the batch become HISTORYHOLD. If account A's batch holds ids 1 and 2
					// and its HOLD bills are 1, 2 and 3, only bill 3 is demoted.
					QFilter holdDraftBillUpdateFilter = new QFilter("conectno", "=", connectNo);
					holdDraftBillUpdateFilter.and(new QFilter("drafttype", "=", draftType));
					// 该账户下不在当前批次中的在手票据需要置为历史在手
					holdDraftBillUpdateFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
					holdDraftBillUpdateFilter.and(new QFilter("id", "not in", idSet));
					holdDraftBillUpdateFilter.and(new QFilter("interfacetype", "=", isNewECDS));

					DynamicObject[] holdDraftBillUpdateBills = TmcDataServiceHelper.load("cdm_electronicbill",
							"id,conectno,ticketstatus,querydrafttype,modifytime,modifier,billno", new QFilter[]{holdDraftBillUpdateFilter});
					logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold holdDraftBillUpdateBills queryBatchSeq = {},holdDraftBillUpdateBills.length = {},isNewECDS = {},draftType = {}",
							queryBatchSeq,holdDraftBillUpdateBills.length,isNewECDS,draftType);
					if (EmptyUtil.isNoEmpty(holdDraftBillUpdateBills)) {
						for(DynamicObject dynamicObject : holdDraftBillUpdateBills){
							dynamicObject.set("querydrafttype",EleDraftExistCatEnum.HISTORYHOLD.getValue());
							dynamicObject.set("modifytime", new Date());
							dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
							logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold holdDraftBillUpdateBills queryBatchSeq = {},noteNo {},isNewECDS = {},draftType = {}",
									queryBatchSeq,dynamicObject.getString("billno"),isNewECDS,draftType);
						}
						try {
							TmcDataServiceHelper.save(holdDraftBillUpdateBills);
						}catch (Exception e){
							logger.error("update remain data has Exception:",e);
							tx.markRollback();
							throw e;
						}

					}
				}
				logger.info("update remain end");
			}
		}
	}

	/**
	 * Only for HOLD queries: loads all bills of the batch and groups them by company. For each
	 * company whose storagerecbill parameter is true, the ids are handed to the receive storage
	 * service. Exceptions are logged and rethrown to the caller's transaction.
	 */
	private void storageQueryHoldBill(String queryBatchSeq) {
		if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
			try {
				QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
				DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill",
						"id,company", new QFilter[]{queryBatchSeqFilter});
				Map<DynamicObject, List<DynamicObject>> companyGroupMap = Arrays.stream(batchHoldDraftBills)
						.collect(Collectors.groupingBy(o -> o.getDynamicObject("company")));
				for (Map.Entry<DynamicObject, List<DynamicObject>> dynamicObjectListEntry : companyGroupMap.entrySet()) {
					List<Long> electBillIds = dynamicObjectListEntry.getValue().stream().map(o -> o.getLong("id")).collect(Collectors.toList());
					// The application id is read on each pass, and the parameter is read per
					// company id.
					String appId = AppMetadataCache.getAppInfo("cdm").getId();
					boolean isStorageRecBill = (Boolean) TmcParameterHelper.getAppParameter(appId, dynamicObjectListEntry.getKey().getLong("id"), "storagerecbill");
					if (isStorageRecBill) {
						RecEleBillStorageService.storage(electBillIds, dynamicObjectListEntry.getKey());
					}
				}
			}catch (Exception e){
				logger.error("EleDraftBillQueryServiceImpl storageQueryHoldBill has Exception:",e);
				throw e;
			}
		}
	}

	/**
	 * Selects local bills by note number and account, with receive/pay type and query category
	 * chosen by sub-type. PREREGISTER uses paybill and its own category, REPLY uses receivebill
	 * and REPLY, and any other sub-type uses receivebill and either REPLY or HOLD.
	 */
	private Map<String, DynamicObject> getLocalDraftBillMap(Set<String> draftBillNoSet) {
		QFilter numberFilter = new QFilter("billno", "in", draftBillNoSet);
		QFilter rpTypeFilter ;
		QFilter queryDraftTypeFilter;
		if(EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
			rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
			queryDraftTypeFilter = new QFilter("querydrafttype", "=", eleDraftBillQueryInfo.getBizSubType());
		} else if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
			rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
			queryDraftTypeFilter = new QFilter("querydrafttype", "=", EleDraftExistCatEnum.REPLY.getValue());
		}else {
			rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
			queryDraftTypeFilter = new QFilter("querydrafttype","in", new String[]{EleDraftExistCatEnum.REPLY.getValue(),EleDraftExistCatEnum.HOLD.getValue()});
		}
		QFilter connectNoFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
		DynamicObject[] draftBillList = BusinessDataServiceHelper.load("cdm_electronicbill",
				"id,rptype,billno,ticketstatus,opstatus,bizdate,conectno,bankconsultno,createtime,entryentity,subrange,isnotesideserror,tradetype,ebstatus,preholdername,company,entryentity,draftaccount,isautosignin",
				new QFilter[]{numberFilter,rpTypeFilter,connectNoFilter, queryDraftTypeFilter});
		// Records are sorted by createtime, and the merge keeps the later one, so the newest
		// record wins per key. Records created at t1 and t2 with t1 before t2 and the same key
		// leave only the t2 record in the map.
		return Arrays.stream(draftBillList).sorted(Comparator.comparing(dynamicObject -> dynamicObject.getDate("createtime")))
				.collect(Collectors.toMap(o -> o.getString("billno") + "_" + o.getString("conectno")+"_" + o.getString("rptype") + "_" + o.getString("subrange"), o -> o, (a, b) -> b));
	}


	/**
	 * Builds the lookup key as note number, query account, a paybill or receivebill literal and a
	 * normalised sub-range. An explicit subRange is preferred. A start/end pair is used when
	 * subRange is empty, and if only one of start or end is present, the empty subRange is used.
	 */
	private String getUniqueKey(DraftBillInfo draftBillInfo){
		if(EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
			String prefixPayBillKey = draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() +"_paybill_";
			boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange())
					&& StringUtils.isNotEmpty(draftBillInfo.getStartNo())
					&& StringUtils.isNotEmpty(draftBillInfo.getEndNo());
			// With no sub-range data, a non-empty amount, grdBag not "0" and the interface flag
			// equal to EleDraftIsNewECDS.NEW, the range is derived from the amount in hundredths.
			// Amount "1234.50" becomes 123450 and the range "1-123450".
			if(StringUtils.isEmpty(draftBillInfo.getSubRange())
					&& StringUtils.isEmpty(draftBillInfo.getStartNo())
					&& StringUtils.isEmpty(draftBillInfo.getEndNo())
					&& StringUtils.isNotEmpty(draftBillInfo.getAmount()) && !"0".equals(draftBillInfo.getGrdBag())
					&& EleDraftIsNewECDS.NEW.getValue().equals(draftBillInfo.getIsNewECDS())){
				// 非ECDS 且无小票区间时按金额生成区间
				return prefixPayBillKey + String.join("-",
						"1", String.valueOf(new BigDecimal(draftBillInfo.getAmount()).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString()));
			}else if(isSubRangeEmpty){
				return prefixPayBillKey +
						EleDraftHelper.tranSubRangeStyle(String.join(",", draftBillInfo.getStartNo(), draftBillInfo.getEndNo()));
			}else{
				return prefixPayBillKey + EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
			}
		}else{
			String prefixRecBillKey = draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() +"_receivebill_";
			boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange())
					&& StringUtils.isNotEmpty(draftBillInfo.getStartNo())
					&& StringUtils.isNotEmpty(draftBillInfo.getEndNo());
			if(isSubRangeEmpty){
				String subRange =  EleDraftHelper.tranSubRangeStyle(String.join(",", draftBillInfo.getStartNo(),draftBillInfo.getEndNo()));
				// On the receive side an empty normalised range becomes "0", so every key ends
				// with a non-empty range segment.
				return prefixRecBillKey + (StringUtils.isEmpty(subRange) ? "0" : subRange);
			}else{
				String subRange = EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
				return prefixRecBillKey + (StringUtils.isEmpty(subRange) ? "0" : subRange);
			}
		}
	}

	/**
	 * Relative path of the note detail query endpoint.
	 */
	@Override
	public String getServiceUrl() {
		return "/kapi/app/note/queryNoteDetail";
	}


	/**
	 * Resolves the bank category from the bill object carried in the query info.
	 */
	public Long getBankCateId() {
		return BankCateHelper.getBankCateId(eleDraftBillQueryInfo.getObj());
	}


	/**
	* description: 写入到bankdraft表中
	*/
	private void genDynamicObject(List<DraftBillInfo> infos){
		logger.info("EleDraftBillCreator genDynamicObject is start");
		// A fresh object with a newly generated id is prepared; it is replaced below if this batch
		// already has a record.
		MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_bankdrafts");
		long pkId = DB.genLongId(draftBillEntityType.getAlias());
		DynamicObject draftBill = new DynamicObject(draftBillEntityType, pkId);
		draftBill.set("id", pkId);
		// 同一次查询（各接口类型、票据类型与各页）返回的票据记在同一条记录上
		DynamicObject sameQuery = QueryServiceHelper.queryOne("cdm_bankdrafts", "id", new QFilter[]{new QFilter("querybatchseq", "=", eleDraftBillQueryInfo.getQueryBatchSeq())});
		// When a record for this batch sequence exists it is loaded instead, so pages and query
		// types of one batch accumulate their entries in one record.
		if (sameQuery != null) {
			draftBill = BusinessDataServiceHelper.loadSingle(sameQuery.getLong("id"), "cdm_bankdrafts");
		}
		draftBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
		//从任务参数中获取信息并set进弹票表中
		long orgId = eleDraftBillQueryInfo.getOrgId();
		long accountId = eleDraftBillQueryInfo.getAccountId();
		long currencyId = eleDraftBillQueryInfo.getCurrencyId();
		DynamicObject accountBankDy = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountbanks");
		DynamicObject orgIdDy = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		DynamicObject currencyDy = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
		draftBill.set("org",orgIdDy);
		draftBill.set("bankaccount",accountBankDy);
		draftBill.set("biztype",eleDraftBillQueryInfo.getDraftBillType());
		draftBill.set("datadate",eleDraftBillQueryInfo.getBizDate());
		draftBill.set("billcurrency",currencyDy);
		draftBill.set("billstatus","A");
		DynamicObjectCollection entrys=draftBill.getDynamicObjectCollection("bankdraftentry");
		// The running total starts from the stored total, so each page adds its amounts to those
		// already recorded for the batch.
		BigDecimal sumAmount = draftBill.getBigDecimal("totalamount");
		for (DraftBillInfo info : infos) {
			DynamicObject draftEntry = entrys.addNew();//将exists中的票据信息写入dy的entry页面
			draftEntry.set("e_draftbillno",info.getNoteNo());
			draftEntry.set("e_issplit","1".equals(info.getGrdBag()));
			draftEntry.set("e_org",orgIdDy);
			draftEntry.set("e_datadate",eleDraftBillQueryInfo.getBizDate());
			draftEntry.set("e_biztype",eleDraftBillQueryInfo.getDraftBillType());//任务参数
			draftEntry.set("e_bankaccount", accountBankDy);
			draftEntry.set("e_billcurrency",currencyDy);
			String startNo = info.getStartNo();
			String endNo = info.getEndNo();
			// Start and end numbers must be numeric strings because they are parsed as long.
			if(EmptyUtil.isNoEmpty(startNo)){
				draftEntry.set("e_subbillstartflag", Long.parseLong(startNo));
			}
			if(EmptyUtil.isNoEmpty(endNo)) {
				draftEntry.set("e_subbillendflag", Long.parseLong(endNo));
			}
			// The range is built from the stored long values, so leading zeros are dropped: start
			// "0001" and end "0100" give "1-100".
			if(EmptyUtil.isNoEmpty(endNo) && EmptyUtil.isNoEmpty(startNo)){
				draftEntry.set("e_subbillrange",draftEntry.getLong("e_subbillstartflag") + "-" + draftEntry.getLong("e_subbillendflag"));
			}
			// Every returned note must carry a numeric amount; it is added to the running total as
			// well as stored on the entry.
			BigDecimal amount = new BigDecimal(info.getAmount());
			draftEntry.set("e_draftamount", amount);
			sumAmount = sumAmount.add(amount);
			draftEntry.set("e_acceptername",info.getAcceptorAccName());
			String draftType = info.getDraftType();
			// AC99 and AC01 both map to AC01 and AC02 stays AC02; any other code leaves the
			// entry's draft type unset.
			if ("AC99".equals(draftType) || "AC01".equals(draftType)) {
				draftEntry.set("e_drafttype", "AC01");
			}else if("AC02".equals(draftType)){
				draftEntry.set("e_drafttype","AC02");
			}
			draftEntry.set("e_issuedate",DateFormatUtil.FormatDate(info.getIssueDate()));
			draftEntry.set("e_draftbillexpiredate",DateFormatUtil.FormatDate(info.getDueDate()));
			// 出票人开户银行信息
			draftEntry.set("e_drawername",EmptyUtil.isEmpty(info.getDrawerAccName()) ? " " : info.getDrawerAccName());
			draftEntry.set("e_draweraccountname",EmptyUtil.isEmpty(info.getDrawerAccNo()) ? " " : info.getDrawerAccNo());
			String issueTicketBankNo = info.getDrawerCnapsCode();//出票人开户行开户行联行号
			draftEntry.set("e_drawerbankno", issueTicketBankNo);
			DynamicObject issueBank;
			// The drawer bank is found by CNAPS code when one is given, otherwise by bank name;
			// the field is set only when a bank is found.
			if (EmptyUtil.isNoEmpty(issueTicketBankNo)) {
				issueBank = EleDraftHelper.findBeBankByUnionNumber(issueTicketBankNo);
			} else {
				issueBank = EleDraftHelper.findBeBankByName(info.getDrawerBankName());
			}
			if (issueBank != null) {
				draftEntry.set("e_drawerbank", issueBank);
			}
			// 收票人基本信息
			draftEntry.set("e_receivername",info.getPayeeAccName());
			draftEntry.set("e_receiveraccount",info.getPayeeAccNo());
			String collectionBankNo = info.getPayeeCnapsCode();
			DynamicObject recBank;
			if (EmptyUtil.isNoEmpty(collectionBankNo)) {
				recBank = EleDraftHelper.findBeBankByUnionNumber(collectionBankNo);
			} else {
				recBank = EleDraftHelper.findBeBankByName(info.getPayeeBankName());
			}
			if (recBank != null) {
				draftEntry.set("e_receiverbank", recBank);
			}
			draftEntry.set("e_receiverbankno",collectionBankNo);
			// 承兑人基本信息
			String acceptorAccName = info.getAcceptorAccName();
			draftEntry.set("e_acceptername",acceptorAccName);
			draftEntry.set("e_accepteraccount", info.getAcceptorAccNo());
			String acceptorCnapsCode = info.getAcceptorCnapsCode();
			draftEntry.set("e_accepterbankno", acceptorCnapsCode);
			DynamicObject promiseBank = EleDraftHelper.findBeBankByNameAndNo(acceptorAccName, acceptorCnapsCode);
			// When no bank matches both acceptor name and code, 0 is stored in the field.
			draftEntry.set("e_accepterbebank", promiseBank == null ? 0 : promiseBank);
			DynamicObject promiseBankNo = EleDraftHelper.findBeBankByUnionNumber(acceptorCnapsCode);
			if(promiseBankNo != null){
				draftEntry.set("e_accepterbank",promiseBankNo);
			}
			draftEntry.set("e_delivername",info.getPreHolderName());
			draftEntry.set("e_transferflag",info.getTransferFlag());//是否可转让
			/**
			 * 票据状态 电票特殊映射关系   分ECDS 与非ECDS
			 */
			String isNewECDS = info.getIsNewECDS();
			// For the NEW interface the status goes to e_notestatus; otherwise it goes to
			// e_ticketstatus. Both use enum mapping and fall back to the raw bank value when no
			// enum matches.
			if(EleDraftIsNewECDS.NEW.getValue().equalsIgnoreCase(isNewECDS)){
				EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(info.getNoteStatus());
				draftEntry.set("e_notestatus", null == newNoteStatus ? info.getNoteStatus() : newNoteStatus.getValue());
			}else{
				EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(info.getNoteStatus());
				draftEntry.set("e_ticketstatus", null == byEbValue ? info.getNoteStatus() : byEbValue.getValue());
			}
			draftEntry.set("e_cirstatus",info.getCirStatus());//流通状态
			draftEntry.set("e_datasource","bei");//数据来源
			draftEntry.set("e_inventorystatus","A");
			draftEntry.set("e_checkstatus","A");
		}
		// The count covers all entries of the record, including ones added by earlier pages of the
		// same batch.
		draftBill.set("count",entrys.size());
		draftBill.set("totalamount",sumAmount);
		draftBill.set("creator",RequestContext.get().getCurrUserId());//设置创建者
		//如果数据重复，先删除之前插入的这部分数据
		DynamicObjectCollection bankDraftsDbColl = QueryServiceHelper.query("cdm_bankdrafts","id,bankaccount,datadate,bankdraftentry.e_inventorystatus",
				new QFilter[]{new QFilter("bankaccount", "=", accountId), new QFilter("datadate", "=", eleDraftBillQueryInfo.getBizDate()), new QFilter("id", "!=", draftBill.getPkValue())});
		// Other records for the same bank account and data date are deleted before saving, so one
		// record per account and date remains.
		if(EmptyUtil.isNoEmpty(bankDraftsDbColl)) {
			logger.info("will delete data");
			Set<Long> repeatBankDraftS = bankDraftsDbColl.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
			DeleteServiceHelper.delete("cdm_bankdrafts",new QFilter[]{new QFilter("id","in",repeatBankDraftS)});
		}
		//保存主体
		SaveServiceHelper.save(new DynamicObject[]{draftBill});
	}
}
