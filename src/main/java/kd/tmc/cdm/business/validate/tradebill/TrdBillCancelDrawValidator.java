/*
 * Checks draft trade bills (cdm_drafttradebill) before their "draw" confirmation, either
 * completion or failure, is cancelled, and records an error for each rule a bill breaks. validate
 * first walks the whole batch and rejects it if any draft bill appears twice. It then preloads
 * draft amounts and statuses, locks the trade bills through TradeBillHelper, and runs per-bill
 * checks against draft statuses, amounts, split sub-bills, bill logs and downstream BOTP target
 * bills. The helper methods below validate only runs the deep checks for bills that pass the early
 * entry checks. Whatever the lock call reports as locked is appended, in a finally block, to the
 * list given to the constructor.
 */
package kd.tmc.cdm.business.validate.tradebill;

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
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TrdBillCancelDrawValidator extends AbstractTmcBizOppValidator {

	private static final Log logger = LogFactory.getLog(TrdBillCancelDrawValidator.class);

	/**
	 * 加锁成功的数据Id集合
	 */
	private List<String> successLockDraftIdList = new ArrayList<>(8);

	/**
	 * Source bill types of the cashier payment bills. The refund check compares against log
	 * entries of these two types to find the latest payment that touched a draft after its refund.
	 */
	private Set<String> casPayStr = Stream.of("cas_payapplybill", "cas_paybill").collect(Collectors.toSet());

	/**
	 * Adds the trade-bill fields the checks below read, on top of the parent selector. Any new
	 * field read in validate or its helpers must be added here too.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("allocbillentryid");
		selector.add("draftbilltranstatus");
		selector.add("electag");
		selector.add("billstatus");
		selector.add("tradetype");
		selector.add("entrys");
		selector.add("draftbill");
		selector.add("ispayinterest");
		selector.add("depositdeduct");
		selector.add("deductamount");
		selector.add("isrepay");
		selector.add("sourcebilltype");
		selector.add("isgenbysplit");
		selector.add("drafttype");
		selector.add("euqaldifferetype");
		selector.add("rptype");
		selector.add("isequalsplit");
		selector.add("source");
		selector.add("sourcebillid");
		selector.add("isrepaygen");
		selector.add("isdrawfail");
		selector.add("createtime");
		selector.add("draftbill.subbillstartflag");
		return selector;
	}

	/**
	 * Bill type passed to TradeBillHelper.lockByBillId to tag the lock taken for this draw
	 * operation.
	 */
	public static final String BILLTYPE = "draw";

	/**
	 * The given list is kept by reference, not copied. validate appends the ids it managed to lock
	 * to it, so the caller that passed it sees them after validation.
	 */
	public TrdBillCancelDrawValidator(List<String> lockDraftIdList) {

		this.successLockDraftIdList = lockDraftIdList;

	}

	/**
	 * Runs in two passes. Pass one collects every entry's draft id and stops the whole batch on a
	 * duplicate. Pass two checks each bill on its own through addErrorMessage. isDrawFail picks
	 * between the "cancel failure" and "cancel completion" wording and rules throughout.
	 */
	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

		// Initialised empty so the finally block still has a set to test if the lock call is never
		// reached.
		Set<String> succLockSet = new HashSet<>(8);
		Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);
		// 拒付退票生成的删除操作跳过部分校验
		OperateOption option = this.getOption();
		// When this option is "true", the electronic-submit, transaction-status, available-amount
		// and endorse-status checks below are skipped.
		boolean isFromRejectRefundGenDelete = Boolean
				.parseBoolean(option.getVariableValue("rejectRefundGenDelete", "false"));

		try {
			CdmBizResource cdmBizResource = new CdmBizResource();
			boolean isFromCasCancel = false;
			// Only the exact value "y" marks the cancel as coming from cashier. The flag matters
			// later only for exempting psd_schedulebill targets.
			String cancelbycas = this.getOption().getVariableValue("cancelbycas", "");

			if (null != cancelbycas && "y".equals(cancelbycas)) {
				isFromCasCancel = true;
			}
			logger.info("isFromCasCancel is:" + isFromCasCancel);
			// Maps each draft bill id to the trade bill holding it. Its keys and values feed the
			// lookup of equal-split sub-bills.
			Map<Long, Long> billIdAndTradeBillIdMap = new HashMap<>();
			Set<Long> draftAllBillIdSet = new HashSet<>(8);
			List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
			for (ExtendedDataEntity dataDy : dataEntity) {
				DynamicObject data = dataDy.getDataEntity();
				tradeBillDyList.add(data);
				String billno = data.getString("billno");
				logger.info("TradeBillDrawBillValidator validate billno is" + billno);
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
				for (DynamicObject entry : entrys) {
					DynamicObject draftbill = entry.getDynamicObject("draftbill");
					long draftBillId = draftbill.getLong("id");
					String draftBillno = draftbill.getString("billno");
					// The set spans the whole batch, so this throws for a draft repeated inside
					// one bill as well as across two bills. Pass two relies on this when it builds
					// a toMap keyed by draft id, which would otherwise fail on duplicate keys.
					if (draftAllBillIdSet.contains(draftBillId)) {
						throw new KDBizException(String.format(ResManager.loadKDString(
								"%1$s同一批次的业务处理单确认完成时不能包含同一张票据%2$s。", "TradeBillDrawBillValidator_4",
								"tmc-cdm-business", new Object[0]), billno, draftBillno));
					}
					draftAllBillIdSet.add(draftBillId);
					billIdAndTradeBillIdMap.put(draftBillId, data.getLong("id"));
				}
			}
			Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);
			// 查询票据可用金额
			DynamicObject[] draftBillArr = TmcDataServiceHelper.load("cdm_draftbillf7",
					"id,draftbilltranstatus,availableamount,draftbillstatus,rptype",
					new QFilter[] { new QFilter("id", "in", draftAllBillIdSet) });
			// Indexes the preloaded draft rows by id so the entry loop in pass two can read
			// status, rptype and available amount without querying again.
			for (DynamicObject draftBill : draftBillArr) {
				draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
			}
			// Locks the batch. Ids in succLockSet were locked by this call and are handed to the
			// caller in finally. notNeedDealTradeBIllSet holds bills already being processed
			// elsewhere, which are rejected below.
			Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]), BILLTYPE);

			succLockSet = resultMap.get("succLockSet");
			notNeedDealTradeBIllSet = resultMap.get("notNeedDealTradeBIllSet");
			Set<Long> billIdSet = billIdAndTradeBillIdMap.keySet();
			Set<Long> tradeBillIdSet = new HashSet<>(billIdAndTradeBillIdMap.values());
			// Keys of the result have the form "tradeBillId_draftBillId", matching the key built
			// in the deep entry loop, and each value is the equal-split sub-bill of that draft.
			Map<String, DynamicObject> splittradebillidMap = TradeBillHelper.getTradeBillIdAndSubBillMap(billIdSet,
					tradeBillIdSet);
			// Collects bills that fail the electronic-handling or negative-amount check, so the
			// deep checks are skipped for them. The set is only filled before the deep block and
			// cleared after it, so it holds at most the current bill.
			Set<String> needSkpiSet = new HashSet<>(8);
			// 已选票据等分化生成的票据被使用或者被锁定时判断参数
			boolean isNeedSkip = false;
			// Each bill runs the quick checks first. The deep block then either ends in continue,
			// or is skipped and the set is cleared at the bottom of the loop.
			for (ExtendedDataEntity data : dataEntity) {
				DynamicObject tradeBill = data.getDataEntity();
				boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");
				boolean isDrawFail = tradeBill.getBoolean("isdrawfail");
				String tradeTypeStr = tradeBill.getString("tradetype");
				// Only endorse, discount and pledge bills can cancel a failure. Any other trade
				// type with isdrawfail set gets one error and no further checks.
				if (!DraftTradeTypeEnum.ENDORSE.getValue().equalsIgnoreCase(tradeTypeStr)
						&& !DraftTradeTypeEnum.DISCOUNT.getValue().equalsIgnoreCase(tradeTypeStr)
						&& !DraftTradeTypeEnum.PLEDGE.getValue().equalsIgnoreCase(tradeTypeStr) && isDrawFail) {
					addErrorMessage(data, ResManager.loadKDString("该业务类型不支持确认失败",
							"TradeBillDrawBillValidator_5_1", "tmc-cdm-business", new Object[0]));
					continue;
				}
				String draftTradeBillId = tradeBill.getString("id");
				// A bill another operation is already confirming or submitting is rejected at
				// once, before any query is made for it.
				if (notNeedDealTradeBIllSet.contains(draftTradeBillId)) {
					addErrorMessage(data,
							ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试",
									"TradeBillDrawBillValidator_5", "tmc-cdm-business", new Object[0]));
					continue;
				}
				// 判断是否已提交电票
				boolean elecTag = tradeBill.getBoolean("electag");
				String tradeBillBillno = tradeBill.getString("billno");

				// A bill already submitted as an electronic draft cannot be cancelled, unless the
				// operation is a delete generated by a refused-payment refund.
				if (!isFromRejectRefundGenDelete && elecTag) {
					
					
					if(!isDrawFail) {
						addErrorMessage(data, ResManager.loadKDString("未提交的电票才允许取消完成。", "TrdBillCancelDrawValidator_3",
								"tmc-cdm-business", new Object[0]));
					}else{
						addErrorMessage(data, ResManager.loadKDString("是否提交电票为否才允许取消失败", "TradeBillDrawBillValidator_3_1",
								"tmc-cdm-business", new Object[0]));
					}
				}

				// 单据状态是否已审核
				String billStatus = tradeBill.getString("billstatus");
				// "C" is the audited status. Any other bill status produces an error but does not
				// stop the checks that follow.
				if (!"C".equals(billStatus)) {
					if(isDrawFail) {
						addErrorMessage(data, ResManager.loadKDString("单据状态为已审核才允许取消失败", "TrdBillCancelDrawValidator_1_1", "tmc-cdm-business",
								new Object[0]));	
					}else {
						addErrorMessage(data, ResManager.loadKDString("单据状态为已审核才允许取消完成", "TrdBillCancelDrawValidator_1",
								"tmc-cdm-business", new Object[0]));
					}
				}

				// 背书单据是否已被出纳付款单关联
				if (DraftTradeTypeEnum.ENDORSE.getValue().equalsIgnoreCase(tradeTypeStr)) {
					// For endorse completions, the pay-bill link check below runs only when the
					// bill did not come from cashier. That means its source is not CAS and it was
					// not a repay-generated bill whose sourcebillid exists as a cas_paybill.
					if(!isDrawFail) {
						String souceStr = tradeBill.getString("source");
						boolean isrepaygen = tradeBill.getBoolean("isrepaygen");
						Long sourcebillId = tradeBill.getLong("sourcebillid");
						boolean isFromCasSource = SourceEnum.CAS.getValue().equals(souceStr);
						// Evaluated for every endorse completion, even when the source already
						// marks the bill as CAS.
						boolean existsPayBill = QueryServiceHelper.exists("cas_paybill", sourcebillId);
						boolean isFromCas = isFromCasSource || (isrepaygen && existsPayBill);
						if (!isFromCas) {
							List<Long> idSet = new ArrayList<>();
							long drafttradeId = tradeBill.getLong("id");
							idSet.add(drafttradeId);
							// Reads the BOTP link map for this single trade bill. A cas_paybill
							// key in it means a cashier payment bill is linked, which blocks
							// cancelling the completion.
							Map<Long, Map<String, Set<Long>>> botpMapById = TmcBotpHelper.getSourceBillIdMap(
									"cdm_drafttradebill", idSet, null, null, true);
							if (EmptyUtil.isNoEmpty(botpMapById) && botpMapById.size() > 0) {
								Map<String, Set<Long>> botpMap = botpMapById.get(drafttradeId);
								if (EmptyUtil.isNoEmpty(botpMap) && botpMap.size() > 0) {
									boolean isHasCasBill = botpMap.containsKey("cas_paybill");
									if (isHasCasBill) {
										addErrorMessage(data, String.format(ResManager.loadKDString(
												"单据 %s 已被出纳付款单关联,不允许取消完成。", "TrdBillCancelDrawValidator_14",
												"tmc-cdm-business", new Object[0]), tradeBillBillno));
									}
								}
							}
						}
					}
					
				}
				// 票据交易状态为交易成功才允许取消完成
				String draftBillTranStatus = tradeBill.getString("draftbilltranstatus");
				// A completion can only be cancelled when the transaction status is SUCCESS. The
				// mirrored rule for failures, on the next check, requires FAILING instead.
				if (!isFromRejectRefundGenDelete && !DraftTranStatusEnum.SUCCESS.getValue().equals(draftBillTranStatus)) {
					if(!isDrawFail) {
						addErrorMessage(data,
								ResManager.loadKDString("票据交易状态为交易成功才允许取消完成", "TrdBillCancelDrawValidator_0",
										"tmc-cdm-business", new Object[0]));
						
					}
					
				}
				if(!DraftTranStatusEnum.FAILING.getValue().equals(draftBillTranStatus) && isDrawFail) {
		 			
					addErrorMessage(data,
							ResManager.loadKDString("票据交易状态为交易成功才允许取消失败", "TrdBillCancelDrawValidator_0_1",
									"tmc-cdm-business", new Object[0]));
				}
				DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
				DynamicObject drafttype = tradeBill.getDynamicObject("drafttype");
				Set<Long> draftBillIdSet = new HashSet<>(16);
				// Quick per-draft checks. Each reads the row preloaded in pass one, so a draft
				// missing from that load would have no row here.
				for (DynamicObject entry : entrys) {
					DynamicObject draftbill = entry.getDynamicObject("draftbill");
					long logId = entry.getLong("billlogid");
					long draftBillId = draftbill.getLong("id");
					draftBillIdSet.add(draftBillId);
					String billmedium = drafttype.getString("billmedium");
					DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
					String draftBillno = draftbill.getString("billno");
					// The medium comes from the bill's draft type, so the check applies to every
					// entry alike. A draft still in electronic handling blocks the bill and marks
					// it for skipping.
					if (BillMediumEnum.ELECTRIC.getValue().equals(billmedium)) {
						// 获取票据交易状态
						String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
						boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
						if (isHandling) {
							if (isDrawFail) {
								addErrorMessage(data,
										String.format(
												ResManager.loadKDString("业务处理单对应的票据 %s 状态为电票处理中，不能取消失败",
														"TradeBillDrawBillValidator_0_1_6", "tmc-cdm-business",
														new Object[0]),
										draftBillno));
							}else {
								addErrorMessage(data,
										String.format(
												ResManager.loadKDString("业务处理单对应的票据 %s 状态为电票处理中，不能取消完成",
														"TradeBillDrawBillValidator_0_1_3", "tmc-cdm-business",
														new Object[0]),
										draftBillno));
							}
						
							needSkpiSet.add(draftTradeBillId);
						}
					}
					// For pay-interest bills, a receivable draft must be "endorsed" and a payable
					// draft must be "registered".
					if (DraftTradeTypeEnum.PAYINTEREST.getValue().equalsIgnoreCase(tradeTypeStr)) {
						// 获取票据状态
						String draftStatusStr = draftBillDy.getString("draftbillstatus");
						String rpTypeStr = draftBillDy.getString("rptype");
						if ("receivebill".equals(rpTypeStr)) {
							if (!"endorsed".equals(draftStatusStr)) {
								addErrorMessage(data,
										String.format(ResManager.loadKDString("业务处理单对应的票据 %s 不是已背书，不能取消完成",
												"TradeBillDrawBillValidator_0_1_9", "tmc-cdm-business", new Object[0]),
												draftBillno));
							}
						} else {
							if (!"registered".equals(draftStatusStr)) {
								addErrorMessage(data,
										String.format(ResManager.loadKDString("业务处理单对应的票据 %s 不是已登记，不能取消完成",
												"TradeBillDrawBillValidator_0_1_8", "tmc-cdm-business", new Object[0]),
												draftBillno));
							}
						}

					}
					// 判断可用金额是否小于0
					BigDecimal availableamount = draftBillDy.getBigDecimal("availableamount");
					// A negative available amount, for example -50, blocks the bill and marks it
					// for skipping. Zero or a positive amount passes.
					if (!isFromRejectRefundGenDelete && BigDecimal.ZERO.compareTo(availableamount) > 0) {
						if(isDrawFail) {
							addErrorMessage(data,
									String.format(ResManager.loadKDString("业务处理单对应的票据 %s 可用金额小于0，不能取消失败",
											"TradeBillDrawBillValidator_0_1_7", "tmc-cdm-business", new Object[0]), draftBillno));
							
						}else {
							addErrorMessage(data,
									String.format(ResManager.loadKDString("业务处理单对应的票据 %s 可用金额小于0，不能取消完成",
											"TradeBillDrawBillValidator_0_1_2", "tmc-cdm-business", new Object[0]),
											draftBillno));
							
						}
						
						needSkpiSet.add(draftTradeBillId);
					}

				}

				// The deep checks run only when the quick loop flagged nothing. Note the negation:
				// isNoEmpty false means the skip set is empty.
				if (!EmptyUtil.isNoEmpty(needSkpiSet)) {
					Map<Long, DynamicObject> tradeDraftIdAndDyMap = getTradeDraftMap(entrys);
					// 判断此票据是否发生过退票业务,需退票之后没有业务发生才允许此操作。
					Map<Long, List<DynamicObject>> draftIdAndLogIdColl = new HashMap<>(16);
					Map<Long, Date> logIdAndCreateMap = new HashMap<>(16);
					// Only refund bills load the draft logs. For other trade types both maps stay
					// empty and the refund-after-payment check in the loop below is inert.
					if (DraftTradeTypeEnum.REFUND.getValue().equalsIgnoreCase(tradeTypeStr)) {
						DynamicObjectCollection allDraftIdLogColl = QueryServiceHelper.query("cdm_draftbill_log",
								"id,draftid,createtime,sourcebilltype", new QFilter[] {
										new QFilter("draftid", "in", draftBillIdSet),
										new QFilter("deleteflag", "!=", "1") });
						draftIdAndLogIdColl = allDraftIdLogColl.stream()
								.collect(Collectors.groupingBy(e -> e.getLong("draftid")));
						logIdAndCreateMap = allDraftIdLogColl.stream()
								.collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getDate("createtime")));
					}
					long tradebillId = tradeBill.getLong("id");
					// Collects the ids of every equal-split sub-bill whose equaltradebillid is
					// this trade bill. The cashier-reference check uses them together.
					List<Long> subDraftIdList = splittradebillidMap.values().stream()
							.filter(e -> tradebillId == e.getLong("equaltradebillid")).map(e -> e.getLong("id"))
							.collect(Collectors.toList());
					// 是否判断过当前业务单占用的票据有已生成付款申请单/付款单
					Set<Long> hasJuadgeQuoteCasTradeBillIdSet = new HashSet<>(16);

					// Deep per-entry loop. A hard failure sets isNeedSkip and breaks, which ends
					// checking of this whole bill once the loop exits.
					for (DynamicObject entry : entrys) {
						DynamicObject draftbill = entry.getDynamicObject("draftbill");
						long logId = entry.getLong("billlogid");
						long draftBillId = draftbill.getLong("id");
						// The draft is replaced by the freshly queried row from getTradeDraftMap,
						// which carries subbillstartflag and claimnoticebillno for the checks
						// below.
						draftbill = tradeDraftIdAndDyMap.get(draftBillId);
						String draftBillno = draftbill.getString("billno");
						if (EmptyUtil.isNoEmpty(draftIdAndLogIdColl)
								&& EmptyUtil.isNoEmpty(draftIdAndLogIdColl.get(draftBillId))) {
							List<DynamicObject> billLogColl = draftIdAndLogIdColl.get(draftBillId);
							// Needs more than one log, because a single log can only be the refund
							// itself. Example: if the entry's log was created at 10:00 and a
							// cas_paybill log for the same draft at 11:00, the later payment
							// blocks the cancel.
							if (billLogColl.size() > 1) {
								DynamicObject maxCreateTimeDy = billLogColl.stream()
										.filter(e -> casPayStr.contains(e.getString("sourcebilltype")))
										.max(Comparator.comparing(e -> e.getDate("createtime"))).orElse(null);
								if (null != maxCreateTimeDy) {
									Date createtime = maxCreateTimeDy.getDate("createtime");
									Date date = logIdAndCreateMap.get(logId);
									if (null != createtime && null != date && createtime.after(date)) {
										addErrorMessage(data,
												String.format(
														ResManager.loadKDString("已选票据 %s 在退票后又发生了业务，不能取消完成",
																"TradeBillDrawBillValidator_7_4", "tmc-cdm-business",
																new Object[0]),
														draftBillno));
									}
								}
							}
						}
						long tradeBillId = tradeBill.getLong("id");
						long billId = entry.getDynamicObject("draftbill").getLong("id");
						// Same "tradeBillId_draftBillId" key format as the map built from
						// TradeBillHelper.getTradeBillIdAndSubBillMap.
						String keyStr = tradeBillId + "_" + billId;
						DynamicObject subRecBillDy = splittradebillidMap.get(keyStr);
						if (EmptyUtil.isNoEmpty(subRecBillDy) && isEqualSplit) {
							// 已选票据等分化生成的票据被锁定
							BigDecimal lockAmount = subRecBillDy.getBigDecimal("lockedamount");
							// 判断是被使用
							DynamicObjectCollection hasDeal = QueryServiceHelper.query("cdm_draftbill_log",
									"id,draftid,updatebizbillid", new QFilter[] {
											new QFilter("draftid", "=", subRecBillDy.getLong("id")),
											new QFilter("deleteflag", "!=", "1") });
							// Any non-deleted log on the sub-bill means it has been touched. A
							// non-zero locked amount then blocks both modes, while a failure
							// cancel is blocked even when nothing is locked.
							if (EmptyUtil.isNoEmpty(hasDeal)) {
								if (BigDecimal.ZERO.compareTo(lockAmount) != 0) {
									if(isDrawFail) {
										addErrorMessage(data,
												String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消失败",
														"TradeBillDrawBillValidator_7_3", "tmc-cdm-business",
														new Object[0]), draftBillno));
										
									}else {
										addErrorMessage(data,
												String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消完成",
														"TradeBillDrawBillValidator_7", "tmc-cdm-business",
														new Object[0]), draftBillno));
										
									}
									
									isNeedSkip = true;
									break;
								}
								if(isDrawFail) {
									addErrorMessage(data,
											String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被使用，不能取消失败",
													"TradeBillDrawBillValidator_7_6", "tmc-cdm-business",
													new Object[0]), draftBillno));
									isNeedSkip = true;
									break;	
								}
								
							}
							// The sub-bill must sit directly before the parent's remaining range.
							// Example: a sub ending at 500 with the parent starting at 501 passes,
							// while a parent starting at 502 fails.
							long subBillEndFlag = subRecBillDy.getLong("subbillendflag");
							long supBillStartFlag = draftbill.getLong("subbillstartflag");
							boolean isSerial = subBillEndFlag + 1 == supBillStartFlag;
							if (!isSerial) {
								
									if(isDrawFail) {
										addErrorMessage(data,
												String.format(
														ResManager.loadKDString(
																"已选票据 %s 等分化生成的票据与原票据区间不连续，不能取消失败",
																"TradeBillDrawBillValidator_8_4", "tmc-cdm-business",
																new Object[0]),
														draftBillno));	
									}else {
										addErrorMessage(data,
												String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据与原票据区间不连续，不能取消完成",
														"TradeBillDrawBillValidator_8", "tmc-cdm-business", new Object[0]),
														draftBillno));
									}
									
									isNeedSkip = true;
									break;
								
							}
							// 判断票据状态，若非登记，不允许使用当前功能
							String draftbillstatus = draftbill.getString("draftbillstatus");
							// The parent draft, as reloaded by getTradeDraftMap, must still be
							// registered after the split.
							if (!DraftBillStatusEnum.REGISTERED.getValue().equals(draftbillstatus)) {
								
									if(isDrawFail) {
										addErrorMessage(data,
												String.format(ResManager.loadKDString("已选票据 %s 等分化拆分后单据状态不是已登记，不能取消失败",
														"TradeBillDrawBillValidator_9_1", "tmc-cdm-business",
														new Object[0]), draftBillno));	
									}else {
										addErrorMessage(data,
												String.format(ResManager.loadKDString("已选票据 %s 等分化拆分后单据状态不是已登记，不能取消完成",
														"TradeBillDrawBillValidator_9", "tmc-cdm-business",
														new Object[0]), draftBillno));
									}
									
									isNeedSkip = true;
									break;
								
							}
							// 【通知认领】
							String rptype = subRecBillDy.getString("rptype");
							// For receivable drafts, a differing claim notice number between
							// sub-bill and parent means a new claim notice happened. This adds an
							// error but does not skip the bill.
							if ("receivebill".equals(rptype)) {
								String claimnoticebillnoSub = subRecBillDy.getString("claimnoticebillno");
								String claimnoticebillnoSup = draftbill.getString("claimnoticebillno");
								if (!claimnoticebillnoSub.equals(claimnoticebillnoSup)) {
									addErrorMessage(data,
											String.format(ResManager.loadKDString("已选票据 %s 等分化拆分后单据已经重新发生通知认领，不能取消完成",
													"TradeBillDrawBillValidator_9_2", "tmc-cdm-business",
													new Object[0]), draftBillno));
								}
							}
							// 判断拆分子单的票据是否被付款申请单和付款单占用
							if (DraftTradeTypeEnum.BILLSPLIT.getValue().equalsIgnoreCase(tradeTypeStr) || isDrawFail) {
								// Runs for split bills and for every failure cancel. A sub-bill
								// that is no longer registered ends checking of this bill.
								String subDraftbillstatus = subRecBillDy.getString("draftbillstatus");
								String subBillno = subRecBillDy.getString("billno");
								if (!DraftBillStatusEnum.REGISTERED.getValue().equals(subDraftbillstatus)) {
									addErrorMessage(data,
											String.format(ResManager.loadKDString("等分化拆分后的子票 %s  的单据状态不是已登记，不能取消完成。",
													"TrdBillCancelDrawValidator_12", "tmc-cdm-business",
													new Object[0]), subBillno));
									isNeedSkip = true;
									break;

								}
								// 拆分子单的票据是否被付款申请单和付款单占用,判断一次即可
								if (!hasJuadgeQuoteCasTradeBillIdSet.add(tradeBillId)) {
									// 判断过. 不在判断. 拆分子单都来自同一个业务单
									continue;
								}
								// Checks all of this bill's equal-split sub-bills at once. The
								// guard just above makes it run once per trade bill, since every
								// entry shares the same list.
								String quoteByCasStr = LockDraftHelper.draftIsQuoteCasBill(subDraftIdList,
										tradeBill.getDynamicObject("company").getLong("id"), tradeBillId);
								if (EmptyUtil.isNoEmpty(quoteByCasStr)) {
									addErrorMessage(data,
											String.format(ResManager.loadKDString("拆分后的子票被 %s 使用，不能“取消完成”。",
													"TrdBillCancelDrawValidator_12_1", "tmc-cdm-business",
													new Object[0]), quoteByCasStr));
									isNeedSkip = true;
									break;
								}
							}
						}
					}
					// isNeedSkip lives outside the bill loop, so it must be reset here. Otherwise
					// every later bill in the batch would be skipped too.
					if (isNeedSkip) {
						// 判断参数归位
						isNeedSkip = false;
						logger.info("will skip this tradebill{}", tradeBillBillno);
						continue;
					}
					// 判断是否有票据调度生成的背书业务
					Long draftEntryId = tradeBill.getLong("allocbillentryid");
					// A non-empty allocbillentryid marks an endorsement produced by draft
					// allocation, which cannot be cancelled.
					if (EmptyUtil.isNoEmpty(draftEntryId)) {
						if(isDrawFail) {
							addErrorMessage(data, ResManager.loadKDString("票据调度产生的背书交易不能取消失败。",
									"TrdBillCancelDrawValidator_13", "tmc-cdm-business", new Object[0]));
						}else {
							addErrorMessage(data, cdmBizResource.getTraDraftAllocationCheck());
						}
						
					}

					String tradeType = tradeBill.getString("tradetype");
					boolean isReFund = DraftTradeTypeEnum.REFUND.getValue().equals(tradeType);
					boolean isSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType);

					boolean isPayInterest = DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType);
					boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType);
					boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType);
					boolean isRetrieve = DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType);
					boolean isDeductPosit = tradeBill.getBoolean("depositdeduct");

					// 判断是否买方已经付息
					if (isEndorse) {
						// One error is enough: the loop stops at the first draft flagged
						// ispayinterest.
						DynamicObjectCollection endorseEntryColl = tradeBill.getDynamicObjectCollection("entrys");
						for (DynamicObject endorseEntry : endorseEntryColl) {
							DynamicObject entryDy = endorseEntry.getDynamicObject("draftbill");
							Boolean ispayinterest = entryDy.getBoolean("ispayinterest");
							if (!ispayinterest) {
								continue;
							}

							if(isDrawFail) {
								addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消失败。",
										"TrdBillCancelDrawValidator_2_2", "tmc-cdm-business", new Object[0]));
							}else {
								addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消完成。",
										"TrdBillCancelDrawValidator_2_1", "tmc-cdm-business", new Object[0]));
							}
							
							break;
						}
						// Every endorsed draft, or its split sub-bill, must now be "endorsed" for
						// a completion or "registered" for a failure. Otherwise the count falls
						// short of the entry count.
						if (!isFromRejectRefundGenDelete) {
							// 校验票据状态是否与背书结果一致
							Set<Long> billdSet = new HashSet<>(16);
							String draftStatusStr = "endorsed";
							if(isDrawFail) {
								draftStatusStr = "registered";
							}
							int endorsedCount = getDraftBillStatus(endorseEntryColl, draftStatusStr, billdSet);
							if (endorsedCount != endorseEntryColl.size()) {
								addErrorMessage(data, ResManager.loadKDString("票据状态不正确，不能取消完成",
										"TrdBillCancelDrawValidator_9_1", "tmc-cdm-business", new Object[0]));
							}
						}

					}
					// 判断退票锁定的票据是否已经被使用
					if (isReFund || isRetrieve) {
						// A refund or retrieve bill can only be undone while all its drafts are
						// still registered. Any receivable draft in another status blocks it.
						DynamicObjectCollection endorseEntryColl = tradeBill.getDynamicObjectCollection("entrys");
						Set<Long> draftIdSet = endorseEntryColl.stream()
								.map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
						DynamicObjectCollection recBillSet = QueryServiceHelper.query("cdm_receivablebill", "id",
								new QFilter[] { new QFilter("id", "in", draftIdSet),
										new QFilter("draftbillstatus", "!=", "registered") });
						if (EmptyUtil.isNoEmpty(recBillSet)) {
							addErrorMessage(data, ResManager.loadKDString("选票据不是已登记状态，不能取消完成。",
									"TrdBillCancelDrawValidator_2_6_1", "tmc-cdm-business", new Object[0]));
						}
					}
					if (isSplit) {
						// 检验票据拆分的票据是否已经被处理，如果被处理，则不允许取消完成
						DynamicObjectCollection entryColl = tradeBill.getDynamicObjectCollection("entrys");
						if (EmptyUtil.isNoEmpty(entryColl)) {
							DynamicObject entry = entryColl.get(0);
							String draftBillStatus = entry.getDynamicObject("draftbill").getString("draftbillstatus");
							// Only the first entry is checked. A non-equal split needs its source
							// draft to be "splited".
							if (!"splited".equals(draftBillStatus) && !isEqualSplit) {
								addErrorMessage(data,
										ResManager.loadKDString("被拆分的票据状态不是已拆分，不能取消完成",
												"TrdBillCancelDrawValidator_2", "tmc-cdm-business",
												new Object[0]));
							}
						}
					}
					// 判断票据是否已经被锁定或者占用
					String rpType = tradeBill.getString("rptype");
					// Keyed by draft id. Pass one's duplicate check guarantees unique keys for
					// this toMap.
					Map<Long, BigDecimal> draftIdAndTranAmountMap = entrys.stream()
							.collect(Collectors.toMap(e -> e.getDynamicObject("draftbill").getLong("id"),
									e -> e.getBigDecimal("billamt")));
					Set<Long> draftbillIds = draftIdAndTranAmountMap.keySet();
					// Receivable and payable drafts are tested differently. For receivables, an
					// available amount above the face amount counts as used. For payables, the
					// entry amount must still fit in the available amount.
					if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(rpType)) {
						if (EmptyUtil.isNoEmpty(draftbillIds)) {
							DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill",
									"id,amount,availableamount,draftbillstatus",
									new QFilter[] { new QFilter("id", "in", draftbillIds.toArray(new Long[0])) });
							// 判断是否被使用
							if (EmptyUtil.isNoEmpty(receivebills)) {
								for (DynamicObject receivebill : receivebills) {
									BigDecimal amount = receivebill.getBigDecimal("amount");
									BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
									logger.info("amount:" + amount + ",availableamount:" + availableamount);
									if (amount != null && availableamount != null && amount.compareTo(availableamount) < 0) {
										
											if(isDrawFail) {
												addErrorMessage(data,
														ResManager.loadKDString("业务处理单据内的票据已经被使用，不能取消失败",
																"TrdBillCancelDrawValidator_10_1", "tmc-cdm-business",
																new Object[0]));
											}else {
												addErrorMessage(data,
														ResManager.loadKDString("业务处理单据内的票据已经被使用，不能取消完成",
																"TrdBillCancelDrawValidator_10", "tmc-cdm-business",
																new Object[0]));
											}
										
									}
								}
							}
						}
						// 被拆分的单据是否已经被使用
						DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill",
								"id,amount,availableamount,draftbillstatus", new QFilter[] {
										new QFilter("equaltradebillid", "=", tradeBill.getLong("id")) });
						// Sub-bills created by equal split of this bill must still have available
						// amount equal to face amount. For a completion, sub-bills that are also
						// entries of this bill are excused.
						if (EmptyUtil.isNoEmpty(receivebills)) {
							for (DynamicObject receivebill : receivebills) {
								BigDecimal amount = receivebill.getBigDecimal("amount");
								BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
								logger.info("sub amount:" + amount + ",availableamount:" + availableamount);
								if (amount != null && availableamount != null
										&& amount.compareTo(availableamount) != 0) {
									if(isDrawFail) {
										addErrorMessage(data, ResManager.loadKDString("业务处理单据内的被拆分票据已经被使用，不能取消失败",
												"TrdBillCancelDrawValidator_11_1", "tmc-cdm-business",
												new Object[0]));
									}else {
										if (!draftBillIdSet.contains(receivebill.getLong("id"))) {
											addErrorMessage(data, ResManager.loadKDString("业务处理单据内的被拆分票据已经被使用，不能取消完成",
													"TrdBillCancelDrawValidator_11", "tmc-cdm-business",
													new Object[0]));
										}
									}
								}
							}
						}
					} else {
						if (EmptyUtil.isNoEmpty(draftbillIds)) {
							DynamicObjectCollection paybills = QueryServiceHelper.query("cdm_payablebill",
									"id,amount,billno,availableamount",
									new QFilter[] { new QFilter("id", "in", draftbillIds.toArray(new Long[0])) });

							if (EmptyUtil.isNoEmpty(paybills)) {
								for (DynamicObject paybill : paybills) {
									BigDecimal availableamount = paybill.getBigDecimal("availableamount");
									BigDecimal transAmount = draftIdAndTranAmountMap.get(paybill.getLong("id"));
									logger.info(
											"sub availableamount:" + availableamount + ",transAmount :" + transAmount);
									// Example: available 100 with an entry amount of 150 gives
									// -50, which is below zero, so the draft counts as used.
									// Available 150 with 150 gives zero and passes.
									boolean isUnAvaiable = availableamount.subtract(transAmount)
											.compareTo(BigDecimal.ZERO) < 0;
									if (isUnAvaiable) {
										addErrorMessage(data,
												String.format(ResManager.loadKDString(
														"业务处理单据内的被拆分票据 %s 已经被使用，不能取消完成",
														"TrdBillCancelDrawValidator_11_2", "tmc-cdm-business",
														new Object[0]),
														paybill.getString("billno")));

									}
								}
							}
						}

					}
					// 下游判断
					Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill",
							new Long[]{tradeBill.getLong("id")});
					// Downstream targets, keyed by entity number. The whole block is skipped when
					// BFTrackerServiceHelper finds none.
					if(!EmptyUtil.isEmpty(botpMap) && botpMap.size() > 0) {
					
						// Outside splits, any downstream receivable bill not in status 'A' blocks
						// the cancel. Split bills check their receivable targets in the split
						// block further down.
						if(!isSplit) {
							HashSet<Long> ids = new HashSet(10);
							HashSet<Long> pkValues = botpMap.get("cdm_receivablebill");
						
							if(null != pkValues && pkValues.size() > 0) {
								
								ids.addAll(pkValues);
							}
							
							if(null != ids && ids.size() > 0) {
								
								QFilter qFilterId = new QFilter("id", "in", ids);
								QFilter qFilterBillStatus = new QFilter("billstatus", "!=", 'A');

								DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill",
										"id", new QFilter[] { qFilterId, qFilterBillStatus });
								if(EmptyUtil.isNoEmpty(recBills)) {
									if(isDrawFail) {	
										addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游应收票据不能取消失败",
												"TrdBillCancelDrawValidator_9_2", "tmc-cdm-business", new Object[0]));
										
									}else {
										addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游应收票据不能取消完成",
												"TrdBillCancelDrawValidator_9", "tmc-cdm-business", new Object[0]));
									}
								}
							}
				
							
						}
						
						// Each target entity is loaded with only its non-saved bills, so an entity
						// whose targets are all saved has an empty array here.
						for (Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
							String entityNumber = entry.getKey();
							HashSet<Long> targetBillIds = entry.getValue();
							DynamicObject[] targetBills = TmcDataServiceHelper.load(entityNumber, "billno,billstatus",
									new QFilter[] { new QFilter("id", "in", targetBillIds),
											new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()) });
							//存在下游质押登记单不允许取消
							if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeTypeStr) && "gm_pledgebill".equals(entityNumber)) {
								// Pledge bills with a live gm_pledgebill target get an error here,
								// and the loop still goes on to the general rules below.
								if (EmptyUtil.isNoEmpty(targetBills)) {
									if(isDrawFail) {
										addErrorMessage(data, ResManager.loadKDString("存在有效的下游单据，不允许取消失败。",
												"TrdBillCancelDrawValidator_9_3", "tmc-cdm-business", new Object[0]));
									}else {
										addErrorMessage(data,
												cdmBizResource.getCancelTipExistTargetBill());
									}
								}

							}
				

							// 对退回付款单单据类型不作校验
							if ((EmptyUtil.isEmpty(targetBills) && isReFund
									&& "cas_paybill".equals(entityNumber))
									// 无有效下游单据不作校验
									|| EmptyUtil.isEmpty(targetBills)
									// 银行流水单不作校验
									|| "cas_bankjournal".equals(entityNumber)
									// 票据拆分另行校验
									|| isSplit
									// 付息跳过校验
									|| isPayInterest
									// 抵扣押金的解付跳过校验
									|| (isDeductPosit &&  isPayOff)) {
								// Skips entities with no live targets, bank journals, and every
								// entity for split, pay-interest and deposit-deducting payoff
								// bills.
								continue;
							}
							// 若下游关联付款单时，判断是否已审核
							if ("cas_paybill".equals(entityNumber)) {
								// A linked cashier pay bill blocks the cancel while any live one
								// is in a status other than "G".
								List<DynamicObject> billstatusList = Arrays.stream(targetBills)
										.filter(e -> !"G".equals(e.getString("billstatus"))).collect(Collectors.toList());
								if (EmptyUtil.isNoEmpty(billstatusList)) {
									Set<String> billno = billstatusList.stream().map(e -> e.getString("billno"))
											.collect(Collectors.toSet());
									logger.info("billno is:" + SerializationUtils.toJsonString(billno));
									if(isDrawFail) {
										addErrorMessage(data, ResManager.loadKDString("存在有效的下游单据，不允许取消失败。",
												"TrdBillCancelDrawValidator_9_3", "tmc-cdm-business", new Object[0]));
									}else {
										addErrorMessage(data,
												cdmBizResource.getCancelTipExistTargetBill());
									}
								}
								continue;
							}
							logger.info("entityNumber is:" + entityNumber + "id:"
									+ SerializationUtils.toJsonString(targetBillIds));
							boolean isDiscard = isAllDiscardBill(entityNumber, targetBills);
							// Any other entity with a target not all discarded blocks the cancel.
							// The only exception is psd_schedulebill when the cancel came from
							// cashier, because both conditions must hold to skip.
							if ((!isFromCasCancel || !"psd_schedulebill".equals(entityNumber)) && !isDiscard) {
								if(isDrawFail) {
									addErrorMessage(data, ResManager.loadKDString("存在有效的下游单据，不允许取消失败。",
											"TrdBillCancelDrawValidator_9_3", "tmc-cdm-business", new Object[0]));
								}else {
									addErrorMessage(data,
											cdmBizResource.getCancelTipExistTargetBill());
								}
							}
							
							continue;


						}
						// Split bills check their sub-bills here. The ids from both the receivable
						// and payable target lists are looked up in cdm_receivablebill.
						if (isSplit) {
							// 获取票据是否存在下游 拆分子票单据 判断
							List<Long> splitSubBills = new ArrayList<>(8);
							HashSet<Long> recBillIds = botpMap.get("cdm_receivablebill");
							HashSet<Long> payBillIds = botpMap.get("cdm_payablebill");
							if(EmptyUtil.isNoEmpty(recBillIds)){
								splitSubBills.addAll(recBillIds);

							}
							if(EmptyUtil.isNoEmpty(payBillIds)){
								splitSubBills.addAll(payBillIds);
							}
							DynamicObject[] targetBills = TmcDataServiceHelper.load(
									"cdm_receivablebill",
									"billno,rptype,billpool,locksourcebilltype,locksourcebillid,draftbillstatus,"
											+ "lockedamount,claimnoticebillno,supperbillid",
									new QFilter[] { new QFilter("id", "in", splitSubBills) });
							if (EmptyUtil.isNoEmpty(targetBills)) {
								// 非等分拆分时判断拆分后的子票是否被出纳单据使用
								if (!isEqualSplit) {
									// For a non-equal split, a sub-bill used by a cashier bill
									// ends all further checks of this trade bill. This continue
									// belongs to the outer batch loop.
									String quoteByCasStr = LockDraftHelper.draftIsQuoteCasBill(splitSubBills,
											tradeBill.getDynamicObject("company").getLong("id"), tradebillId);

									if (EmptyUtil.isNoEmpty(quoteByCasStr)) {
										addErrorMessage(data,
												String.format(ResManager.loadKDString("拆分后的子票被 %s 使用，不能“取消完成”。",
														"TrdBillCancelDrawValidator_12_1", "tmc-cdm-business",
														new Object[0]), quoteByCasStr));
										continue;
									}
								}
								// Every sub-bill is checked, and each rule adds its own error
								// without stopping the loop.
								for (DynamicObject targetBill : targetBills) {
									// 判断是否已登记
									String draftbillstatus = targetBill.getString("draftbillstatus");
									BigDecimal lockedAmount = targetBill.getBigDecimal("lockedamount");
									String draftBillno = targetBill.getString("billno");
									if (EmptyUtil.isNoEmpty(lockedAmount)
											&& BigDecimal.ZERO.compareTo(lockedAmount) != 0) {
										addErrorMessage(data,
												String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消完成",
														"TradeBillDrawBillValidator_7", "tmc-cdm-business",
														new Object[0]), draftBillno));
									}
									if (!"registered".equals(draftbillstatus)) {
										// A non-registered sub-bill is allowed only when the bill
										// was generated by split and the sub's status equals the
										// one DraftHelper.tradeTypeStatus derives from
										// euqaldifferetype.
										boolean isgenbysplit = tradeBill.getBoolean("isgenbysplit");
										String euqaldifferetype = tradeBill.getString("euqaldifferetype");
										String tradeTypeStatus = DraftHelper.tradeTypeStatus(euqaldifferetype);
										boolean isEqualStatus = draftbillstatus.equals(tradeTypeStatus);
										if (!isgenbysplit || !isEqualStatus) {
											addErrorMessage(data,
													ResManager.loadKDString("拆分后的票据状态不是已登记，不能取消完成",
															"TrdBillCancelDrawValidator_4", "tmc-cdm-business",
															new Object[0]));
										}

									}
									// The lock source type tells who holds the sub-bill: cashier
									// bills (any "cas_" prefix), another trade bill, or a payment
									// schedule.
									String lockBillTypeStr = targetBill.getString("locksourcebilltype");
									if (EmptyUtil.isNoEmpty(lockBillTypeStr)) {
										if (lockBillTypeStr.startsWith("cas_")) {
											addErrorMessage(data, ResManager.loadKDString(
													"拆分后的票据已被出纳单据使用，不能取消完成", "TrdBillCancelDrawValidator_5",
													"tmc-cdm-business", new Object[0]));
										}
										if (lockBillTypeStr.equals("cdm_drafttradebill")) {
											addErrorMessage(data, ResManager.loadKDString(
													"拆分后的票据已被票据业务处理单据使用，不能取消完成",
													"TrdBillCancelDrawValidator_6", "tmc-cdm-business",
													new Object[0]));
										}
										if (lockBillTypeStr.equals("psd_schedulebill")) {
											addErrorMessage(data, ResManager.loadKDString(
													"拆分后的票据已被付款排程单据使用，不能取消完成",
													"TrdBillCancelDrawValidator_8", "tmc-cdm-business",
													new Object[0]));
										}

									}
									// 【票据池】
									if (("receivebill".equals(targetBill.getString("rptype"))
											&& EmptyUtil.isNoEmpty(targetBill.getString("billpool")))) {
										addErrorMessage(data,
												ResManager.loadKDString("拆分后的票据已加入票据池，不能取消完成",
														"TrdBillCancelDrawValidator_7", "tmc-cdm-business",
														new Object[0]));
									}
									// 【通知认领】
									if (!isEqualSplit) {
										// For non-equal splits, the sub-bill's parent is looked up
										// by supperbillid in the entry drafts loaded by
										// getTradeDraftMap, so the parent is expected to be one of
										// this bill's entries.
										long supperbillid = targetBill.getLong("supperbillid");
										DynamicObject supperDy = tradeDraftIdAndDyMap.get(supperbillid);
										String claimnoticebillnoSup = supperDy.getString("claimnoticebillno");
										String claimnoticebillnoSub = targetBill.getString("claimnoticebillno");
										if (!claimnoticebillnoSub.equals(claimnoticebillnoSup)) {
											addErrorMessage(data,
													String.format(
															ResManager.loadKDString("已选票据 %s 等分化拆分后单据已经重新发生通知认领，不能取消完成",
																	"TradeBillDrawBillValidator_9_2",
																	"tmc-cdm-business", new Object[0]),
															draftBillno));
										}
									}
								}
								// 拆分后的票据是否已经发生过新的业务
								DynamicObject[] occOtherDedalBills = TmcDataServiceHelper.load(
										"cdm_drafttradebill",
										"billno,tradetype",
										new QFilter[] {
												new QFilter("entrys.draftbill", "in", splitSubBills.toArray(new Object[0])),
												new QFilter("id", "not in", tradeBill.getPkValue()) });
								// Any other trade bill whose entries use one of the sub-bills,
								// excluding this bill, blocks the cancel.
								if (!EmptyUtil.isEmpty(occOtherDedalBills)) {
									addErrorMessage(data, ResManager.loadKDString("拆分后的票据已发生新业务，不允许反审核。",
											"CdmBizResource_35_1", "tmc-cdm-common", new Object[0]));

								}
							}

						}
					}

					// 判断发生票据是否已经发生票据的新业务
					DynamicObject[] occDraftsBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billno",
							new QFilter[] { new QFilter("entrys.draftbill", "in", draftBillIdSet.toArray(new Object[0])),
									new QFilter("id", "not in", tradeBill.getPkValue()),
									new QFilter("billstatus", "not in", new String[] { "C", "S" }) });
					// Other trade bills on the same drafts, except this one, block the cancel
					// unless they are in status "C" or "S".
					if (!EmptyUtil.isEmpty(occDraftsBills)) {
						if(isDrawFail) {
							addErrorMessage(data, ResManager.loadKDString("票据已发生新业务，不允许取消失败", "TrdBillCancelDrawValidator_8_2",
									"tmc-cdm-business", new Object[0]));
						}else {
							addErrorMessage(data,
									cdmBizResource.getTipNewBizHappen());
						}
						
					}
					// 抵扣押金的解付需判断下游单据状态
					if (isPayOff && isDeductPosit) {
						// Read only when botpMap holds this key. A live fbd_suretyreleasebill
						// downstream, not in status "A", blocks undoing a deposit-deducting
						// payoff.
						HashSet<Long> fbd_suretyreleasebill = botpMap.get("fbd_suretyreleasebill");
						if (EmptyUtil.isNoEmpty(fbd_suretyreleasebill)) {
							QFilter qFilterStatus = new QFilter("billstatus", "!=", "A");
							QFilter qFilterId = new QFilter("id", "in", fbd_suretyreleasebill);
							DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fbd_suretyreleasebill",
									"billstatus", new QFilter[] { qFilterStatus, qFilterId });

							if (EmptyUtil.isNoEmpty(dynamicObjects)) {
								addErrorMessage(data,
										ResManager.loadKDString("存在下游单据不能取消完成", "TrdBillCancelDrawValidator_7_1",
												"tmc-cdm-business", new Object[0]));
							}
						}
					}

					// Trusteeship drafts must all still be "collocated". Only then is a later
					// retrieve trade bill looked for.
					if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeTypeStr)) {
						DynamicObjectCollection recBillSet = QueryServiceHelper.query("cdm_receivablebill", "id",
								new QFilter[] { new QFilter("id", "in", draftBillIdSet),
										new QFilter("draftbillstatus", "!=", "collocated") });
						// 所选票据是不是已托管状态的
						if (EmptyUtil.isNoEmpty(recBillSet)) {
							addErrorMessage(data, ResManager.loadKDString("选票据不是已托管状态，不能取消完成。",
									"TrdBillCancelDrawValidator_2_5", "tmc-cdm-business", new Object[0]));
						} else {
							// The draft id set covers only this bill's entries. Only retrieve
							// bills created after this bill's createtime count.
							DynamicObjectCollection retrieveColl = getReleatedTradeBill(tradeBill, draftBillIdSet, "retrieve");
							if(EmptyUtil.isNoEmpty(retrieveColl)) {
								addErrorMessage(data, ResManager.loadKDString("所选票据存在后续的托管取回业务处理单，不能取消完成。",
										"TrdBillCancelDrawValidator_2_6", "tmc-cdm-business", new Object[0]));
							}
						}

					}
					// Discount and collect bills are blocked by any downstream cas_recbill not in
					// status "A".
					if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr) ||
							DraftTradeTypeEnum.COLLECT.getValue().equals(tradeTypeStr)){
						HashSet<Long> cas_recbillIdSet = botpMap.get("cas_recbill");
						if(EmptyUtil.isNoEmpty(cas_recbillIdSet) && cas_recbillIdSet.size() > 0){
							QFilter qFilterStatus = new QFilter("billstatus", "!=", "A");
							QFilter qFilterId = new QFilter("id", "in", cas_recbillIdSet);
							DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cas_recbill",
									"billstatus", new QFilter[] { qFilterStatus, qFilterId });
							if(EmptyUtil.isNoEmpty(dynamicObjects)){
								if(isDrawFail) {
									addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游收款处理不能取消失败。",
											"TrdBillCancelDrawValidator_7_3", "tmc-cdm-business", new Object[0]));

								}else {
									addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游收款处理不能取消完成。",
											"TrdBillCancelDrawValidator_7_2", "tmc-cdm-business", new Object[0]));

								}

							}
						}
					}


					// 判断票据质押状态是否已质押
					boolean isPledge = DraftTradeTypeEnum.PLEDGE.getValue()
							.equals(tradeBill.getString("tradetype"));
					// billdSet is filled by getDraftBillStatus in the pledge check below, then
					// reused for the rlspledge lookup further down. That order has to be kept.
					Set<Long> billdSet = new HashSet<>(8);
					if (isPledge) {
						String draftStatusStr = "pledged";
						if(isDrawFail) {
							draftStatusStr = "registered";
						}						
						// The expected status is "pledged" for a completion and "registered" for a
						// failure, and every entry, or its split sub-bill, must match it.
						int rlspledgeCount = getDraftBillStatus(entrys, draftStatusStr, billdSet);
						if (rlspledgeCount != entrys.size()) {
							addErrorMessage(data, ResManager.loadKDString("票据状态不正确，不能取消完成",
									"TrdBillCancelDrawValidator_9_1", "tmc-cdm-business", new Object[0]));
						}

					}
					
					// Cancelling a failure stops here. The duplicate-number, release-pledge and
					// later release-pledge checks below apply only to completions.
					if(isDrawFail) {
						continue;
					}
					
					// Applies only to endorse bills. It adds errors when a registered receivable
					// draft with the same number would clash with the draft restored by the
					// cancel.
					checkSameDraftBillNo(data);

					boolean isRlspledge = DraftTradeTypeEnum.RLSPLEDGE.getValue()
							.equals(tradeBill.getString("tradetype"));

					if (isRlspledge) {
						// Release-pledge bills need every entry's draft back in "registered"
						// status. This reads the draft embedded in the entry, not a fresh query.
						long registerCount = entrys.stream()
								.filter(item -> DraftBillStatusEnum.REGISTERED.getValue()
										.equals(item.getDynamicObject("draftbill").getString("draftbillstatus")))
								.count();
						if (registerCount != entrys.size()) {
							addErrorMessage(data, ResManager.loadKDString("票据状态不正确，不能取消完成",
									"TrdBillCancelDrawValidator_9_1", "tmc-cdm-business", new Object[0]));
						}
					}

					// 是否有下游质押解除单据生成
					if (isPledge) {
						// Uses the ids gathered by the earlier getDraftBillStatus call, including
						// split sub-bills, to find release-pledge trade bills created after this
						// one.
						DynamicObjectCollection pledgebillArr = getReleatedTradeBill(tradeBill, billdSet, "rlspledge");
						if (EmptyUtil.isNoEmpty(pledgebillArr)) {
							addErrorMessage(data, ResManager.loadKDString("所选票据存在后续的质押解除业务处理单，不能取消完成。",
									"TrdBillCancelDrawValidator_2_4", "tmc-cdm-business", new Object[0]));
						}
					}
					// Ends the deep block, so the clear below runs only for bills that skipped it.
					continue;
				}
				// Empties the skip set so the next bill starts clean. Without this, one flagged
				// bill would suppress the deep checks for every bill after it.
				needSkpiSet.clear();
			}

		} catch (Exception e) {
			// Logs and rethrows, so one failing query aborts the whole validation. The finally
			// block still records the locks already taken.
			logger.error("TradeBillDrawBillValidator has error", e);
			throw e;
		} finally {
			// Runs even when validation throws, so locks taken by lockByBillId are always reported
			// back through the shared list.
			if (EmptyUtil.isNoEmpty(succLockSet)) {
				logger.info("will add succLockSet");
				successLockDraftIdList.addAll(succLockSet);
			}
		}

	}

	/**
	 * 获取所有的等分化的流水ID,判断这部分流水ID所生成的子票状态是否和分组的一致,主要是针对出现多个不同状态的分组的处理
	 * 
	 * @param entrys
	 * @param draftStatus
	 * @param billdSet
	 * @return 状态符合的票据数量
	 */
	private int getDraftBillStatus(DynamicObjectCollection entrys, String draftStatus, Set<Long> billdSet) {
		// Entries marked isneedsplit contribute through their bill log instead of directly.
		// Example: with 3 entries, one of which needs a split and has a log with issplit true, the
		// set ends with 2 draft ids plus 1 sub-bill id. The result is 3 only if all three have the
		// wanted status.
		int rlspledgeCount = 0;
		Set<Long> billLogIdSet = new HashSet<>(8);
		for (DynamicObject entry : entrys) {
			boolean isneedsplit = entry.getBoolean("isneedsplit");
			// The log's splitedsubbillid stands in for the draft. A log not marked issplit adds
			// nothing, so that entry can never be counted.
			if (isneedsplit) {
				long billlogid = entry.getLong("billlogid");
				billLogIdSet.add(billlogid);
				continue;
			}
			long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
			billdSet.add(draftBillId);
		}
		// billdSet is also an output: callers reuse the ids collected here afterwards.
		if (EmptyUtil.isNoEmpty(billLogIdSet)) {
			DynamicObjectCollection billlogColl = QueryServiceHelper.query("cdm_draftbill_log", "id,issplit,splitedsubbillid",
					new QFilter[] { new QFilter("id", "in", billLogIdSet) });
			Set<Long> subBillIdSet = billlogColl.stream().filter(item -> item.getBoolean("issplit"))
					.map(item -> item.getLong("splitedsubbillid")).collect(Collectors.toSet());
			if (EmptyUtil.isNoEmpty(subBillIdSet)) {
				billdSet.addAll(subBillIdSet);
			}
		}
		// Counts only the drafts already in the wanted status. Callers compare the count with the
		// entry count, so a missing or mismatched draft shows up as a shortfall.
		DynamicObjectCollection peldgeColl = QueryServiceHelper.query("cdm_draftbillf7", "id",
				new QFilter[] { new QFilter("id", "in", billdSet),
						new QFilter("draftbillstatus", "=", draftStatus) });
		if (EmptyUtil.isNoEmpty(peldgeColl)) {
			rlspledgeCount = peldgeColl.size();
		}
		return rlspledgeCount;
	}

	/**
	 * 查询所选票据在当前单据之后创建的指定交易类型的业务处理单
	 * 
	 * @param tradeBill
	 * @param billdSet
	 * @param tradeTypeStr
	 */
	private DynamicObjectCollection getReleatedTradeBill(DynamicObject tradeBill, Set<Long> billdSet,
			String tradeTypeStr) {

		// Excludes trade bills in status "S" and keeps only those created strictly after the given
		// bill, so earlier or same-time bills are ignored.
		QFilter qFilter1 = new QFilter("entrys.draftbill", "in", billdSet);
		QFilter qFilter2 = new QFilter("tradetype", "=", tradeTypeStr);
		QFilter qFilter3 = new QFilter("billstatus", "!=", "S");
		QFilter qFilter4 = new QFilter("createtime", ">", tradeBill.getDate("createtime"));

		DynamicObjectCollection pledgebillArr = QueryServiceHelper.query("cdm_drafttradebill", "id",
				new QFilter[] { qFilter1, qFilter2, qFilter3, qFilter4 });
		return pledgebillArr;
	}

	/**
	 * Loads fresh draft rows for the bill's entries, keyed by id. The deep entry loop and the
	 * split claim-notice check read subbillstartflag, draftbillstatus and claimnoticebillno from
	 * this map.
	 */
	private Map<Long, DynamicObject> getTradeDraftMap(DynamicObjectCollection entrys) {
		Set<Long> draftIdSet = new HashSet<>(16);
		for (DynamicObject entry : entrys) {
			DynamicObject draftbill = entry.getDynamicObject("draftbill");
			long draftBillId = draftbill.getLong("id");
			draftIdSet.add(draftBillId);
		}

		DynamicObjectCollection draftsColl = QueryServiceHelper.query(
				"cdm_draftbillf7", "id,billno,subbillstartflag,draftbillstatus,claimnoticebillno",
				new QFilter[] { new QFilter("id", "in", draftIdSet) });
		// Each draft id appears once in the query filter, so the rows come keyed without merge
		// handling.
		Map<Long, DynamicObject> tradeDraftIdAndDyMap = draftsColl.stream()
				.collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
		return tradeDraftIdAndDyMap;
	}

	/**
	 * Only endorse bills are checked. Each entry's draft is loaded with its full cdm_draftbillf7
	 * data so the per-draft check can read company, type, range and drawer bank.
	 */
	private void checkSameDraftBillNo(ExtendedDataEntity data) {
		DynamicObject tradeBill = data.getDataEntity();
		boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeBill.getString("tradetype"));
		if (isEndorse) {
			DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
			List<Long> draftBillIdList = (List) entrys.stream()
					.map(item -> item.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
			DynamicObject[] draftBills = TmcDataServiceHelper.load(draftBillIdList.toArray(),
					EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
			// On duplicate ids the first loaded object is kept.
			HashMap<Long, DynamicObject> draftBillMap = (HashMap) Arrays.stream(draftBills)
					.collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (first, second) -> {
						return first;
					}, HashMap::new));
			for (DynamicObject entry : entrys) {
				long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
				DynamicObject draftBill = draftBillMap.get(draftBillId);
				checkSameDraftBillNo(draftBill, data);
			}
		}
	}

	/**
	 * Looks for registered receivable drafts, from sources other than trade bills, that share this
	 * draft's number and a compatible settlement type. It reports a clash under the rules below.
	 */
	private void checkSameDraftBillNo(DynamicObject draftBill, ExtendedDataEntity data) {
		CdmBizResource cdmBizResource = new CdmBizResource();
		DynamicObject tradeBill = data.getDataEntity();
		tradeBill.getString("id");
		String appId = AppMetadataCache.getAppInfo("cdm").getId();
		// Reads the app parameter "ignorejudgere" for the draft's company. If its value contains
		// "rec", every duplicate check in this method is turned off.
		String ignorejudgereArr = (String) SystemParamServiceHelper.getAppParameter(appId, "08",
				draftBill.getLong("company.id"), "ignorejudgere");
		boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("rec");
		DynamicObject draftbilltypeDO = draftBill.getDynamicObject("draftbilltype");
		boolean split = draftBill.getBoolean("issplit");
		String settlementtype = draftbilltypeDO.getString("settlementtype");
		// Business and bank settlement types are the only ones treated as splittable, and they are
		// matched against each other as one group.
		boolean isSupportSplit = settlementtype.equals(SettleMentTypeEnum.BUSINESS.getValue())
				|| settlementtype.equals(SettleMentTypeEnum.BANK.getValue());
		String subBillRange = draftBill.getString("subbillrange");
		String draftBillNo = draftBill.getString("draftbillno");
		DynamicObject drawerBankObj = draftBill.getDynamicObject("drawerbank");
		logger.info("drawerBankObj is null:" + EmptyUtil.isEmpty(drawerBankObj));
		// Without a drawer bank no duplicate check runs at all.
		if (EmptyUtil.isEmpty(drawerBankObj)) {
			return;
		}
		QFilter filters = new QFilter("draftbillno", "=", draftBillNo);
		// 商票、银票视为同一类，其余票据类型需完全相同
		if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementtype)
				|| SettleMentTypeEnum.BANK.getValue().equals(settlementtype)) {
			String[] types = { SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue() };
			filters.and(new QFilter("draftbilltype.settlementtype", "in", types));
		} else {
			filters.and(new QFilter("draftbilltype.settlementtype", "=", settlementtype));
		}

		// Candidates must be registered receivables, not in bill status "H", not this draft, and
		// not sourced from a trade bill.
		filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
		filters.and(new QFilter("billstatus", "!=", "H"));
		filters.and(new QFilter("id", "!=", draftBill.getPkValue()));
		filters.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
		filters.and(new QFilter("sourcebilltype", "!=", "cdm_drafttradebill"));
		DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_receivablebill",
				"id,issplit,drawerbank,subbillrange", new QFilter[] { filters });
		// Non-splittable types clash on any match. Splittable types clash on any match when this
		// draft is not split, or when some match is not split.
		if (needJudgeRep && !isSupportSplit && bills.length > 0) {
			logger.info("bills size is:" + bills.length);
			addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
		}
		if (needJudgeRep && isSupportSplit && !split && bills.length > 0) {
			logger.info("isSupportSplit bills size is:" + bills.length);
			addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
		}
		boolean isExistNoSplit = false;
		for (DynamicObject dynamicObject : bills) {
			boolean isSplitDb = dynamicObject.getBoolean("issplit");
			if (!isSplitDb) {
				isExistNoSplit = true;
				break;
			}
		}
		if (needJudgeRep && isSupportSplit && split && isExistNoSplit) {
			logger.info("isExistNoSplit bills");
			addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
		}
		// 可拆分票据：按拆分子票区间是否重叠及出票银行（或其银行类别）是否一致判重
		if (needJudgeRep && isSupportSplit && split
				&& StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
			// A range such as "1-500" gives startFlag 1 and endFlag 500. Both sides must parse as
			// numbers.
			Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
			Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
			// Among the split matches, a clash needs both an overlapping sub-bill range and the
			// same drawer bank, judged by bank category where one is found.
			for (DynamicObject bill : bills) {
				DynamicObject[] finOrgInfoBills = BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate", new QFilter[] { new QFilter("bebank", "=", drawerBankObj.getPkValue()) });
				String subBillRangeFrombase = bill.getString("subbillrange");
				boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
				logger.info("isSameSubBillRange is:" + isSameSubBillRange);
				// With no financial-institution record for the drawer bank, the banks count as the
				// same when the match's bank number starts with the first three characters of
				// ours. For example, "1021234" gives the prefix "102", and a number shorter than
				// three characters is used whole.
				if (finOrgInfoBills.length == 0) {
					String number = drawerBankObj.getString("number");
					number = number.substring(0, Math.min(number.length(), 3));
					DynamicObject billdrawerbank = bill.getDynamicObject("drawerbank");
					if ((null != billdrawerbank && null != billdrawerbank.getString("number")
							&& billdrawerbank.getString("number").startsWith(number)) && isSameSubBillRange) {
						logger.info("billdrawerbank number is:" + billdrawerbank.getString("number") + ",number:" + number);
						addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
					}
				} else {
					DynamicObject bankCate = finOrgInfoBills[0].getDynamicObject("bank_cate");
					// 源票据 是否由申请付款单等额拆分形成
					boolean isEqualBill = draftBill.getBoolean("isfromequalspilt") && draftBill.getBoolean("isequalbill");
					if (!EmptyUtil.isEmpty(bankCate) && !isEqualBill) {
						Long id = bankCate.getLong("id");
						DynamicObject drawerBankDo = bill.getDynamicObject("drawerbank");
						if(drawerBankDo != null) {
							// The matching draft's bank category is looked up the same way. If no
							// record or category is found, no clash is reported for that match.
							DynamicObject[] finOrgInfoBillDos = BusinessDataServiceHelper.load("bd_finorginfo", "id,bank_cate", new QFilter[] { new QFilter("bebank", "=", drawerBankDo.getPkValue()) });
							DynamicObject bankCateDo = null;
							if(finOrgInfoBillDos != null && finOrgInfoBillDos.length > 0) {
								bankCateDo = finOrgInfoBillDos[0].getDynamicObject("bank_cate");
							}	
							if(bankCateDo != null) {
								Long idDo = bankCateDo.getLong("id");
								if (id.compareTo(idDo) == 0 && isSameSubBillRange) {
									logger.info("idDo is:"+id);
									addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 判断两个区间是否存在交集
	 * @param subBillRangeDb 被比较
	 * @param startFlag 开始区间
	 * @param endFlag 结束区间
	 * @return boolean true 存在 或 false 不存在
	 */
	private boolean isRepeatDraftBillNo(String subBillRangeDb, Long startFlag, Long endFlag) {
		// A missing or dash-free stored range counts as no overlap.
		if (!StringUtils.isEmpty(subBillRangeDb) && subBillRangeDb.contains("-")) {
			Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
			Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
			// Overlap holds if our start or end falls inside the stored range, or if ours covers
			// it entirely. Example: 50-150 against stored 1-100 is true because 50 lies in 1..100.
			// Example: 101-200 against 1-100 is false.
			boolean isRepeat = (startFlag >= startFlagDb && startFlag <= endFlagDb)
					|| (endFlag >= startFlagDb && endFlag <= endFlagDb)
					|| (startFlag <= startFlagDb && endFlag >= endFlagDb);
			return isRepeat;
		}
		return false;
	}

	/**
	 * 判断下游业务处理单是否全部作废，其他单据类型视为全部作废
	 * @param entityNumber
	 * @param targetBills 下游目标单据
	 * @return boolean
	 */
	private boolean isAllDiscardBill(String entityNumber, DynamicObject[] targetBills) {
		// Other entity types always return true, so the caller's rule lets them through. For trade
		// bills, any target not in the discard status makes this false.
		boolean isAllDiscard = true;
		// The caller has already filtered out saved bills, so only non-saved, non-discarded trade
		// bills make the result false.
		if ("cdm_drafttradebill".equals(entityNumber)) {
			List<DynamicObject> billstatusDys = Arrays.stream(targetBills)
					.filter(item -> !BillStatusEnum.DISCARD.getValue().equals(item.getString("billstatus")))
					.collect(Collectors.toList());
			if (EmptyUtil.isNoEmpty(billstatusDys)) {
				isAllDiscard = false;
			}
		}
		logger.info("isAllDiscard is:" + isAllDiscard);
		return isAllDiscard;
	}
}
