/*
 * Runs one endorsement step of a bill-pool transfer. It finds or creates a draft trade bill for
 * the current transfer entry, fills in its endorsee, bank account, company and counterparty
 * account name, then takes it through save, submit and audit. validate checks the electronic-bill
 * case first and may set the transfer bill's createpoolaccount, which doExecute reads in the
 * ENDORSEUP_CREATE indirect case. Both methods read the transfer bill and entry from the shared
 * context, and doExecute picks the endorsee and account from the context's current state. When a
 * step is retried after a failure, a trade bill that was already generated is reused, and only the
 * operations its billstatus still needs are run.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DispatchRuleEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.RecEleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据池调度单背书类步骤：下推业务处理单并保存、提交、审核
 */
public class EndorseCreateAction extends AbstractTransferAction {

    private static final Log logger = LogFactory.getLog(EndorseCreateAction.class);

    @Override
    public boolean validate() {
        // If the parent check fails, this returns false before any bill data is read.
        boolean validate = super.validate();
        if (!validate) {
            logger.info("EndorseCreateAction validate is false");
            return false;
        }
        DynamicObject transferBill = this.context.getTransferBill();
        DynamicObject transferEntry = this.context.getTransferEntry();
        // 获取转让票据明细对应【票据】信息
        DynamicObject draftBill = transferEntry.getDynamicObject("e_draftbill");

        //提交电票时校验银行账户，并带出创建池账户
        if (isSubmitEle()) {
            // Only the electronic-submission path needs this account. It is dereferenced below
            // through getPkValue, so a null account is rejected here with a business error.
            DynamicObject bankAccount = draftBill.getDynamicObject("bankaccount");

            if (Objects.isNull(bankAccount)) {
                throw new KDBizException(ResManager.loadKDString("票据介质为电票时，银行账户为必填项。",
                        "EndorseCreateAction_1", "tmc-cdm-business"));
            }
            // 是否电票
            boolean isEle = RecEleDraftHelper.judgeOfEleOrPaperBill(transferBill, draftBill);
            // 调拨单来源单ID
            Long resourceId = transferBill.getLong("sourcebillid");
            logger.info("judgeOfEleOrPaperBill is:" + isEle);
            //非直接调度时才带出创建池账户
            String dispatchrule = transferBill.getString("dispatchrule");
            // Only the DIRECT rule counts as direct. Any other rule, or a null rule, allows the
            // pool account lookup.
            boolean isDirect = Objects.equals(dispatchrule, DispatchRuleEnum.DIRECT.getValue());
            // All three conditions must hold: the helper judges the draft electronic, the source
            // bill id is non-empty, and dispatch is not direct. Otherwise createpoolaccount keeps
            // whatever value it had.
            if (isEle && EmptyUtil.isNoEmpty(resourceId) && !isDirect) {
                //查询银行账户信息
                DynamicObject bankAccountDy = TmcDataServiceHelper.loadSingle(bankAccount.getPkValue(), "bd_accountbanks");

                // The full account record is loaded because setCreatePoolAccount follows its bank
                // to the bank category. That chain must be non-null, or reading the id throws.
                setCreatePoolAccount(transferBill, bankAccountDy);
            }
        }
        // Returns true on every path that does not throw, including submissions that are not
        // electronic.
        return true;
    }

