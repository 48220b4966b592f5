/*
 * Rejects payable bills whose electronic draft number already belongs to another registered
 * pay-side bill, when the ischekrepeat option is on. preDealDbData runs first and fills the two
 * instance maps: existing bills grouped by draft number, and bank account rows keyed by id, which
 * include the accounts of those existing bills. It also returns the company parameters that can
 * turn the check off. validate then compares each electronic bill with its group. When the drawer
 * account resolves to a bank category it filters and judges inline; otherwise isExist matches
 * banks by the first three characters of the bank number. Split-capable bills clash only when
 * sub-bill ranges overlap, which isRepeatDraftBillNo decides.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 校验应付票据存在相同票据
 */
public class PayableBillDrawValidator extends AbstractTmcBizOppValidator {

    private static Log logger = LogFactory.getLog(PayableBillDrawValidator.class);

    /**
     * Settlement types that allow a draft to be split into sub-bill ranges; a bill of any other
     * type clashes on the draft number alone.
     */
    private final Set<String> draftTypeSet = Stream.of(SettleMentTypeEnum.BUSINESS.getValue(),
            SettleMentTypeEnum.BANK.getValue()).collect(Collectors.toSet());

    /**
     * 账号id->账号dy Map
     */
    private Map<Long, DynamicObject> accountIdAndCateIdMap = new HashMap<>(16);

    /**
     * 票据号=>所有票据 map
     */
    private Map<String, List<DynamicObject>> subbillrangeDyMap = new HashMap<>(16);

