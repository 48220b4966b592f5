/*
 * Marks the entries of the chosen drafts on discount application bills as invalid and releases the
 * amounts locked on their flow logs. It then recomputes each bill's amount, rough interest,
 * discount net value and, for some statuses, its credit usage. process first decodes the chosen
 * draft ids into the shared field invalidDraftIdSet, because getReleaseInfo filters entries by
 * that set. The release request is sent and its results are checked before any entry changes. All
 * bills are then saved in one call.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据贴现申请单反贴现信息无效处理：将所选票据对应分录的无效标识置为true，
 * 释放对应流水锁定金额，并重新计算申请金额、利息及授信占用
 */
public class DiscountApplInvalidService extends AbstractTmcBizOppService {
	private static Log logger  = LogFactory.getLog(DiscountApplInvalidService.class);
	//选择的反贴现的票据Id集合
	private Set<Long> invalidDraftIdSet=new HashSet<>(16);
	@Override
	public List<String> getSelector() {
		// Extends the base selector with the entry and header fields that the recalculation and
		// the lock release read.
		List<String> selector = super.getSelector();
		selector.add("entrys");
		selector.add("draftbill");
		selector.add("isinvalid");
		selector.add("amount");
		selector.add("bizdate");
		selector.add("discountdays");
		selector.add("rate");
		selector.add("interestday");
		selector.add("draftbill");
		selector.add("billamt");
		selector.add("currency");
		selector.add("roughlyinterest");
		selector.add("bankcharge");
		selector.add("entrys.billamt");
		selector.add("entrys.billlogid");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException{
		String invalidDraftId = getOperationVariable().get("invalidDraftId");
		// The chosen draft ids arrive as a JSON string under the operation variable key
		// invalidDraftId.
		invalidDraftIdSet =SerializationUtils.fromJsonString(invalidDraftId, Set.class);
		//批量释放流水锁定金额、草稿
		List<DraftLockInfo> releaseInfoList = getReleaseInfo(dataEntities);
		// Released amounts are built only from the chosen entries, and the result list goes to
		// LockDraftHelper.checkHasFail before any entry is marked, so a failed release leaves the
		// bills untouched.
		List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
		LockDraftHelper.checkHasFail(lockResultList);
		//修改贴现申请单分录的反贴现信息是否无效为true
		for (DynamicObject data : dataEntities) {
			DynamicObjectCollection entrysColl = data.getDynamicObjectCollection("entrys");
			// Sums billamt over entries that stay valid, meaning not chosen now and not already
			// invalid. For example, entries of 100, 200 and 300, with the 200 draft chosen and the
			// 300 entry already invalid, give an amount of 100.
			BigDecimal newAmount=BigDecimal.ZERO;
			for (DynamicObject entry : entrysColl) {
				long draftId=entry.getDynamicObject("draftbill").getLong("id");
				if (invalidDraftIdSet.contains(draftId)) {
					entry.set("isinvalid",true);
				}else {
					if (!entry.getBoolean("isinvalid")) {
						newAmount=newAmount.add(entry.getBigDecimal("billamt"));
					}
				}
			}
			//重新计算申请金额、粗略利息、贴现净值
			data.set("amount",newAmount);
			// Called only after amount is replaced, so any amount the helper reads from the bill
			// is the reduced one.
			BigDecimal newRoughlyInterest=DraftHelper.calRoughlyInterest(data);
			data.set("roughlyinterest",newRoughlyInterest);
			// Computed after roughlyinterest is set on the bill, so the new interest is already in
			// place when the net value is derived.
			BigDecimal newDiscAmt=DraftHelper.calDiscAmt(data);
			data.set("discamt",newDiscAmt);
			//重新计算授信占用额
			DynamicObject creditlimit=data.getDynamicObject("creditlimited");
			String billstatus=data.getString("billstatus");
			// 授信对象为空不处理,单据状态 非提交或已审核 不处理
			if(EmptyUtil.isNoEmpty(creditlimit) && (BillStatusEnum.SUBMIT.getValue().equals(billstatus) || BillStatusEnum.AUDIT.getValue().equals(billstatus))){
				BigDecimal creditamount=data.getBigDecimal("amount");
				// 根据授信id,按单据金额更新授信占用
				CreditLimitServiceHelper.updateCreditLimitUse("cdm_discount_apply", data.getLong("id"), creditamount,true);
			}
		}
		//修改
		SaveServiceHelper.save(dataEntities);
		logger.info("afterProcess is end");
	}
	/**
	 * 反贴现信息无效对应流水释放锁定金额
	 * @param dataEntities
	 * @return
	 */
	private List<DraftLockInfo> getReleaseInfo(DynamicObject[] dataEntities) {
		// The source bill type is taken from the first bill and applied to every bill, so the
		// array must be non-empty and hold a single entity type.
		String tradeBillType = dataEntities[0].getDataEntityType().getName();
		List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
		for (DynamicObject tradebill : dataEntities) {
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			long tradeBillId = tradebill.getLong("id");
			String billno = tradebill.getString("billno");
			// Each bill gets one release header, marked as a discount trade with the DELETE
			// operate type.
			draftLockInfo.setBillTrade(LogBizTypeEnum.DISCOUNT.getValue());
			draftLockInfo.setSourceBillType(tradeBillType);
			draftLockInfo.setSourceBillId(tradeBillId);
			draftLockInfo.setBizBillNo(billno);
			draftLockInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
			DynamicObjectCollection entrysColl = tradebill.getDynamicObjectCollection("entrys");
			// Keeps only the entries whose draft id is among the chosen ids.
			List<DynamicObject> entrys = entrysColl.stream().filter(e->invalidDraftIdSet.contains(e.getDynamicObject("draftbill").getLong("id"))).collect(Collectors.toList());

			// A bill with no chosen entries adds nothing to the list, so the list can be empty or
			// shorter than the array.
			if (!EmptyUtil.isEmpty(entrys)) {
				List<Long> lockDraftIds = entrys.stream()
						.map(v -> v.getDynamicObject("draftbill").getLong("id"))
						.collect(Collectors.toList());
				// If two entries share a draft id, the merge keeps the first entry's amount and
				// log id. lockDraftIds still lists that id twice, so two sub infos are built with
				// the same values.
				HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream()
						.collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), 
								o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
				HashMap<Long, Long> draftIdLogIdMap = entrys.stream()
						.collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), 
								o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
				List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
				for (Long lockDraftId : lockDraftIds) {
					DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
					draftAmountreleaseSubInfo.setBillId(lockDraftId);
					Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
					draftAmountreleaseSubInfo.setBillLogId(draftLogId);
					BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO
							: draftIdDealAmountMap.get(lockDraftId);
					draftAmountreleaseSubInfo.setDealAmount(dealAmount);
					// Each sub info repeats the header's DELETE operate type and discount trade.
					draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
					draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.DISCOUNT.getValue());
					releaseSubInfoList.add(draftAmountreleaseSubInfo);
				}
				draftLockInfo.setLockSubInfoList(releaseSubInfoList);
				releaseInfoList.add(draftLockInfo);
			}
		}
		return releaseInfoList;
	}

}
