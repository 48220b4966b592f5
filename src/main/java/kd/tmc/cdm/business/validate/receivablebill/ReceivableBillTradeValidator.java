/*
 * Checks receivable drafts picked for a trade operation, chosen by the operate key (transfer,
 * discount, collect, pledge, split, refund, release and others), and adds an error to each bill
 * that may not take it. A first pass gathers claim notice numbers, bill ids and company ids over
 * the batch. Three batch queries then load the receipts needed for the receipt-first rule, the
 * confirmed claim notices, and each bill's stored draft status and interest flag. A second pass
 * checks each bill against these lookups and against values set by earlier bills in the same
 * batch, so the order of dataEntities decides which bill sets the reference.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>应收票据交易校验器</p>
 */
public class ReceivableBillTradeValidator extends AbstractTmcBizOppValidator {

	/**
	 * Fields loaded onto each data entity before validate runs; draftbillstatus and ispayinterest
	 * are also read again from the database in validate.
	 */
	@Override
	public List<String> getSelector() {
		List<String> sic = new ArrayList<>(16);
		sic.add("company");
		sic.add("currency");
		sic.add("isendorsepay");
		sic.add("draftbillstatus");
		sic.add("draftbilltype");
		sic.add("delivername");
		sic.add("draftbilltype");
		sic.add("acceptername");
		sic.add("locksourcebilltype");
		sic.add("locksourcebillid");
		sic.add("isrefund");
		sic.add("issplit");
		sic.add("subbillquantity");
		sic.add("draftbilltranstatus");
		sic.add("ispayinterest");
		sic.add("billstatus");
		sic.add("draftbillno");
		sic.add("availableamount");
		sic.add("amount");
		sic.add("istransfer");
		sic.add("claimnoticebillno");
		return sic;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// Batch reference values: the first bill that reaches the same-company branch fills each
		// set, and every later bill there must match it.
		HashSet<Long> companySet = new HashSet<>();
		HashSet<Long> currencySet = new HashSet<>();
		HashSet<String> draftbillstatusSet = new HashSet<>();
		HashSet<String> delivernameSet = new HashSet<>();
		HashSet<String> draftbilltypeSet = new HashSet<>();

		String operateKey = getOperateKey();
		CdmBizResource cdmBizResource = new CdmBizResource();
		//确认状态的通知单通知单编码
		Set<String> claimConfirmBillnoSet = new HashSet<>(16);
		Map<Long, DynamicObject> billIdAndDyMap = new HashMap<>(16);
		Set<String> claimNoticBillno = new HashSet<>(16);

		// Operations that get the receipt-first check in the non-split branch; split has its own
		// copy of that check.
		List<String> tradeTypeList = Arrays.asList("transer", "discount", "collect", "pledge", "billsplitsub",
				"mandator");
		//单据id
		Set<Long> recBillIdSet = new HashSet<>(16);
		//公司id
		Set<Long> companyIdSet = new HashSet<>(16);

		// This pass only collects keys, so the lookups below run once per batch instead of once
		// per bill.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject receivableBillDO = dataEntity.getDataEntity();
			String claimNoticBillNo = receivableBillDO.getString("claimnoticebillno");
			if (EmptyUtil.isNoEmpty(claimNoticBillNo)){
				claimNoticBillno.add(claimNoticBillNo);
			}
			//单据id
			long recBillId = receivableBillDO.getLong("id");
			recBillIdSet.add(recBillId);
			//公司id
			DynamicObject company = receivableBillDO.getDynamicObject("company");
			if (EmptyUtil.isNoEmpty(company)){
				companyIdSet.add(company.getLong("id"));
			}
		}