    /**
     * Fields loaded on each entity for the checks below; some names are added more than once.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(42);
        sic.add("draftbilltranstatus");
        sic.add("electag");
        sic.add("isendorsepay");
        sic.add("draweraccount");
        sic.add("billstatus");
        sic.add("draftbillstatus");
        sic.add("draftbilltype");
        sic.add("source");
        sic.add("draftbillno");
        sic.add("basedraftbillno");
        sic.add("sourcebillid");
        sic.add("receiver");
        sic.add("draftbillno");
        sic.add("draweraccount");
        sic.add("amount");
        sic.add("drawercompany");
        sic.add("subbillrange");
        sic.add("issplit");
        sic.add("subbillendflag");
        sic.add("subbillstartflag");
        sic.add("amount");
        sic.add("supperbillamount");

        sic.add("drawerbankno");
        sic.add("draftbillno");
        sic.add("casamount");

        sic.add("receiverbankno");
        sic.add("accepterbankno");
        sic.add("accepteraccount");

        sic.add("receivername");//收款人名称
        sic.add("payeetype");//收款人类型
        sic.add("receiveraccount");//收款人账号
        sic.add("billno");//单据编号
        sic.add("paybilltype");//付款申请类型
        sic.add("creditlimit");//信用额度
        sic.add("guaranteeinfoentry");//保证信息分录
        sic.add("entry_surety");//票面保证人
        sic.add("billpoolinfoentry");//票据池分录
        sic.add("subbillendflag");//子票据终止号是否与票据一致
        sic.add("subbillstartflag");//子票据起始号是否与票据一致
        sic.add("subbillquantity");//子票据份数
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        logger.info("PayableBillConfirmDrawService validate is start:");

        // The duplicate check runs only when the operation passes ischekrepeat as "true"; any
        // other value or an absent one leaves only the empty-number check.
        boolean ischekrepeat = Boolean.parseBoolean(getOption().getVariableValue("ischekrepeat", "false"));
        // Must run before the loop, because the loop and isExist read only the two maps that this
        // call fills.
        Map<Long, String> openParamOrgIdMap = preDealDbData(dataEntitys);
        CdmBizResource cdmBizResource = new CdmBizResource();

        for (ExtendedDataEntity dataEntity : dataEntitys) {

            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
            String billMedium = draftBillType.getString("billmedium");

            // Paper bills are skipped entirely.
            if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                String draftbillno = data.getString("draftbillno");
                if (EmptyUtil.isEmpty(draftbillno)) {
                    addMessage(dataEntity, ResManager.loadKDString("请填写票据号码!",
                            "PayableBillEdit_7", "tmc-cdm-business"), ErrorLevel.Error);
                    // A missing number ends the checks for this bill, so it gets only this
                    // message.
                    continue;
                }

                if (ischekrepeat) {

                    // Parameter text for the bill's company; a company without the parameter
                    // yields null, and the check stays on unless the text contains "pay".
                    String ignorejudgereArr = openParamOrgIdMap.get(data.getLong("company.id"));
                    //如果为空,需要判断重复的付款票据号码
                    boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("pay");

                    //单据票据号码不为空
                    DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
                    // Stays 0 when there is no drawer account or its row is missing from the
                    // account map, which sends the bill to isExist instead.
                    long bankCate = 0L;
                    // 付款银行
                    if (EmptyUtil.isNoEmpty(drawerAccount)) {
                        DynamicObject deawAcc = accountIdAndCateIdMap.get(drawerAccount.getLong("id"));
                        if (null != deawAcc) {
                            bankCate = deawAcc.getLong("bank.bank_cate");
                        }
                    }
                    //子票据段
                    String subBillRange = data.getString("subbillrange");
                    //是否拆分
                    boolean issplit = data.getBoolean("issplit");
                    DynamicObject draftBillTypeDy = data.getDynamicObject("draftbilltype");
                    String settlementType = draftBillTypeDy.getString("settlementtype");

                    // Computed from this bill's own draft type; it decides which of the conditions
                    // below apply.
                    boolean isSupportSplit = draftTypeSet.contains(settlementType);

                    if (0L != bankCate) {
                        // 付款银行分类不为空
                        List<DynamicObject> payableBills = new ArrayList<>(16);
                        String draftBillNo = data.getString("draftbillno");
                        List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(draftBillNo);
                        // Copy held for use inside the filter lambdas.
                        long bankCateId = bankCate;
                        // For a split-capable type, existing bills of either split-capable type
                        // count as the same kind of draft.
                        if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) ||
                                settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                            // 支持拆分的票据类型
                            if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                                // Keeps only existing bills with a matching settlement type whose
                                // drawer account is in the same bank category.
                                payableBills = payableBillsFromMap.stream()
                                        .filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype")) &&
                                                bankCateId == e.getLong("draweraccount.bank.bank_cate"))
                                        .collect(Collectors.toList());
                            }
                        } else {
                            // 其他票据类型
                            if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                                // A bill of any other type is compared only with bills of exactly
                                // the same settlement type.
                                payableBills = payableBillsFromMap.stream()
                                        .filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype")) &&
                                                bankCateId == e.getLong("draweraccount.bank.bank_cate"))
                                        .collect(Collectors.toList());
                            }
                        }


                        // Any match blocks a bill whose type cannot be split.
                        if (needJudgeRep && !isSupportSplit && payableBills.size() > 0) {
                            //条件4：不支持拆分,有数据则提示错误
                            addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                        }

                        //条件4：支持拆分 && 单据不需要拆分， 有数据则提示错误
                        if (needJudgeRep && isSupportSplit && !issplit && payableBills.size() > 0) {
                            addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                        }
                        //条件5：支持拆分 && 单据需要拆分， 存在未拆分的数据则提示错误
                        boolean isExistNoSplit = false;
                        // Scans for an existing bill with the same number that was registered
                        // without splitting.
                        for (DynamicObject dynamicObject : payableBills) {
                            boolean isSplitDb = dynamicObject.getBoolean("issplit");
                            if (!isSplitDb) {
                                // 存在未拆分的数据
                                isExistNoSplit = true;
                                break;
                            }
                        }

                        // A split bill cannot coexist with an unsplit bill of the same number.
                        if (needJudgeRep && isSupportSplit && issplit && isExistNoSplit) {
                            addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                        }

                        //条件6：支持拆分 且需要拆分, 同银行同票据同子票据段号的数据，则提示错误
                        if (needJudgeRep && isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
                            // The range is read as "start-end", and both parts must be numeric;
                            // for example "1-100" gives start 1 and end 100.
                            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                            // Each overlapping existing bill adds its own message, so one bill can
                            // receive several identical errors.
                            for (DynamicObject payableBill : payableBills) {

                                String subBillRangeDb = payableBill.getString("subbillrange");
                                if (isRepeatDraftBillNo(subBillRangeDb, startFlag, endFlag)) {
                                    addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                                }
                            }
                        }

                    } else {
                        // Without a bank category the clash is judged by bank number in isExist.
                        if (needJudgeRep && isExist(drawerAccount, data)) {
                            addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                        }
                    }

                }
            }
        }

        logger.info("PayableBillConfirmDrawService validate is end:");
    }

    /**
     * 预处理db数据
     */
    private Map<Long, String> preDealDbData(ExtendedDataEntity[] dataEntitys) {
        // Company id mapped to the text of its "ignorejudgere" parameter, filled only for
        // companies where that text is not empty.
        Map<Long, String> openParamOrgIdMap = new HashMap<>(16);

        Set<Long> companyIdSet = new HashSet<>(16);
        Set<Long> accIdBySet = new HashSet<>(16);
        Set<String> draftbillnoSet = new HashSet<>(16);
        Set<Long> dataIdSet = new HashSet<>(16);

        // Collects the account ids, draft numbers and own ids of electronic bills only, and the
        // company ids of all bills.
        for (ExtendedDataEntity dataEntity : dataEntitys) {

            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
            String billMedium = draftBillType.getString("billmedium");

            // 只处理电子票据
            if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                // A bill without a drawer account adds no id, and validate later treats it as
                // having bank category 0.
                DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
                if (null != drawerAccount) {
                    // 付款银行账号ID
                    long drawAccountId = drawerAccount.getLong("id");
                    accIdBySet.add(drawAccountId);
                }
                //票据号码
                draftbillnoSet.add(data.getString("draftbillno"));
                //应付票据id
                dataIdSet.add(data.getLong("id"));
            }
            //组织
            long companyId = data.getDynamicObject("company").getLong("id");
            // The company reference must be set on every bill, electronic or not.
            companyIdSet.add(companyId);
        }

