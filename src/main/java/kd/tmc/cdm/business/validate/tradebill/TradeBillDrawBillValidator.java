/*
 * Checks a batch of trade processing bills before they are confirmed complete or, when the
 * operation variable isdrawfail is "y", confirmed failed. If a draft appears more than once
 * anywhere in the batch, an exception aborts the whole batch. Otherwise the current transaction
 * status of every referenced draft is loaded in one query, and the bills are locked through
 * TradeBillHelper.lockByBillId. Each bill then collects error messages from a lock check, an
 * electronic-draft handling check, and the status and amount rules of the chosen mode. In a
 * finally block, the ids the helper reports as locked are appended to the list handed to the
 * constructor.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单确认完成、确认失败的校验
 *
 */
public class TradeBillDrawBillValidator extends AbstractTmcBizOppValidator {

	private static final Log logger = LogFactory.getLog(TradeBillDrawBillValidator.class);

	public static final String BILLTYPE = "draw";

	/**
	 * Overwritten by the constructor, so ids added in validate go into the list the caller passed
	 * in, not into this initial instance.
	 */
	private List<String> successLockDraftIdList = new ArrayList<>(8);

	/**
	 * lockDraftIdList is kept by reference; validate appends the successfully locked ids to it.
	 */
	public TradeBillDrawBillValidator(List<String> lockDraftIdList){
		super();
		successLockDraftIdList = lockDraftIdList;
	}