		Set<Long> hasReRecDraftIdSet = new HashSet<>(16);
		boolean isNeedCheckPreRec = false;
		long companyId = 0;
		//判断交易时是否要求先关联收款单
		if (EmptyUtil.isNoEmpty(companyIdSet) && companyIdSet.size() == 1){
			List<Long> companyIdList = new ArrayList<>(companyIdSet);
			String appId = AppMetadataCache.getAppInfo("cdm").getId();
			long onlyOneConmpanyId = companyIdList.get(0);
			boolean isneedrecfirst = (boolean)SystemParamServiceHelper.getAppParameter(appId, "08", onlyOneConmpanyId, "isneedrecfirst");
			if (isneedrecfirst && EmptyUtil.isNoEmpty(recBillIdSet)){
				isNeedCheckPreRec = true;
				companyId = onlyOneConmpanyId;
				// Finds cas_recbill rows in billstatus "D" whose draftbill multi-value field holds
				// any batch bill id; the ids of those drafts are the bills that pass the
				// receipt-first check.
				QFilter filter = new QFilter("draftbill.fbasedataid.id","in",recBillIdSet);
				filter.and("billstatus","=","D");
				DynamicObjectCollection cas_recbills = QueryServiceHelper.query("cas_recbill", "draftbill.fbasedataid.id as draftid", new QFilter[]{filter});
				if (EmptyUtil.isNoEmpty(cas_recbills)){
					hasReRecDraftIdSet = cas_recbills.stream().map( e->e.getLong("draftid") ).collect(Collectors.toSet());
				}
			}
		}


		if (EmptyUtil.isNoEmpty(claimNoticBillno)) {
			DynamicObjectCollection claimColl = QueryServiceHelper.query("cas_claimcenterbill", "id,billno,claimstatus",
					new QFilter[]{new QFilter("billno", "in", claimNoticBillno)});
			if (EmptyUtil.isNoEmpty(claimColl)) {
				// Keeps only notice numbers whose claimstatus is "3"; a number that is not found,
				// or is found in another status, stays out and its bill fails the notice check
				// later.
				claimConfirmBillnoSet = claimColl.stream().filter(
						e -> "3".equals(e.getString("claimstatus"))
				).map(e -> e.getString("billno")).collect(Collectors.toSet());
			}
		}

