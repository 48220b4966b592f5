/*
 * Builds new, unsaved electronic draft bill entities from bank query results. Both createDraftBill
 * overloads hand each DraftBillInfo to genDynamicObject: the list form builds
 * "cdm_electronic_sign_deal" entities and the single form builds "cdm_electronicbill" entities
 * with an empty sub type. genDynamicObject allocates an id and copies header fields. It looks up
 * the bank account, direct connection setting and currency by number, and adds one entry row per
 * side record. From the side records and notice rules it then derives the previous holder name,
 * the sign-in flags and the return-note tag. getBankCateTypeCode supplies the bank category code
 * that the reply case needs to choose between initiator and opponent names.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillCreator;
import kd.tmc.cdm.business.helper.ElectRecClaimRuleHelper;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.DataSourceMethodEnum;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.cdm.common.helper.ReturnNoteSetHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton creator for DraftBillInfo results; it keeps no per-call state, so one shared instance
 * serves every caller.
 */
public class EleDraftBillCreator implements IEleDraftBillCreator<DraftBillInfo> {

    private static final Log logger = LogFactory.getLog(EleDraftBillCreator.class);
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static EleDraftBillCreator instance = null;

    private EleDraftBillCreator() {
    }

    /**
     * The check and the creation both happen under the class lock, so concurrent first calls still
     * end up sharing one instance.
     */
    public static EleDraftBillCreator getInstance() {
        synchronized (EleDraftBillCreator.class) {
            if (instance == null) {
                instance = new EleDraftBillCreator();
            }
            return instance;
        }

    }