    /**
     * 1、先按银行类别查组织的电票直连设置，找到则取其默认账户
     * 2、找不到时按组织查电票直连设置，优先取勾选“是否转移支付行”的默认账户，否则取第一条的默认账户
     */
    private void setCreatePoolAccount(DynamicObject transferBill, DynamicObject bankAccountDy) {
        //调度单的所属组织
        DynamicObject createPoolOrg = transferBill.getDynamicObject("company");
        //银行账户开户行的银行类别ID
        long bankId = bankAccountDy.getDynamicObject("bank").getDynamicObject("bank_cate").getLong("id");
        //按直连渠道（银行类别）过滤
        QFilter billBankIdIdFilter = new QFilter("directconnchannel", "=", bankId);
        //按组织过滤
        QFilter createOrgIdFilter = new QFilter("company", "=", createPoolOrg.getPkValue());
        // The first lookup needs both the organisation and the bank category. Any match wins
        // outright, and the first returned row's default account is used.
        DynamicObject[] eleDirectSetListByBank = BusinessDataServiceHelper.load("cdm_electicdirconset",
                "id,defaultaccount",
                new QFilter[]{createOrgIdFilter, billBankIdIdFilter});
        // Fallback: same organisation, any channel. istransbank is loaded only here because it
        // chooses among these rows.
        if (EmptyUtil.isEmpty(eleDirectSetListByBank)) {
            DynamicObject[] eleDirectSetListByCreateOrg = BusinessDataServiceHelper.load("cdm_electicdirconset",
                    "id,defaultaccount,istransbank",
                    new QFilter[]{createOrgIdFilter});
            // If neither lookup returns a row, createpoolaccount is not touched.
            if (EmptyUtil.isNoEmpty(eleDirectSetListByCreateOrg)) {
                //过滤列表数据是否转移支付行,为true的是转移支付行
                List<DynamicObject> istransbankList = Arrays.stream(eleDirectSetListByCreateOrg)
                        .filter(x -> x.getBoolean("istransbank"))
                        .collect(Collectors.toList());
                // Example: rows with istransbank false, true, true give the second row's account.
                // If all are false, the first row's account is used.
                if (EmptyUtil.isNoEmpty(istransbankList)) {
                    transferBill.set("createpoolaccount", istransbankList.get(0).getDynamicObject("defaultaccount"));

                } else {
                    transferBill.set("createpoolaccount", eleDirectSetListByCreateOrg[0].getDynamicObject("defaultaccount"));
                }
            }
        } else {
            // Row order comes from the load, so when several settings match, the first one
            // returned decides.
            transferBill.set("createpoolaccount", eleDirectSetListByBank[0].getDynamicObject("defaultaccount"));
        }
    }

