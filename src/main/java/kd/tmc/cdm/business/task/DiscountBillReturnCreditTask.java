/*
 * Scheduled task that releases the credit limit held by successful discount trades once the
 * discounted received bills in them reach expiry. execute picks the day, which is today or the
 * draftexpiredate parameter, and queries the receivable bills expiring then. It loads the discount
 * trades that still hold credit and reference those bills. For each trade it releases the summed
 * entry amounts of whole bills, meaning bills whose log is neither deleted nor split. Bills still
 * unhandled go to dealSubDraft, which maps split bills to their parent bill and discount trade and
 * releases the parent's entry amount. Release outcomes are only logged.
 */
package kd.tmc.cdm.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 已贴现票据到期释放授信额度
 */
public class DiscountBillReturnCreditTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DiscountBillReturnCreditTask.class);
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		logger.info("DiscountBillReturnCreaditTask.execute do");
		//获取任务参数，票据到期日，格式：yyyy-MM-dd
		Date today = new Date();
		if(paramMap != null && !paramMap.isEmpty()) {
			Object draftexpiredate = paramMap.get("draftexpiredate");
			if(EmptyUtil.isNoEmpty(draftexpiredate)) {
				// A non-empty draftexpiredate parameter replaces the run date and must be in
				// yyyy-MM-dd form.
				today = DateUtils.stringToDate(draftexpiredate.toString(),"yyyy-MM-dd");
			}
			logger.info("day{}",today);
		}
		
		//1、获取当日票据到期的票据
		List<QFilter> flterList = new ArrayList<>(3);
		flterList.add(new QFilter("draftbillstatus","=","discounted"));
		// 收到票据
		flterList.add(new QFilter("rptype","=","receivebill"));
		// Both expiry bounds come from the same day through getDataFormat, with false for the
		// upper bound and true for the lower one.
		flterList.add(new QFilter("draftbillexpiredate","<=",DateUtils.getDataFormat(today, false)));
		flterList.add(new QFilter("draftbillexpiredate",">=",DateUtils.getDataFormat(today, true)));
		// equaltradebillid, equaltradebilltype and supperbillid are fetched only for the later
		// split-bill handling in dealSubDraft.
		DynamicObjectCollection tradeBill = QueryServiceHelper.query("cdm_receivablebill", "id,equaltradebillid,equaltradebilltype,supperbillid,amount", flterList.toArray(new QFilter[0]));
		
		if(tradeBill.size() > 0) {
			Map<Long,DynamicObject> draftIdAndDyMap = tradeBill.stream().collect(Collectors.toMap(e ->e.getLong("id"), e -> e));
			//源单包含该票据id
			Set<Long> draftIdSet = draftIdAndDyMap.keySet();
			//2、获取源单为票据贴现的所有交易信息，条件是占用了授信额度的
			DynamicObject[] tradeDraftBillColl = BusinessDataServiceHelper.load("cdm_drafttradebill",
					"id,amount,creditlimited,entrys,entrys.draftbill,,entrys.billamt,entrys.billlogid,source,sourcebillid,bizdate",
					new QFilter[] {
							new QFilter("tradetype","=","discount"),
							new QFilter("draftbilltranstatus","=","success"),
							new QFilter("creditlimited","!=",0L),
							new QFilter("entrys.draftbill","in",draftIdSet)
					});
			
			
			//3、判断票据用的整张还是部分金额
			Set<Long> draftLogIdSet = new HashSet<>(16);
			//整票处理成功的id
			Set<Long> wholeDealDraftIdSet = new HashSet<>(16);
			if(EmptyUtil.isNoEmpty(tradeDraftBillColl)) {
				logger.info("will deal draft");
				for(DynamicObject tradeDraftBill : tradeDraftBillColl) {
					DynamicObjectCollection entrys = tradeDraftBill.getDynamicObjectCollection("entrys");
					for(DynamicObject entry : entrys) {
						DynamicObject draftDy = entry.getDynamicObject("draftbill");
						long draftId = draftDy.getLong("id");
						// A trade can also hold drafts that are not expiring on this day, so only
						// entries for the queried drafts contribute log ids.
						if(!draftIdSet.contains(draftId)) {
							continue;
						}
						long billLog = entry.getLong("billlogid");
						draftLogIdSet.add(billLog);
					}
				}
				
				//注意以下条件，都为否
				DynamicObjectCollection draftBillLogColl = QueryServiceHelper.query("cdm_draftbill_log", "id,deleteflag,issplit,sourcebilltype,dealamount,sourcebillid,draftid", new QFilter[] {
						new QFilter("id","in",draftLogIdSet),
						new QFilter("deleteflag","=",'0'),
						new QFilter("issplit","=",'0')
				});
				if(EmptyUtil.isNoEmpty(draftBillLogColl)) {
					Set<Long> wholedraftLogSet = draftBillLogColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
					//查到的就是整票数据
					for(DynamicObject tradeDraftBill : tradeDraftBillColl) {
						//该整票可释放额度
						BigDecimal releaseAmount = BigDecimal.ZERO;
						DynamicObjectCollection entrys = tradeDraftBill.getDynamicObjectCollection("entrys");
						for(DynamicObject entry : entrys) {
							DynamicObject draftDy = entry.getDynamicObject("draftbill");
							long draftId = draftDy.getLong("id");
							long billLog = entry.getLong("billlogid");
							// An entry counts only if its draft expires on this day and its log is
							// a whole-bill log. Example: entries of 300 and 200 in one trade
							// release 500.
							if(draftIdSet.contains(draftId) && wholedraftLogSet.contains(billLog)) {
								wholeDealDraftIdSet.add(draftId);
								BigDecimal billamt = entry.getBigDecimal("billamt");
								releaseAmount = releaseAmount.add(billamt);
							}
						}
						
						//开始释放额度
						if(EmptyUtil.isNoEmpty(releaseAmount)) {
							// The trade bill is passed as both source arguments, and its bizdate
							// dates the release. A failed release is only logged, and the loop
							// goes on to the next trade.
							CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(tradeDraftBill, tradeDraftBill, false, releaseAmount, tradeDraftBill.getLong("id"), false,tradeDraftBill.getDate("bizdate"));
							boolean isRpcSuccess = creditLimitInfo.isSuccess();
							logger.info("returnCreditLimit isRpcSuccess" +isRpcSuccess);
						}
					}
				}
				
			}
			// draftIdSet中剩余的就是需要拆分的数据，原始源单
			draftIdSet.removeAll(wholeDealDraftIdSet);
			if(EmptyUtil.isNoEmpty(draftIdSet)) {
				logger.info("will deal subdraft");
				dealSubDraft(draftIdAndDyMap, draftIdSet, wholeDealDraftIdSet);
			}
			
		}else {
			logger.info("DiscountBillReturnCreaditTask.no deal draft");
		}

		logger.info("DiscountBillReturnCreaditTask.execute done");
	}
	
	
	/**
	 * 处理拆分连数
	 */
	private void dealSubDraft(Map<Long, DynamicObject> draftIdAndDyMap, Set<Long> draftIdSet, Set<Long> wholeDealDraftIdSet) {
		//key:贴现交易原始源单，value:拆分贴现源单
		Map<Long,Set<Long>> tradeAndSupperIdMap = new HashMap<>(16);
		
		for(Map.Entry<Long, DynamicObject> entry : draftIdAndDyMap.entrySet()) {
			Long draftId = entry.getKey();
			if(draftIdSet.contains(draftId)) {
				DynamicObject draftDy = entry.getValue();
				String equalTradebilltype = draftDy.getString("equaltradebilltype");
				// Only drafts whose equal trade type is "discount" are grouped; others get no
				// release here.
				if("discount".equals(equalTradebilltype)) {
					long supperbillid = draftDy.getLong("supperbillid");
					long equaltradebillid = draftDy.getLong("equaltradebillid");
					// Groups by trade id. Example: two split children of parent P, both discounted
					// through trade T, give T→{P}, so P's entry amount is released once, not once
					// per child.
					if(tradeAndSupperIdMap.containsKey(equaltradebillid)) {
						tradeAndSupperIdMap.get(equaltradebillid).add(supperbillid);
					}else {
						Set<Long> supperIdSet = new HashSet<>(1);
						supperIdSet.add(supperbillid);
						tradeAndSupperIdMap.put(equaltradebillid, supperIdSet);
					}
				}
			}
		}
		
		if(EmptyUtil.isNoEmpty(tradeAndSupperIdMap) && tradeAndSupperIdMap.size() > 0) {
			Set<Long> tradeTypeIdSet = tradeAndSupperIdMap.keySet();
			// Uses the same status and credit filters as execute, but selects trades by id instead
			// of by draft.
			DynamicObject[] subTradeDraftBillColl = BusinessDataServiceHelper.load("cdm_drafttradebill",
					"id,amount,creditlimited,entrys,entrys.draftbill,,entrys.billamt,entrys.billlogid,source,sourcebillid,bizdate",
					new QFilter[] {
							new QFilter("tradetype","=","discount"),
							new QFilter("draftbilltranstatus","=","success"),
							new QFilter("creditlimited","!=",0L),
							new QFilter("id","in",tradeTypeIdSet),
					});
			
			for(DynamicObject tradeDraftBill : subTradeDraftBillColl) {
				long tradeDraftId = tradeDraftBill.getLong("id");
				//找到对应的拆分源单
				Set<Long> supperDraftIdSet = tradeAndSupperIdMap.get(tradeDraftId);
				//额度释放金额
				BigDecimal releaseAmount = BigDecimal.ZERO;
				DynamicObjectCollection entrys = tradeDraftBill.getDynamicObjectCollection("entrys");
				for(DynamicObject entry : entrys) {
					DynamicObject draftDy = entry.getDynamicObject("draftbill");
					long draftId = draftDy.getLong("id");
					// Entries are matched on the parent bill id, because the trade entries
					// reference the parent rather than the split children.
					if(supperDraftIdSet.contains(draftId)) {
						wholeDealDraftIdSet.add(draftId);
						BigDecimal billamt = entry.getBigDecimal("billamt");
						releaseAmount = releaseAmount.add(billamt);
					}
				}
				
				if(EmptyUtil.isNoEmpty(releaseAmount)) {
					// This release works like the whole-bill release above; its outcome is only
					// logged.
					CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(tradeDraftBill, tradeDraftBill, false, releaseAmount, tradeDraftBill.getLong("id"), false,tradeDraftBill.getDate("bizdate"));
					boolean isRpcSuccess = creditLimitInfo.isSuccess();
					logger.info("returnCreditLimit isRpcSuccess" +isRpcSuccess);
				}
			}
			
			
		}
		
	}

}