    @Override
    public List<DynamicObject> createDraftBill(List<DraftBillInfo> queryDataList, String connectNo, String status, String bizSubType) {
        List<DynamicObject> draftBillList = new ArrayList<DynamicObject>(queryDataList.size());
        // Empty input gets the immutable Collections.emptyList, so callers must not add to the
        // returned list in that case.
        if (!CollectionUtils.isEmpty(queryDataList)) {
            MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
            for (DraftBillInfo info : queryDataList) {
                draftBillList.add(genDynamicObject(draftBillEntityType, info, connectNo, status, bizSubType));
            }
            // genDynamicObject never returns null, so a non-empty input always yields a list of
            // the same size, in input order.
            if (draftBillList.size() > 0) {
                return draftBillList;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public DynamicObject createDraftBill(DraftBillInfo queryData, String conectNo, String status) {
        // A null query result gives null instead of an entity, so callers must check the return
        // value.
        if (queryData != null) {
            MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronicbill");
            // The empty sub type matches neither REPLY nor HOLD, so querydrafttype and ebstatus
            // stay unset and preholdername skips the sub-type-specific rules.
            return genDynamicObject(draftBillEntityType, queryData, conectNo, status, "");
        }
        return null;
    }

    private DynamicObject genDynamicObject(MainEntityType draftBillEntityType, DraftBillInfo info, String connectNo, String status, String bizSubType) {
        logger.info("EleDraftBillCreator connectNo = {},status = {},bizSubType = {}", connectNo, status, bizSubType);
        // The id comes from the entity's table alias before any field is set; the object is built
        // in memory only and nothing here saves it.
        long pkId = DB.genLongId(draftBillEntityType.getAlias());
        DynamicObject draftBill = new DynamicObject(draftBillEntityType, pkId);
        // Sub type comparisons ignore case, so "reply" and "REPLY" take the same path.
        if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
            draftBill.set("querydrafttype", EleDraftExistCatEnum.REPLY.getValue());
        }
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
            draftBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
        }
        // Any isNewECDS value other than the NEW value, null included, is stored as the OLD
        // interface type and takes the else branch below.
        draftBill.set("interfacetype", EleDraftIsNewECDS.NEW.getValue().equals(info.getIsNewECDS()) ? EleDraftIsNewECDS.NEW.getValue() : EleDraftIsNewECDS.OLD.getValue());
        if (EleDraftIsNewECDS.NEW.getValue().equals(info.getIsNewECDS())) {
            // An unrecognised bank status is stored raw instead of being dropped.
            EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(info.getNoteStatus());
            draftBill.set("notestatus", newNoteStatus == null ? info.getNoteStatus() : newNoteStatus.getValue());
            newEleInterfaceFields(draftBill, info);
            // The cirstatus read here comes after newEleInterfaceFields, so anything that call
            // writes is seen here. isinsertpayorrec is false only for the pair CS01 with TF0302;
            // every other combination gets true.
            if (EleDraftNoteStatusEnum.CS01.getValue().equals(draftBill.getString("notestatus")) && EleDraftCirStatusEnum.TF0302.getValue().equals(draftBill.getString("cirstatus"))) {
                draftBill.set("isinsertpayorrec", false);
            } else {
                draftBill.set("isinsertpayorrec", true);
            }
            // A comma after the first character marks a split sub-range, so noteNo "N1" with
            // subRange "1,100" gives "N1-" plus the converted range; otherwise uniquecode is just
            // the note number.
            draftBill.set("uniquecode", info.getSubRange().indexOf(",") > 0 ? info.getNoteNo() + "-" + EleDraftHelper.tranSubRangeStyle(info.getSubRange()) : info.getNoteNo());
        } else {
            // Old-interface status is mapped by its bank value into ticketstatus, keeping the raw
            // value when unmapped; only ACCEPTANCE turns off isinsertpayorrec.
            EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(info.getNoteStatus());
            draftBill.set("ticketstatus", byEbValue == null ? info.getNoteStatus() : byEbValue.getValue());
            if (EleDraftBillStatusEnum.ACCEPTANCE.getValue().equals(draftBill.getString("ticketstatus"))) {
                draftBill.set("isinsertpayorrec", false);
            } else {
                draftBill.set("isinsertpayorrec", true);
            }
            // Old-interface bills have no sub-ranges, so subrange is fixed at "0" and the note
            // number alone is unique.
            draftBill.set("subrange", "0");
            draftBill.set("uniquecode", info.getNoteNo());
        }
        draftBill.set("initsubrange", EleDraftHelper.tranSubRangeStyle(info.getSubRange()));
        // When the bank sends no sub-range but does send start and end numbers, initsubrange is
        // overwritten with those two joined as "start,end".
        boolean isInitSubRange = StringUtils.isEmpty(info.getSubRange()) && StringUtils.isNotEmpty(info.getStartNo()) && StringUtils.isNotEmpty(info.getEndNo());
        if (isInitSubRange) {
            draftBill.set("initsubrange", EleDraftHelper.tranSubRangeStyle(String.join(",", info.getStartNo(), info.getEndNo())));
        }
        draftBill.set("initamount", info.getAmount());
        draftBill.set("conectno", connectNo);
        // Every bill built here is a receivable with backflag "0", billstatus "C" and opstatus
        // INIT, created and modified now by the request's current user.
        draftBill.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
        draftBill.set("backflag", "0");
        draftBill.set("billstatus", "C");
        draftBill.set("modifytime", new Date());
        draftBill.set("createtime", new Date());
        draftBill.set("creator", RequestContext.get().getCurrUserId());
        draftBill.set("modifier", RequestContext.get().getCurrUserId());

        draftBill.set("billno", info.getNoteNo());
        draftBill.set("amount", info.getAmount());
        draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());

        draftBill.set("drafttype", info.getDraftType());
        draftBill.set("applicantacctext", connectNo);
        // The bank account whose number equals the connect number supplies company, applicant name
        // and draft account. Only the first match is used; with no match these stay unset and the
        // return-note step below is skipped.
        DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank,company,name", new QFilter[]{new QFilter("number", "=", connectNo)});
        if (accountBank.length > 0) {
            draftBill.set("company", accountBank[0].getDynamicObject("company"));
            draftBill.set("applicanttext", accountBank[0].getDynamicObject("company").getString("name"));
            draftBill.set("draftaccount", accountBank[0]);
            // The direct connection setting is matched by the account's id; connchannel is set
            // only if that setting has a non-empty channel.
            DynamicObject electDirectConnectColl = QueryServiceHelper.queryOne("cdm_electicdirconset", "id,directconnchannel,defaultaccount",
                    new QFilter[]{new QFilter("defaultaccount.id", "=", accountBank[0].getPkValue())});
            if (!ObjectUtils.isEmpty(electDirectConnectColl)) {
                Long directconnchannel = electDirectConnectColl.getLong("directconnchannel");
                if (EmptyUtil.isNoEmpty(directconnchannel)) {
                    logger.info("EleDraftBillCreator directconnchannel is not null");
                    draftBill.set("connchannel", directconnchannel);
                }
            }
        }
        draftBill.set("applicantbanknotext", info.getApplicantBankCnaps());
        String bizDateStr = info.getApplicationDate();
        // An empty application date falls back to now. An 8-character value is parsed as yyyyMMdd
        // and any other length as yyyy-MM-dd.
        Date bizDate = StringUtils.isEmpty(bizDateStr) ? new Date() : bizDateStr.length() == 8 ? DateUtils.stringToDate(bizDateStr, "yyyyMMdd") : DateUtils.stringToDate(bizDateStr, "yyyy-MM-dd");
        draftBill.set("bizdate", bizDate);
        draftBill.set("bizcode", info.getBusinessCode());
        draftBill.set("bankconsultno", info.getBankRefKey());
        draftBill.set("bankrefdate", info.getBankRefDate());
        draftBill.set("customerconsultno", info.getCoustomerRefKey());
        draftBill.set("customeropstatus", info.getCoustomerStutus());
        // Currency is matched by number; the first hit supplies both the id and the display name,
        // and no hit leaves both unset.
        DynamicObjectCollection currency = QueryServiceHelper.query("bd_currency", "id,name", new QFilter[]{new QFilter("number", "=", info.getCurrency())});
        if (EmptyUtil.isNoEmpty(currency)) {
            draftBill.set("currency", currency.get(0).getLong("id"));
            draftBill.set("currencytext", currency.get(0).getString("name"));
        }
        DynamicObject billType = new DynamicObject();

        draftBill.set("issueticketdate", DateFormatUtil.FormatDate(info.getIssueDate()));
        draftBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(info.getDueDate()));
        // Only the exact flag "EM01" stores istransfer "0"; any other value, null included, stores
        // "1".
        draftBill.set("istransfer", "EM01".equals(info.getTransferFlag()) ? "0" : "1");