        // Each parameter map key is a company id as text and is parsed back to long, so it must be
        // numeric.
        if (EmptyUtil.isNoEmpty(companyIdSet)) {
            // 获取系统参数
             Map<String, Map<String, Object>> paraMaps
                    = SystemParameterHelper.getSysParamMap(companyIdSet);

            for(Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
                String keyId = paraMap.getKey();
                Map<String, Object> valueMap = paraMap.getValue();
                // 忽略重复判断参数
                String ignorejudgere = (String)valueMap.get("ignorejudgere");
                if (EmptyUtil.isNoEmpty(ignorejudgere)) {
                    // Companies without the parameter are left out, which validate reads as "check
                    // for duplicates".
                    openParamOrgIdMap.put(Long.parseLong(keyId), ignorejudgere);
                }
            }
        }

        //票据状态：已登记 且 单据状态不为H
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", draftbillnoSet);
        // Only registered drafts whose bill status is not H are counted as existing.
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
        QFilter draftStatusFilter = new QFilter("billstatus", "!=", "H");

        //非当前单据
        QFilter exceptFilter = new QFilter("id", "not in", dataIdSet);

        //类型：付款票据
        QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
        // The batch's own bills are excluded, so a bill never clashes with itself or with another
        // bill in the same batch.
        QFilter allAfilter = draftBillNoFilter
                .and(draftBillStatusFilter)
                .and(draftStatusFilter)
                .and(exceptFilter)
                .and(payBillFilter);

