/*
 * Checks payable draft bills when they are submitted and adds an error message to each entity that
 * fails a rule. preDealDataForDB runs first and loads, in one batch for all entities, the apply
 * bills, cheque records, existing registered payable bills with the same draft numbers, drawer
 * bank accounts, per-organization system parameters and source payment bills into the instance
 * maps. validate then loops over the entities and checks dates, amounts, required bank numbers,
 * sub-bill package ranges, duplicate draft numbers, source bill status and cheque use against
 * those maps. The duplicate-number rules are shared between validate and isExist, and both use
 * isRepeatDraftBillNo to compare sub-bill ranges.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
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
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据的提交的校验器
 */
public class PayableBillSubmitValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(PayableBillSubmitValidator.class);

    /**
     * Organization id mapped to its non-empty ignorejudgere parameter string; when the string
     * contains "pay" the duplicate draft number checks are skipped for that company.
     */
    private Map<Long, String> openParamOrgIdMap = new HashMap<>(16);
    //指定类型范围的申请单校验 控制指定的票据类型
    private Map<Long, Set<String>> applyParamOrgMap = new HashMap<>(16);
    /**
     * Cheque book rows grouped by their billno, read by the promissory-note currency check; it is
     * only queried when some entity is a promissory note with a basedraftbillno.
     */
    private Map<String, List<DynamicObject>> chequeIdAndDyMap = new HashMap<>(16);
    /**
     * Bank account id mapped to a row holding bank, bank category and bebank number; it covers the
     * drawer accounts of the submitted bills and of the existing bills found in subbillrangeDyMap.
     */
    private Map<Long, DynamicObject> accountIdAndCateIdMap = new HashMap<>(16);
    /**
     * Cheque purchase id mapped to a row with relatebillid and chequestatus, used to tell whether
     * a referenced cheque is already taken by another bill.
     */
    private Map<Long, DynamicObject> chequeBillsMap = new HashMap<>(16);
    /**
     * Existing payable bills keyed by draft bill number; only registered, pay-type bills whose
     * billstatus is not H are kept, and bills in the current batch are left out, so a bill never
     * matches itself.
     */
    private Map<String, List<DynamicObject>> subbillrangeDyMap = new HashMap<>(16);
    /**
     * Source payment bill id mapped to its id, actpayamt and billstatus, filled only for entities
     * whose source is "cas".
     */
    private Map<Long, DynamicObject> payIdAndDyMap = new HashMap<>(16);
    /**
     * Apply bill id mapped to its id and amount, filled only for entities whose source is an apply
     * bill.
     */
    private Map<Long, DynamicObject> applyIdAndAmountMap = new HashMap<>(16);
    /**
     * Draft type id mapped to a map from an issue date to the latest expire date allowed for that
     * type, as returned by DraftHelper.
     */
    private Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap = new HashMap<>(16);

    /**
     * Business and bank settlement types; only these can be split into sub-bill packages, and a
     * business bill and a bank bill with the same number are treated as duplicates of each other.
     */
    private final Set<String> draftTypeSet = Stream
            .of(SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()).collect(Collectors.toSet());

    /**
     * Properties that the validation framework loads onto each data entity before validate runs;
     * the checks below read these values.
     */
    @Override
    public List<String> getSelector() {
        List<String> fields = new ArrayList<>(16);
        fields.add("basedraftbillno");
        fields.add("sourcebillid");
        fields.add("receiver");
        fields.add("draftbillno");
        fields.add("source");
        fields.add("draftbilltype");
        fields.add("draweraccount");
        fields.add("drawerbankno");
        fields.add("issuedate");
        fields.add("draftbillexpiredate");
        fields.add("draftbilltype");
        fields.add("amount");
        fields.add("drawercompany");
        fields.add("subbillrange");
        fields.add("issplit");
        fields.add("subbillendflag");
        fields.add("subbillstartflag");
        fields.add("amount");
        fields.add("supperbillamount");
        fields.add("drawerbankno");
        fields.add("draftbillno");
        fields.add("casamount");
        fields.add("receiverbankno");
        fields.add("accepterbankno");
        fields.add("accepteraccount");
        fields.add("receivername");
        fields.add("payeetype");
        fields.add("receiveraccount");
        fields.add("billno");
        fields.add("paybilltype");
        fields.add("creditlimit");
        fields.add("guaranteeinfoentry");
        fields.add("entry_surety");
        fields.add("billpoolinfoentry");
        fields.add("subbillendflag");
        fields.add("subbillstartflag");
        fields.add("subbillquantity");
        fields.add("acceptdate");
        fields.add("issuedate");
        fields.add("draftbillexpiredate");

        return fields;
    }

    /**
     * Runs preDealDataForDB once and then checks each entity in turn, adding messages instead of
     * throwing. A failing check does not stop the later checks, except when the source payment
     * bill is still saved or submitted: that case ends the checks for the entity.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Supplies the localized message texts and format templates used below.
        CdmBizResource cdmBizResource = new CdmBizResource();
        // The current organization id is the fallback when a bill has no drawercompany.
        long currOrgId = RequestContext.get().getOrgId();
        logger.info("use appid=0=GV6L3QZ3D+ check limits" + dataEntitys.length);
        // Must run before the loop, because every lookup below reads the maps this call fills.
        preDealDataForDB(dataEntitys, currOrgId);
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            long companyId = data.getDynamicObject("company").getLong("id");
            String ignorejudgereArr = openParamOrgIdMap.get(companyId);
            // For example, a parameter of "rec,pay" gives false and skips the duplicate checks,
            // while a missing parameter gives true.
            boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("pay");
            //出票账户对应的银行类别
            DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
            // Stays 0 when there is no drawer account or it was not loaded, and a value of 0 sends
            // the duplicate check to isExist instead of the bank-category comparison.
            long bankCate = 0L;
            if (null != drawerAccount) {
                long accountId = drawerAccount.getLong("id");
                DynamicObject accountDy = accountIdAndCateIdMap.get(accountId);
                bankCate = null != accountDy ? accountDy.getLong("bank.bank_cate") : 0L;
            }
            // Copied into a separate variable so that the stream filters below can capture it as
            // an effectively final value.
            long bankCateId = bankCate;
            String draftBillNo = data.getString("draftbillno");
            String subBillRange = data.getString("subbillrange");
            boolean issplit = data.getBoolean("issplit");
            //校验子票包的范围 开始标识 结束标识
            validateSubBill(dataEntity, data);
            DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
            String settlementType = draftBillType.getString("settlementtype");
            Date acceptDate = data.getDate("acceptdate");
            Date draftbillexpireDate = data.getDate("draftbillexpiredate");
            Date issueDate = data.getDate("issuedate");
            // checkDate returns its own list of date problems for the settlement type, and each
            // one is added as a separate error.
            List<String> errorMsgList = DraftHelper.checkDate(draftbillexpireDate, issueDate, acceptDate, settlementType, false);
            if (EmptyUtil.isNoEmpty(errorMsgList)) {
                for (String errorStr : errorMsgList) {
                    addErrorMessage(dataEntity, errorStr);
                }
            }
            // Business and bank bills need the drawer, receiver and accepter bank numbers.
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) ||
                    StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                businessOrBankValidate(dataEntity, data, cdmBizResource);
            }
            String sourceStr = data.getString("source");
            //源单为申请单的需保证金额一致
            BigDecimal subAmount = data.getBigDecimal("amount");
            // The apply amount is truncated to the currency precision before comparing, so an
            // apply amount of 100.005 with precision 2 becomes 100.00 and matches a bill amount of
            // 100.00.
            if (StringUtils.equals(sourceStr, SourceEnum.APPLY.getValue())) {
                long sourceId = data.getLong("sourcebillid");
                DynamicObject applyDyn = applyIdAndAmountMap.get(sourceId);
                if (EmptyUtil.isNoEmpty(applyDyn)) {
                    int amtprecision = data.getDynamicObject("currency").getInt("amtprecision");
                    BigDecimal applyDataAmount = applyDyn.getBigDecimal("amount").setScale(amtprecision, RoundingMode.DOWN);
                    if (applyDataAmount.compareTo(subAmount) != 0) {
                        String message = String.format(cdmBizResource.getApplyAmountWrong(), applyDataAmount);
                        addErrorMessage(dataEntity, message);
                    }
                }
            }
            //付款单生成的数据 校验票据上的金额与付款单上的金额是否一致
            if ("cas".equalsIgnoreCase(sourceStr)) {
                DynamicObject payBills = payIdAndDyMap.get(data.getLong("sourcebillid"));
                if (null != payBills) {
                    int amtprecision = data.getDynamicObject("currency").getInt("amtprecision");
                    BigDecimal actpayamt = payBills.getBigDecimal("actpayamt").setScale(amtprecision, RoundingMode.DOWN);
                    if (subAmount.compareTo(actpayamt) != 0) {
                        String message = String.format(cdmBizResource.getSubPayAmountWrong(), actpayamt);
                        addErrorMessage(dataEntity, message);
                    }
                }
            }
            DynamicObject draftType = data.getDynamicObject("draftbilltype");
            if (null != draftType) {
                long drafttypeId = draftType.getLong("id");
                Date draftbillExpireDate = data.getDate("draftbillexpiredate");
                // An expire date earlier than the issue date is rejected; equal dates pass.
                if (EmptyUtil.isNoEmpty(issueDate) && null != draftbillExpireDate && (issueDate.compareTo(draftbillExpireDate) > 0)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("票据到期日不能早于出票日期。", "PayableBillSubmitValidator_2_1", "tmc-cdm-business"));
                }
                if (EmptyUtil.isNoEmpty(issueDate)) {
                    // The validity map is looked up with the exact issue date as key, and an error
                    // is added when the expire date is later than the allowed date found there.
                    Map<Date, Date> dateDateMap = draftTypeIdAndValidDataMap.get(drafttypeId);
                    if (EmptyUtil.isNoEmpty(dateDateMap)) {
                        Date validDate = dateDateMap.get(issueDate);
                        if (null != validDate && null != draftbillExpireDate && (validDate.compareTo(draftbillExpireDate) < 0)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("票据到期日不能晚于对应票据类型的最大有效期。", "PayableBillSubmitValidator_2_2", "tmc-cdm-business"));
                        }
                    }
                }
            }
            DynamicObject currency = data.getDynamicObject("currency");
            //期票校验票据币别
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())
                    && !EmptyUtil.isEmpty(currency)) {
                DynamicObject basedraftbillno = data.getDynamicObject("basedraftbillno");
                if (!EmptyUtil.isEmpty(basedraftbillno)) {
                    String billno = basedraftbillno.getString("billno");
                    DynamicObject company = data.getDynamicObject("company");
                    long companyPkId = company.getLong("id");
                    long draftBillTypePkId = draftBillType.getLong("id");
                    // Without a drawer account the id is 0, so only cheque book rows whose
                    // accountbank is 0 can match.
                    long accountbankPkId = null != drawerAccount ? drawerAccount.getLong("id") : 0;
                    List<DynamicObject> chequePurchBillsByDraftno = chequeIdAndDyMap.get(billno);
                    if (!EmptyUtil.isEmpty(chequePurchBillsByDraftno)) {
                        List<DynamicObject> chequePurchBills = chequePurchBillsByDraftno.stream()
                                .filter(e -> companyPkId == e.getLong("org")
                                        && draftBillTypePkId == e.getLong("billtype")
                                        && accountbankPkId == e.getLong("accountbank"))
                                .collect(Collectors.toList());
                        if (!EmptyUtil.isEmpty(chequePurchBills)) {
                            long chequeCurrency = chequePurchBills.get(0).getLong("currency");
                            if (!EmptyUtil.isEmpty(chequeCurrency) && !StringUtils.equals(currency.getString("name"), chequePurchBills.get(0).getString("currency.name"))) {
                                addErrorMessage(dataEntity, cdmBizResource.getCurrencyNotEqual());
                            }
                        }
                    }
                }
            }
            // Only business and bank bills may be split into sub-bill packages.
            boolean isSupportSplit = draftTypeSet.contains(settlementType);
            //校验重复编号
            if (StringUtils.isEmpty(draftBillNo)) {
                if (!data.getDynamicObject("draftbilltype").getString("billmedium").equalsIgnoreCase(BillMediumEnum.ELECTRIC.getValue())) {
                    addErrorMessage(dataEntity, cdmBizResource.getMustInputDraftBillNo());
                }
            } else {
                // When the drawer account's bank category is known, existing bills with the same
                // number count as duplicates only if their drawer account has the same bank
                // category.
                if (0L != bankCateId) {
                    List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(data.getString("draftbillno"));
                    List<DynamicObject> payableBills = new ArrayList<>(16);
                    if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                        //针对于商票和银票可拆分 根据银行类型进行校验 不是直接按照票据类型编码进行校验
                        if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                                || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                            payableBills = payableBillsFromMap.stream()
                                    .filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype")) &&
                                            bankCateId == e.getLong("draweraccount.bank.bank_cate")).collect(Collectors.toList());
                        } else {
                            payableBills = payableBillsFromMap.stream()
                                    .filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype")) &&
                                            bankCateId == e.getLong("draweraccount.bank.bank_cate")).collect(Collectors.toList());
                        }
                    }
                    // A type that cannot be split allows no other bill with this number.
                    if (needJudgeRep && !isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
                        addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }
                    // A splittable bill that is itself not split conflicts with any existing bill
                    // that has the same number.
                    if (needJudgeRep && isSupportSplit && !issplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
                        addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }
                    // Flags an existing bill with this number that was registered unsplit, which
                    // blocks any new sub-bill package.
                    boolean isExistNoSplit = false;
                    for (DynamicObject dynamicObject : payableBills) {
                        boolean isSplitDb = dynamicObject.getBoolean("issplit");
                        if (!isSplitDb) {
                            isExistNoSplit = true;
                            break;
                        }
                    }
                    if (needJudgeRep && isSupportSplit && issplit && isExistNoSplit) {
                        addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }
                    // The range is read as "start-end", for example "1-100"; each existing package
                    // whose range overlaps it adds one more message.
                    if (needJudgeRep && isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
                        Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                        Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                        for (DynamicObject payableBill : payableBills) {
                            String subBillRangeDb = payableBill.getString("subbillrange");
                            if (isRepeatDraftBillNo(subBillRangeDb, startFlag, endFlag)) {
                                addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                            }
                        }
                    }
                } else {
                    // Without a bank category, isExist compares the leading digits of the bank
                    // numbers instead.
                    if (needJudgeRep && isExist(drawerAccount, data)) {
                        addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                    }
                }

            }

            // Only bills that carry a source bill id go through the payment bill checks.
            if (!EmptyUtil.isEmpty(data.getLong("sourcebillid"))) {
                DynamicObject payBill = payIdAndDyMap.get(data.getLong("sourcebillid"));
                if (null != payBill) {
                    List<Long> ids = new ArrayList<>(1);
                    String billstatus = payBill.getString("billstatus");
                    // A payment bill that is still saved or submitted stops every remaining check
                    // for this entity through continue.
                    if (BillStatusEnum.SAVE.getValue().equals(billstatus) || BillStatusEnum.SUBMIT.getValue().equals(billstatus)) {
                        addErrorMessage(dataEntity, cdmBizResource.getPayStatausCheck());
                        continue;
                    }
                    // Any status other than paid runs the payment bill's pay_validate operation,
                    // and the exception message of a failing run becomes the error.
                    if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                        ids.add(Long.valueOf(payBill.getLong("id")));
                    }
                    if (ids.size() > 0) {
                        OperateOption create = OperateOption.create();
                        try {
                            TmcOperateServiceHelper.execOperate("pay_validate", "cas_paybill", ids.toArray(), create);
                        } catch (Exception e) {
                            addErrorMessage(dataEntity, e.getMessage());
                        }
                    }
                }
                // 判断付款单是否已经生成了票据
                if ("cas".equals(sourceStr)) {
                    Long[] ids = TmcBotpHelper.getTargetBillIds("cas_paybill", data.get("sourcebillid"), "cdm_payablebill");
                    if (ids != null && ids.length > 0) {
                        DynamicObject[] drafs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("cdm_payablebill"));
                        for (DynamicObject draf : drafs) {
                            if (!data.getPkValue().equals(draf.getPkValue()) && !"H".equals(draf.getString("billstatus"))) {
                                addErrorMessage(dataEntity, cdmBizResource.getTipPayDraft());
                                break;
                            }
                        }
                    }
                }
            }
            // 票据金额需要小于票据类型 最大金额
            DynamicObject draftbilltype = (DynamicObject) data.get("draftbilltype");
            // The draft type's maxamount is the upper limit for the bill amount; an equal amount
            // passes.
            BigDecimal maxamount = draftbilltype.getBigDecimal("maxamount");
            BigDecimal amount = data.getBigDecimal("amount");
            //手工登记的票据校验是否需先完成开票申请
            String source = data.getString("source");
            // Uses the same organization choice as preDealDataForDB, so that the apply parameters
            // were loaded for this org.
            long orgId = ObjectUtils.isEmpty(data.getDynamicObject("drawercompany")) ? currOrgId : data.getDynamicObject("drawercompany").getLong("id");
            // A hand-registered bill is rejected when its organization's apply parameter covers
            // this settlement type, meaning an apply bill is required first.
            if (StringUtils.equals(source, SourceEnum.HANDREGISTER.getValue())) {
                String settlementtype = draftbilltype.getString("settlementtype");
                Set<String> contorlBillTypeSet = applyParamOrgMap.get(orgId);
                boolean isNeedContorl = DraftHelper.isNeedContorlApply(contorlBillTypeSet, settlementtype);
                if (isNeedContorl) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("请先完成开票申请。", "PayableBillSubmitValidator_0", "tmc-cdm-business"));
                }
            }

            if (amount.compareTo(maxamount) > 0) {
                addErrorMessage(dataEntity, cdmBizResource.getAmount());
            }

            // The base draft number refers to a cheque purchase record; if that record is linked
            // to a different bill and its status is not "0", the cheque is reported as used.
            DynamicObject DraftBillno = data.getDynamicObject("basedraftbillno");
            if (DraftBillno != null) {
                long baseBillnoId = DraftBillno.getLong("id");
                DynamicObject cheque = chequeBillsMap.get(baseBillnoId);
                if (null != cheque && !cheque.get("relatebillid").equals(data.getPkValue())) {
                    String chequeStatus = cheque.getString("chequestatus");
                    if (!"0".equals(chequeStatus)) {
                        addErrorMessage(dataEntity, String.format(cdmBizResource.getPbBillnof7Check(), DraftBillno.get("billno")));
                    }
                }
            }

        }
        logger.info("validator is end");
    }

    /**
     * Decides whether another bill already uses this draft number when the drawer bank category is
     * unknown. The bank number comes from the account's bebank number, or from drawerbankno when
     * that is null; when both are null the bill counts as a duplicate. The split rules match the
     * ones in validate, and for sub-bill packages only existing bills whose bebank number shares
     * the first three characters count.
     */
    private boolean isExist(DynamicObject drawerAccount, DynamicObject data) {
        String bebankNumber = "";
        if (null != drawerAccount) {
            long accountid = drawerAccount.getLong("id");
            DynamicObject accountDy = accountIdAndCateIdMap.get(accountid);
            if (null != accountDy) {
                bebankNumber = accountDy.getString("bank.bebank.number");
            }
        }
        String drawerBankno = data.getString("drawerbankno");
        String subBillRange = data.getString("subbillrange");
        String draftBillNo = data.getString("draftbillno");
        boolean issplit = data.getBoolean("issplit");
        DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
        String settlementType = draftBillType.getString("settlementtype");
        boolean isSupportSplit = draftTypeSet.contains(settlementType);
        String number = "";
        if (Objects.isNull(bebankNumber)) {
            if (Objects.isNull(drawerBankno)) {
                return true;
            }
            number = drawerBankno;
        } else {
            number = bebankNumber;
        }

        List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(draftBillNo);
        List<DynamicObject> payableBills = new ArrayList<>(16);

        // Takes up to three leading characters, so "102100" gives "102" and a two-character number
        // is used whole.
        String substring = number.substring(0, Math.min(3, number.length()));
        //针对于商票和银票可拆分 根据银行类型进行校验 不是直接按照票据类型编码进行校验
        if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
            if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                payableBills = payableBillsFromMap.stream()
                        .filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype")))
                        .collect(Collectors.toList());
            }
        } else {
            if (EmptyUtil.isNoEmpty(payableBillsFromMap)) {
                payableBills = payableBillsFromMap.stream()
                        .filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype")))
                        .collect(Collectors.toList());
            }
        }
        // The next three returns apply the same unsplit and mixed-split rules as validate, without
        // any bank comparison.
        if (!isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
            return true;
        }
        if (isSupportSplit && !issplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
            return true;
        }
        boolean isExistNoSplit = false;
        for (DynamicObject dynamicObject : payableBills) {
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if (!isSplitDb) {
                isExistNoSplit = true;
                break;
            }
        }
        if (isSupportSplit && issplit && isExistNoSplit) {
            return true;
        }
        //子票包区间重复校验
        if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);

            for (DynamicObject dynamicObject : payableBills) {
                // The existing bill's drawer account id is looked up in accountIdAndCateIdMap,
                // which preDealDataForDB extended with the accounts of the existing bills.
                long drawerAccountFromDB = dynamicObject.getLong("draweraccount");
                String subBillRangeFrombase = dynamicObject.getString("subbillrange");
                DynamicObject accountDy = accountIdAndCateIdMap.get(drawerAccountFromDB);
                String bebankNumberStr = "";
                if (null != accountDy) {
                    bebankNumberStr = accountDy.getString("bank.bebank.number");
                }
                boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                if (EmptyUtil.isNoEmpty(bebankNumberStr) && bebankNumberStr.startsWith(substring) && isSameSubBillRange) {
                    return true;
                }
            }
        }
        return false;
    }

    //判断区间是否重复
    private boolean isRepeatDraftBillNo(String subBillRangeDb, long startFlag, long endFlag) {
        // Treats both ranges as closed intervals and returns true when they share any flag; a
        // stored range that is empty or has no dash never overlaps. For example, 5-10 against
        // stored 8-20 overlaps because 10 lies in 8..20, 1-30 against 5-20 overlaps through the
        // third condition, and 1-4 against 5-20 does not.
        if (!StringUtils.isEmpty(subBillRangeDb) && subBillRangeDb.contains("-")) {
            //数据库区间
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            //判断两个区间是否有交叉
            boolean isRepeat = (startFlag >= startFlagDb && startFlag <= endFlagDb)
                    || (endFlag >= startFlagDb && endFlag <= endFlagDb)
                    || (startFlag <= startFlagDb && endFlag >= endFlagDb);
            return isRepeat;
        }
        return false;
    }


    /**
     * Reloads the full bank record of the account by primary key and entity name to read a
     * referenced property; it returns null when the account or its bank is missing.
     */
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
     * 校验子票包
     */
    private void validateSubBill(ExtendedDataEntity dataEntity, DynamicObject bill) {
        // Applies only to split bills. At most one of the first four checks reports, in order:
        // start flag, end flag, start not after end, and sub amount not above the parent amount
        // (checked only when the parent amount is positive). The quantity and amount checks below
        // always run for split bills.
        Boolean isSplit = bill.getBoolean("issplit");
        if (isSplit) {
            long subbillstartflag = bill.getLong("subbillstartflag");
            long subbillendflag = bill.getLong("subbillendflag");
            BigDecimal amount = bill.getBigDecimal("supperbillamount");
            BigDecimal subBillAmount = bill.getBigDecimal("amount");//子票包金额
            if (subbillstartflag < 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("子票包开始标识的值需大于等于1", "SubBillEdit_0", "tmc-cdm-formplugin"));
            } else if (subbillendflag < 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("子票包结束标识的值需大于等于1", "SubBillEdit_1", "tmc-cdm-formplugin"));
            } else if (subbillstartflag > subbillendflag) {
                addErrorMessage(dataEntity, ResManager.loadKDString("子票包开始标识必须小于等于子票包结束标识", "SubBillEdit_2", "tmc-cdm-formplugin"));
            } else if (BigDecimal.ZERO.compareTo(amount) < 0 && subBillAmount.compareTo(amount) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("子票包金额不能超过母票金额", "SubBillEdit_3", "tmc-cdm-formplugin"));
            }
            long subbillquantity = bill.getLong("subbillquantity");
            // The range is inclusive, so flags 1 to 100 give 100 packages, and that must equal
            // subbillquantity.
            long newSubbillquantity = subbillendflag - subbillstartflag + 1;
            if (subbillquantity != newSubbillquantity) {//区间验证
                addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与对应的子票包数量不匹配，请修改。", "CdmBizResource_107_6_2", "tmc-cdm-common"));
            }
            // Each package is worth 0.01, so 100 packages must have an amount of exactly 1.00;
            // compareTo treats 1.0 and 1.00 as equal.
            BigDecimal newAmount = BigDecimal.valueOf(newSubbillquantity).multiply(new BigDecimal("0.01"));
            if (subBillAmount.compareTo(newAmount) != 0) {//金额验证
                addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与子票包金额不匹配，请修改。", "CdmBizResource_107_6_1", "tmc-cdm-common"));
            }
        }
    }

    /**
     * 国内商票和国内银票校验
     */
    private void businessOrBankValidate(ExtendedDataEntity dataEntity, DynamicObject data, CdmBizResource cdmBizResource) {
        // Each missing bank number adds its own message, and the accepter account is required only
        // for electronic bills.
        String drawerBankNo = data.getString("drawerbankno");
        String receiverBankNo = data.getString("receiverbankno");
        String accepterBankNo = data.getString("accepterbankno");
        String accepterAccount = data.getString("accepteraccount");

        if (StringUtils.isEmpty(drawerBankNo)) {
            addErrorMessage(dataEntity, cdmBizResource.getMustInputDrawerBankNo());
        }

        if (StringUtils.isEmpty(receiverBankNo)) {
            addErrorMessage(dataEntity, cdmBizResource.getMustInputReceiverBankNo());
        }

        if (StringUtils.isEmpty(accepterBankNo)) {
            addErrorMessage(dataEntity, cdmBizResource.getMustInputAccepterBankNo());
        }
        DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
        String billMedium = draftBillType.getString("billmedium");
        if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && StringUtils.isEmpty(accepterAccount)) {
            addErrorMessage(dataEntity, cdmBizResource.getMustInputAccepterAccount());
        }
    }

    /**
     * Gathers ids and keys from all entities in one pass, then queries each source once with IN
     * filters and stores the results in the instance maps that validate reads. A query that
     * returns nothing leaves the matching map as it was.
     */
    private void preDealDataForDB(ExtendedDataEntity[] dataEntitys, long currOrgId) {
        Set<Long> companyIdSet = new HashSet<>(16);
        Set<Long> applysourceIdSet = new HashSet<>(16);
        //检查重复
        Set<Long> orgIdByCheckSet = new HashSet<>(16);
        Set<Long> billTypeIdByCheckSet = new HashSet<>(16);
        Set<Long> accIdByCheckSet = new HashSet<>(16);
        Set<String> billnoByCheckSet = new HashSet<>(16);
        Set<Long> billnoBaseIdSet = new HashSet<>(16);
        Set<Long> accIdBySet = new HashSet<>(16);
        //排除当前单据
        Set<Long> dataIdSet = new HashSet<>(16);
        Set<String> draftbillnoSet = new HashSet<>(16);
        Set<Long> sourceIdSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            // dataIdSet lets the existing-bill query leave out the bills being submitted, and
            // draftbillnoSet limits that query to their draft numbers.
            long companyId = data.getLong("company.id");
            companyIdSet.add(companyId);
            dataIdSet.add(data.getLong("id"));
            draftbillnoSet.add(data.getString("draftbillno"));
            DynamicObject currency = data.getDynamicObject("currency");
            DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
            String settlementType = draftBillType.getString("settlementtype");
            DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
            if (null != drawerAccount) {
                accIdBySet.add(drawerAccount.getLong("id"));
            }
            String sourceStr = data.getString("source");

            // The cheque lookup keys are collected only for promissory notes that have a currency
            // and a base draft number, which is the same condition validate uses.
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())
                    && !EmptyUtil.isEmpty(currency)) {
                DynamicObject basedraftbillno = data.getDynamicObject("basedraftbillno");
                if (!EmptyUtil.isEmpty(basedraftbillno)) {
                    DynamicObject company = data.getDynamicObject("company");
                    orgIdByCheckSet.add(company.getLong("id"));
                    billTypeIdByCheckSet.add(draftBillType.getLong("id"));
                    if (null != drawerAccount) {
                        accIdByCheckSet.add(drawerAccount.getLong("id"));
                    }
                    billnoByCheckSet.add(basedraftbillno.getString("billno"));
                    billnoBaseIdSet.add(basedraftbillno.getLong("id"));

                }
            }
            if (StringUtils.equals(sourceStr, SourceEnum.APPLY.getValue())) {
                long sourceId = data.getLong("sourcebillid");
                applysourceIdSet.add(sourceId);
            }
            //源单为付款单的查询付款单金额
            if (EmptyUtil.isNoEmpty(data.getLong("sourcebillid")) && "cas".equalsIgnoreCase(sourceStr)) {
                long sourcebillid = data.getLong("sourcebillid");
                sourceIdSet.add(sourcebillid);
            }

            long orgId = ObjectUtils.isEmpty(data.getDynamicObject("drawercompany")) ? currOrgId
                    : data.getDynamicObject("drawercompany").getLong("id");
            // For hand-registered bills, the drawer organization is added so that its apply
            // parameters are loaded.
            if (StringUtils.equals(sourceStr, SourceEnum.HANDREGISTER.getValue())) {
                companyIdSet.add(orgId);
            }

        }
        // Computes the expire-date limits for all entities at once.
        draftTypeIdAndValidDataMap = DraftHelper.getDraftBillDefaultExpireDate(dataEntitys, null, false);
        //应付票据申请单
        if (EmptyUtil.isNoEmpty(applysourceIdSet)) {
            DynamicObjectCollection applyDyColl = QueryServiceHelper.query("cdm_payablebill_apply", "id,amount",
                    new QFilter[]{new QFilter("id", "in", applysourceIdSet)});
            applyIdAndAmountMap = applyDyColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
        //支票
        if (EmptyUtil.isNoEmpty(billnoByCheckSet)) {
            // Each filter is an independent IN list, so rows may combine an org, type and account
            // from different bills; validate filters again by each bill's own triple.
            QFilter orgIdFilter = new QFilter("org.id", "in", orgIdByCheckSet);
            QFilter billtypeIdFilter = new QFilter("billtype.id", "in", billTypeIdByCheckSet);
            QFilter accountbankIdFilter = new QFilter("accountbank.id", "in", accIdByCheckSet);
            QFilter billnoFilter = new QFilter("billno", "in", billnoByCheckSet);
            DynamicObjectCollection chequePurchBills = QueryServiceHelper.query("cdm_cheque_book",
                    "id,billno,billtype,accountbank,org,currency,currency.name", new QFilter[]{orgIdFilter, billtypeIdFilter, accountbankIdFilter, billnoFilter});
            if (!EmptyUtil.isEmpty(chequePurchBills)) {
                chequeIdAndDyMap = chequePurchBills.stream().collect(Collectors.groupingBy(e -> e.getString("billno")));
            }

            DynamicObjectCollection chequeBills = QueryServiceHelper.query("cdm_cheque_purch",
                    "id,relatebillid,chequestatus", new QFilter[]{new QFilter("id", "in", billnoBaseIdSet)});
            if (!EmptyUtil.isEmpty(chequeBills)) {
                chequeBillsMap = chequeBills.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            }
        }
        //获取票据信息
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", draftbillnoSet);
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
        QFilter draftStatusFilter = new QFilter("billstatus", "!=", "H");
        QFilter exceptFilter = new QFilter("id", "not in", dataIdSet);
        QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
        QFilter allAfilter = draftBillNoFilter.and(draftBillStatusFilter).and(draftStatusFilter).and(exceptFilter).and(payBillFilter);
        DynamicObjectCollection payableBillsColl = QueryServiceHelper.query("cdm_payablebill",
                "id,issplit,subbillrange,draftbillno,draweraccount,draweraccount.bank.bank_cate,draftbilltype,draftbilltype.settlementtype", new QFilter[]{allAfilter});
        if (EmptyUtil.isNoEmpty(payableBillsColl)) {
            //以票据编号为key
            subbillrangeDyMap = payableBillsColl.stream().collect(Collectors.groupingBy(e -> e.getString("draftbillno")));
            // Drawer accounts of the existing bills are added so that their bank category and
            // bebank number can be looked up in accountIdAndCateIdMap.
            Set<Long> payBillAccountIDSet = payableBillsColl.stream()
                    .filter(e -> EmptyUtil.isNoEmpty(e.getLong("draweraccount")))
                    .map(e -> e.getLong("draweraccount")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(payBillAccountIDSet)) {
                accIdBySet.addAll(payBillAccountIDSet);
            }
        }
        if (EmptyUtil.isNoEmpty(accIdBySet)) {
            DynamicObjectCollection drawerAccountColl = QueryServiceHelper.query("bd_accountbanks",
                    "id,bank,bank.bank_cate,bank.bebank,bank.bebank.number"
                    , new QFilter[]{new QFilter("id", "in", accIdBySet)});
            accountIdAndCateIdMap = drawerAccountColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
        if (EmptyUtil.isNoEmpty(companyIdSet)) {
            //系统参数设置查询
            Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
            for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
                String keyId = paraMap.getKey();
                Map<String, Object> valueMap = paraMap.getValue();
                String ignorejudgere = (String) valueMap.get("ignorejudgere");
                long orgId = Long.parseLong(keyId);
                if (EmptyUtil.isNoEmpty(ignorejudgere)) {
                    openParamOrgIdMap.put(orgId, ignorejudgere);
                }
                // isapply may be a Boolean or the string "true"; when it is on, applybilltype is
                // split on commas, so "a,b" becomes the set {a, b}, and that set decides which
                // settlement types need an apply bill first.
                Object isapply = valueMap.get("isapply");
                if (null != isapply) {
                    //开启控制
                    boolean isTrue = false;
                    if (isapply instanceof Boolean) {
                        isTrue = (boolean) isapply;
                    } else {
                        isTrue = "true".equals(isapply);
                    }
                    if (isTrue) {
                        String applybilltype = (String) valueMap.get("applybilltype");
                        if (EmptyUtil.isNoEmpty(applybilltype)) {
                            Set<String> applybilltypeArr = Arrays.stream(applybilltype.split(",", -1)).collect(Collectors.toSet());
                            applyParamOrgMap.put(orgId, applybilltypeArr);
                        }
                    }
                }
            }
        }
        //如果生成方式为付款单，后台校验
        if (EmptyUtil.isNoEmpty(sourceIdSet)) {
            DynamicObjectCollection payBillColl = QueryServiceHelper.query("cas_paybill",
                    "id,actpayamt,billstatus", new QFilter[]{new QFilter("id", "in", sourceIdSet)});
            if (EmptyUtil.isNoEmpty(payBillColl)) {
                payIdAndDyMap = payBillColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            }
        }
        logger.info("PayableBillSave validator preDealDbData is end:");

    }
}