        draftBill.set("invoicenumber", info.getInvoiceNumer());
        draftBill.set("contractnumber", info.getContractNumber());
        // These yes/no flags are normalised so that only "1" stays "1" and everything else, null
        // included, becomes "0".
        draftBill.set("keepflag", "1".equals(info.getKeepFlag()) ? "1" : "0");

        draftBill.set("autoaccept", "1".equals(info.getAutoAccept()) ? "1" : "0");
        draftBill.set("autoreceive", "1".equals(info.getAutoReceive()) ? "1" : "0");
        draftBill.set("explain", info.getExplain());
        draftBill.set("remark", info.getRemark());
        draftBill.set("pretypeflag", "1".equals(info.getPreTypeFlag()) ? "1" : "0");
        draftBill.set("indorsename", info.getIndorseName());
        draftBill.set("discountrate", info.getDisCountRate());
        draftBill.set("loanamount", info.getLoanAmount());
        //出票人
        draftBill.set("issueticketertext", info.getDrawerAccName());
        draftBill.set("issueticketbanktext", info.getDrawerBankName());
        draftBill.set("issueticketbankno", info.getDrawerCnapsCode());
        draftBill.set("issueticketacctext", info.getDrawerAccNo());
        //承兑人
        draftBill.set("promiseracctext", info.getAcceptorAccNo());
        draftBill.set("promisertext", info.getAcceptorAccName());
        draftBill.set("promiserbanktext", info.getAcceptorBankName());
        draftBill.set("promiserbankno", info.getAcceptorCnapsCode());
        //收款人
        draftBill.set("collectionacctext", info.getPayeeAccNo());
        draftBill.set("collectionertext", info.getPayeeAccName());
        draftBill.set("collectionbanktext", info.getPayeeBankName());
        draftBill.set("collectionbankno", info.getPayeeCnapsCode());
        //持票人
        draftBill.set("holderaccno", info.getHolderAccNo());
        draftBill.set("holderbankname", info.getHolderBankName());
        draftBill.set("holdercnapscode", info.getHolderCnapsCode());
        //票据申请人开户行信息
        draftBill.set("applicantbanktext", info.getApplicantBankName());

