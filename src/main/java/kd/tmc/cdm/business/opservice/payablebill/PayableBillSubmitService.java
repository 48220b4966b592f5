/*
 * Runs the submit operation for payable drafts. process first calls preDealDbData, which records
 * the companies whose issucwriteback parameter is on and finds the bill ids already stored as
 * pay-type payable bills. For each bill, process then fills amounts, updates the linked base
 * draft's cheque, sets bill code and sub-bill info, confirms credit limit use and, for bills whose
 * source is ifm, calls the IFM pay-status service. afterProcess pays or writes back the source CAS
 * pay bill, pushes receipt for sight promissory notes and confirms guarantee use. handlerException
 * cancels credit confirmations. The instance fields openParamOrgIdSet, sightDraftIds and
 * isRpcSuccess are filled in process and read by the later two methods, so process must run first
 * on the same instance.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Operation service whose instance state lives for one submit run, shared by process, afterProcess
 * and handlerException.
 */
public class PayableBillSubmitService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayableBillSubmitService.class);

    /**
     * Company ids whose system parameter issucwriteback is true, filled by preDealDbData; it
     * chooses between writing status back to a source bill and driving its payment or recording
     * directly.
     */
    private Set<Long> openParamOrgIdSet = new HashSet<>(16);
    /**
     * Set to true once any bill's credit limit confirmation succeeds and never reset here;
     * handlerException cancels credit use only when it is true.
     */
    private boolean isRpcSuccess;

    /**
     * Primary keys of CAS-sourced promissory notes that process marked paid off and audited;
     * afterProcess pushes receipt only for these.
     */
    private Set<Long> sightDraftIds  = new HashSet<>(10);
    public PayableBillSubmitService() {
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList(20);
        selector.add("creditlimit");
        selector.add("basedraftbillno");
        selector.add("draftbillno");
        selector.add("amount");
        selector.add("supperbillamount");
        selector.add("billno");
        selector.add("sourcebillid");
        selector.add("draftbilltype");
        selector.add("source");
        selector.add("issuedate");
        selector.add("receiver");
        selector.add("bizdate");
        selector.add("draftbillstatus");
        selector.add("billstatus");
        selector.add("company");
        selector.add("payeetype");
        selector.add("subbillrange");
        selector.add("billidentitycode");
        selector.add("originalsubbillamount");
        selector.add("originalsubbillrang");
        selector.add("availableamount");
        selector.add("lockedamount");
        selector.add("usedamount");
        selector.add("accepterfinorg");


        //额度相关
        selector.add("creditlimitorg");
        selector.add("creditlimitcompany");
        selector.add("issplit");
        selector.add("subbillstartflag");
        selector.add("subbillendflag");
        selector.add("issuedate");
        selector.add("innercreditlimit");
        selector.add("suretymoney");
        selector.add("paybilltype");
        selector.add("eledraftstatusnew");
        selector.add("currency");
        selector.add("draweraccount");
        selector.add("draftbillexpiredate");
        selector.add("creditamount");

        return selector;
    }

    /**
     * Handles bills one at a time and throws on the first failure, so later bills in the array are
     * not reached in that run.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("is start to do process" + dataEntities.length);
        String cdmBizResourceTipSubmitCheck = new CdmBizResource().getTipSumbtiCheck();
        // Must run before the loop because it also fills openParamOrgIdSet, which the ifm branch
        // below reads.
        Set<Long> exsitPayBillIdSet = preDealDbData(dataEntities);
        for (DynamicObject data : dataEntities) {

            BigDecimal billamount = data.getBigDecimal("supperbillamount");
            BigDecimal amount = data.getBigDecimal("amount");
            // A missing supperbillamount defaults to amount, so a bill with amount 500 and no
            // supperbillamount leaves here with both at 500.
            if (EmptyUtil.isEmpty(billamount)) {
                data.set("supperbillamount", amount);
            }


            Object billNo = data.get("basedraftbillno");
            // When a base draft is linked, its billno becomes this bill's draftbillno and the base
            // draft is handed to ChequeHelper with this bill's id, number and amount; any entry in
            // the returned map counts as a failure.
            if (!EmptyUtil.isEmpty(billNo)) {
                data.set("draftbillno", ((DynamicObject) billNo).get("billno"));
                Long id = data.getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(((DynamicObject) billNo).getLong("id"));
                Map<Long,String> resultMsg = ChequeHelper.updateCheques4Fill(ids, id, "cdm_payablebill", data.getString("billno"), data.getBigDecimal("amount"));
                if(resultMsg.size()>0){
                   // The error message is the one keyed by the base draft's id, formatted into the
                   // submit-check tip with the draft number.
                   throw new TmcBizException(TmcErrorCode.COMMON, String.format(cdmBizResourceTipSubmitCheck, data.getString("draftbillno"), resultMsg.get(((DynamicObject) billNo).getLong("id"))));
                }

                //判断如果是来自记账的，则把发生日期和清算日期的交易日期一致的 置为到期结算，并且审核成功
                if(isFromCasPromissory(data)){
                    Date issueDate = data.getDate("issuedate");
                    // The issue date is truncated to the day before comparing, so a note issued
                    // earlier today already counts as due.
                    if(DateUtils.getCurrentDate().compareTo(DateUtils.truncateDate(issueDate))>=0){
                        data.set("draftbillstatus", DraftBillStatusEnum.PAYOFFED.getValue());
                        data.set("billstatus", BillStatusEnum.AUDIT.getValue());
                        // Remembered so afterProcess can push receipt for this note.
                        sightDraftIds.add((Long) data.getPkValue());

                    }
                }
            }
            long draftBillId = data.getLong("id");
            // True only when preDealDbData found this id already stored as a pay-type payable
            // bill; setBillCodeinfo receives this flag.
            boolean isExsit = false;
            if(EmptyUtil.isNoEmpty(exsitPayBillIdSet)){
                isExsit = exsitPayBillIdSet.contains(draftBillId);
            }
            DraftHelper.setBillCodeinfo(data , isExsit);
            DraftHelper.setSubBillInfo(data);

            if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))) {
                logger.info("start to do cfm");
                data.getLong("id");
                DynamicObject creditLimit = data.getDynamicObject("creditlimit");
                if (EmptyUtil.isNoEmpty(creditLimit)) {
                    // The bean is sent with preOccupy false, so autoUseCreditLimit uses the limit
                    // directly; confirmCreditLimit then confirms it against the apply source bill,
                    // or null when the source is not apply, dated by the issue date.
                    CreditLimitUseBean useBean = getCreditLimitUseInfo(data);
                    useBean.setPreOccupy(false);
                    useBean.setCreditLimitNo(creditLimit.getString("number"));
                    useBean.setCreditLimitId(creditLimit.getLong("id"));

                    CreditLimitServiceHelper.autoUseCreditLimit(useBean);
                    logger.info("do cfm end");

                    DynamicObject srcdate = findSrcdate(data);

                    CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data, srcdate, false,data.getDate("issuedate"));
                    // OR keeps the flag sticky: one earlier success stays recorded even if a later
                    // bill fails, so handlerException still cancels.
                    isRpcSuccess = isRpcSuccess || creditLimitInfo.isSuccess();
                    if(!creditLimitInfo.isSuccess()) {
                        // The result is marked failed before throwing, so the whole operation
                        // reports failure.
                        this.operationResult.setSuccess(false);
                        throw new TmcBizException(TmcErrorCode.COMMON, creditLimitInfo.getMessage());
                    }
                }

            }


            long companyId = data.getDynamicObject("company").getLong("id");
            // Looked up from the set that preDealDbData filled for this bill's company.
            boolean isSucWriteBack = openParamOrgIdSet.contains(companyId);

            long sourceBillid = data.getLong("sourcebillid");
            // Only bills that carry a source bill id go on to the IFM status call.
            if (!EmptyUtil.isEmpty(sourceBillid)) {
                String sourceStr = data.getString("source");
                String failErrorMsg = "";
                if("ifm".equalsIgnoreCase(sourceStr)){
                    // Without write-back, status code D is sent and, only when no error comes
                    // back, the bill is recorded against the ifm_transhandlebill source; with
                    // write-back, code B is sent and nothing is recorded.
                    if(!isSucWriteBack) {
                        failErrorMsg =   DraftHelper.callIfmTransBillPayStatus(data, "D");
                        if(EmptyUtil.isEmpty(failErrorMsg)){
                            Set<DynamicObject> billSet = new HashSet<>(1);
                            billSet.add(data);
                            DraftHelper.updateDratBillCasEntry(billSet, "ifm_transhandlebill", "add" , sourceBillid);
                        }
                    }else{
                        failErrorMsg = DraftHelper.callIfmTransBillPayStatus(data, "B");
                    }
                    // A non-empty returned message is the IFM failure text; it aborts the submit
                    // with the bill number.
                    if (EmptyUtil.isNoEmpty(failErrorMsg)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("票据 %1$s 付款交易处理付款失败：%2$s。", "PayableBillSubmitService_2", "tmc-cdm-business",
                                new Object[0]), data.getString("billno"), failErrorMsg));
                    }
                }
            }
        }
    }

    /**
     * True only when all three hold: a source bill id is present, source equals the CAS source
     * value, and DraftHelper classes the draft type as promissory.
     */
    private boolean isFromCasPromissory(DynamicObject data) {
        if(!EmptyUtil.isEmpty(data.getLong("sourcebillid")) && SourceEnum.CAS.getValue().equals(data.getString("source"))){
            DynamicObject  billtypeObj = data.getDynamicObject("draftbilltype");
            if(DraftHelper.isPromissory(billtypeObj)){
                return  true;
            }
        }
        return false;

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        logger.info("sightDraftIds is:" + sightDraftIds.size());
        Set<DynamicObject> needReleaAssureSet = new HashSet<>(16);
        for (DynamicObject data : dataEntities) {
            //回写保证金保函
            String billingTypeStr = data.getString("paybilltype");
            // Matching uses substrings, so any paybilltype value containing assure, pledge or
            // mortgage is collected.
            if (EmptyUtil.isNoEmpty(billingTypeStr) &&
                    (billingTypeStr.contains("assure") || billingTypeStr.contains("pledge") || billingTypeStr.contains("mortgage"))) {
                needReleaAssureSet.add(data);
            }

            long companyId = data.getDynamicObject("company").getLong("id");
            boolean isSucWriteBack = openParamOrgIdSet.contains(companyId);

            long sourceBillid = data.getLong("sourcebillid");
            if (!EmptyUtil.isEmpty(sourceBillid)) {
                logger.info("isSucWriteBack is:" + isSucWriteBack);
                // Without write-back, the source cas_paybill is paid through genPurPay, this bill
                // is recorded in its entry, and the objects returned by updateDratBillCasEntry are
                // saved; with write-back, only DRAFTING status is written to the source pay bill.
                if(!isSucWriteBack){
                    Date issuedate = data.getDate("issuedate");
                    // The issue date is the payment finish date, and bizdate is used when no issue
                    // date is set.
                    if(EmptyUtil.isEmpty(issuedate)){
                        issuedate = data.getDate("bizdate");
                    }
                    // The bill's id, as a string, is what reaches genPurPay as its draftbillno
                    // argument.
                    genPurPay(sourceBillid,  data.getString("id"),issuedate);
                    Set<DynamicObject> billSet = new HashSet<>(1);
                    billSet.add(data);
                    Set<DynamicObject> needUpdateDySet =  DraftHelper.updateDratBillCasEntry(billSet, "cas_paybill", "add" , sourceBillid);
                    if(EmptyUtil.isNoEmpty(needUpdateDySet)){
                        SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[0]));
                    }
                }else{
                    CasWriteBackHelper.writePayStatus(String.valueOf(sourceBillid), PayBillStatusEnum.DRAFTING.getValue());
                }
            }
            //即期本票：收票方为资金组织且开启参数时推送收票
            if(sightDraftIds.size()>0 && sightDraftIds.contains(data.getPkValue())){
                // Receipt is pushed only when the receiver resolves to a company, that company has
                // the isreceiveoppnote parameter on, and it loads from bos_org with fisbankroll
                // equal to 1.
                Object companyIdReceiver = PayableBillHelp.getCompanyIdByRec(data);

                if(EmptyUtil.isNoEmpty(companyIdReceiver)){
                    boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean((Long)companyIdReceiver,"isreceiveoppnote");
                    DynamicObject[] bankrollDy =    BusinessDataServiceHelper.load("bos_org","id,fisbankroll",new QFilter[]{
                            new QFilter("id","=",companyIdReceiver),
                            new QFilter("fisbankroll","=","1")
                    });
                    logger.info("companyId"+companyIdReceiver +"is isbankroll?" + EmptyUtil.isNoEmpty(bankrollDy));
                    if(EmptyUtil.isNoEmpty(bankrollDy) && isReceiveOppNote){
                        // pushrece runs on this single bill through the cdm_payablebill operation.
                        TmcOperateServiceHelper.execOperate("pushrece", "cdm_payablebill", new DynamicObject[]{data}, OperateOption.create());
                    }
                }

            }
          }

        if (EmptyUtil.isNoEmpty(needReleaAssureSet)) {
            // One confirmation call covers every bill collected in the loop.
            GuaranteeUseHelper.confirmGuaranteeUse(needReleaAssureSet.toArray(new DynamicObject[0]));
        }
        logger.info("start to do confirmGuaranteeUse");
    }

    /**
     * Returns a source bill only for source apply. It loads the cdm_payablebill_ap_manual bill
     * with an entry row whose id equals sourcebillid and whose entry credit amount is above zero,
     * so sourcebillid names an entry row, not a header.
     */
    private DynamicObject findSrcdate(DynamicObject data){
        String source = data.getString("source");
        if(!"apply".equals(source)){
            return null;
        }
        long sourcebillid = data.getLong("sourcebillid");
        QFilter qFilter = new QFilter("entryentity.id", "=", sourcebillid);
        QFilter qFilterCriedamount = new QFilter("entryentity.entry_amountofcredit", ">", 0);
        DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("cdm_payablebill_ap_manual", new QFilter[]{qFilter,qFilterCriedamount});
        return srcbill;
    }

    /**
     * Builds the credit use request. Issue and expiry dates span the period, amount is the maximum
     * and creditamount is the business amount.
     */
    private CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill) {
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        useBean.setOrgId((Long) bill.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long) bill.getDynamicObject("currency").getPkValue());
        //票据分类，结区代码从票据类型中反写过来
        DynamicObject draftbilltype = bill.getDynamicObject("draftbilltype");
        if(EmptyUtil.isNoEmpty(draftbilltype)){
            String settlementType = draftbilltype.getString("settlementtype");
            // Bank settlement uses creditlimitorg as a bd_finorginfo institution. Business
            // settlement uses creditlimitcompany as a bos_org when the limit is internal, and
            // otherwise the drawer account's bank as a bd_finorginfo institution. Any other
            // settlement type leaves the institution unset.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                useBean.setFinOrgId(bill.getDynamicObject("creditlimitorg").getLong("id"));
                useBean.setCreditFinType("bd_finorginfo");
            }else if(SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                boolean innerCreditLimit = bill.getBoolean("innercreditlimit");
                if(innerCreditLimit) {
                    DynamicObject creditLimitCompany = bill.getDynamicObject("creditlimitcompany");
                    useBean.setFinOrgId(creditLimitCompany.getLong("id"));
                    useBean.setCreditFinType("bos_org");

                }else{
                    DynamicObject drawerAccount = bill.getDynamicObject("draweraccount");
                    // For an external business limit, a drawer account is required, and a bill
                    // without one fails with its bill number.
                    if(EmptyUtil.isEmpty(drawerAccount)){
                        throw new KDBizException(String.format(ResManager.loadKDString("%s请先填写出票人开户银行。",
                                "PayableBillSubmitService_1", "tmc-cdm-business", new Object[0]), bill.getString("billno")));
                    }
                    long bankId = drawerAccount.getDynamicObject("bank").getLong("id");
                    useBean.setFinOrgId(bankId);
                    useBean.setCreditFinType("bd_finorginfo");
                }

            }

            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");

            // The draft type's own credit type wins; otherwise the cfm_credittype flagged as
            // comprehensive is used.
            if(EmptyUtil.isNoEmpty(credittypeDO)){
                useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
            }else {
                DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive", new QFilter[]{new QFilter("iscomprehensive", "=", "1")});
                useBean.setCreditTypeId((Long) creditType.getPkValue());
            }

            useBean.setCreditVariety(draftbilltype.getString("name"));
        }
        useBean.setMaxAmt(bill.getBigDecimal("amount"));
        useBean.setStartDate(bill.getDate("issuedate"));
        useBean.setEndDate(bill.getDate("draftbillexpiredate"));

        useBean.setBizAmt(bill.getBigDecimal("creditamount"));
        // When an apply source bill exists, its id and entity name are attached as the credit
        // source.
        DynamicObject srcdate = findSrcdate(bill);
        if(null != srcdate){
            logger.info("srcdate is not null");
            useBean.setSourceBillId(srcdate.getLong("id"));
            useBean.setSourceType(srcdate.getDataEntityType().getName());
        }

        return useBean;
    }

    /**
     * 查询授信使用单
     */
    private BigDecimal getCreditRatio(DynamicObject bill) {
        // Takes the newest unreleased cfm_credituse record for this bill and entity, ordered by
        // createtime descending, and returns its creditratio, or Constants.ONE_HUNDRED when there
        // is none.
        String entityName = bill.getDataEntityType().getName();
        DataSet ds = QueryServiceHelper.queryDataSet("queryCreditUseBill", "cfm_credituse", "creditratio",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())
                .and("sourcetype", "=", entityName).and("isrelease", "=", "0")}, "createtime desc");
        try {
            if (ds.hasNext()) {
                Row r = ds.next();
                return r.getBigDecimal("creditratio");
            }
        } finally {
            // Closing in finally frees the data set even when reading the row throws.
            if (ds != null) {
                ds.close();
            }
        }
        return Constants.ONE_HUNDRED;
    }

    /**
     * Runs inside a requiresNew transaction handle that finally closes. The pay operation runs
     * only when the source cas_paybill exists and is not already in PAYED status.
     */
    public void genPurPay(long sourceBillId,String draftbillno,Date issuedate ){
        TXHandle tx = TX.requiresNew();
        try {
            List<Long> ids = new ArrayList(10);
            DataSet ds = QueryServiceHelper.queryDataSet("genPurPay","cas_paybill", "id,billstatus", new QFilter[]{
                    new QFilter("id", "=" , sourceBillId)}, null);

            try {
                while(ds.hasNext()) {
                    Row r = ds.next();
                    // Already paid bills are skipped, so a repeated submit does not pay the same
                    // source bill again.
                    if(!BillStatusEnum.PAYED.getValue().equals(r.getString("billstatus"))){
                        ids.add(r.getLong("id"));
                    }
                }

            }finally {
                if(ds != null ){
                    ds.close();
                }
            }

            if(ids.size() > 0) {
                logger.info("=======调用付款单付款操作请求参数：draftbillno:{}, issuedate:{}",draftbillno,issuedate);
                OperateOption create = OperateOption.create();
                // The pay operation receives the draftbillno, isfrompaydraft set to Y, and
                // bizFinishDate formatted as year-month-day from the issue date.
                create.setVariableValue("draftbillno", draftbillno);
                create.setVariableValue("isfrompaydraft", "Y");
                create.setVariableValue("bizFinishDate",  DateUtils.formatString(issuedate, "yyyy-MM-dd") );
                TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), create);
            }
        }finally {
            if(tx != null ){
                tx.close();
            }
        }

    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        if (isRpcSuccess) {
            try {
                for (DynamicObject data : dataEntities) {
                    if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))) {
                        DynamicObject srcdate = findSrcdate(data);
                        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(data,srcdate,false);
                        if(!creditLimitInfo.isSuccess()) {
                            throw new TmcBizException(TmcErrorCode.COMMON,creditLimitInfo.getMessage());
                        }
                    }

                }
            } catch (Exception e) {
                logger.error("handlerException异常。", e);
                throw e;
            }
        }
    }

    /**
     * 处理数据库相关
     * @param dataEntities
     */
    private Set<Long> preDealDbData(DynamicObject[] dataEntities) {
        // Collects every bill's company id, and bill ids other than 0, since a 0 id cannot match a
        // stored bill.
        Set<Long> companyIdSet = new HashSet<>(16);
        Set<Long> paybillIdSet = new HashSet<>(16);
        Set<Long> exsitPayBillIdSet = new HashSet<>(16);
        for(DynamicObject data: dataEntities) {
            DynamicObject company = data.getDynamicObject("company");
            long companyId = company.getLong("id");
            companyIdSet.add(companyId);

            long id = data.getLong("id");
            if(0 != id){
                paybillIdSet.add(id);
            }
        }
        // The parameter map is keyed by company id as a string, which is parsed back to a long
        // when issucwriteback is true.
        Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
        for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
            String keyId = paraMap.getKey();
            Map<String, Object> valueMap = paraMap.getValue();
            boolean issucwriteback = (boolean) valueMap.get("issucwriteback");

            if(issucwriteback){
                openParamOrgIdSet.add(Long.parseLong(keyId));
            }
        }

        if(EmptyUtil.isNoEmpty(paybillIdSet)) {
            // Only ids stored in cdm_payablebill with rptype equal to the pay-bill value come
            // back; the result stays an empty set when nothing matches or no ids were collected.
            DynamicObjectCollection exsitPayBillColl = QueryServiceHelper.query("cdm_payablebill", "id", new QFilter[]{
                    new QFilter("id", "in", paybillIdSet),
                    new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue())
            });
            if(EmptyUtil.isNoEmpty(exsitPayBillColl)) {
                exsitPayBillIdSet = exsitPayBillColl.stream().map(e -> e.getLong("id"))
                        .collect(Collectors.toSet());

            }
        }
        logger.info("PayableBillSaveService preDealDbData is end:");
        return  exsitPayBillIdSet;
    }

}