	@Override
	public List<String> getSelector(){
		List<String> selector = super.getSelector();
		selector.add("draftbilltranstatus");
		selector.add("electag");
		selector.add("entrys");
		selector.add("isrejectrefund");
		selector.add("billstatus");
		selector.add("deposit");
		selector.add("depositdeduct");
		selector.add("deposit");
		selector.add("depositamount");
		selector.add("deductamount");
		selector.add("tradetype");
		selector.add("amount");
		selector.add("billno");
		selector.add("isrepay");
		selector.add("drafttype");
		selector.add("isequalsplit");
		selector.add("isdrawfail");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		Set<String> succLockSet = new HashSet<>(8);
		Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);
		Map<String, String> variables = getOption().getVariables();
		String isdrawfail = variables.get("isdrawfail");
		// Only the exact value "y" selects confirm-failure mode; a missing variable or any other
		// value means confirm complete.
		boolean isDrawFail = "y".equals(isdrawfail);
		try {
			// 该批次下所有票据ID集合（用于校验明细中不能出现同一张票据的多条处理记录）
			Set<Long> draftAllBillIdSet = new HashSet<>(8);
			List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
			// This first pass covers every bill before any lock is taken, so a duplicate draft
			// fails the batch with nothing locked.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject data = dataEntity.getDataEntity();
				tradeBillDyList.add(data);
				String billno = data.getString("billno");
				logger.info("TradeBillDrawBillValidator validate billno is" + billno);
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
				// 校验明细中不能出现同一张票据的多条处理记录
				for (DynamicObject entry : entrys) {
					DynamicObject draftbill = entry.getDynamicObject("draftbill");
					long draftBillId = draftbill.getLong("id");
					String draftBillno = draftbill.getString("billno");
					// A draft shared by two bills, or by two entries of one bill, throws instead
					// of adding a per-bill error. For example, if bill A and bill B both hold
					// draft 101, the check stops at B's entry and the message names B's bill
					// number and the draft number.
					if (draftAllBillIdSet.contains(draftBillId)) {
						throw new KDBizException(String.format(ResManager.loadKDString("%1$s同一批次的业务处理单确认完成时不能包含同一张票据%2$s。", "TradeBillDrawBillValidator_4", "tmc-cdm-business", new Object[0]), billno, draftBillno));
					}
					draftAllBillIdSet.add(draftBillId);
				}
			}

			Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);
			// One query by id set loads the draft records; the map supplies the stored
			// draftbilltranstatus used by the electronic check below instead of the value on the
			// entry.
			DynamicObject[] draftBillArr = TmcDataServiceHelper.load("cdm_draftbillf7", "id,draftbilltranstatus", new QFilter[]{new QFilter("id", "in", draftAllBillIdSet)});
			for (DynamicObject draftBill : draftBillArr) {
				draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
			}

			//加锁
			Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]), BILLTYPE);
			// These replace the empty sets created above, so the finally block only reports ids
			// once the lock call has returned.
			succLockSet = resultMap.get("succLockSet");
			notNeedDealTradeBIllSet = resultMap.get("notNeedDealTradeBIllSet");
			// 存在电票处理中票据的业务处理单
			Set<String> needSkpiSet = new HashSet<>(8);
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject data = dataEntity.getDataEntity();
				String billno = data.getString("billno");
				String draftTradeBillId = data.getString("id");
				// A bill in this set gets a single error and skips every other check in this loop.
				if (notNeedDealTradeBIllSet.contains(draftTradeBillId)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试", "TradeBillDrawBillValidator_5", "tmc-cdm-business", new Object[0]));
					continue;
				}
				DynamicObject drafttype = data.getDynamicObject("drafttype");
				logger.info("TradeBillDrawBillValidator validate billno is" + billno);
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
				// 校验电票是否处于电票处理中
				for (DynamicObject entry : entrys) {
					DynamicObject draftbill = entry.getDynamicObject("draftbill");
					long draftBillId = draftbill.getLong("id");
					// The medium comes from the bill's draft type, so for one bill either all
					// entries are checked against the draft status or none are.
					String billmedium = drafttype.getString("billmedium");
					if (BillMediumEnum.ELECTRIC.getValue().equals(billmedium)) {
						DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
						String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
						String draftBillno = draftbill.getString("billno");
						boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
						if (isHandling) {
							addErrorMessage(dataEntity, String.format(ResManager.loadKDString("业务处理单对应的票据%s状态为电票处理中，不能提交确认完成。", "TradeBillDrawBillValidator_0_1_4", "tmc-cdm-business", new Object[0]), draftBillno));
							// Used as a per-bill flag: adding the bill id marks that at least one
							// entry was in handling status.
							needSkpiSet.add(draftTradeBillId);
						}
					}

				}
				// A marked bill skips the audit, mode and amount checks, and the set is emptied
				// for the next bill. For example, a bill with two electronic drafts, one in
				// handling, gets one handling error and nothing else.
				if (EmptyUtil.isNoEmpty(needSkpiSet)) {
					needSkpiSet.clear();
				}else{
					String draftBillTranStatus = data.getString("draftbilltranstatus");
					String billStatus = data.getString("billstatus");
					// Applies in both modes; only the message differs.
					if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
						if(isDrawFail){
							addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为已审核才可以确认失败。", "TradeBillDrawBillValidator_7_1", "tmc-cdm-business", new Object[0]));
						}else{
							addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核才可确认完成。", "TradeBillDrawBillValidator_6", "tmc-cdm-business", new Object[0]));
						}
					}
					// Confirm-failure rules: each failed rule adds its own message, so one bill
					// may collect several.
					if(isDrawFail){
						Object draftTranstatus = data.getString("draftbilltranstatus");
						boolean isHasDrawfail = data.getBoolean("isdrawfail");
						String tradeType= data.getString("tradetype");
						String source = data.getString("source");
						long sourceBillId = data.getLong("sourcebillid");
						// The header transaction status must be empty for confirm failure.
						if(EmptyUtil.isNoEmpty(draftTranstatus)){

							addErrorMessage(dataEntity,ResManager.loadKDString("票据交易状态为空才允许确认失败。", "TradeBillDrawBillValidator_8_1", "tmc-cdm-business", new Object[0]));
						}
						if(isHasDrawfail){
							addErrorMessage(dataEntity,ResManager.loadKDString("业务处理单已经确认失败，不能重复确认失败。", "TradeBillDrawBillValidator_8_2", "tmc-cdm-business", new Object[0]));
						}
						// Any trade type other than endorse, pledge or discount is rejected,
						// payoff for example.
						if (!"endorse".equals(tradeType) && !"pledge".equals(tradeType) && !"discount".equals(tradeType)) {
							addErrorMessage(dataEntity,ResManager.loadKDString("只有背书，贴现，质押业务支持确认失败。", "TradeBillDrawBillValidator_8_3", "tmc-cdm-business", new Object[0]));
						}
						// For bills sourced from cas with a source bill id, the payment bill is
						// queried, and status code D records the already-paid error.
						if("cas".equalsIgnoreCase(source) && EmptyUtil.isNoEmpty(sourceBillId)){
							DynamicObject casPayBill = QueryServiceHelper.queryOne("cas_paybill", "id,billstatus", new QFilter[]{new QFilter("id", "=",sourceBillId)});
							String billstatus = casPayBill.getString("billstatus");
							if ("D".equals(billstatus)){
								addErrorMessage(dataEntity,ResManager.loadKDString("上游付款单已经付款，不能确认失败。", "TradeBillDrawBillValidator_8_4_2", "tmc-cdm-business", new Object[0]));

							}
						}

						// Bills from draft allocation with a source bill id are rejected whatever
						// their status.
						if("cdm-draftallocate".equalsIgnoreCase(source) && EmptyUtil.isNoEmpty(sourceBillId)){
							addErrorMessage(dataEntity,ResManager.loadKDString("调度生成的背书业务处理单，不能确认失败。", "TradeBillDrawBillValidator_8_4_3", "tmc-cdm-business", new Object[0]));
						}

					}else{
						// Confirm complete is refused once a bill carries the failure flag.
						boolean isHasDrawfail = data.getBoolean("isdrawfail");
						if(isHasDrawfail){
							addErrorMessage(dataEntity,ResManager.loadKDString("业务处理单已经确认失败，不能确认完成。", "TradeBillDrawBillValidator_8_4_1", "tmc-cdm-business", new Object[0]));
						}
					}

					if(!isDrawFail){

						// For payoff, the enabled deduction and deposit amounts are summed and
						// compared with amount. With amount 100, deductamount 60 and depositamount
						// 50 and both flags set, the sum is 110, which exceeds 100 and records the
						// error; with deposit off, 60 passes.
						if("payoff".equalsIgnoreCase(data.getString("tradetype"))){
							boolean depositdeduct = data.getBoolean("depositdeduct");
							boolean deposit = data.getBoolean("deposit");
							BigDecimal totalAmount = BigDecimal.ZERO;

							if(depositdeduct){
								BigDecimal deductamount = data.getBigDecimal("deductamount");
								totalAmount = totalAmount.add(deductamount);
							}
							if(deposit){
								BigDecimal depositamount = data.getBigDecimal("depositamount");
								totalAmount = totalAmount.add(depositamount);
							}
							BigDecimal amount = data.getBigDecimal("amount");
							if(totalAmount.compareTo(amount) > 0 ){
								addErrorMessage(dataEntity, ResManager.loadKDString("解付业务的合计金额不能小于划扣保证金金额与抵扣保证金金额之和", "TradeBillDrawBillValidator_0_1", "tmc-cdm-business", new Object[0]));

							}
						}

						// Electronic bills are judged per entry, others by the header transaction
						// status.
						if (data.getBoolean("electag")) {
							// 电子票据
							DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
							for (DynamicObject entry : entryList) {
								String tranStatus = entry.getString("transtatus");
								// An entry with empty, pending or handling status records one
								// error and stops the scan, so several such entries still give a
								// single message.
								if (EmptyUtil.isEmpty(tranStatus) || DraftTranStatusEnum.PENDING.getValue().equals(tranStatus)
										|| DraftTranStatusEnum.HANDLEING.getValue().equals(tranStatus)) {
									addErrorMessage(dataEntity, ResManager.loadKDString("存在处理中的分录, 不允许确认完成", "TradeBillDrawBillValidator_1", "tmc-cdm-business", new Object[0]));
									break;
								}
							}

						} else {
							// Empty or failing status passes; any other value records the error.
							if (StringUtils.isEmpty(draftBillTranStatus) || DraftTranStatusEnum.FAILING.getValue().equals(draftBillTranStatus)) {

							} else {
								addErrorMessage(dataEntity, ResManager.loadKDString("票据交易状态为空或交易失败才允许确认完成", "TradeBillDrawBillValidator_0", "tmc-cdm-business", new Object[0]));
							}
						}

					}


				}
			}
		} catch (Exception e) {
			// Logged and rethrown, so the duplicate-draft exception still reaches the caller.
			logger.error("TradeBillDrawBillValidator has error", e);
			throw e;
		} finally {
			// Runs even when the body throws, handing over the ids the helper locked; if the throw
			// came before locking, the set is empty and nothing is added.
			if(EmptyUtil.isNoEmpty(succLockSet)){
				logger.info("will add succLockSet");
				successLockDraftIdList.addAll(succLockSet);
			}
		}
	}

}