        // Fixed localized promise texts are loaded by resource key; the promise date reuses the
        // issue date.
        draftBill.set("issueticketpromise", ResManager.loadKDString("本汇票请予以承兑，到期无条件付款", "EleDraftBillCreator_0", "tmc-cdm-business", new Object[0]));
        draftBill.set("promiseinfo", ResManager.loadKDString("本汇票已经承兑，到期无条件付款", "EleDraftBillCreator_1", "tmc-cdm-business", new Object[0]));
        draftBill.set("promisedate", DateFormatUtil.FormatDate(info.getIssueDate()));

        DynamicObjectCollection entry = draftBill.getDynamicObjectCollection("entryentity");
        List<ReciteInfo> sideInfos = info.getNoteSidesInfo();

        logger.info("EleDraftBillCreator sideInfos.size = {}", sideInfos.size());
        if (sideInfos.size() > 0) {
            // Sides are ordered by resv1 read as an integer, with empty as 0, so resv1 values "3",
            // "" and "1" sort as "", "1", "3". A non-numeric resv1 makes Integer.valueOf throw
            // NumberFormatException.
            sideInfos = sideInfos.stream().sorted(Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1()))).collect(Collectors.toList());
            for (int i = 0; i < sideInfos.size(); i++) {
                ReciteInfo side = sideInfos.get(i);
                DynamicObject newEntry = entry.addNew();
                // seq is 1-based and follows the sorted order, not the bank's order.
                newEntry.set("seq", i + 1);
                newEntry.set("noteno", side.getNoteNo());
                newEntry.set("detailseq", side.getDetailSeq());
                newEntry.set("businesscode", side.getBusinessCode());
                newEntry.set("subtype", side.getSubType());
                newEntry.set("initiatororg", side.getInitiatorORG());
                newEntry.set("initiatorname", side.getInitiatorName());
                newEntry.set("initiatorbankcnaps", side.getInitiatorBankCnaps());
                newEntry.set("initiatoracno", side.getInitiatorAcNo());
                newEntry.set("opponentorg", side.getOpponentORG());
                newEntry.set("opponentname", side.getOpponentName());
                newEntry.set("opponentbankcnaps", side.getOpponentBankCnaps());
                newEntry.set("opponentcl", side.getOpponentCL());
                newEntry.set("opponentlorg", side.getOpponentLORG());
                newEntry.set("opponentduedate", side.getOpponentDueDate());
                newEntry.set("signdate", side.getSignDate());
                newEntry.set("replycode", side.getReplyCode());
                newEntry.set("dealno", side.getDealNo());
                newEntry.set("invoiceno", side.getInvoiceNo());
                newEntry.set("contractno", side.getContractNo());
                newEntry.set("paymentorder", side.getPaymentOrder());
                newEntry.set("paymentaccept", side.getPaymentAccept());
                newEntry.set("transferflag", side.getTransferFlag());
                newEntry.set("olclearingflag", side.getOlclearingFlag());
                newEntry.set("discounttype", side.getDiscountType());
                newEntry.set("discountrateentry", side.getDiscountRate());
                newEntry.set("discountamount", side.getDiscountAmount());
                newEntry.set("redemptionsdate", side.getRedemptionSDate());
                newEntry.set("disredrate", side.getDisRedRate());
                newEntry.set("disredamount", side.getDisRedAmount());
                newEntry.set("pre4paydate", side.getPre4PayDate());
                newEntry.set("currencyentry", side.getCurrency());
                newEntry.set("tradeamount", side.getAmount());
                newEntry.set("defaultfpcode", side.getDefaultFPCode());
                newEntry.set("remarkentry", side.getRemark());
                newEntry.set("tracktype", side.getTrackType());
                newEntry.set("trackdate", side.getTrackDate());
                newEntry.set("cleardate", side.getClearDate());
                newEntry.set("acountbankcnaps", side.getAcountBankCnaps());
                newEntry.set("accountno", side.getAccountNo());
                // Endorser and endorsee repeat the initiator and opponent names so the endorsement
                // columns are filled from the same side record.
                newEntry.set("endorser", side.getInitiatorName());
                newEntry.set("endorsee", side.getOpponentName());
                // A null sign date becomes now. Eight characters parse as yyyyMMdd; any other
                // length, an empty string included, is parsed as yyyy-MM-dd.
                Date signDate = side.getSignDate() == null ? new Date() : side.getSignDate().length() == 8 ? DateUtils.stringToDate(side.getSignDate(), "yyyyMMdd") : DateUtils.stringToDate(side.getSignDate(), "yyyy-MM-dd");
                newEntry.set("endorsedate", signDate);
            }
            // Continuity of the side records is judged from the entry rows just built; a bill with
            // no side records counts as continuous. The check time is recorded in both cases.
            draftBill.set("backinfoseries", EleBillCommonHelper.isBackInfoSeries(entry));
            draftBill.set("seriescheckdate", new Date());
        } else {
            draftBill.set("backinfoseries", Boolean.TRUE);
            draftBill.set("seriescheckdate", new Date());
        }

        // Business codes "02" and "03" are dropped only from this working list, so the entry rows
        // above keep them. The first remaining side after the resv1 sort drives the
        // previous-holder choice below.
        sideInfos = sideInfos.stream().filter(o -> !"02".equals(o.getBusinessCode()) && !"03".equals(o.getBusinessCode()))
                .sorted(Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1()))).collect(Collectors.toList());

        // This branch runs when the bank gave no previous holder and ticketstatus is not INVOICE.
        if (StringUtil.isEmpty(info.getPreHolderName()) && !EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus"))) {

            if (sideInfos.size() > 0) {
                String initiatorNameStr = "";
                // For REPLY the name depends on the bank category: code "301" takes the first
                // side's initiator, any other code its opponent. HOLD takes the initiator, and any
                // other sub type stores "".
                if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
                    if ("301".equals(getBankCateTypeCode(connectNo))) {
                        initiatorNameStr = sideInfos.get(0).getInitiatorName();
                    } else {
                        initiatorNameStr = sideInfos.get(0).getOpponentName();
                    }
                } else if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
                    initiatorNameStr = sideInfos.get(0).getInitiatorName();
                }

                draftBill.set("preholdername", initiatorNameStr);


            } else if (draftBill.getString("collectionacctext").equals(draftBill.getString("conectno"))) {
                draftBill.set("preholdername", info.getDrawerAccName());//出票人
            } else {
                draftBill.set("preholdername", info.getPayeeAccName());
            }
        } else if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
            if (sideInfos.size() > 0) {
                String initiatorNameStr = sideInfos.get(0).getInitiatorName();
                draftBill.set("preholdername", initiatorNameStr);

            }

        } else {
            // Otherwise the bank's previous holder is used, falling back to the applicant account
            // name when it is empty.
            draftBill.set("preholdername", StringUtil.isEmpty(info.getPreHolderName()) ? info.getApplicantAcName() : info.getPreHolderName());
        }
        //对方户名取前手持票人名称
        draftBill.set("oppaccname", draftBill.getString("preholdername"));
        logger.info("EleDraftBillCreator sideInfos:PreHolderName=" + draftBill.get("preholdername"));


        //根据票据通知/指示规则自动生成签收意见
        DynamicObject ruleResult = ElectRecClaimRuleHelper.getClaimInfoByNoticeRule(draftBill, "");
        if (!ObjectUtils.isEmpty(ruleResult)) {
            String handleScheme = ruleResult.getString("e_handlescheme");
            String refuseRemark = ruleResult.getString("e_refuseremark");
            draftBill.set("autoexecuteop", handleScheme);
            //规则处理方案为签收拒绝(有拒绝备注)或签收时设置签收意见
            if ("notesigninreject".equals(handleScheme) && StringUtils.isNotEmpty(refuseRemark)) {
                draftBill.set("signopinion", "reject");
            } else if ("notesignin".equals(handleScheme)) {
                draftBill.set("signopinion", "sign");
            }
        } else {
            // With no matching rule, auto sign-in depends on whether the previous holder is an
            // internal unit of the bill's company; that company is unset when no bank account
            // matched.
            boolean isAutoSignIn = EleBillCommonHelper.isInternalUnit(draftBill.getString("preholdername"), draftBill.getDynamicObject("company"));
            draftBill.set("isautosignin", isAutoSignIn);
        }


        // The return-note tag is worked out only when a bank account was found and the ticket
        // status is neither ACCEPTANCE nor INVOICE; otherwise it is left unset.
        if (accountBank.length > 0 && !EleDraftBillStatusEnum.ACCEPTANCE.getValue().equals(draftBill.getString("ticketstatus"))
                && !EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus"))) {
            DynamicObject company = accountBank[0].getDynamicObject("company");
            boolean isReturnNote = ReturnNoteSetHelper.isReturnNote(company, draftBill);
            draftBill.set("returnnotetag", isReturnNote);
        }
        draftBill.set("datasource", DataSourceMethodEnum.BANK.getValue());
        draftBill.set("explain", info.getExplain());

        // An empty bank remark is replaced by the rule's refuse remark when a rule matched;
        // otherwise the bank remark is kept as is.
        draftBill.set("remark", StringUtils.isEmpty(info.getRemark()) && !ObjectUtils.isEmpty(ruleResult) ? ruleResult.getString("e_refuseremark") : info.getRemark());
        //标记票据通知或指示信息是否存在异常
        draftBill.set("isnotesideserror", "Y".equals(info.getIsNoteSidesError()));

        return draftBill;
    }

    /**
     * Returns the bank category type code for a connect number, or "" when the number is empty, no
     * setting matches, the channel is empty or no category row exists. Settings are matched by the
     * default account's bank account number; only the first match is read. The result is compared
     * with "301" when choosing the previous holder for REPLY bills.
     */
    private static String getBankCateTypeCode(String connectNo) {
        String bankCateTypeCode = "";
        if (StringUtils.isEmpty(connectNo)) {
            return bankCateTypeCode;
        }
        QFilter qFilter = new QFilter("defaultaccount.bankaccountnumber", "=", connectNo);
        DynamicObjectCollection eleConSets = QueryServiceHelper.query("cdm_electicdirconset", "id,directconnchannel",
                new QFilter[]{qFilter});

        if (EmptyUtil.isNoEmpty(eleConSets)) {
            Object directconnchannelId = EmptyUtil.isEmpty(eleConSets.get(0).getLong("directconnchannel")) ? null : eleConSets.get(0).getLong("directconnchannel");
            if (EmptyUtil.isNoEmpty(directconnchannelId)) {
                logger.info("directconnchannelId is that:{}", directconnchannelId);
                DynamicObject bankCateTypeCodeDy = QueryServiceHelper.queryOne("bd_bankcgsetting", "type_code", new QFilter[]{new QFilter("id", "=", directconnchannelId)});
                bankCateTypeCode = EmptyUtil.isEmpty(bankCateTypeCodeDy) ? "" : bankCateTypeCodeDy.getString("type_code");
            } else {
                logger.info("directconnchannelId is null");
            }
        }

        logger.info("根据直连账号 {} 获取银行类别的bankCateTypeCode = {}", connectNo, bankCateTypeCode);

        return bankCateTypeCode;
    }
}