    @Override
    protected boolean doExecute() {
        DynamicObject transferBill = this.context.getTransferBill();
        DynamicObject transferEntry = this.context.getTransferEntry();

        logger.info("EndorseCreateAction doExecute start that。");
        // tradeBills stays null unless the retry lookup or the push fills it. isFromReFail tells
        // the operation block whether to resume an existing bill or save a new one.
        DynamicObject[] tradeBills = null;
        boolean isFromReFail = false;

        try {

            String e_opbilltsteps = transferEntry.getString("e_opbilltsteps");
            String e_transoptionstatus = transferEntry.getString("e_transoptionstatus");

            //操作状态为失败的，先查已生成的业务处理单
            if (TransBillOpStatusEnum.FAIL.getValue().equals(e_transoptionstatus)) {

                // A trade bill generated earlier is matched by source bill type, this transfer
                // entry's key and this transfer bill's id.
                QFilter qFilters = new QFilter("sourcebilltype", "=", "cdm_draftallocation")
                        .and(new QFilter("allocbillentryid", "=", transferEntry.getPkValue()))
                        .and(new QFilter("sourcebillid", "=", transferBill.getLong("id")));

                // Narrowing by endorsee lets each endorsement stage of the same entry find its own
                // trade bill. Any other step value adds no endorsee filter.
                switch (e_opbilltsteps) {
                    case "endorseup_create"://按创建池公司过滤被背书人
                        // Up-endorsement targets the pool's creating company, the same value set
                        // as beendorsor for ENDORSEUP_CREATE below.
                        qFilters.and(new QFilter("beendorsor", "=", transferBill.getDynamicObject("billpool").getDynamicObject("company")));
                        break;
                    case "endorsedown_create"://按调入组织过滤被背书人
                    // Falls through, so down-endorsement and plain endorsement both target the
                    // receiving company, incompany.
                    case "endorse_create":
                        qFilters.and(new QFilter("beendorsor", "=", transferBill.get("incompany")));
                        break;
                }

                DynamicObjectCollection tradeBillArr = QueryServiceHelper.query("cdm_drafttradebill",
                        "id",
                        new QFilter[]{qFilters});

                // Only the first matching id is reloaded; any further matches are ignored.
                if (EmptyUtil.isNoEmpty(tradeBillArr)) {

                    logger.info("EndorseCreateAction doExecute tradeBillArr is not null。" + tradeBillArr.get(0).getLong("id"));
                    long teadeBillId = tradeBillArr.get(0).getLong("id");
                    // The query returned only ids. A full load is needed because later steps read
                    // entries, billstatus and references.
                    tradeBills = BusinessDataServiceHelper.load(new Object[]{teadeBillId}, MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                    isFromReFail = true;
                }
            }


            // Reached when the status is not FAIL or no earlier trade bill exists. A new bill is
            // then pushed from the whole transfer bill with autoallocation set to "true".
            if (EmptyUtil.isEmpty(tradeBills)) {

                logger.info("EndorseCreateAction doExecute tradeBillArr is null。");
                Map<String, String> tCustomParam = new HashMap<>();
                tCustomParam.put("autoallocation", "true");
                tradeBills = BotpHelper.push(transferBill, "cdm_drafttradebill", tCustomParam);
                isFromReFail = false;
            }

        } catch (Exception e) {

            // The error is logged and rethrown unchanged, so the caller sees the original
            // exception.
            logger.error("调拨单下推业务处理单异常。", e);
            throw e;
        }

        // Guards against a push that produced nothing.
        if (tradeBills == null || tradeBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("票据池调度单下推的业务处理单为空。",
                    "EndorseCreateAction_0", "tmc-cdm-business"));
        }

        List<DynamicObject> tradeBillList = Arrays.stream(tradeBills).collect(Collectors.toList());

        TransferStateEnums currState = this.context.getCurrState();

        // The push works on the whole transfer bill, so it can return trade bills for other
        // entries. Only those whose sourcebillentryid equals this entry's key are kept.
        tradeBillList.removeIf(tb -> !Objects.equals(tb.getLong("sourcebillentryid"), transferEntry.getPkValue()));
        //创建池公司
        DynamicObject createPoolCompany = transferBill.getDynamicObject("billpool").getDynamicObject("company");
        // Uses the same message as the empty-push case, so both failures look alike to the user.
        if (tradeBillList.isEmpty()) {

            logger.info("tradeBillList 为空。");
            throw new KDBizException(ResManager.loadKDString("票据池调度单下推的业务处理单为空。",
                    "EndorseCreateAction_0", "tmc-cdm-business"));
        }

        //调度规则
        String dispatchRule = transferBill.getString("dispatchrule");

        // Only the first remaining bill is filled in and operated on.
        DynamicObject tradeBill = tradeBillList.get(0);

        logger.info("tradeBill is:" + tradeBill.getLong("id"));

        // The state picks endorsee and account. Up goes to the pool company with createpoolaccount
        // under INDIRECT. Down goes to incompany with inaccount under INDIRECT. Plain endorse goes
        // to incompany with inaccount under DIRECT. With any other rule only the endorsee is set.
        if (currState == TransferStateEnums.ENDORSEUP_CREATE) {

            tradeBill.set("beendorsor", createPoolCompany);

            if (Objects.equals(dispatchRule,
                    DispatchRuleEnum.INDIRECT.getValue())) {

                DynamicObject createAccount = transferBill.getDynamicObject("createpoolaccount");
                // If the account is empty, setBankAcctByAm returns at once, and bankacct keeps its
                // pushed value.
                setBankAcctByAm(tradeBill, createAccount);

            }

        } else if (currState == TransferStateEnums.ENDORSEDOWN_CREATE) {

            tradeBill.set("beendorsor", transferBill.get("incompany"));
            if (Objects.equals(dispatchRule,
                    DispatchRuleEnum.INDIRECT.getValue())) {

                DynamicObject inAccount = transferBill.getDynamicObject("inaccount");
                setBankAcctByAm(tradeBill, inAccount);
            }

        } else if (currState == TransferStateEnums.ENDORSE_CREATE) {

            tradeBill.set("beendorsor", transferBill.get("incompany"));

            if (Objects.equals(dispatchRule,
                    DispatchRuleEnum.DIRECT.getValue())) {

                DynamicObject inAccount = transferBill.getDynamicObject("inaccount");
                setBankAcctByAm(tradeBill, inAccount);
            }


        }

        // The company is taken from the first entry's draft; later entries are not consulted.
        DynamicObject draftBill = tradeBill.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill");
        tradeBill.set("company", draftBill.get("company"));
        String bankAcctStr = tradeBill.getString("bankacct");

        // Only electronic drafts that still have no account get the lookup, so an account set by
        // the state branch above is kept.
        if (isCloseSubmEle(draftBill) && EmptyUtil.isEmpty(bankAcctStr)) {
            setBankAccountInfo(tradeBill, draftBill);
        }

        //设置对方账户名称
        setOppAccName(tradeBill);

        //生成业务处理单
        OperateOption operateOption = OperateOption.create();
        // The same option carries autoallocation through save, submit and audit.
        operateOption.setVariableValue("autoallocation", "true");

        OperationResult result = null;
        try {

            logger.info("isFromReFail is:" + isFromReFail);

            // The retry path skips save because the bill is already stored.
            if (isFromReFail) {

                DynamicObject tradeBillDy = tradeBillList.get(0);
                String billstatus = tradeBillDy.getString("billstatus");
                // Resumes from the stored status: "save" runs submit and then audit, "submit" runs
                // audit only. Any other status runs nothing and leaves result null, which passes
                // the final check.
                switch (billstatus) {
                    case "save":

                        result = doOperate("submit",
                                "cdm_drafttradebill",
                                new DynamicObject[]{tradeBillDy},
                                operateOption);

                        if (result.isSuccess()) {
                            // The bill is reloaded by its successful ids, so audit receives it as
                            // stored after submit.
                            DynamicObject[] submitDys = BusinessDataServiceHelper.load(
                                    result.getSuccessPkIds().stream().map(o -> Long.parseLong(o.toString())).toArray(),
                                    MetadataServiceHelper.getDataEntityType("cdm_drafttradebill")
                            );
                            result = doOperate("audit",
                                    "cdm_drafttradebill",
                                    submitDys,
                                    operateOption);
                        }

                        break;
                    case "submit":

                        result = doOperate("audit",
                                "cdm_drafttradebill",
                                new DynamicObject[]{tradeBillDy},
                                operateOption);
                        break;
                }

            } else {

                // New-bill path: save, then submit, then audit. Each step runs only if the one
                // before it succeeded.
                result = doOperate("save",
                        "cdm_drafttradebill",
                        new DynamicObject[]{tradeBillList.get(0)},
                        operateOption);

                if (result.isSuccess()) {

                    // Reloaded after save so that submit works on the stored state.
                    DynamicObject[] saveDys = BusinessDataServiceHelper.load(
                            result.getSuccessPkIds().stream().map(o -> Long.parseLong(o.toString())).toArray(),
                            MetadataServiceHelper.getDataEntityType("cdm_drafttradebill")
                    );
                    result = doOperate("submit",
                            "cdm_drafttradebill",
                            saveDys,
                            operateOption);
                    if (result.isSuccess()) {
                        DynamicObject[] submitDys = BusinessDataServiceHelper.load(
                                result.getSuccessPkIds().stream().map(o -> Long.parseLong(o.toString())).toArray(),
                                MetadataServiceHelper.getDataEntityType("cdm_drafttradebill")
                        );
                        result = doOperate("audit",
                                "cdm_drafttradebill",
                                submitDys,
                                operateOption);
                    }

                }

            }

        } catch (Exception e) {

            logger.error("业务处理单创建异常。", e);
            throw e;
        }

        // The first failing step's result remains here, and its decoded message becomes the
        // business error. A null result means no operation ran.
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }
        return true;
    }

    /**
     * <p>方法描述: 按被背书人的电票直连设置或银行账户，回写业务处理单的银行账户、银行号和签发行。</p>
     * <p>参数 draftTrade：业务处理单信息；draftbill：票据信息</p>
     */
    private void setBankAccountInfo(DynamicObject draftTrade, DynamicObject draftbill) {

        // beendorsor must already be set by doExecute. Its key scopes every lookup below.
        DynamicObject beendorsor = draftTrade.getDynamicObject("beendorsor");

        QFilter companyFilter = new QFilter("company", "=", beendorsor.getPkValue());


        // The draft is reloaded as a receivable bill to read its bank account. That account's bank
        // gives the category used as the channel filter.
        DynamicObject sourceRecBill = BusinessDataServiceHelper.loadSingle(draftbill.getPkValue(), "cdm_receivablebill");

        //根据票据信息查询银行账户
        DynamicObject bankAcc = sourceRecBill.getDynamicObject("bankaccount");
        DynamicObject bankDny = bankAcc.getDynamicObject("bank");
        DynamicObjectCollection bdfinorginfo = QueryServiceHelper.query("bd_finorginfo",
                "bebank,union_number,bank_cate",
                new QFilter[]{new QFilter("id", "=", bankDny.getPkValue())});

        // Reads the first row, so the bank must have a bd_finorginfo record.
        long bank_cate = bdfinorginfo.get(0).getLong("bank_cate");

        QFilter channelFilter = new QFilter("directconnchannel", "=", bank_cate);

        // Tiers in order: a setting for the company and category, then any setting for the
        // company, then a company account with the same bank category, then any company account.
        // The first tier that finds rows uses its first row.
        DynamicObject[] eleDirConSets = BusinessDataServiceHelper.load("cdm_electicdirconset",
                "id,defaultaccount",
                new QFilter[]{companyFilter, channelFilter});

        logger.info("eleDirConSets.length is:" + eleDirConSets.length);

        if (eleDirConSets.length > 0) {

            logger.info("setBankAcct by bank_cate and company of electicdirconset:");
            setBankAcct(draftTrade, eleDirConSets[0]);

        } else {

            // The second tier drops the channel filter.
            DynamicObject[] eleDirConSetsByCompany = BusinessDataServiceHelper.load("cdm_electicdirconset",
                    "id,defaultaccount",
                    new QFilter[]{companyFilter});

            logger.info("eleDirConSets.length is:" + eleDirConSetsByCompany.length);

            if (eleDirConSetsByCompany.length > 0) {

                logger.info("setBankAcct by company of electicdirconset:");
                setBankAcct(draftTrade, eleDirConSetsByCompany[0]);
            } else {

                //无电票直连设置时，从银行账户中按银行类别和组织带出
                QFilter companyIdFilter = new QFilter("company", "=", beendorsor.getPkValue());
                QFilter bankCateFilter = new QFilter("bank.bank_cate", "=", bank_cate);

                // With no direct-connection setting, accounts are taken from am_accountbank
                // instead.
                DynamicObject[] amBanks = BusinessDataServiceHelper.load("am_accountbank",
                        "id,bank,bankaccountnumber",
                        new QFilter[]{companyIdFilter, bankCateFilter});
                if (EmptyUtil.isNoEmpty(amBanks)) {

                    logger.info("setBankAcct by bank_cate and company of Am:");
                    setBankAcctByAm(draftTrade, amBanks[0]);
                } else {
                    //取该组织的任一银行账户
                    DynamicObject[] amBanksAnyOne = BusinessDataServiceHelper.load("am_accountbank",
                            "id,bank,bankaccountnumber",
                            new QFilter[]{companyIdFilter});

                    // If even this finds nothing, bankacct, bankcode and bank stay as they were.
                    if (EmptyUtil.isNoEmpty(amBanksAnyOne)) {

                        logger.info("setBankAcct by company of Am:");
                        setBankAcctByAm(draftTrade, amBanksAnyOne[0]);

                    }

                }
            }

        }

    }

    /**
     * Also receives createpoolaccount and inaccount from doExecute, so any account passed in must
     * carry bankaccountnumber and bank. The account number is written first, then the bank code
     * and issuing bank from the bank's bd_finorginfo row. If that row is absent, only bankacct
     * changes.
     */
    private void setBankAcctByAm(DynamicObject draftTrade, DynamicObject amBank) {
        // Returns on an empty account so that callers can pass an unset reference.
        if (EmptyUtil.isEmpty(amBank)) return;
        draftTrade.set("bankacct", amBank.getString("bankaccountnumber"));
        Object pkId = amBank.getDynamicObject("bank").getPkValue();

        DynamicObject[] bdfinorginfo = BusinessDataServiceHelper.load("bd_finorginfo",
                "bebank,union_number",
                new QFilter[]{new QFilter("id", "=", pkId)});

        if (null != bdfinorginfo && bdfinorginfo.length > 0) {
            //回写银行号和签发行
            draftTrade.set("bankcode", bdfinorginfo[0].getString("union_number"));
            draftTrade.set("bank", bdfinorginfo[0].getDynamicObject("bebank"));
        }
    }

    //通过电票直连直销设置，回写银行账户信息
    private void setBankAcct(DynamicObject draftTrade, DynamicObject eleDirConSet) {

        // The setting's default account and its bank are dereferenced without a check, so both
        // must be present.
        DynamicObject defaultAccount = eleDirConSet.getDynamicObject("defaultaccount");

        draftTrade.set("bankacct", defaultAccount.getString("bankaccountnumber"));

        Object pkId = defaultAccount.getDynamicObject("bank").getPkValue();

        // Same bd_finorginfo lookup as setBankAcctByAm: with no row, only bankacct is written.
        DynamicObject[] bdfinorginfo = BusinessDataServiceHelper.load("bd_finorginfo",
                "bebank,union_number",
                new QFilter[]{new QFilter("id", "=", pkId)});

        if (null != bdfinorginfo && bdfinorginfo.length > 0) {
            //回写银行号和签发行
            draftTrade.set("bankcode", bdfinorginfo[0].getString("union_number"));
            draftTrade.set("bank", bdfinorginfo[0].getDynamicObject("bebank"));
        }


    }

    /**
     * Only the bill type's key is taken from the draft. The type is reloaded from cdm_billtype to
     * read billmedium, and the result is true only when that equals the electric value.
     */
    protected boolean isCloseSubmEle(DynamicObject draftBill) {

        DynamicObject draftBillType = draftBill.getDynamicObject("draftbilltype");
        draftBillType = TmcDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype");
        String billMedium = draftBillType.getString("billmedium");

        logger.info("billMedium:" + billMedium);

        //票据介质是否为电票
        return Objects.equals(billMedium, BillMediumEnum.ELECTRIC.getValue());
    }


    /**
     * <p>方法描述: 背书交易时，按对方收付款类型带出对方账户名称</p>
     * <p>参数 draftTrade 业务处理单对象</p>
     */
    private void setOppAccName(DynamicObject draftTrade) {
        // Only ENDORSE trades get a counterparty name; other trade types are left unchanged.
        String tradeTypeStr = draftTrade.getString("tradetype");
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
            String payeeTypeText = draftTrade.getString("payeetypetext");
            String bankAcct = draftTrade.getString("bankacct");
            // For suppliers and customers, the name comes from the partner's bank entries or
            // accounts.
            if ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText)) {
                DynamicObject beenDorSor = draftTrade.getDynamicObject("beendorsor");
                if (EmptyUtil.isNoEmpty(beenDorSor)) {
                    // The endorsee is reloaded by its own entity type, so entry_bank is readable
                    // whether it is a supplier or a customer.
                    DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(beenDorSor.getPkValue(), beenDorSor.getDataEntityType().getName());
                    //银行信息分录
                    DynamicObjectCollection banks =
                            beendorsor.getDynamicObjectCollection("entry_bank");

                    // For internal units, the cas parameter cs126 for the trade's company decides
                    // the source. "1" uses the matching account's name and "2" uses the first bank
                    // entry's name. Any other value leaves oppaccname unchanged.
                    boolean isInnerOrg = BaseDataHelper.isExistInternalBusinessUnit(beendorsor);
                    if (isInnerOrg) {
                        //公司id
                        long orgId = draftTrade.getDynamicObject("company").getLong("id");
                        // The parameter is scoped to the cas app and the trade's own company, not
                        // the endorsee.
                        AppParam appParam = new AppParam(null,
                                Objects.requireNonNull(AppMetadataCache.getAppInfo("cas")).getId(),
                                "08",
                                orgId,
                                0L,
                                0L);
                        String cs126 = (String) SystemParamServiceHelper.getAppParameter(appParam, "cs126");
                        // Mode "1" needs an account number. If no normal-status account matches
                        // it, oppaccname is cleared to null.
                        if ("1".equals(cs126) && StringUtils.isNotEmpty(bankAcct)) {


                            QFilter accountBankFilter = new QFilter("bankaccountnumber", "=", bankAcct);
                            accountBankFilter.and(BankAccountHelper.getNormalBankStatusFilter());
                            DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                                    "bankaccountnumber,acctname",
                                    new QFilter[]{accountBankFilter});

                            if (!EmptyUtil.isEmpty(bankAccts)) {
                                //内部企业：根据对方账户号带出账户名称
                                draftTrade.set("oppaccname", bankAccts[0].getString("acctname"));
                            } else {
                                draftTrade.set("oppaccname", null);
                            }

                        } else if ("2".equals(cs126) && EmptyUtil.isNoEmpty(banks)) {
                            String accountName = banks.get(0).getString("accountname");
                            draftTrade.set("oppaccname", accountName);
                        }
                    } else {
                        // External partners take the first bank entry's account name when one
                        // exists; otherwise oppaccname is untouched.
                        if (EmptyUtil.isNoEmpty(banks)) {
                            String accountName = banks.get(0).getString("accountname");
                            draftTrade.set("oppaccname", accountName);
                        }
                    }
                }
            } else if ("bos_org".equals(payeeTypeText)) {
                DynamicObject beenDorSor = draftTrade.getDynamicObject("beendorsor");

                if (EmptyUtil.isNoEmpty(beenDorSor)) {
                    // An organisation endorsee matches its own normal-status accounts, narrowed to
                    // bankacct when one is set. Example: no bankacct gives the company's first
                    // such account's name.
                    QFilter accountBankFilter = new QFilter("company", "in", beenDorSor.getPkValue());
                    accountBankFilter.and(BankAccountHelper.getNormalBankStatusFilter());
                    if (StringUtils.isNotEmpty(bankAcct)) {
                        accountBankFilter.and(new QFilter("bankaccountnumber", "=", bankAcct));
                    }
                    DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                            "bankaccountnumber,bank,acctname",
                            new QFilter[]{accountBankFilter});

                    // No matching account clears oppaccname to null rather than keeping the pushed
                    // value.
                    if (!EmptyUtil.isEmpty(bankAccts)) {
                        draftTrade.set("oppaccname", bankAccts[0].getString("acctname"));
                    } else {
                        draftTrade.set("oppaccname", null);
                    }

                }
            }
        }
    }
}