        // Reads only the columns the checks need; draweraccount comes back as the account id, and
        // the bank category comes through the account join.
        DynamicObjectCollection payableBillsColl = QueryServiceHelper.query("cdm_payablebill",
                "id,issplit,subbillrange,draftbillno,draweraccount,draweraccount.bank.bank_cate,draftbilltype," +
                        "draftbilltype.settlementtype", new QFilter[]{allAfilter});
        if (EmptyUtil.isNoEmpty(payableBillsColl)) {
            // Replaces the field with the existing bills grouped by draft number; validate and
            // isExist both look a bill up by its own number.
            subbillrangeDyMap = payableBillsColl.stream()
                    .collect(Collectors.groupingBy(e -> e.getString("draftbillno")));

            // The accounts of existing bills are added to the account lookup, so isExist can read
            // their bank numbers later.
            Set<Long> payBillAccountIDSet = payableBillsColl.stream()
                    .map(e -> e.getLong("draweraccount"))
                    .collect(Collectors.toSet());

            if (EmptyUtil.isNoEmpty(payBillAccountIDSet)) {
                accIdBySet.addAll(payBillAccountIDSet);
            }
        }

        if (EmptyUtil.isNoEmpty(accIdBySet)) {
            // Loads each account together with its bank's category and bank number in one query.
            DynamicObjectCollection drawerAccountColl = QueryServiceHelper.query("bd_accountbanks",
                    "id,bank,bank.bank_cate,bank.bebank,bank.bebank.number", new QFilter[]{new QFilter("id", "in", accIdBySet)});
            // Collectors.toMap throws IllegalStateException if an id appears twice in the result.
            accountIdAndCateIdMap = drawerAccountColl.stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }

