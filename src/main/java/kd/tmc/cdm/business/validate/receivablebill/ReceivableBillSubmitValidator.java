/*
 * Checks receivable draft bills at submit time, adding error messages to each entity instead of
 * throwing. predealData runs first and bulk-loads four instance maps for the whole batch:
 * registered receivable bills sharing a draft bill number, financial-institution rows by drawer
 * bank, cash receipt bills by id, and company parameters. The validate loop then reads only those
 * maps for each entity. Its checks cover a cash receipt already tied to another draft, expiry and
 * promise dates, split sub-bill ranges and amounts, the cash receipt amount, the electronic-medium
 * bank account, and duplicate draft bill numbers with overlapping sub-bill ranges.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 应收票据-提交操作校验器
 * 主要检查字段：
 * 1、票据包号重复
 * 2、票据金额与现金收款单实收金额不一致
 * 3、子票据包金额错误
 * 4、子票包区间重复
 * 5、出票日期、出票承诺日期、承兑承诺日期、票据到期日、出票评级到期日、承兑评级到期日（要与单据头已有的日期做校验）
 **/
public class ReceivableBillSubmitValidator extends AbstractTmcBizOppValidator {

    private static Log logger = LogFactory.getLog(ReceivableBillSubmitValidator.class);
    /**
     * Filled by predealData with registered, non-H, receive-type bills from the database, grouped
     * by draft bill number; the duplicate checks look up candidates here.
     */
    private Map<String, List<DynamicObject>> draftbillnoAndDyMap = new HashMap<>(16);
    /**
     * Rows of bd_finorginfo grouped by their bebank id; the first row's bank_cate serves as the
     * category of that drawer bank.
     */
    private Map<Long, List<DynamicObject>> bebankAndDyMap = new HashMap<>(16);
    /**
     * Cash receipt bills keyed by id; if the query returns an id twice, the first row is kept.
     */
    private Map<Long, DynamicObject> casRecBillMap = new HashMap<>(16);
    /**
     * System parameters per company, looked up in validate with the company id as a string.
     */
    private Map<String, Map<String, Object>> paramMaps = new HashMap<>(16);
    /**
     * Settlement types that allow split sub-bill packages; in the duplicate search a bill of
     * either type matches a bill of the other.
     */
    private Set<String> draftTypeSet = Stream.of(SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()).collect(Collectors.toSet());

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(24);
        sic.add("company");
        sic.add("receivername");
        sic.add("delivername");
        sic.add("drawername");
        sic.add("acceptno");
        sic.add("receiveraccount");
        sic.add("draftbilltype");
        sic.add("sourcebillid");
        sic.add("bankaccount");
        sic.add("endorseentry");
        sic.add("draftbillno");
        sic.add("sourcedraft");
        sic.add("drawerbank");
        sic.add("accepterbebank");
        sic.add("amount");
        sic.add("supperbillamount");
        sic.add("issplit");
        sic.add("amount");
        sic.add("subbillstartflag");
        sic.add("subbillendflag");
        sic.add("subbillrange");
        sic.add("casamount");
        sic.add("currency");
        sic.add("issuepromiserdate");
        sic.add("acceptpromiserdate");
        sic.add("issuedate");
        sic.add("draftbillexpiredate");
        sic.add("issueticketexpiredate");
        sic.add("promiseexpiredate");
        sic.add("draftbillexpiredate");
        sic.add("isfromequalspilt");
        sic.add("isequalbill");
        sic.add("subbillquantity");
        sic.add("supperbillid");
        sic.add("issuedate");
        sic.add("draftbillexpiredate");
        sic.add("draftbilltype");
        sic.add("acceptdate");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        logger.info("ReceivableBillSubmitValidator validate is start that");
        CdmBizResource cdmBizResource = new CdmBizResource();
        logger.info("use appid=0=GV6L3QZ3D+ check limits");
        // Map from draft type id to a map from issue date to the latest allowed expiry date. It is
        // built before predealData and used by the max-validity check.
        Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap = DraftHelper.getDraftBillDefaultExpireDate(dataEntities, null, false);
        // Must run before the loop, because every lookup below reads the maps this call fills.
        predealData(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            String companyId = receivableBillDO.getString("company.id");
            // The parameter is checked by substring: any value containing "rec" turns off every
            // duplicate-number check below for this company's bills.
            String ignoreJudgeReArr = (String) paramMaps.get(companyId).get("ignorejudgere");
            // true：判断重复，false不判断重复
            boolean needJudgeRep = EmptyUtil.isEmpty(ignoreJudgeReArr) || !ignoreJudgeReArr.contains("rec");
            long supperBillId = receivableBillDO.getLong("supperbillid");
            long sourceBillId = receivableBillDO.getLong("sourcebillid");
            // The cash receipt link is checked only when a positive source id exists.
            if (EmptyUtil.isNoEmpty(sourceBillId) && sourceBillId > 0) {
                DynamicObject casRecBill = casRecBillMap.get(sourceBillId);
                logger.info("ReceivableBillSubmitValidator.validate supperBillId:{},sourceBillId:{},casRecBill:{}", supperBillId,
                        sourceBillId, casRecBill == null ? "" : casRecBill.getString("billno"));
                // Only for a bill with no parent package. If the cash receipt already points to a
                // draft other than this bill, it errors. Example: the receipt's draft id is 100
                // and this bill's id is 200, so it errors; a draft id of 0 or 200 passes.
                if (EmptyUtil.isEmpty(supperBillId) && casRecBill != null && casRecBill.getLong("draftbill.fbasedataid") != 0L && casRecBill.getLong("draftbill.fbasedataid") != receivableBillDO.getLong("id")) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getTipRecDrafts());
                }
            }
            /**
             * 2、出票校验
             * 票据到期日不能早于出票日期；
             * 不能晚于对应票据类型的最大有效期；
             */
            DynamicObject draftType = receivableBillDO.getDynamicObject("draftbilltype");
            Date issueDate = receivableBillDO.getDate("issuedate");
            if (null != draftType) {
                long drafttypeId = draftType.getLong("id");
                Date draftbillExpireDate = receivableBillDO.getDate("draftbillexpiredate");
                // 票据到期日不能早于出票日期
                if (EmptyUtil.isNoEmpty(issueDate) && null != draftbillExpireDate && issueDate.compareTo(draftbillExpireDate) > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("票据到期日不能早于出票日期。",
                            "PayableBillSubmitValidator_2_1", "tmc-cdm-business"));
                }
                if (EmptyUtil.isNoEmpty(issueDate)) {
                    Map<Date, Date> dateDateMap = draftTypeIdAndValidDataMap.get(drafttypeId);
                    if (EmptyUtil.isNoEmpty(dateDateMap)) {
                        // 接下来校验不能晚于对应票据类型的最大有效期
                        Date validDate = dateDateMap.get(issueDate);
                        if (null != validDate && null != draftbillExpireDate && validDate.compareTo(draftbillExpireDate) < 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("票据到期日不能晚于对应票据类型的最大有效期。",
                                    "PayableBillSubmitValidator_2_2", "tmc-cdm-business"));
                        }
                    }
                }
            }

            // 判断是否拆分
            boolean split = receivableBillDO.getBoolean("issplit");
            if (split) {
                BigDecimal amount = receivableBillDO.getBigDecimal("supperbillamount");
                BigDecimal subAmount = receivableBillDO.getBigDecimal("amount");
                long subStartFlag = receivableBillDO.getLong("subbillstartflag");
                long subEndFlag = receivableBillDO.getLong("subbillendflag");
                // 1、子票包开始或截止标志为0报错
                if (0 == subStartFlag || 0 == subEndFlag) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getSubStartFlagWrong());
                }
                // 1、票据包金额大于0，且小于子票包金额报错
                if (BigDecimal.ZERO.compareTo(amount) < 0 && amount.compareTo(subAmount) < 0) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getSubAmountWrong());
                }
                // 区间开始标志和结束标志、子票包区间、子票包数量、子票据包金额五者之间的关系
                long subbillquantity = receivableBillDO.getLong("subbillquantity");
                // The range is inclusive: flags 1 to 100 give 100 sub-bills, which must equal
                // subbillquantity.
                long newSubbillquantity = subEndFlag - subStartFlag + 1;
                if (subbillquantity != newSubbillquantity) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与对应的子票包数量不匹配，请修改。", "CdmBizResource_107_6_2", "tmc-cdm-common"));
                }
                // Each sub-bill is worth 0.01. With 100 sub-bills, subAmount must compare equal to
                // 1.00. compareTo ignores scale, so 1.0 also passes.
                BigDecimal newAmount = BigDecimal.valueOf(newSubbillquantity).multiply(new BigDecimal("0.01"));
                if (subAmount.compareTo(newAmount) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与子票包金额不匹配，请修改。", "CdmBizResource_107_6_1", "tmc-cdm-common"));
                }
            }
            BigDecimal amount = receivableBillDO.getBigDecimal("amount");

            // 数据来自现金收款单
            String sourceStr = receivableBillDO.getString("source");
            if ("cas".equalsIgnoreCase(sourceStr)) {
                // 2、票据金额需与收款单实收金额一致
                DynamicObject casRecBill = casRecBillMap.get(sourceBillId);
                // The currency's amount precision sets the scale used to compare with the cash
                // receipt.
                int amtPrecision = receivableBillDO.getDynamicObject("currency").getInt("amtprecision");
                //代入收付款单
                if (!ObjectUtils.isEmpty(casRecBill)) {
                    // The receipt amount is truncated, not rounded. For example, 100.129 at
                    // precision 2 becomes 100.12, and that value must equal amount and is shown in
                    // the message.
                    BigDecimal actRecAmt = casRecBill.getBigDecimal("actrecamt").setScale(amtPrecision, RoundingMode.DOWN);
                    if (actRecAmt.compareTo(amount) != 0) {
                        String message = String.format(cdmBizResource.getCasSubAmountWrong(), actRecAmt);
                        this.addErrorMessage(dataEntity, message);
                    }
                }
            }

            // 6.日期（按照相应校验提示文案来）
            Date issuePromiseDate = receivableBillDO.getDate("issuepromiserdate");
            Date accPromiseDate = receivableBillDO.getDate("acceptpromiserdate");
            Date draftBillExpireDate = receivableBillDO.getDate("draftbillexpiredate");
            Date issueTicketExpireDate = receivableBillDO.getDate("issueticketexpiredate");
            Date promiseExpireDate = receivableBillDO.getDate("promiseexpiredate");
            // 出票承诺日期
            if (issuePromiseDate != null && ((issueDate != null && issueDate.after(issuePromiseDate)) || (draftBillExpireDate != null && draftBillExpireDate.before(issuePromiseDate)))) {
                this.addMessage(dataEntity, cdmBizResource.getIssuePromiseDateCheck(), ErrorLevel.Error);
            }
            // 承兑承诺日期
            if (accPromiseDate != null && ((issueDate != null && issueDate.after(accPromiseDate)) || (draftBillExpireDate != null && draftBillExpireDate.before(accPromiseDate)))) {
                this.addMessage(dataEntity, cdmBizResource.getAcceptPromiseDateCheck(), ErrorLevel.Error);
            }
            // 出票评级到期日
            if (issueTicketExpireDate != null && issueDate != null && issueDate.after(issueTicketExpireDate)) {
                this.addMessage(dataEntity, cdmBizResource.getIssueGradeExpireDateCheck(), ErrorLevel.Error);
            }
            // 承兑评级到期日
            if (promiseExpireDate != null && issueDate != null && issueDate.after(promiseExpireDate)) {
                this.addMessage(dataEntity, cdmBizResource.getPromiseGradeExpireDateCheck(), ErrorLevel.Error);
            }
            // 6.1 电票汇票提交，若汇票介质为“电子”，则托收账号必录。
            DynamicObject draftbilltypeDO = receivableBillDO.getDynamicObject("draftbilltype");
            // A bill without a draft type gets this error and skips every later check, so
            // settlementType below comes from a non-null draft type.
            if (draftbilltypeDO == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据类型不能为空。",
                        "ReceivableBillSubmitValidator_0", "tmc-cdm-business"));
                continue;
            }
            // The electronic medium is matched by value equality on billmedium, and only a null
            // bankaccount fails.
            if (Objects.equals(draftbilltypeDO.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())
                    && Objects.isNull(receivableBillDO.get("bankaccount"))) {
                this.addErrorMessage(dataEntity, cdmBizResource.getBankAccountCheck());
            }
            // 6、日期校验（与单据头已有的日期做校验）
            String settlementType = draftbilltypeDO.getString("settlementtype");
            Date acceptDate = receivableBillDO.getDate("acceptdate");
            Date draftbillexpireDate = receivableBillDO.getDate("draftbillexpiredate");
            // DraftHelper returns a list of messages for the expiry, issue and acceptance dates
            // under this settlement type; each one is added as a separate error.
            List<String> errorMsgList = DraftHelper.checkDate(draftbillexpireDate, issueDate, acceptDate, settlementType, false);
            if (EmptyUtil.isNoEmpty(errorMsgList)) {
                for (String errorStr : errorMsgList) {
                    this.addErrorMessage(dataEntity, errorStr);
                }
            }


            // 7、票据包号重复校验
            boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
            String subBillRange = receivableBillDO.getString("subbillrange");
            //票据包号
            String draftBillNo = receivableBillDO.getString("draftbillno");
            //签发商业银行
            DynamicObject drawerBankObj = receivableBillDO.getDynamicObject("drawerbank");
            //查询相同票据包号的所有票据
            List<DynamicObject> recBillByBillnoFromDb = draftbillnoAndDyMap.get(draftBillNo);
            //排除本身
            Set<Long> filterIdSet = new HashSet<>(2);
            // The bill itself and its source draft are excluded, so re-submitting or deriving from
            // a source is not counted as a duplicate.
            filterIdSet.add(receivableBillDO.getLong("id"));
            Long sourceDraft = receivableBillDO.getLong("sourcedraft");
            if (EmptyUtil.isNoEmpty(sourceDraft)) {
                filterIdSet.add(receivableBillDO.getLong("sourcedraft"));
            }
            List<DynamicObject> bills = new ArrayList<>(16);
            // For other settlement types, a duplicate needs the same number and the same
            // settlement type. For business or bank types, any bill of either of those types with
            // the same number is a candidate.
            if (!(SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType) || SettleMentTypeEnum.BANK.getValue().equals(settlementType))) {
                // 非商业承兑、银行承兑，按照票据包号 & 结算类型相同
                if (EmptyUtil.isNoEmpty(recBillByBillnoFromDb)) {
                    bills = recBillByBillnoFromDb.stream().filter(e -> !filterIdSet.contains(e.getLong("id"))
                            && settlementType.equals(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
                }
            } else {
                if (EmptyUtil.isNoEmpty(recBillByBillnoFromDb)) {
                    bills = recBillByBillnoFromDb.stream().filter(e -> !filterIdSet.contains(e.getLong("id"))
                            && draftTypeSet.contains(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
                }
            }
            // A type without split support rejects any other bill with the same number.
            if (!isSupportSplit && bills.size() > 0 && needJudgeRep) {
                logger.info("bills size is:" + bills.size());
                this.addErrorMessage(dataEntity, cdmBizResource.getDraftBillNoCheck());
            }
            // An unsplit bill of a split-capable type conflicts with any same-number bill, split
            // or not.
            if (needJudgeRep && isSupportSplit && !split && bills.size() > 0) {
                logger.info("isSupportSplit bills size is:" + bills.size());
                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
            }
            // A split bill cannot share its number with any unsplit bill, because the unsplit one
            // holds the whole package.
            boolean isExistNoSplit = bills.stream().anyMatch(o -> !o.getBoolean("issplit"));
            if (needJudgeRep && isSupportSplit && split && isExistNoSplit) {
                logger.info("isExistNoSplit bills");
                this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
            }
            // Split bills with the same number only conflict when their sub-bill ranges overlap,
            // further narrowed by drawer bank below.
            if (needJudgeRep && isSupportSplit && split) {
                // 商业承兑、银行承兑且已拆分时，校验子票包区间是否与同票据包号、同类签发银行的票据重叠
                if (StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")) {
                    // The range text is read as "start-end", for example "1-100", giving startFlag
                    // 1 and endFlag 100.
                    Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                    Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                    List<DynamicObject> finOrgInfoBills = new ArrayList<>();
                    if (EmptyUtil.isNoEmpty(drawerBankObj)) {
                        // Financial-institution rows for this bill's drawer bank, loaded in
                        // predealData.
                        finOrgInfoBills = bebankAndDyMap.get(drawerBankObj.getLong("id"));
                    }
                    for (DynamicObject bill : bills) {
                        String subBillRangeFrombase = bill.getString("subbillrange");
                        boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                        logger.info("isSameSubBillRange is that:" + isSameSubBillRange);
                        // With no drawer bank on this bill, the first overlapping candidate is
                        // reported and the loop stops.
                        if (EmptyUtil.isEmpty(drawerBankObj)) {
                            if (isSameSubBillRange) {
                                this.addErrorMessage(dataEntity, cdmBizResource.getDraftBillNoCheck());
                                break;
                            }
                        } else {
                            long billdrawerbank = bill.getLong("drawerbank");
                            // A candidate without a drawer bank conflicts on overlap alone, and
                            // the loop stops.
                            if (EmptyUtil.isEmpty(billdrawerbank) && isSameSubBillRange) {
                                this.addErrorMessage(dataEntity, cdmBizResource.getDraftBillNoCheck());
                                break;
                            }
                            // With no financial-institution rows for this bank, banks are matched
                            // by the first three characters of their numbers. For example,
                            // "ABC123" gives prefix "ABC", and a candidate bank numbered "ABC9"
                            // with an overlapping range errors. There is no break, so several
                            // candidates can each add a message.
                            if (EmptyUtil.isEmpty(finOrgInfoBills)) {
                                String number = drawerBankObj.getString("number");
                                number = number.substring(0, Math.min(number.length(), 3));
                                if (EmptyUtil.isNoEmpty(billdrawerbank) && null != bill.getString("drawerbank.number") && bill.getString("drawerbank.number").startsWith(number) && isSameSubBillRange) {
                                    this.addErrorMessage(dataEntity, cdmBizResource.getDraftBillNoCheck());
                                }
                            } else {
                                // The category of this bill's drawer bank comes from its first
                                // financial-institution row.
                                long bankCate = finOrgInfoBills.get(0).getLong("bank_cate");
                                // 判断是否等分
                                boolean isEqualBill = receivableBillDO.getBoolean("isfromequalspilt") && receivableBillDO.getBoolean("isequalbill");
                                if (!EmptyUtil.isEmpty(bankCate) && !isEqualBill) {
                                    long drawerBankDo = bill.getLong("drawerbank");
                                    if (EmptyUtil.isEmpty(drawerBankDo)) {
                                        continue;
                                    }
                                    // The candidate's drawer bank was added to the query set in
                                    // predealData, so its category can be found here when rows
                                    // exist.
                                    List<DynamicObject> finOrgInfoBillDos = bebankAndDyMap.get(drawerBankDo);
                                    long bankCateDo = 0;
                                    if (finOrgInfoBillDos != null && finOrgInfoBillDos.size() > 0) {
                                        bankCateDo = finOrgInfoBillDos.get(0).getLong("bank_cate");
                                    }
                                    // 签发银行类型为同一类型时才进行校验
                                    if (EmptyUtil.isEmpty(bankCateDo) || bankCate != bankCateDo) {
                                        continue;
                                    }
                                    if (isSameSubBillRange) {
                                        logger.info("idDo is:" + bankCate);
                                        this.addErrorMessage(dataEntity, cdmBizResource.getDraftBillNoCheck());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        logger.info("ReceivableBillSubmitValidator validate is end");
    }

    /**
     * 获取数据
     *
     * @param dataEntities
     */
    private void predealData(ExtendedDataEntity[] dataEntities) {
        Set<Long> drawerbankIdSet = new HashSet<>(16);
        Set<String> draftbillnoSet = new HashSet<>(16);
        Set<Long> casRecBillIds = new HashSet<>(16);
        Set<Long> companyIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEn : dataEntities) {
            DynamicObject receivableBill = dataEn.getDataEntity();
            DynamicObject drawerbank = receivableBill.getDynamicObject("drawerbank");
            if (EmptyUtil.isNoEmpty(drawerbank)) {
                drawerbankIdSet.add(drawerbank.getLong("id"));
            }
            String draftBillNo = receivableBill.getString("draftbillno");
            if (EmptyUtil.isNoEmpty(draftBillNo)) {
                draftbillnoSet.add(draftBillNo);
            }

            // 数据来自现金收款单
            String sourceStr = receivableBill.getString("source");
            // Only an exact "cas" source is collected here.
            if ("cas".equals(sourceStr)) {
                long sourceId = receivableBill.getLong("sourcebillid");
                casRecBillIds.add(sourceId);
            }

            // 根据系统参数，是否需要判断重复号码
            long companyId = receivableBill.getDynamicObject("company").getLong("id");
            if (EmptyUtil.isNoEmpty(companyId)) {
                companyIds.add(companyId);
            }
        }
        if (EmptyUtil.isNoEmpty(draftbillnoSet)) {
            QFilter filters = new QFilter("draftbillno", "in", draftbillnoSet);
            // Only registered, non-H receive bills count as existing holders of a draft number.
            filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
            filters.and(new QFilter("billstatus", "!=", "H"));
            filters.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
            DynamicObjectCollection recBillFromDb = QueryServiceHelper.query("cdm_receivablebill",
                    "id,draftbillno,issplit,drawerbank,drawerbank.number,subbillrange,draftbilltype.settlementtype",
                    new QFilter[]{filters});
            // Drawer banks of the matched database bills are added, so bebankAndDyMap also holds
            // their categories for the candidate comparison in validate.
            Set<Long> otherBebankIdSet = recBillFromDb.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("drawerbank"))).map(e ->
                    e.getLong("drawerbank")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(otherBebankIdSet)) {
                drawerbankIdSet.addAll(otherBebankIdSet);
            }
            // Grouped by number; a number with no registered bill has no key, so the lookup in
            // validate returns null.
            draftbillnoAndDyMap = recBillFromDb.stream().collect(Collectors.groupingBy(e -> e.getString("draftbillno")));
        }
        if (EmptyUtil.isNoEmpty(drawerbankIdSet)) {
            DynamicObjectCollection bdFinorgColl = QueryServiceHelper.query("bd_finorginfo", "id,bank_cate,bebank",
                    new QFilter[]{new QFilter("bebank", "in", drawerbankIdSet)});
            if (EmptyUtil.isNoEmpty(bdFinorgColl)) {
                // Each bebank id may map to several rows; only the first row's bank_cate is read.
                bebankAndDyMap = bdFinorgColl.stream().collect(Collectors.groupingBy(e -> e.getLong("bebank")));
            }
        }
        if (EmptyUtil.isNoEmpty(casRecBillIds)) {
            QFilter casRecBillFilter = new QFilter("id", "in", casRecBillIds);
            DynamicObjectCollection casRecBills = QueryServiceHelper.query("cas_recbill", "id,billno,actrecamt,sourcebillid,draftbill.fbasedataid", new QFilter[]{casRecBillFilter});
            // Keyed by id; the merge function keeps the first row on a duplicate id.
            casRecBillMap = casRecBills.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (a, b) -> a));
        }

        if (EmptyUtil.isNoEmpty(companyIds)) {
            // Loads parameters for all companies at once; validate expects an entry for each
            // bill's company.
            paramMaps = SystemParameterHelper.getSysParamMap(companyIds);
        }
    }

    /**
     * Checks whether a stored "start-end" range overlaps the new inclusive range. An empty or
     * dash-less stored value is never a repeat.
     */
    private boolean isRepeatDraftBillNo(String SubBillRangeDb, Long startFlag, Long endFlag) {
        if (StringUtils.isEmpty(SubBillRangeDb)) {
            return false;
        } else {
            if (!SubBillRangeDb.contains("-")) {
                return false;
            }
            Long startFlagDb = Long.valueOf(SubBillRangeDb.split("-")[0]);
            Long endFlagDb = Long.valueOf(SubBillRangeDb.split("-")[1]);
            // There are three overlap cases: the new start lies inside the stored range, the new
            // end lies inside it, or the new range covers it. For example, stored 50-150 and new
            // 1-100 gives true because 100 is inside. New 151-200 gives false, and new 1-200 gives
            // true by the cover case.
            boolean isRepeat = startFlag >= startFlagDb && startFlag <= endFlagDb || endFlag >= startFlagDb && endFlag <= endFlagDb || startFlag <= startFlagDb && endFlag >= endFlagDb;
            return isRepeat;
        }
    }
}
