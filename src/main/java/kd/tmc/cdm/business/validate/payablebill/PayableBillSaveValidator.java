/*
 * Validates payable bills before they are saved. preDealDataForDB runs first and fills the
 * instance maps with one query per lookup for the whole batch: cheque books, registered payable
 * bills with the same draft numbers, drawer bank accounts, per-company ignore-duplicate parameters
 * and source pay bills. The per-entity checks then read only those maps. For each entity the
 * checks cover sub-bill package ranges and amounts, receiver bank and acceptor account for
 * commercial and bank drafts, currency against a linked cheque, duplicate draft numbers, the state
 * of a source pay bill, and the draft type's maximum amount. A failed rule adds an error message
 * to that entity instead of stopping the batch.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description:应付票据保存校验
 */
public class PayableBillSaveValidator extends AbstractTmcBizOppValidator {

	private static final Log logger = LogFactory.getLog(PayableBillSaveValidator.class);

	/**
	 * 组织id对应的忽略判重参数（ignorejudgere）
	 */
	private Map<Long, String> openParamOrgIdMap = new HashMap<Long, String>(16);
	/**
	 * 按支票编号分组的支票
	 */
	private Map<String, List<DynamicObject>> chequeIdAndDyMap = new HashMap<String, List<DynamicObject>>(16);
	/**
	 * 银行账户id对应的银行账户信息
	 */
	private Map<Long, DynamicObject> accountIdAndCateIdMap = new HashMap<Long, DynamicObject>(16);
	/**
	 * 按票据号码分组的已有应付票据
	 */
	private Map<String, List<DynamicObject>> subbillrangeDyMap = new HashMap<String, List<DynamicObject>>(16);
	/**
	 * 生单或第三方记录来源单据，如支付单
	 */
	private Map<Long, DynamicObject> payIdAndDyMap = new HashMap<Long, DynamicObject>(16);

	/**
	 * Settlement types that allow a bill to be split into sub-bill packages. The duplicate checks
	 * treat commercial and bank drafts as one group, so an existing bill of either type can clash
	 * with a new bill of either type.
	 */
	private Set<String> draftTypeSet = Stream.of(SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()).collect(Collectors.toSet());

	@Override
	public List<String> getSelector() {
		// Properties loaded on each entity before validate runs; the checks below read these
		// fields.
		List<String> selector = new ArrayList<String>(16);
		selector.add("draweraccount");
		selector.add("draftbillno");
		selector.add("subbillrange");
		selector.add("receiver");
		selector.add("supperbillamount");
		selector.add("sourcebillid");
		selector.add("draftbilltype");
		selector.add("amount");
		selector.add("receiveraccount");
		selector.add("billno");
		selector.add("payeetype");
		selector.add("drawerbankno");
		selector.add("issplit");
		selector.add("paybilltype");
		selector.add("creditlimit");
		selector.add("guaranteeinfoentry");
		selector.add("entry_surety");
		selector.add("billpoolinfoentry");
		selector.add("subbillendflag");
		selector.add("subbillstartflag");
		selector.add("subbillquantity");
		selector.add("draweraccount");
		return selector;
	}

	/**
	 * Fills the lookup maps once, then runs every rule for each entity; rules add messages and
	 * mostly carry on, so one entity can collect several errors.
	 */
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

		CdmBizResource cdmBizResource = new CdmBizResource();

		logger.info("use appid=0=GV6L3QZ3D+ check limits");

		//预先批量查询校验所需数据
		preDealDataForDB(dataEntitys);

		// Only a pay bill in save or submit status stops the remaining checks for an entity; every
		// other failed rule lets the loop continue.
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject data = dataEntity.getDataEntity();
			//公司主键
			long companyId = data.getLong("company.id");
			//获取公司的忽略判重参数
			String ignorejudgereArr = openParamOrgIdMap.get(companyId);
			//未设置参数或参数不包含pay时需要判重
			boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("pay");
			//出票账户
			DynamicObject drawerAccount = data.getDynamicObject("draweraccount");