        logger.info("PayableBillDrawService validator preDealDbData is end:");
        return openParamOrgIdMap;
    }

    /**
     * Returns null for a null account or an account without a bank; otherwise it reloads the full
     * bank record, because the bank reference on the account may not carry propName.
     */
    private DynamicObject getBankProperty(DynamicObject drawerAccount, String propName) {

        DynamicObject prop = null;
        if (Objects.isNull(drawerAccount)) { // 控制付款银行账号为空时，返回值也为空
            return null;
        }
        DynamicObject bank = drawerAccount.getDynamicObject("bank");
        if (Objects.nonNull(bank)) {
            bank = BusinessDataServiceHelper.loadSingle(
                    bank.getPkValue(), bank.getDynamicObjectType().getName());
            prop = bank.getDynamicObject(propName);
        }

        return prop;
    }

    //如果需要判断重复的付款票据号码, 才进行业务逻辑处理
    private boolean isExist(DynamicObject drawerAccount, DynamicObject data) {

        //根据银行账号 & 不为空 & 票据号码，查询出当前单据的所有数据，再进行判断

        //条件1：支持多银行同票据
        //根据付款银行账号，获取对应的行号
        // bank 银行, bebank 行号
        String bebankNumStr = "";
        // Reads the bank number from the preloaded account row, so every account given here must
        // be in that map.
        if (EmptyUtil.isNoEmpty(drawerAccount)) {
            long accountId = drawerAccount.getLong("id");
            DynamicObject accountDb = accountIdAndCateIdMap.get(accountId);
            bebankNumStr = accountDb.getString("bank.bebank.number");
        }

        //如果根据银行账号获取的行号为空, 则根据是否输入付款银行行号判断
        String drawerBankno = data.getString("drawerbankno");
        //子票据段
        String subBillRange = data.getString("subbillrange");
        //是否拆分
        boolean issplit = data.getBoolean("issplit");

        DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
        String settlementType = draftBillType.getString("settlementtype");
        boolean isSupportSplit = draftTypeSet.contains(settlementType);

        String number = "";
        // Uses the bank number typed on the bill only when the account has none.
        if (EmptyUtil.isEmpty(bebankNumStr)) {
            //未填写付款银行行号时视为存在重复
            if (EmptyUtil.isEmpty(drawerBankno)) {
                // With neither number available the bill is treated as a duplicate, so it is
                // rejected.
                return true;
            }
            number = drawerBankno;
        }else {
            number = bebankNumStr;
        }
        // The bank is identified by at most the first three characters, for example "123456" gives
        // "123" and "12" stays "12".
        String substring = number.substring(0, Math.min(3, number.length()));

        List<DynamicObject> payableBills = new ArrayList<>(16);
        String draftBillNo = data.getString("draftbillno");
        List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(draftBillNo);
        // Existing bills are grouped as in validate but without the bank category filter, because
        // the bank is compared later by the prefix.
        if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) ||
                settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
            // 支持拆分的票据类型
            if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                payableBills = payableBillsFromMap.stream()
                        .filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype")))
                        .collect(Collectors.toList());
            }
        } else {
            // 其他票据类型
            if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                payableBills = payableBillsFromMap.stream()
                        .filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype")))
                        .collect(Collectors.toList());
            }
        }



        //条件4：不支持拆分, 存在相同的数据
        if(!isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
            // The first three conditions reject on any match of the same number and type, whatever
            // the bank.
            return true;
        }

        //条件4：支持拆分 && 单据不需要拆分， 存在相同的数据, 则返回true
        if (isSupportSplit && !issplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
            return true;
        }
        //条件5：支持拆分 && 单据需要拆分， 存在未拆分的数据, 则返回true
        boolean isExistNoSplit = false;
        // Looks for an existing bill that was not split; a split bill cannot share its number.
        for (DynamicObject dynamicObject : payableBills) {
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if (!isSplitDb) {
                // 存在未拆分的数据
                isExistNoSplit = true;
                break;
            }
        }

        if (isSupportSplit && issplit && isExistNoSplit) {
            return true;
        }

        //条件6：支持拆分 且需要拆分, 同银行同票据同子票据段号的数据，则返回true
         if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
            // Same "start-end" parsing as in validate; non-numeric parts throw
            // NumberFormatException.
            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
            // Returns at the first existing bill whose bank number shares the prefix and whose
            // range overlaps.
            for (DynamicObject dynamicObject : payableBills) {
                long drawerAccountIdFromDB = dynamicObject.getLong("draweraccount");
                String subBillRangeFrombase = dynamicObject.getString("subbillrange");
                // bebank: 行号
                String bebankNumberStr = "";
                // An existing bill without an account, or with an account missing from the map,
                // has an empty bank number and never matches.
                if (0L != drawerAccountIdFromDB) {
                    DynamicObject accountDy = accountIdAndCateIdMap.get(drawerAccountIdFromDB);
                    if (null != accountDy) {
                        bebankNumberStr = accountDy.getString("bank.bebank.number");
                    }
                }
                boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                if (EmptyUtil.isNoEmpty(bebankNumberStr) &&
                        bebankNumberStr.startsWith(substring) && isSameSubBillRange) {
                    //该条应付票据所使用的银行账号属于同一个银行, 则返回true
                    return true;
                }
            }
        }

        // Reached when no condition holds; for example, a split bill whose overlapping ranges all
        // belong to other banks passes.
        return false;
    }

    /**
     * 判断子票据区间是否重叠
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, long startFlag, long endFlag) {

        // An existing bill without a "start-end" range never counts as overlapping.
        if (StringUtils.isEmpty(subBillRangeDb) || !subBillRangeDb.contains("-")) {
            return false;
        }

        // Both stored parts must be numeric, or Long.valueOf throws NumberFormatException.
        Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
        Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);

        //3种条件都会重叠
        boolean isRepeat = (startFlag >= startFlagDb && startFlag <= endFlagDb) ||
                (endFlag >= startFlagDb && endFlag <= endFlagDb) || (startFlag <= startFlagDb && endFlag >= endFlagDb);

        // The bounds are inclusive; for example, new range 5-10 against stored 8-20 overlaps
        // through the end, 1-30 covers 8-20, and 21-25 does not overlap.
        return isRepeat;
    }
}