		if (EmptyUtil.isNoEmpty(recBillIdSet)) {
			DynamicObjectCollection recBillFromDbColl = QueryServiceHelper.query("cdm_receivablebill", "id,draftbillstatus,ispayinterest",
					new QFilter[]{new QFilter("id", "in", recBillIdSet)});
			if (EmptyUtil.isNoEmpty(recBillFromDbColl)) {
				// Stored draftbillstatus and ispayinterest are taken from this map by bill id, not
				// from the entity being validated.
				billIdAndDyMap = recBillFromDbColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
			}
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject receivableBillDO = dataEntity.getDataEntity();


			BigDecimal availableamount = receivableBillDO.getBigDecimal("availableamount");
			// A zero or negative available amount rejects the bill and skips every other check;
			// e.g. availableamount 0.00 gives compareTo 0, so the error is added.
			boolean available = availableamount.compareTo(BigDecimal.ZERO) <= 0;
			if (available) {
				String message = String.format(cdmBizResource.getAviableAmountCheck(), receivableBillDO.getString("billno"));
				addErrorMessage(dataEntity, message);
			} else {
				//校验可转入或可转让
				boolean istransfer = receivableBillDO.getBoolean("istransfer");
				//票据交易类型为贴现、转让时的校验
				if (!istransfer && ("discount".equals(operateKey) || "transer".equals(operateKey))) {
					addErrorMessage(dataEntity, ResManager.loadKDString("票据不可转让。", "ReceivableBillTradeValidator_13", "tmc-cdm-business", new Object[0]));
				}

				//校验是否确认状态的通知单
				String billStatus = receivableBillDO.getString("billstatus");
				long id = receivableBillDO.getLong("id");
				DynamicObject recBillFromDb = billIdAndDyMap.get(id);
				// All checks below run only for bills whose billstatus equals the audit value;
				// other bills stop after the amount and transfer checks.
				if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
					//通知单编码不为空的情况下，才需要校验对应的通知单状态
					String claimBillno = receivableBillDO.getString("claimnoticebillno");
					// A bill with no claim notice number skips this; a bill with one passes only
					// if that notice was found with claimstatus "3".
					if (EmptyUtil.isNoEmpty(claimBillno) && !claimConfirmBillnoSet.contains(claimBillno)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("票据对应的通知认领单不是已确认状态，不能进行业务处理。", "ReceivableBillTradeValidator_13_1", "tmc-cdm-business", new Object[0]));
					}
					// Interest payment needs ispayinterest false, a stored status of endorsed and
					// a trade status of "success"; payinterestdeal then also runs the same-company
					// branch below.
					if (StringUtils.equals(operateKey, "payinterestdeal")) {
						boolean isPayInterest = recBillFromDb.getBoolean("ispayinterest");
						if (isPayInterest) {
							addErrorMessage(dataEntity, cdmBizResource.getPayInterestWrong());
						}
						boolean isEndorsed = StringUtils.equals(DraftBillStatusEnum.ENDORSED.getValue(), recBillFromDb.getString("draftbillstatus"));
						boolean success = StringUtils.equals(receivableBillDO.getString("draftbilltranstatus"), "success");
						if (!success || !isEndorsed) {
							addErrorMessage(dataEntity, cdmBizResource.getRecTradeDraftBillStatusRemitCheck());
						}
					}
					//票据拆分子票据：字段“票据状态”为已登记、字段“票据交易状态”为交易成功、字段“是否可拆分”为是、字段“子票据张数”>1的票据才能进行拆分。
					if (StringUtils.equals(operateKey, "billsplitsub")) {
						// Unlike the other branch, the split checks read draftbillstatus from the
						// entity, not from the database row.
						String draftbillstatus = receivableBillDO.getString("draftbillstatus");
						if (!StringUtils.equals(draftbillstatus, DraftBillStatusEnum.REGISTERED.getValue())) {
							addErrorMessage(dataEntity, cdmBizResource.getDraftBillStatusWrong());
						}
						//交易状态
						String draftbilltranstatus = receivableBillDO.getString("draftbilltranstatus");
						if (!StringUtils.equals(draftbilltranstatus, "success")) {
							addErrorMessage(dataEntity, cdmBizResource.getDraftBillTranStatusWrong());
						}
						//是否可拆分
						boolean isSplit = receivableBillDO.getBoolean("issplit");
						if (!isSplit) {
							addErrorMessage(dataEntity, cdmBizResource.getCannotSplitWrong());
						}
						if (isSplit) {
							//判断是否背书付款
							if (receivableBillDO.getBoolean("isendorsepay")) {
								// For a bill locked by endorse payment, an empty lock type or a
								// lock from cas_recbill passes; any other lock type gets the
								// message for that type.
								String locksourceType = receivableBillDO.getString("locksourcebilltype");
								if (EmptyUtil.isNoEmpty(locksourceType) && !"cas_recbill".equals(locksourceType)) {
									String message = String.format(cdmBizResource.getOccupyMessageTipBySourceType(locksourceType), receivableBillDO.getString("billno"));
									addErrorMessage(dataEntity, message);
								}
							}
							long subBillQuantity = receivableBillDO.getLong("subbillquantity");
							// A split needs at least two sub bills: subbillquantity 1 fails, 2
							// passes.
							if (subBillQuantity <= 1) {
								addErrorMessage(dataEntity, cdmBizResource.getSubBillQuantityWrong());
							}
						}

						if (isNeedCheckPreRec){
							long draftBillCompanyId = receivableBillDO.getDynamicObject("company").getLong("id");
							// Fails when no cas_recbill in status "D" references the bill; no
							// continue follows, and the split branch has no later checks.
							if (!hasReRecDraftIdSet.contains(receivableBillDO.getLong("id")) && draftBillCompanyId == companyId) {
								String msg = ResManager.loadKDString("应收票据 “%s” 未完成票据收款业务闭环，请先完成票据收款后再用于付款。", "DraftHelper_9_1", "tmc-cdm-common",
										new Object[]{receivableBillDO.getString("billno")});
										addErrorMessage(dataEntity,msg);
							}
						}


					} else {
						//公司字段相同时的校验
						DynamicObject company = receivableBillDO.getDynamicObject("company");
						//币别
						DynamicObject currency = receivableBillDO.getDynamicObject("currency");
						//票据状态
						String draftbillstatus = recBillFromDb.getString("draftbillstatus");
						//拒收人名称(退票需要校验)
						String delivername = receivableBillDO.getString("delivername");
						//票据类型
						String draftbilltype = receivableBillDO.getDynamicObject("draftbilltype").getString("settlementtype");
						// The first bill sets the company; a later bill with another company gets
						// an error and continue skips the rest of its checks. E.g. companies in
						// order 1, 2, 1: only the second bill fails.
						if (companySet.isEmpty()) {
							companySet.add(company.getLong("id"));
						} else {
							if (!companySet.contains(company.getLong("id"))) {
								addErrorMessage(dataEntity, cdmBizResource.getRbTradeCompanyCheck());
								continue;
							}
						}
						// Currency uses the same first-bill rule as company.
						if (currencySet.isEmpty()) {
							currencySet.add(currency.getLong("id"));
						} else {
							if (!currencySet.contains(currency.getLong("id"))) {
								addErrorMessage(dataEntity, cdmBizResource.getRbTradeCurrencyCheck());
								continue;
							}
						}
						if (draftbillstatusSet.isEmpty()) {
							draftbillstatusSet.add(draftbillstatus);
						} else {
							// The stored draft status must match the first bill's, except for
							// collect, which accepts mixed statuses.
							if (!draftbillstatusSet.contains(draftbillstatus) && !StringUtils.equals(operateKey, "collect")) {
								addErrorMessage(dataEntity, cdmBizResource.getRbTradeDraftbillStatusCheck());
								continue;
							}
						}

						//验证是否需要验证交易时要求关联新收款单
						if (tradeTypeList.contains(operateKey)){
							// A failure here skips the refund, status and settlement-type checks
							// for this bill.
							if (isNeedCheckPreRec){
								long draftBillCompanyId = receivableBillDO.getDynamicObject("company").getLong("id");
								if (!hasReRecDraftIdSet.contains(receivableBillDO.getLong("id")) && draftBillCompanyId == companyId) {
									String msg = ResManager.loadKDString("应收票据 “%s” 未完成票据收款业务闭环，请先完成票据收款后再用于付款。", "DraftHelper_9_1", "tmc-cdm-common",
											new Object[]{receivableBillDO.getString("billno")});
									addErrorMessage(dataEntity,msg);
									continue;
								}
							}

						}

						//退票校验拒收人名称
						if (StringUtils.equals(operateKey, "refund")) {
							// Refund needs every refund bill to have the same deliverer name as
							// the first, then DraftHelper.isRefund on the bill id decides whether
							// the refund is allowed.
							if (delivernameSet.isEmpty()) {
								delivernameSet.add(delivername);
							} else {
								if (!delivernameSet.contains(delivername)) {
									addErrorMessage(dataEntity, cdmBizResource.getRbTradeDelivernameCheck());
									continue;
								}
							}
							//验证退票是否允许
							if(!DraftHelper.isRefund(new Object[]{id},false)){
								addErrorMessage(dataEntity, cdmBizResource.getNoReFund());
								continue;
							}
						}
						//记录票据类型
						if (draftbilltypeSet.isEmpty()) {
							draftbilltypeSet.add(draftbilltype);
						}
						//单据状态是否已登记
						if (!StringUtils.equals(draftbillstatus, DraftBillStatusEnum.REGISTERED.getValue())) {
							if (StringUtils.equals(operateKey, "discount")) {
								String message = String.format(cdmBizResource.getDiscountTradeTranserCheck(), receivableBillDO.getString("billno"));
								addErrorMessage(dataEntity, message);
							} else if (!StringUtils.equals(operateKey, "collect")) {
								if (StringUtils.equals(operateKey, "pledge")) {
									String message = String.format(cdmBizResource.getPledgeTradeTranserCheck(), receivableBillDO.getString("billno"));
									addErrorMessage(dataEntity, message);
								} else if (StringUtils.equals(operateKey, "mandator")) {
									String message = String.format(cdmBizResource.getMandatorTradeTranserCheck(), receivableBillDO.getString("billno"));
									addErrorMessage(dataEntity, message);
								}
							}
						}
						//单据状态是否是质押 质押解除交易单据状态必须为质押
						if (StringUtils.equals(operateKey, "rlspledge")) {
							// Releasing a pledge needs a pledged bill, and retrieving a collection
							// (next block) needs a collocated bill.
							if (!StringUtils.equals(draftbillstatus, DraftBillStatusEnum.PLEDGED.getValue())) {
								String message = String.format(cdmBizResource.getRlspledgeTradeTranserCheck(), receivableBillDO.getString("billno"));
								addErrorMessage(dataEntity, message);
							}
						}
						//单据状态是否是托收 托收解除交易单据状态必须为托收
						if (StringUtils.equals(operateKey, "retrieve")) {
							if (!StringUtils.equals(draftbillstatus, DraftBillStatusEnum.COLLOCATED.getValue())) {
								String message = String.format(cdmBizResource.getRetrieveTradeTranserCheck(), receivableBillDO.getString("billno"));
								addErrorMessage(dataEntity, message);
							}
						}
						DynamicObject draftbilltypeDO = receivableBillDO.getDynamicObject("draftbilltype");
						if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
							String settlementtype = draftbilltypeDO.getString("settlementtype");
							// Bank, business and check types go to the status table in the else
							// branch. In this branch the inner test can match only PROMISSORY,
							// because CHECK is already excluded here; any other type gets no
							// check.
							if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())
									&& !StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())
									&& !StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())
							) {
								if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())
										|| StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
									//背书付款的票据不允许做业务
									if (receivableBillDO.getBoolean("isendorsepay")) {
										// A promissory bill under endorse payment is rejected with
										// the message for its lock source type.
										String locksourceType = receivableBillDO.getString("locksourcebilltype");
										String message = String.format(cdmBizResource.getOccupyMessageTipBySourceType(locksourceType), receivableBillDO.getString("billno"));
										addErrorMessage(dataEntity, message);
									} else {
										//单据状态为“已登记”，可与“转让”、“收款”、“退票”、“质押”生效
										if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.REGISTERED.getValue())) {
											if (!StringUtils.equals(operateKey, "transer") && !StringUtils.equals(operateKey, "collect") && !StringUtils.equals(operateKey, "refund") && !StringUtils.equals(operateKey, "pledge")) {
												String message = String.format(cdmBizResource.getRbTradeProcessCheck(), receivableBillDO.getString("billno"));
												addErrorMessage(dataEntity, message);
											}
										} else {
											String message = String.format(cdmBizResource.getRbTradeProcessCheck(), receivableBillDO.getString("billno"));
											addErrorMessage(dataEntity, message);
										}
									}
								}
							} else {
								// Status table: collocated allows transer or retrieve; pledged
								// allows rlspledge or collect; registered allows anything but
								// rlspledge and retrieve; endorsed allows refund or
								// payinterestdeal; any other status rejects every operation.
								if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.COLLOCATED.getValue())) {
									//托收状态，下游业务只能为“转让”或者是“托收解除”生效。
									if (!StringUtils.equals(operateKey, "transer") && !StringUtils.equals(operateKey, "retrieve")) {
										String message = String.format(cdmBizResource.getRbTradeCollocatedCheck(), receivableBillDO.getString("billno"));
										addErrorMessage(dataEntity, message);
									}
								} else if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.PLEDGED.getValue())) {
									//质押状态， 下游业务只能为“质押解除”或是“托收”生效
									if (!StringUtils.equals(operateKey, "rlspledge") && !StringUtils.equals(operateKey, "collect")) {
										String message = String.format(cdmBizResource.getRbTradePledgedCheck(), receivableBillDO.getString("billno"));
										addErrorMessage(dataEntity, message);
									}
								} else if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.REGISTERED.getValue())) {
									if (StringUtils.equals(operateKey, "rlspledge") || StringUtils.equals(operateKey, "retrieve")) {
										String message = String.format(cdmBizResource.getRbTradeReleaseCheck(), receivableBillDO.getString("billno"));
										addErrorMessage(dataEntity, message);
									}
								} else {
									//单据状态为“已背书”，可关联“退票”。
									if (!StringUtils.equals(draftbillstatus, DraftBillStatusEnum.ENDORSED.getValue())) {
										// A status outside the four known ones gets the refund
										// message for refund and payinterestdeal and the general
										// process message for other operations.
										if (StringUtils.equals(operateKey, "refund") || StringUtils.equals(operateKey, "payinterestdeal")) {
											String message = String.format(cdmBizResource.getRefundTradeTranserCheck(), receivableBillDO.getString("billno"));
											addErrorMessage(dataEntity, message);
										} else {
											String message = String.format(cdmBizResource.getRbTradeProcessCheck(), receivableBillDO.getString("billno"));
											addErrorMessage(dataEntity, message);
										}
									} else {
										// Because the status is already endorsed here, this fails
										// only when the operation is neither refund nor
										// payinterestdeal.
										if (!(StringUtils.equals(draftbillstatus, DraftBillStatusEnum.ENDORSED.getValue()) && StringUtils.equals(operateKey, "refund"))
												&& !StringUtils.equals(operateKey, "payinterestdeal")) {
											String message = String.format(cdmBizResource.getRbTradeProcessCheck(), receivableBillDO.getString("billno"));
											addErrorMessage(dataEntity, message);
										}
									}
								}
							}

						}

					}

				}

			}
		}


	}
}