			// Zero marks an unknown bank category, either because there is no drawer account or
			// because the account was not found in the preloaded map. A zero category sends the
			// duplicate check to the bank-number path in isExist.
			long bankCate = 0;
			//取出票账户对应的银行类别
			if (null != drawerAccount) {
				long accountId = drawerAccount.getLong("id");
				//根据主键获取银行账户信息
				DynamicObject accountDy = accountIdAndCateIdMap.get(accountId);
				bankCate = (null != accountDy) ? accountDy.getLong("bank.bank_cate") : 0L;
			}
			//银行类别
			long bankCateId = bankCate;
			//票据号码
			String draftBillNo = data.getString("draftbillno");
			//子票包区间（开始标识-结束标识）
			String subBillRange = data.getString("subbillrange");
			//是否拆分子票据
			boolean issplit = data.getBoolean("issplit");

			//校验子票包信息
			validateSubBill(dataEntity, data);

			//票据类型
			DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
			//结算方式
			String settlementType = draftBillType.getString("settlementtype");

			//商业汇票和银行汇票校验收款人银行和承兑账号
			if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
				// Adds errors for a missing receiver bank or a missing acceptor account; the loop
				// then goes on to the other checks.
				this.businessOrBankValidate(dataEntity, data, cdmBizResource);
			}

			//票据币种
			DynamicObject currency = data.getDynamicObject("currency");
			//本票校验本票和支票的币种是否一致
			if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue()) && !EmptyUtil.isEmpty(currency)) {
				DynamicObject basedraftbillno = data.getDynamicObject("basedraftbillno");
				if (!EmptyUtil.isEmpty(basedraftbillno)) {//关联支票
					//支票票据编号
					String billno = basedraftbillno.getString("billno");
					//财务组织
					DynamicObject company = data.getDynamicObject("company");
					//组织id
					long companyPkId = company.getLong("id");
					//票据类型id
					long draftBillTypePkId = draftBillType.getLong("id");
					//银行账户
					long accountbankPkId = null != drawerAccount ? drawerAccount.getLong("id") : 0L;
					//获取支票单据
					List<DynamicObject> chequePurchBillsByDraftno = chequeIdAndDyMap.get(billno);
					//根据组织、票据类型、银行账户过滤支票
					if (!EmptyUtil.isEmpty(chequePurchBillsByDraftno)) {
						// The cheque query used separate IN filters over the whole batch, so a
						// cheque can match this bill number while its org, bill type or account
						// belongs to another entity. This filter keeps only cheques matching all
						// three of this entity's values. Without a drawer account the id is 0.
						List<DynamicObject> chequePurchBills = chequePurchBillsByDraftno.stream().filter(e -> companyPkId == e.getLong("org")
								&& draftBillTypePkId == e.getLong("billtype") && accountbankPkId == e.getLong("accountbank")).collect(Collectors.toList());
						if (!EmptyUtil.isEmpty(chequePurchBills)) {
							long chequeCurrency = chequePurchBills.get(0).getLong("currency");
							// Currencies are compared by name, and only the first matching cheque
							// is checked.
							if (!EmptyUtil.isEmpty(chequeCurrency) && !StringUtils.equals(currency.getString("name"), chequePurchBills.get(0).getString("currency.name"))) {
								this.addErrorMessage(dataEntity, cdmBizResource.getCurrencyNotEqual());
							}
						}
					}

				}
			}

			//是否是支持拆分票据的票据类型
			boolean isSupportSplit = draftTypeSet.contains(settlementType);
			//票据号不为空时判重
			if (StringUtils.isNotEmpty(draftBillNo)) {
				//银行类别不为空
				if (0L != bankCateId) {

					//根据相同票据号码过滤应付票据
					List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(data.getString("draftbillno"));
					//创建一个存放应付票据的容器
					List<DynamicObject> payableBills = new ArrayList<DynamicObject>(16);
					//存在相同票据号码的应付票据
					if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
						//非商业汇票和银行汇票
						if (!(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue()))) {
							// For other settlement types, an existing bill clashes only when it
							// has the same settlement type and the same drawer bank category.
							payableBills = payableBillsFromMap.stream().filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype"))
									&& bankCateId == e.getLong("draweraccount.bank.bank_cate")).collect(Collectors.toList());
						}
						//商业汇票和银行汇票
						else {
							// Commercial and bank drafts clash with each other whenever the drawer
							// bank category matches.
							payableBills = payableBillsFromMap.stream().filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype"))
									&& bankCateId == e.getLong("draweraccount.bank.bank_cate")).collect(Collectors.toList());
						}
					}

					//不拆分票据的票据类型直接判重
					if (needJudgeRep && !isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
						this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
					}

					//可拆分票据的票据类型，但本张票据未设置可拆分，直接判重
					if (needJudgeRep && isSupportSplit && !issplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
						this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
					}

					//从上一步获取的容器中判断是否存在没有设置可拆分子票据的票据
					boolean isExistNoSplit = false;
					// An existing unsplit bill holds the whole draft number, so a split bill under
					// the same number conflicts with it regardless of range.
					for (DynamicObject dynamicObject : payableBills) {
						//获取是否拆分子票据
						boolean isSplitDb = dynamicObject.getBoolean("issplit");
						if (!isSplitDb) {
							isExistNoSplit = true;
							break;
						}
					}
					//可拆分票据的票据类型，本张票据设置可拆分，但已有票据未设置可拆分，直接判重
					if (needJudgeRep && isSupportSplit && issplit && isExistNoSplit) {
						this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
					}
					//可拆分票据的票据类型，按子票包区间是否重叠判重
					if (needJudgeRep && isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {

						//子票包开始标识
						Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
						//子票包结束标识
						Long endFlag = Long.valueOf(subBillRange.split("-")[1]);

						// Each overlapping existing range adds its own message, so several
						// overlaps give several identical errors.
						for (DynamicObject payableBill : payableBills) {
							//已有票据的子票包区间
							String subBillRangeDb = payableBill.getString("subbillrange");
							//判重
							if (this.isRepeatDraftBillNo(subBillRangeDb, startFlag, endFlag)) {
								this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
							}
						}
					}
				}
				//无银行类别时，按银行编号判断是否重复出票
				else if (needJudgeRep && isExist(drawerAccount, data)) {
					// Without a bank category, isExist compares bank numbers instead; it runs only
					// when duplicate checking is on.
					this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
				}
			}

			//生单或者是第三方记录来源单据，如支付单
			if (!EmptyUtil.isEmpty(data.getLong("sourcebillid"))) {
				//获取支付单
				DynamicObject payBill = payIdAndDyMap.get(data.getLong("sourcebillid"));
				//如果支付单存在
				if (null != payBill) {
					// Holds at most the one source pay bill id.
					List<Long> ids = new ArrayList<>(1);
					String billstatus = payBill.getString("billstatus");
					//支付单为暂存或已提交状态时不允许保存
					if (BillStatusEnum.SAVE.getValue().equals(billstatus) || BillStatusEnum.SUBMIT.getValue().equals(billstatus)) {
						this.addErrorMessage(dataEntity, cdmBizResource.getPayStatausCheck());
						// The continue skips the pay_validate call and the maximum amount check
						// below for this entity.
						continue;
					}
					// A paid pay bill needs no further check. Any other status is run through the
					// pay bill's pay_validate operation.
					if (!BillStatusEnum.PAYED.getValue().equals(billstatus)) {
						ids.add(payBill.getLong("id"));
					}
					if (ids.size() > 0) {
						OperateOption create = OperateOption.create();
						try {
							// Any exception from the operation becomes this entity's error message
							// instead of failing the whole validation.
							TmcOperateServiceHelper.execOperate("pay_validate", "cas_paybill", ids.toArray(), create);
						} catch (Exception e) {
							this.addErrorMessage(dataEntity, e.getMessage());
						}
					}
				}
			}

			DynamicObject draftbilltype = (DynamicObject) data.get("draftbilltype");
			BigDecimal maxamount = draftbilltype.getBigDecimal("maxamount");
			//票据金额
			BigDecimal amount = data.getBigDecimal("amount");
			//票据金额超出票据类型最大金额时，提示错误
			if (amount.compareTo(maxamount) > 0) {
				this.addErrorMessage(dataEntity, cdmBizResource.getAmount());
			}
		}
		logger.info("PayableBillSave Validate is end:");
	}

	/**
	 * @Description:校验数据预处理
	 **/
	private void preDealDataForDB(ExtendedDataEntity[] dataEntitys) {
		//财务组织
		Set<Long> companyIdSet = new HashSet<>(16);
		//财务组织(用于查找支票)
		Set<Long> orgIdByCheckSet = new HashSet<>(16);
		//票据类型(用于查找支票)
		Set<Long> billTypeIdByCheckSet = new HashSet<>(16);
		//银行账户(用于查找支票)
		Set<Long> accIdByCheckSet = new HashSet<>(16);
		//支票编号(用于查找支票)
		Set<String> billnoByCheckSet = new HashSet<>(16);
		//银行账户
		Set<Long> accIdBySet = new HashSet<>(16);
		//本次操作数据的id
		Set<Long> dataIdSet = new HashSet<>(16);
		//票据号码(用于查询相同票据号码的应付票据)
		Set<String> draftbillnoSet = new HashSet<>(16);
		//生单或者是第三方记录来源单据，如支付单
		Set<Long> sourceIdSet = new HashSet<>(16);

		//初始化数据
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			// Gathers keys from every entity, so each lookup needs a single query for the batch
			// rather than one per entity.
			DynamicObject data = dataEntity.getDataEntity();
			long companyId = data.getLong("company.id");
			companyIdSet.add(companyId);
			// The ids of the bills being saved are excluded from the duplicate query, so a stored
			// bill is not reported as a duplicate of itself.
			dataIdSet.add(data.getLong("id"));
			draftbillnoSet.add(data.getString("draftbillno"));

			//支票相应参数
			//票据币种
			DynamicObject currency = data.getDynamicObject("currency");
			//票据类型
			DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
			//结算方式
			String settlementType = draftBillType.getString("settlementtype");
			//出票账户
			DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
			if (null != drawerAccount) {
				accIdBySet.add(drawerAccount.getLong("id"));
			}
			// Cheque keys are gathered under the same condition validate uses before comparing
			// currencies, so only bills that check can reach add cheque keys.
			if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue()) && !EmptyUtil.isEmpty(currency)) {
				DynamicObject basedraftbillno = data.getDynamicObject("basedraftbillno");
				//关联支票
				if (!EmptyUtil.isEmpty(basedraftbillno)) {
					DynamicObject company = data.getDynamicObject("company");
					orgIdByCheckSet.add(company.getLong("id"));
					billTypeIdByCheckSet.add(draftBillType.getLong("id"));
					if (null != drawerAccount) {
						accIdByCheckSet.add(drawerAccount.getLong("id"));
					}
					billnoByCheckSet.add(basedraftbillno.getString("billno"));
				}
			}

			//生单或者是第三方记录来源单据，如支付单
			if (!EmptyUtil.isEmpty(data.getLong("sourcebillid"))) {
				long sourcebillid = data.getLong("sourcebillid");
				sourceIdSet.add(sourcebillid);
			}
		}

		//查询对应支票并存到map中
		if (EmptyUtil.isNoEmpty(billnoByCheckSet)) {
			//财务组织
			QFilter orgIdFilter = new QFilter("org.id", "in", orgIdByCheckSet);
			//票据类型
			QFilter billtypeIdFilter = new QFilter("billtype.id", "in", billTypeIdByCheckSet);
			//银行账户
			QFilter accountbankIdFilter = new QFilter("accountbank.id", "in", accIdByCheckSet);
			//支票编号
			QFilter billnoFilter = new QFilter("billno", "in", billnoByCheckSet);

			// Plain query rows return org, billtype, accountbank and currency as ids, which
			// validate compares as longs.
			DynamicObjectCollection chequePurchBills = QueryServiceHelper.query("cdm_cheque_book",
					"id,billno,billtype,accountbank,org,currency,currency.name",
					new QFilter[]{orgIdFilter, billtypeIdFilter, accountbankIdFilter, billnoFilter});
			if (!EmptyUtil.isEmpty(chequePurchBills)) {
				// Grouped by cheque number. The map keeps its empty default when nothing matched
				// or no entity links a cheque.
				chequeIdAndDyMap = chequePurchBills.stream().collect(Collectors.groupingBy(e -> e.getString("billno")));
			}
		}

		//查询相同票据号码的已登记应付票据
		//第一个qfilter：票据号码
		QFilter draftBillNoFilter = new QFilter("draftbillno", "in", draftbillnoSet);
		//第二个qfilter：票据状态为已登记
		QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
		//第三个qfilter：单据状态不为H
		QFilter draftStatusFilter = new QFilter("billstatus", "!=", "H");
		//第四个qfilter：排除本次操作的单据
		QFilter exceptFilter = new QFilter("id", "not in", dataIdSet);
		//第五个qfilter：收付类型为应付
		QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());

		//所有qfilter
		QFilter allAfilter = draftBillNoFilter.and(draftBillStatusFilter).and(draftStatusFilter).and(exceptFilter).and(payBillFilter);

		// Loads registered payable bills with the batch's draft numbers, excluding status H and
		// the bills being saved.
		DynamicObjectCollection payableBillsColl = QueryServiceHelper.query("cdm_payablebill",
				"id,issplit,subbillrange,draftbillno,draweraccount,draweraccount.bank.bank_cate,draftbilltype,draftbilltype.settlementtype",
				new QFilter[]{allAfilter});
		if (EmptyUtil.isNoEmpty(payableBillsColl)) {
			// Keyed by draft number, so validate and isExist fetch the candidate duplicates with
			// one map lookup.
			subbillrangeDyMap = payableBillsColl.stream().collect(Collectors.groupingBy(e -> e.getString("draftbillno")));
			//银行账户set用于in查询
			Set<Long> payBillAccountIDSet = payableBillsColl.stream().map(e -> e.getLong("draweraccount")).collect(Collectors.toSet());
			if (EmptyUtil.isNoEmpty(payBillAccountIDSet)) {
				accIdBySet.addAll(payBillAccountIDSet);
			}
		}
		if (EmptyUtil.isNoEmpty(accIdBySet)) {
			//银行账户
			DynamicObjectCollection drawerAccountColl = QueryServiceHelper.query("bd_accountbanks",
					"id,bank,bank.bank_cate,bank.bebank,bank.bebank.number",
					new QFilter[]{new QFilter("id", "in", accIdBySet)});

			// Both validate and isExist read bank category and opening bank number from these
			// rows, keyed by account id.
			accountIdAndCateIdMap = drawerAccountColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		}

		//根据公司ids查询忽略判重参数
		if (EmptyUtil.isNoEmpty(companyIdSet)) {
			// Parameters come back keyed by org id as a string, which is parsed to long to match
			// company.id. Companies with an empty ignorejudgere get no entry, which validate
			// treats as duplicate checking on.
			Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
			for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
				String keyId = paraMap.getKey();
				Map<String, Object> valueMap = paraMap.getValue();
				String ignorejudgere = (String) valueMap.get("ignorejudgere");
				if (EmptyUtil.isNoEmpty(ignorejudgere)) {
					openParamOrgIdMap.put(Long.parseLong(keyId), ignorejudgere);
				}
			}
		}
		if (EmptyUtil.isNoEmpty(sourceIdSet)) {
			//根据来源单据id查询支付单
			DynamicObjectCollection payBillColl = QueryServiceHelper.query("cas_paybill", "id,billstatus",
					new QFilter[]{new QFilter("id", "in", sourceIdSet)});
			if (EmptyUtil.isNoEmpty(payBillColl)) {
				// A pay bill that is not found leaves no entry, and validate then skips the pay
				// bill checks for that entity.
				payIdAndDyMap = payBillColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
			}
		}
		logger.info("PayableBillSave validator preDealDbData is end:");
	}

	/**
	 * @Description:校验子票包信息。
	 **/
	private void validateSubBill(ExtendedDataEntity dataEntity, DynamicObject bill) {
		// Only split bills are checked. The first four checks form an else-if chain, so at most
		// one of their messages is added, while the quantity and amount checks always run.
		Boolean isSplit = bill.getBoolean("issplit");
		if (isSplit) {
			//子票包开始标识
			long subbillstartflag = bill.getLong("subbillstartflag");
			//子票包结束标识
			long subbillendflag = bill.getLong("subbillendflag");
			//母票据金额
			BigDecimal amount = bill.getBigDecimal("supperbillamount");
			//票据金额
			BigDecimal subBillAmount = bill.getBigDecimal("amount");
			if (subbillstartflag < 1) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包开始标识的值需大于等于1", "SubBillEdit_0", "tmc-cdm-formplugin", new Object[0]));
			} else if (subbillendflag < 1) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包结束标识的值需大于等于1", "SubBillEdit_1", "tmc-cdm-formplugin", new Object[0]));
			} else if (subbillstartflag > subbillendflag) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包开始标识必须小于等于子票包结束标识", "SubBillEdit_2", "tmc-cdm-formplugin", new Object[0]));
			} else if (BigDecimal.ZERO.compareTo(amount) < 0 && subBillAmount.compareTo(amount) > 0) {
				// The parent-amount limit applies only when supperbillamount is above zero.
				this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包金额不能超过母票金额", "SubBillEdit_3", "tmc-cdm-formplugin", new Object[0]));
			}
			//校验子票包数量与子票起止区间是否匹配。
			//子票包数量
			long subbillquantity = bill.getLong("subbillquantity");
			//按区间计算的子票包数量
			long newSubbillquantity = subbillendflag - subbillstartflag + 1;
			// For example, start 1 and end 100 require subbillquantity 100.
			if (subbillquantity != newSubbillquantity) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与对应的子票包数量不匹配，请修改。", "CdmBizResource_107_6_2", "tmc-cdm-common", new Object[0]));
			}

			//校验子票包金额与子票包区间是否匹配（每张子票0.01元）。
			BigDecimal newAmount = BigDecimal.valueOf(newSubbillquantity).multiply(new BigDecimal("0.01"));
			// Each sub-bill counts as 0.01, so range 1-100 requires amount 1.00. compareTo ignores
			// scale, so 1.0 and 1.00 both match.
			if (subBillAmount.compareTo(newAmount) != 0) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与子票包金额不匹配，请修改。", "CdmBizResource_107_6_1", "tmc-cdm-common", new Object[0]));
			}
		}
	}


	/**
	 * @Description:校验是否重复出票
	 **/
	private boolean isExist(DynamicObject drawerAccount, DynamicObject data) {

		String bebankNumber = "";
		//出票账户
		if (null != drawerAccount) {
			long accountid = drawerAccount.getLong("id");
			//根据主键获取银行账户信息
			DynamicObject accountDy = accountIdAndCateIdMap.get(accountid);
			if (null != accountDy) {
				//开户银行编号
				bebankNumber = accountDy.getString("bank.bebank.number");
			}
		}
		//出票银行编号
		String drawerBankno = data.getString("drawerbankno");
		//子票包区间（开始标识-结束标识）
		String subBillRange = data.getString("subbillrange");
		//票据号码
		String draftBillNo = data.getString("draftbillno");
		//是否拆分票据
		boolean issplit = data.getBoolean("issplit");

		//票据类型
		DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
		//结算方式
		String settlementType = draftBillType.getString("settlementtype");

		// Same split-type rule as validate, applied here to the bank-number path.
		boolean isSupportSplit = draftTypeSet.contains(settlementType);

		// number is the opening bank number of the drawer account when it is not null, otherwise
		// the bill's drawer bank number. When both are null the bill is reported as a duplicate.
		String number = "";
		//开户银行编号为空时使用出票银行编号
		if (Objects.isNull(bebankNumber)) {
			if (Objects.isNull(drawerBankno)) {
				return true;
			} else {
				number = drawerBankno;
			}
		} else {
			number = bebankNumber;
		}

		//根据相同票据号码过滤应付票据
		List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(draftBillNo);
		//创建一个存放应付票据的容器
		List<DynamicObject> payableBills = new ArrayList<DynamicObject>(16);
		// Only the first three characters are compared against existing bills' bank numbers, or
		// the whole number when it is shorter.
		String substring = number.substring(0, Math.min(3, number.length()));
		//非商业汇票和银行汇票
		if (!(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue()))) {
			if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
				// Unlike validate, no bank category filter applies here, because this path runs
				// only when the category is zero.
				payableBills = payableBillsFromMap.stream().filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
			}
		}
		//商业汇票和银行汇票
		else {
			if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
				payableBills = payableBillsFromMap.stream().filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
			}
		}

		//不拆分票据的票据类型直接判重
		if (!isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
			// Without a category to compare, any same-number bill of a matching type counts as a
			// duplicate for a type that cannot be split.
			return true;
		}

		//可拆分票据的票据类型，但本张票据未设置可拆分，直接判重
		if (isSupportSplit && !issplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
			return true;
		}

		//从上一步获取的容器中判断是否存在没有设置可拆分子票据的票据
		boolean isExistNoSplit = false;
		for (DynamicObject dynamicObject : payableBills) {
			//获取是否拆分子票据
			boolean isSplitDb = dynamicObject.getBoolean("issplit");
			if (!isSplitDb) {
				isExistNoSplit = true;
				break;
			}
		}
		//可拆分票据的票据类型，本张票据设置可拆分，但已有票据未设置可拆分，直接判重
		if (isSupportSplit && issplit && isExistNoSplit) {
			return true;
		}
		//可拆分票据的票据类型，按银行编号前三位和子票包区间是否重叠判重
		if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {

			//子票包开始标识
			Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
			//子票包结束标识
			Long endFlag = Long.valueOf(subBillRange.split("-")[1]);

			// A split bill clashes only when an existing bill's opening bank number starts with
			// the same prefix and its range overlaps. For example, prefix ABC matches ABC123.
			for (DynamicObject dynamicObject : payableBills) {
				long drawerAccountFromDB = dynamicObject.getLong("draweraccount");
				//已有票据的子票包区间
				String subBillRangeFrombase = dynamicObject.getString("subbillrange");

				// Looked up through the account map that preDealDataForDB widened with the
				// existing bills' accounts. A missing account leaves an empty number, which never
				// clashes.
				DynamicObject accountDy = accountIdAndCateIdMap.get(drawerAccountFromDB);
				String bebankNumberStr = "";
				//取出已有票据出票账户的开户银行编号
				if (null != accountDy) {
					bebankNumberStr = accountDy.getString("bank.bebank.number");
				}
				boolean isSameSubBillRange = this.isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
				if (EmptyUtil.isNoEmpty(bebankNumberStr) && bebankNumberStr.startsWith(substring) && isSameSubBillRange) {
					return true;
				}
			}
		}
		// No rule matched, so the bill is not a duplicate on the bank-number path.
		return false;
	}

	/**
	 * @Description:判断子票据包区间是否重叠
	 **/
	private boolean isRepeatDraftBillNo(String subBillRangeDb, Long startFlag, Long endFlag) {
		// An existing bill without a start-end range never counts as overlapping.
		if (!StringUtils.isEmpty(subBillRangeDb) && subBillRangeDb.contains("-")) {
			//已有单据的子票包开始标识
			Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
			//已有单据的子票包结束标识
			Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
			// Ranges are inclusive. A new range of 5-10 against an existing 8-20 overlaps because
			// 10 lies in 8..20, while 5-10 against 1-4 fails all three tests and returns false.
			// The third test catches a new range that fully covers the existing one, such as 1-30
			// over 8-20.
			boolean isRepeat =
					(startFlag >= startFlagDb && startFlag <= endFlagDb)
							|| (endFlag >= startFlagDb && endFlag <= endFlagDb)
							|| (startFlag <= startFlagDb && endFlag >= endFlagDb);
			return isRepeat;
		}
		return false;
	}


	/**
	 * @Description:获取银行设置信息
	 **/
	private DynamicObject getBankProperty(DynamicObject drawerAccount, String propName) {
		DynamicObject prop = null;

		if (Objects.isNull(drawerAccount)) {
			return null;
		}

		DynamicObject bank = drawerAccount.getDynamicObject("bank");
		if (Objects.nonNull(bank)) {
			bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), bank.getDynamicObjectType().getName());
			prop = bank.getDynamicObject(propName);
		}

		return prop;
	}

	/**
	 * @Description:商业汇票和银行汇票校验，收款人银行必填，电票承兑账号必填
	 **/
	private void businessOrBankValidate(ExtendedDataEntity dataEntity, DynamicObject data, CdmBizResource cdmBizResource) {
		//出票银行
		String drawerbankno = data.getString("drawerbankno");
		//收款人银行
		String receiverBankNo = data.getString("receiverbankno");
		//承兑银行
		String accepterbankno = data.getString("accepterbankno");
		//承兑账号
		String accepterAccount = data.getString("accepteraccount");

		//校验收款人银行必填
		if (StringUtils.isEmpty(receiverBankNo)) {
			// The receiver bank is required for every commercial or bank draft, whatever the
			// medium.
			this.addErrorMessage(dataEntity, cdmBizResource.getMustInputReceiverBankNo());
		}
		//电票，承兑账号必填。
		//票据类型
		DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
		//票据介质
		String billMedium = draftBillType.getString("billmedium");
		// The acceptor account is required only when the draft type's medium is electronic.
		if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && StringUtils.isEmpty(accepterAccount)) {
			this.addErrorMessage(dataEntity, cdmBizResource.getMustInputAccepterAccount());
		}

	}

}
