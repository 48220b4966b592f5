/*
 * Checks a batch of payable bills before they are submitted as electronic drafts, and records each
 * failure against its bill with addErrorMessage. validate first runs four batch queries through
 * the private loaders to build lookup maps keyed by record id: direct-connect settings, drawer
 * banks, accepter bank categories and accepter branches. It then walks each bill through a fixed
 * order of checks: parameter, issue date, medium and status, transaction status, direct-connect
 * account, bank-specific rules, operating time and the required fields for category type code 308.
 * A `continue` ends all later checks for that bill, while most other failures only add a message,
 * so one bill can collect several messages.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 应付票据提交电票校验器
 */
public class PayableBillSubmitEleValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the bill fields validate reads, including references that it follows into related
     * records: the drawer account's bank, the accepter's bank category and branch, and the draft
     * type's medium and settlement type.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(16);
        sic.add("draftbilltranstatus");
        sic.add("electag");
        sic.add("isendorsepay");
        sic.add("draweraccount");
        sic.add("draftbilltype");
        sic.add("drawercompany");
        sic.add("draftbillno");
        sic.add("basedraftbillno");
        sic.add("billstatus");
        sic.add("contractno");
        sic.add("accepterfinorg");
        sic.add("company");
        sic.add("issuedate");
        // 招商银行电子银承校验需要的字段
        sic.add("acpflg");
        sic.add("acpfer");
        sic.add("baltyp");
        sic.add("baleac");
        // elemustcontrol decides whether the required-field checks for category type code 308 run
        // at all.
        sic.add("elemustcontrol");
        return sic;
    }

    /**
     * Returns at once on a null or empty batch. Otherwise it preloads the lookup maps and checks
     * bills one at a time. Each bill's result is kept apart from the others.
     */
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        if (EmptyUtil.isEmpty(dataEntitys)) {
            return;
        }

        // Loading these maps once per batch avoids a query per bill. eleConSets is keyed by each
        // setting's default account id, which is what lets the loop below test a bill's drawer
        // account id with containsKey.
        Map<Long, DynamicObject> eleConSets = this.getIshaveConset(dataEntitys);
        Map<Long, DynamicObject> finorginfos = this.getFinOrginfo(dataEntitys);
        Map<Long, DynamicObject> bankcgSettings = this.getBankcgsetting(dataEntitys);
        Map<Long, DynamicObject> beBanks = this.getBeBanks(dataEntitys);

        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject payableBill = dataEntity.getDataEntity();
            DynamicObject drawerCompany = payableBill.getDynamicObject("drawercompany");
            payableBill.getDynamicObject("company");
            String appId = AppMetadataCache.getAppInfo("cdm").getId();

            // The parameter is read for each bill's drawer company, so bills from different
            // drawers in one batch can pass or fail this check independently. A failure here adds
            // a message but does not stop the later checks.
            boolean isElectronicBill = (boolean) TmcParameterHelper.getAppParameter(appId, drawerCompany.getLong("id"), "iselectronicbill");
            if (!isElectronicBill) {
                addErrorMessage(dataEntity, ResManager.loadKDString("未启用提交电票参数，不能操作。", "PayableBillSubmitEleValidator_5", "tmc-cdm-business"));
            }
            Date issuedate = payableBill.getDate("issuedate");
            Date currentDate = DateUtils.getCurrentDate();
            // A null issue date passes. A date before DateUtils.getCurrentDate() fails and skips
            // every remaining check for this bill. For example, an issue date of yesterday gets
            // only this message.
            if (null != issuedate && issuedate.before(currentDate)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("电票的出票日期不能早于当前日期。", "PayableBillSubmitEleValidator_10", "tmc-cdm-business"));
                continue;
            }
            DynamicObject draftBillType = payableBill.getDynamicObject("draftbilltype");
            String billMedium = draftBillType.getString("billmedium");

            // This if/else chain reports only the first failing condition. The deeper checks run
            // only when electag is false, the draft type's medium is the electric value and
            // billstatus is "C", the status the message calls audited.
            boolean elecTag = payableBill.getBoolean("electag");
            if (elecTag) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已经提交电票，不允许再次提交。", "PayableBillSubmitEleValidator_4", "tmc-cdm-business"));
            } else if (!billMedium.equals(BillMediumEnum.ELECTRIC.getValue())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("提交电票，票据类型的票据介质必须为电票。", "PayableBillSubmitEleValidator_0", "tmc-cdm-business"));
            } else if (!"C".equals(payableBill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("提交电票，单据状态必须为已审核。", "PayableBillSubmitEleValidator_1", "tmc-cdm-business"));
            } else {
                DynamicObject data = dataEntity.getDataEntity();
                // The drawer account primary key is the lookup key into eleConSets, matching the
                // keys built by getIshaveConset.
                Long drawerAccountId = (Long) data.getDynamicObject("draweraccount").getPkValue();
                String draftTranStatus = (String) data.get("draftbilltranstatus");
                // An empty transaction status or the FAILING status is allowed. Any other value,
                // such as a successful or in-progress transaction, blocks submission, and the
                // chain goes no further.
                if (!EmptyUtil.isEmpty(draftTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(draftTranStatus)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("只有票据交易状态为空或交易失败时的未出票的电票可以点击提交电票。", "PayableBillSubmitEleValidator_2", "tmc-cdm-business"));
                } else if (!eleConSets.containsKey(drawerAccountId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("提交电票的票据必须在电票直连设置内维护出票人账号。", "PayableBillSubmitEleValidator_3", "tmc-cdm-business"));
                } else {
                    DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
                    if (!ObjectUtils.isEmpty(drawerAccount)) {
                        // The drawer bank is looked up in finorginfos. If it is missing or has no
                        // bank category, `continue` silently skips the rest, including the
                        // operating-time and 308 checks.
                        Long bankId = drawerAccount.getDynamicObject("bank").getLong("id");
                        DynamicObject bank = finorginfos.get(bankId);
                        if (EmptyUtil.isEmpty(bank) || bank.getDynamicObject("bank_cate") == null) {
                            continue;
                        }
                        Long bankCatId = bank.getDynamicObject("bank_cate").getLong("id");
                        DynamicObject bankCat = BusinessDataServiceHelper.loadSingle(bankCatId, "bd_bankcgsetting");
                        String number = bankCat.getString("number");
                        String contractNo = data.getString("contractno");
                        // Bank category number BC-0030 requires a contract number. When it is
                        // empty, the message is added and this bill's later checks are skipped.
                        if ("BC-0030".equals(number) && StringUtil.isEmpty(contractNo)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("光大银行电票交易合同号必填", "PayableBillSubmitEleValidator_8", "tmc-cdm-business"));
                            continue;
                        }
                    }

                    DynamicObject accepterFinOrg = data.getDynamicObject("accepterfinorg");
                    String settlementType = draftBillType.getString("settlementtype");
                    // The accepter rules apply only when the accepter is set with a positive id
                    // and the draft type's settlement type is the bank value. Bills outside this
                    // case go straight to the operating-time check.
                    if (!ObjectUtils.isEmpty(accepterFinOrg) && accepterFinOrg.getLong("id") > 0 && SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                        if (accepterFinOrg.getDynamicObject("bank_cate") == null) {
                            continue;
                        } else {
                            Long bankCatId = accepterFinOrg.getDynamicObject("bank_cate").getLong("id");
                            // bankcgSettings was built with the same accepter, settlement-type and
                            // category conditions tested here, so the category id read above is
                            // one of the ids it queried.
                            DynamicObject bankCat = bankcgSettings.get(bankCatId);
                            String number = bankCat.getString("number");
                            // An accepter without a branch ends the checks for this bill through
                            // `continue`, in the same way as a missing category above.
                            if (accepterFinOrg.getDynamicObject("bebank") == null) {
                                continue;
                            } else {
                                Long beBankId = accepterFinOrg.getDynamicObject("bebank").getLong("id");
                                DynamicObject beBank = beBanks.get(beBankId);

                                String otherCode = beBank.getString("other_code");
                                // For BC-0030, an empty other_code on the accepter branch adds a
                                // message and ends this bill's checks. BC-0026 always adds its
                                // message but has no `continue`, so the operating-time and 308
                                // checks still run for it.
                                if ("BC-0030".equals(number) && SettleMentTypeEnum.BANK.getValue().equals(settlementType) && StringUtil.isEmpty(otherCode)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("请在行名行号的其他代码处维护承兑行的机构号。如需具体机构号，请咨询承兑行。", "PayableBillSubmitEleValidator_9", "tmc-cdm-business"));
                                    continue;
                                } else if ("BC-0026".equals(number) && SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("建行电子银行汇票不能直接提交电票，需要先至网银预出票后再通过关联预出票票据操作与应付票据关联!", "PayableBillSubmitEleValidator_7", "tmc-cdm-business"));
                                }
                            }
                        }
                    }
                    // isCorrectTimeToEB takes a list of NoteResult objects, and its failure text
                    // is read back from the same noteResult instance. The object placed in the
                    // list must therefore be the one queried afterwards. The company id passed is
                    // the bill's own company, not the drawer company.
                    NoteResult noteResult = new NoteResult();
                    noteResult.setBillId(payableBill.getLong("id"));
                    List<NoteResult> result = new ArrayList<>(1);
                    result.add(noteResult);
                    boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(result, payableBill.getDynamicObject("company").getLong("id"));
                    if (!isCorrectTime) {
                        // 不在正常的操作时间
                        addErrorMessage(dataEntity, noteResult.getErrMsg());
                    }

                    boolean eleMustControl = payableBill.getBoolean("elemustcontrol");
                    if (eleMustControl) {
                        // typeCode stays "" when the accepter has no bank category or the category
                        // load returns nothing. In that case the 308 rule below never matches, and
                        // the bill passes this block.
                        String typeCode = "";
                        if (EmptyUtil.isNoEmpty(accepterFinOrg)) {
                            DynamicObject bankCate = accepterFinOrg.getDynamicObject("bank_cate");
                            if (EmptyUtil.isNoEmpty(bankCate)) {
                                // The full bd_bankcgsetting record is loaded here because the
                                // batch map built earlier holds only id and number, not type_code.
                                DynamicObject[] bankCgSettings = TmcDataServiceHelper.load(new Object[]{bankCate.getLong("id")}, EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
                                if (EmptyUtil.isNoEmpty(bankCgSettings)) {
                                    typeCode= bankCgSettings[0].getString("type_code");
                                }
                            }
                            // 招商银行(308)电子银承：承兑类型、承兑手续费率必录，承兑类型为0时保证金类型和保证金账号必录
                            if(StringUtils.equals(settlementType,SettleMentTypeEnum.BANK.getValue()) &&
                                    StringUtils.equals(billMedium,BillMediumEnum.ELECTRIC.getValue()) &&
                                    StringUtils.equals(typeCode,"308") ){
                                String acpFlg = payableBill.getString("acpflg");
                                BigDecimal acpFer = payableBill.getBigDecimal("acpfer");
                                String balTyp = payableBill.getString("baltyp");
                                String balEac = payableBill.getString("baleac");
                                // Each missing field adds its own message, so one bill can get up
                                // to four here. The margin type and margin account are required
                                // only when acpflg is exactly "0". For example, acpflg "1" with an
                                // empty baltyp passes.
                                if(EmptyUtil.isEmpty(acpFlg)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("招商银行电子银承时需要填写承兑类型","PayableBillSubmitEleValidator_11", "tmc-cdm-business"));
                                }
                                if (EmptyUtil.isEmpty(acpFer)){
                                    addErrorMessage(dataEntity, ResManager.loadKDString("招商银行电子银承时需要填写承兑手续费率","PayableBillSubmitEleValidator_12", "tmc-cdm-business"));
                                }
                                if (StringUtils.equals(acpFlg,"0") && EmptyUtil.isEmpty(balTyp)){
                                    addErrorMessage(dataEntity, ResManager.loadKDString("招商银行电子银承时需要填写保证金类型","PayableBillSubmitEleValidator_13", "tmc-cdm-business"));
                                }
                                if (StringUtils.equals(acpFlg,"0") &&EmptyUtil.isEmpty(balEac)){
                                    addErrorMessage(dataEntity, ResManager.loadKDString("招商银行电子银承时需要填写保证金账号","PayableBillSubmitEleValidator_14", "tmc-cdm-business"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the distinct accepter branch ids of bills that have an accepter with a bank
     * category and branch and a bank settlement type, then loads only id and other_code. An empty
     * map comes back when no bill qualifies or nothing is found.
     */
    private Map<Long, DynamicObject> getBeBanks(ExtendedDataEntity[] dataEntitys) {
        Map<Long, DynamicObject> map = new HashMap();
        Set<Long> beBankIds = Arrays.stream(dataEntitys).filter(k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg"))
                && SettleMentTypeEnum.BANK.getValue().equals(k.getDataEntity().getDynamicObject("draftbilltype").getString("settlementtype"))
                && EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bank_cate"))
                && EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bebank"))
        ).map(o -> o.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bebank").getLong("id")).collect(Collectors.toSet());

        if (EmptyUtil.isNoEmpty(beBankIds)) {
            QFilter qFilter = new QFilter("id", "in", beBankIds.toArray(new Long[0]));
            DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,other_code", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(bebanks)) {
                map = Arrays.stream(bebanks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /**
     * Gathers the accepter bank category ids under the same accepter and settlement-type
     * conditions that validate tests, and loads their id and number into a map keyed by id. The
     * map is empty when no bill qualifies.
     */
    private Map<Long, DynamicObject> getBankcgsetting(ExtendedDataEntity[] dataEntitys) {
        Map<Long, DynamicObject> map = new HashMap();
        Set<Long> bankCatIds = Arrays.stream(dataEntitys).filter(k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg"))
                && SettleMentTypeEnum.BANK.getValue().equals(k.getDataEntity().getDynamicObject("draftbilltype").getString("settlementtype"))
                && EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bank_cate"))
        ).map(o -> o.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bank_cate").getLong("id")).collect(Collectors.toSet());

        if (EmptyUtil.isNoEmpty(bankCatIds)) {
            QFilter qFilter = new QFilter("id", "in", bankCatIds.toArray(new Long[0]));
            DynamicObject[] bankcgsettings = BusinessDataServiceHelper.load("bd_bankcgsetting", "id,number", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(bankcgsettings)) {
                map = Arrays.stream(bankcgsettings).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /**
     * Takes the bank id of every bill that has a drawer account and loads those
     * financial-institution records, including bank_cate. The map is keyed by record id, which is
     * the bank id validate looks up.
     */
    private Map<Long, DynamicObject> getFinOrginfo(ExtendedDataEntity[] dataEntitys) {
        Map<Long, DynamicObject> map = new HashMap();
        Set<Long> bankIds = Arrays.stream(dataEntitys).filter(k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("draweraccount"))
        ).map(o -> o.getDataEntity().getDynamicObject("draweraccount").getDynamicObject("bank").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bankIds)) {
            QFilter qFilter = new QFilter("id", "in", bankIds.toArray(new Long[0]));
            DynamicObject[] finorginfos = BusinessDataServiceHelper.load("bd_finorginfo", "id,number,bank_cate,", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(finorginfos)) {
                map = Arrays.stream(finorginfos).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /**
     * Loads every direct-connect setting whose default account is one of the batch's drawer
     * accounts and keys it by that account id. If two settings share an account, the one loaded
     * later overwrites the earlier one, which does not matter to the containsKey test in validate.
     */
    private Map<Long, DynamicObject> getIshaveConset(ExtendedDataEntity[] dataEntitys) {
        Map<Long, DynamicObject> map = new HashMap();
        Set<Long> drawerAccountIds = Arrays.stream(dataEntitys).map((o) -> o.getDataEntity().getDynamicObject("draweraccount").getLong("ID")).collect(Collectors.toSet());

        if (EmptyUtil.isNoEmpty(drawerAccountIds)) {
            QFilter qFilter = new QFilter("defaultaccount.id", "in", drawerAccountIds.toArray(new Long[0]));
            DynamicObject[] eleConSets = BusinessDataServiceHelper.load("cdm_electicdirconset", "id,defaultaccount", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(eleConSets)) {
                for (DynamicObject eleConSet : eleConSets) {
                    Long defaultaccountid = eleConSet.getDynamicObject("defaultaccount").getLong("id");
                    map.put(defaultaccountid, eleConSet);
                }
            }
        }
        return map;
    }
}
