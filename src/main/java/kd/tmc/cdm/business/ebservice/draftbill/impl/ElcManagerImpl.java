/*
 * Turns draft bills into electronic draft records (cdm_electronicbill) and hands them to the bank
 * service facade, along two paths. The payable path (payBillToElePayBill) locks each bill under
 * "cdm_receivablebill"/"pay-submit" and builds or reuses one electronic bill per draft in
 * transferElcBill, which relies on the batch lookups in the get* helpers. The business-processing
 * path (draftTradeBillToEleRecBill) maps the trade type to an ElcDraftBillOpEnum, filters the
 * entries and locks the drafts under "cdm_electronicbill"/"rec-submit". It then fills the
 * counterparty, settlement and discount fields of each draft's existing electronic bill, saves it
 * and submits it through op. Both paths release only the locks they obtained, in a finally block,
 * so the lock request must come before any work that can return early.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.business.ebservice.draftbill.IElcManager;
import kd.tmc.cdm.common.enums.AsstActTypeEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * @description: 电票业务能力接口
 */
public class ElcManagerImpl implements IElcManager {

    private static Log logger = LogFactory.getLog(ElcManagerImpl.class);

    @Override
    public List<NoteResult> payBillToElePayBill(DynamicObject[] dynamicObjects) {
        List<NoteResult> results = new ArrayList<>();
        //互斥锁
        List<String> recEleBillIdStr = Arrays.stream(dynamicObjects).map(dynamicObject -> String.valueOf(dynamicObject.getLong("id"))).collect(Collectors.toList());
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // Returns, per requested id, whether the lock was obtained; true ids go to requestIds and
        // false ids to requestFailIds below.
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequestWithLostTime(recEleBillIdStr, "cdm_receivablebill", "pay-submit");
        try {
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {//获取加锁成功明细数组
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            // Example: locking bills 101, 102 and 103 with 102 held elsewhere logs 2 successes and
            // 1 failure.
            logger.info(String.format("加锁成功数：{%s}，加锁失败数：{%s}", requestIds.size(), requestFailIds.size()));
            // Only bills whose lock was obtained are converted; the rest are reported as errors
            // further down and are never touched.
            List<DynamicObject> dynamicObjectsNew = Arrays.stream(dynamicObjects).filter(dynamicObject -> requestIds.contains(String.valueOf(dynamicObject.getLong("id")))).collect(Collectors.toList());
            // The returned array has one slot per locked bill, in the same order: either a reused
            // electronic bill or a newly built one.
            DynamicObject[] bills = transferElcBill(dynamicObjectsNew);
            // transferElcBill counts every element it handles, so null or empty comes back only
            // when no bill was locked. In that case null is returned before any lock-failure
            // result is added, and the finally block still runs with an empty requestIds.
            if (bills == null || bills.length == 0) {
                return null;
            }
            // One save covers both reused and newly created electronic bills.
            TmcDataServiceHelper.save(bills);
            for (DynamicObject e : bills) {
                NoteResult result = new NoteResult();
                result.setStatusCode(EBResultStatusCode.SUCCESS);
                // Success results carry the electronic bill's id, read after the save.
                // Lock-failure results below carry the source bill's id instead.
                result.setBillId(e.getLong("id"));
                results.add(result);
            }
            if (requestFailIds.size() > 0) {
                NoteResult result = null;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (Long data : requestFailIds) {
                    result = new NoteResult();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    // The mutex error message is built with the source bill id, so the user can
                    // tell which bill was held by another submit.
                    result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(String.valueOf(data)).getMessage());
                    result.setBillId(data);
                    results.add(result);
                }
            }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the caller gets whatever results were
            // collected before the failure.
            logger.error("ElcManagerImpl.payBillToElePayBill exception：", ex);
        } finally {
            //释放锁
            MutexServiceHelper.batchRelease(requestIds, "cdm_receivablebill", "pay-submit");
        }
        return results;
    }

    @Override
    public List<NoteResult> remitRegister(List<Long> ids) {
        // Remit registration goes through the payable-bill gateway call (isPay true →
        // draftPayBillOp) with the electronic bill ids as given.
        return op(ids, ElcDraftBillOpEnum.REMITREGISTER, true);
    }

    @Override
    public List<NoteResult> draftTradeBillToEleRecBill(DynamicObject draftTradeBill) {
        String bizType = draftTradeBill.getString("tradetype");
        // Only discount, endorse, collect, pledge and rlspledge map to an operation; any other
        // trade type yields null.
        ElcDraftBillOpEnum opEnum = transferOpEnum(bizType);
        logger.info("ElcManagerImpl.draftTradeBillToEleRecBill tradeType= " + (opEnum == null ? null : opEnum.getName() + "-" + opEnum.getValue()) + " draftTradeBill billNo = " + draftTradeBill.getString("billno"));
        // An unsupported trade type gets a single error result with code EB002; nothing is loaded,
        // locked or saved.
        if (ObjectUtils.isEmpty(opEnum)) {
            NoteResult noteResult = new NoteResult();
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrCode(new ErrorCode("EB002", "not suport"));
            noteResult.setErrMsg(ResManager.loadKDString("电票暂不支持当前业务操作。","ElcManagerImpl_2","tmc-cdm-business",new Object[0]));
            List<NoteResult> results = Collections.singletonList(noteResult);
            return results;
        }
        //结算方式和清算类型
        String settleWay = draftTradeBill.getString("settleway");
        // Settle way and clear type are copied onto the electronic bill near the end, with
        // ST01/CT01 used when these are empty.
        String clearType = draftTradeBill.getString("cleartype");
        DynamicObjectCollection entryList = draftTradeBill.getDynamicObjectCollection("entrys");
        //2. 过滤掉交易成功、拒付退款和回购的分录
        logger.info("业务处理单分录数据的数量=" + entryList.size());
        // Entries already traded successfully, rejected-and-refunded, or repaid are dropped; what
        // remains are the primary keys of the drafts still to be submitted.
        Object[] draftIdArr = entryList.stream()
                .filter(o -> (!"success".equals(o.getString("transtatus"))))
                .filter(e -> !e.getBoolean("entryisrejectrefund") && !e.getBoolean("entryisrepay"))
                .map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
        //查询业务处理单中对应电票的集合
        DynamicObject[] elcBillIdArr = TmcDataServiceHelper.load("cdm_electronicbill", "sourceid,ebstatus",new QFilter[]{new QFilter("sourceid","in",draftIdArr)
                .and(new QFilter("querydrafttype","!=", EleDraftExistCatEnum.HISTORYHOLD.getValue()))});
        //有对应电票数量大于0时需判断ebstatus字段
        if(elcBillIdArr.length > 0) {
            // The lookup above skips electronic bills whose querydrafttype is the history-hold
            // category and reads only sourceid and ebstatus.
            logger.info("业务处理单分录对应电票的数量=" + elcBillIdArr.length);
            // An electronic bill counts as in flight when its ebstatus is EB_PROCESSING,
            // BANK_PROCESSING or the literal BANK_UNKNOWN.
            Predicate<String> isProcessing = ebStatus -> EbStatus.EB_PROCESSING.getName().equals(ebStatus)
                    || EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || "BANK_UNKNOWN".equals(ebStatus);
            // 同一票据有多张电票时，以处理中的为准
            Map<Object, String> draftIdAndEbStatusMap = Arrays.stream(elcBillIdArr).collect(Collectors.
                    toMap(e -> e.get("sourceid"), e -> e.getString("ebstatus"), (a, b) -> isProcessing.test(b) ? b : a));
            // Drafts whose electronic bill is in flight are removed so they are not submitted
            // twice. A draft with no electronic bill maps to null, fails the predicate and stays
            // in the list. The merge function makes any in-flight bill win for a draft: statuses
            // done, processing, done fold to processing.
            draftIdArr = Arrays.stream(draftIdArr).filter(draftId -> !isProcessing.test(draftIdAndEbStatusMap.get(draftId))).toArray();
        }
        logger.info("业务处理单分录过滤掉交易成功、电票在处理中数据的数量=" + draftIdArr.length);
        //3. 查询出待处理的票据
        DynamicObject[] draftBillArr = TmcDataServiceHelper.load(draftIdArr, EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        // Built from all entries, including the filtered ones, so every draft has its entry amount
        // (billamt, kept as text); a draft listed twice keeps its first amount.
        Map<Long, String> draftIdToSplitAmountMap = entryList.stream().collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"), o -> o.getString("billamt"),(a, b) -> a));
        // Drafts are keyed by the long value of their primary key so they can be matched against
        // electronic-bill sourceid values.
        Map<Long, DynamicObject> draftIdToDraftMap = Arrays.stream(draftBillArr).collect(Collectors.toMap(o -> Long.valueOf(o.getPkValue().toString()), o -> o,(a,b)->a));
        // Lock keys are the string form of the remaining draft ids, not electronic bill ids,
        // although the lock entity is cdm_electronicbill.
        List<String> sourceIds = Arrays.stream(draftIdArr).map(Object::toString).collect(Collectors.toList());
        Map<Long, DynamicObject> draftIdToDiscountMap = new HashMap<>(entryList.size());
        // Per-draft discount lines exist only for discount trades; for other types the map stays
        // empty and lookups return null.
        if ("discount".equals(bizType)) {
            DynamicObjectCollection discountList = draftTradeBill.getDynamicObjectCollection("discountentry");
            // Keyed by the id of the draft selected on the discount line; if two lines pick the
            // same draft, the first wins.
            draftIdToDiscountMap = discountList.stream().collect(Collectors.toMap(o -> o.getDynamicObject("dis_selectbillid").getLong("id"), Function.identity(),(a,b)->a));
        }
        List<NoteResult> results = new ArrayList<>(10);
        //互斥锁
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // Uses a different lock group ("rec-submit") from the payable path ("pay-submit"), so the
        // two paths do not block each other.
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequestWithLostTime(sourceIds, "cdm_electronicbill", "rec-submit");
        try {
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {//获取加锁成功明细数组
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            // Each draft that could not be locked gets an error result carrying the draft id;
            // processing goes on for the locked ones.
            if (requestFailIds.size() > 0) {
                for (Long data : requestFailIds) {
                    NoteResult result = new NoteResult();
                    TmcErrorCode tmcErrorCode = new TmcErrorCode();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(String.valueOf(data)).getMessage());
                    result.setBillId(data);
                    results.add(result);
                }
            }
            // With nothing locked, the lock errors alone are returned, and the finally block
            // releases an empty list.
            if (requestIds.size() == 0) {//加锁成功个数为0
                return results;
            }
            // Lock keys are turned back into longs to query electronic bills by sourceid. Unlike
            // the first lookup, there is no querydrafttype filter here.
            QFilter sourceIdFilter = new QFilter("sourceid", "in", requestIds.stream().map(Long::valueOf).collect(Collectors.toList()));
            // This query reads only sourceid; the full records are loaded in the next step by
            // primary key.
            elcBillIdArr = TmcDataServiceHelper.load("cdm_electronicbill", "sourceid", new QFilter[]{sourceIdFilter});
            logger.info("业务处理单分录对应电票的数量=" + elcBillIdArr.length);
            //3. 查询已加锁票据对应的电票，同一票据优先取未打回的电票
            Map<Long, DynamicObject> draftIdToEleDraftMap = new HashMap<>();
            if (elcBillIdArr.length > 0) {
                // Reloads the matched electronic bills by primary key as full objects, because
                // they are modified and saved below.
                Object[] eleIdArr = Arrays.stream(elcBillIdArr).map(DataEntityBase::getPkValue).toArray();
                elcBillIdArr = TmcDataServiceHelper.load(eleIdArr, EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                // When a draft has several electronic bills, a non-returned one (backflag false)
                // is preferred. Example: returned then active folds to active; two returned bills
                // fold to the later one; two active bills keep the first.
                draftIdToEleDraftMap = Arrays.stream(elcBillIdArr).collect(Collectors.toMap(o -> o.getLong("sourceid"), o -> o,(a, b) -> a.getBoolean("backflag") ? b : a));
                // The map size equals the number of locked drafts that have at least one
                // electronic bill.
                logger.info("业务处理单分录对应电票去除已打回的数量=" + draftIdToEleDraftMap.size());
            }
            //4. 生成电票
            Set<Long> nonEleDraftIdSet = new HashSet<>(draftIdToDraftMap.keySet());
            nonEleDraftIdSet.removeAll(draftIdToEleDraftMap.keySet());
            for (Long draftId : nonEleDraftIdSet) {
                DynamicObject draftBill = draftIdToDraftMap.get(draftId);
                String draftNumber = draftBill.getString("billno");
                NoteResult result = new NoteResult();
                result.setStatusCode(EBResultStatusCode.ERROR);
                result.setErrMsg(String.format(ResManager.loadKDString("所选票据[%s]不存在电票，请重新选票", "ElcManagerImpl_4", "tmc-cdm-business", new Object[0]), draftNumber));
                result.setBillId(draftId);
                results.add(result);
            }
            List<DynamicObject> needSaveBillList = new ArrayList<>(10);
            // Each draft contributes exactly one electronic bill, the one chosen above. Every bill
            // processed here ends up in needSaveBillList and is submitted.
            for (DynamicObject eleDraftBill : draftIdToEleDraftMap.values()) {
                // 处理分拆码
                long sourceId = eleDraftBill.getLong("sourceid");
                DynamicObject draftBill = draftIdToDraftMap.get(sourceId);
                // A split draft (issplit) keeps its full amount in amount, while locamt gets the
                // amount entered on the trade entry. A whole draft gets its amount in locamt.
                boolean isSplit = draftBill.getBoolean("issplit");
                if (isSplit) {
                    // 分拆码
                    eleDraftBill.set("grdbag", Boolean.TRUE);
                    eleDraftBill.set("amount", draftBill.getBigDecimal("amount"));
                    eleDraftBill.set("locamt", draftIdToSplitAmountMap.get(sourceId));
                } else {
                    eleDraftBill.set("grdbag", Boolean.FALSE);
                    eleDraftBill.set("locamt", draftBill.getBigDecimal("amount"));
                }
                //如果是打回状态，先克隆，再赋值
                boolean isBack = eleDraftBill.getBoolean("backflag");
                // A returned bill is not reused in place: the copy is reset to backflag "0" and
                // takes the draft's eledraftstatus as ticket status, while the original keeps its
                // returned flag. The split fields were set before cloning, so the copy carries
                // them.
                if (isBack) {
                    eleDraftBill = TmcDataServiceHelper.clone(eleDraftBill);
                    eleDraftBill.set("backflag", "0");
                    eleDraftBill.set("ticketstatus", draftBill.getString("eledraftstatus"));
                }

                eleDraftBill.set("bizdate", draftTradeBill.get("bizdate"));
                // The endorsee name falls back from the typed text to the selected endorsee's
                // name, then to an empty string. It is used only in the endorse/rlspledge branch
                // below.
                String beendorsortext = draftTradeBill.getString("beendorsortext");
                if(beendorsortext == null || beendorsortext.length() < 1){
                    DynamicObject beendorsor = draftTradeBill.getDynamicObject("beendorsor");
                    if(beendorsor != null && beendorsor.getString("name") != null){
                        beendorsortext = beendorsor.getString("name");
                    }else{
                        beendorsortext = "";
                    }
                }
                // Discount and collect share the promiser account, online-calculation flag and
                // counterparty block; discount adds bank codes, fee terms and interest.
                if ("discount".equals(bizType) || "collect".equals(bizType)) {
                    eleDraftBill.set("promiseracc", draftTradeBill.get("bankaccount"));
                    boolean isOnlineCal = draftTradeBill.getBoolean("isonlinecalc");
                    // otherinfo is SM00 when interest is calculated online and SM01 otherwise.
                    eleDraftBill.set("otherinfo", isOnlineCal ? "SM00" : "SM01");
                    // 承兑人--开户联行+账号，追索人 -- 开户联行+账号
                    if("discount".equals(bizType)){
                        //承兑人--开户联行+账号（bank_cate为BC-0030时取bd_bebank.other_code）
                        DynamicObject reBody = draftTradeBill.getDynamicObject("recbody");
                        // The acceptor's bank code is used only when the receiving body has both a
                        // bank category and a bank branch; oppcity takes the branch's other_code
                        // only for category number BC-0030 with a non-empty code.
                        if(!ObjectUtils.isEmpty(reBody) && !ObjectUtils.isEmpty(reBody.getDynamicObject("bank_cate")) && !ObjectUtils.isEmpty(reBody.getDynamicObject("bebank"))){
                            String number = reBody.getDynamicObject("bank_cate").getString("number");
                            Long beBankId = reBody.getDynamicObject("bebank").getLong("id");
                             DynamicObject beBankColl = QueryServiceHelper.queryOne("bd_bebank", "other_code",
                                    new QFilter[]{new QFilter("id", "=", beBankId)});
                             String otherCode = beBankColl.getString("other_code");
                             if("BC-0030".equals(number) && !StringUtil.isEmpty(otherCode)){
                                 eleDraftBill.set("oppcity",otherCode);
                             }

                        }
                        //追索人--开户联行+账号（bank_cate为BC-0030时取bd_bebank.other_code）
                         DynamicObject  bankAccount= draftTradeBill.getDynamicObject("bankaccount");
                        // The recourse side follows the chain bank account → bd_finorginfo →
                        // category number and bank branch; promiseorgno takes the branch's
                        // other_code only for category BC-0030.
                        if(!ObjectUtils.isEmpty(bankAccount) ){
                            Long bankId = bankAccount.getDynamicObject("bank").getLong("id");
                            DynamicObject bank = QueryServiceHelper.queryOne("bd_finorginfo", "id,bebank,bank_cate",
                                    new QFilter[]{new QFilter("id", "=", bankId)});
                             if(!ObjectUtils.isEmpty(bank.getLong("bank_cate")) && !ObjectUtils.isEmpty(bank.getLong("bebank"))){
                                 DynamicObject bankCat = QueryServiceHelper.queryOne("bd_bankcgsetting", "id,number",
                                         new QFilter[]{new QFilter("id", "=", bank.getLong("bank_cate"))});
                                 String number = bankCat.getString("number");
                                 Long beBankId = bank.getLong("bebank");
                                 DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank", "other_code",
                                         new QFilter[]{new QFilter("id", "=", beBankId)});
                                 String otherCode = beBank.getString("other_code");
                                 if("BC-0030".equals(number) && !StringUtil.isEmpty(otherCode)){
                                     eleDraftBill.set("promiseorgno",otherCode);
                                 }
                             }
                        }
                        // The counterparty name comes from the selected receiving body, or from
                        // the typed recbodyname when none is selected.
                        eleDraftBill.set("tradeoppname", draftTradeBill.getDynamicObject("recbody") != null ?
                                draftTradeBill.getDynamicObject("recbody").getString("name") : draftTradeBill.getString("recbodyname"));
                        // 代扣服务费
                        boolean isPayByAgree = draftTradeBill.getBoolean("ispaybyagree");
                        // With agreed payment, a rate equal to 100 gives discountpaytype 2 and any
                        // other rate gives 3. compareTo ignores scale, so 100.00 also gives 2.
                        // Without agreement the type is 1 and increaserate is blank.
                        if (isPayByAgree) {
                            BigDecimal agreeRate = draftTradeBill.getBigDecimal("agreerate");
                            if (agreeRate.compareTo(Constants.ONE_HUNDRED) == 0) {
                                eleDraftBill.set("discountpaytype", "2");
                            } else {
                                eleDraftBill.set("discountpaytype", "3");
                            }
                            eleDraftBill.set("increaserate", agreeRate);
                        }else{
                            // 默认全额扣款
                            eleDraftBill.set("increaserate", "");
                            eleDraftBill.set("discountpaytype", "1");
                        }
                        // A discount line for this draft takes precedence over the header values,
                        // and only the line carries invoice data.
                        DynamicObject discount = draftIdToDiscountMap.get(sourceId);
                        //来单时录入
                        if(!ObjectUtils.isEmpty(discount)){
                            BigDecimal roughlyInterest = discount.getBigDecimal("dis_interest");
                            // Interest and discounted amount are rounded half-up to two decimals:
                            // 123.455 becomes 123.46 and 123.454 becomes 123.45.
                            eleDraftBill.set("interest", roughlyInterest.setScale(2, RoundingMode.HALF_UP));

                            BigDecimal discountAmt = discount.getBigDecimal("dis_discamt");
                            eleDraftBill.set("actdiscountamount", discountAmt.setScale(2, RoundingMode.HALF_UP));

                            eleDraftBill.set("invctype",discount.getString("invctype"));// 发票类别
                            eleDraftBill.set("invcno",discount.getString("invcno"));// 发票号
                            eleDraftBill.set("invccode",discount.getString("invccode"));// 发票代码
                            eleDraftBill.set("invcchkno",discount.getString("invcchkno"));// 校验码
                            eleDraftBill.set("invcamt",discount.getBigDecimal("invcamt"));// 发票金额
                            eleDraftBill.set("invcdate",discount.getDate("invcdate"));// 发票日期
                        }else{
                            // Header fallback for drafts without their own discount line; the
                            // header interest and amount apply to every such draft.
                            BigDecimal roughlyInterest = draftTradeBill.getBigDecimal("discount_interest");
                            eleDraftBill.set("interest", roughlyInterest.setScale(2, RoundingMode.HALF_UP));

                            BigDecimal discountAmt = draftTradeBill.getBigDecimal("discamt");
                            eleDraftBill.set("actdiscountamount", discountAmt.setScale(2, RoundingMode.HALF_UP));
                        }
                    } else {
                        // Collect uses the acceptor name from the draft as the trade counterparty.
                        eleDraftBill.set("tradeoppname", draftBill.getString("acceptername"));
                    }
                    // 对方信息取收款金融机构
                    DynamicObject[] recBodys = draftTradeBill.getDynamicObject("recbody") == null ? null : BusinessDataServiceHelper.load(new Object[]{draftTradeBill.getDynamicObject("recbody").getPkValue()}, EntityMetadataCache.getDataEntityType("bd_finorginfo"));
                    DynamicObject recBody = recBodys == null ? null : recBodys[0];
                    eleDraftBill.set("oppaccname", recBody == null ? "" : recBody.getString("name"));
                    // The account number is set to 0 here; collect replaces it below with the
                    // acceptor account.
                    eleDraftBill.set("oppaccno", 0);
                    eleDraftBill.set("oppcnapscode", recBody == null ? "" : recBody.getString("union_number"));
                    eleDraftBill.set("oppbankname", recBody == null ? "" : recBody.getString("name"));
                    eleDraftBill.set("oppcountry", recBody == null || recBody.getDynamicObject("country") == null ? "" : recBody.getDynamicObject("country").getString("name"));
                    eleDraftBill.set("oppprovince", recBody == null || recBody.getDynamicObject("province") == null ? "" : recBody.getDynamicObject("province").getString("name"));
                    eleDraftBill.set("oppcity", recBody == null || recBody.getDynamicObject("city") == null ? "" : recBody.getDynamicObject("city").getString("name"));
                    eleDraftBill.set("autoaccept", draftTradeBill.getBoolean("isonlinecalc"));
                    // Collect sends the acceptor's own account name, number and bank code instead
                    // of the receiving institution's values set just above.
                    if ("collect".equals(bizType)) {
                        eleDraftBill.set("oppaccname", draftBill.getString("acceptername"));
                        eleDraftBill.set("oppaccno", draftBill.getString("accepteraccount"));
                        eleDraftBill.set("oppcnapscode", draftBill.getString("accepterbankno"));
                    }
                } else if ("pledge".equals(bizType)) {
                    // A financial-institution pledgee is type 1; every other pledgee type is 2.
                    String pledgeeType = draftTradeBill.getString("pledgeetype");
                    if ("bd_finorginfo".equals(pledgeeType)) {
                        eleDraftBill.set("pledgeetype", "1");
                    } else {
                        eleDraftBill.set("pledgeetype", "2");
                    }
                    // For other-type or financial-institution pledgees the account and name are
                    // free text; otherwise the selected account and the raw beendorsortext field
                    // are used, not the fallback name built above.
                    if (AsstActTypeEnum.OTHER.getValue().equals(pledgeeType) || "bd_finorginfo".equals(pledgeeType)) {
                        // 质权人账户自由录入
                        eleDraftBill.set("oppaccno", draftTradeBill.getString("pledgeeaccounttext"));
                        eleDraftBill.set("oppaccname", draftTradeBill.getString("pledgeetext"));
                    } else {
                        // 质权人账户选择客商银行账号
                        eleDraftBill.set("oppaccno", draftTradeBill.getString("pledgeeaccount"));
                        eleDraftBill.set("oppaccname", draftTradeBill.getString("beendorsortext"));
                    }
                    // The pledgee opening bank is read without a null check, so a pledge trade
                    // needs one selected.
                    eleDraftBill.set("oppbankname", draftTradeBill.getDynamicObject("pledgeeopenbank").getString("name"));
                    eleDraftBill.set("oppcnapscode", draftTradeBill.getString("pledgeeopenbanknumber"));
                    eleDraftBill.set("othercode", draftTradeBill.getDynamicObject("pledgeeopenbank").getString("other_code"));
                    eleDraftBill.set("tradeoppname", draftTradeBill.getDynamicObject("pledgeebase") != null ? draftTradeBill.getDynamicObject("pledgeebase").getString("name") : draftTradeBill.getString("pledgeetext"));
                } else {
                    // Endorse and release-pledge trades fall through here and use the endorsee
                    // name with the fallback applied.
                    eleDraftBill.set("oppaccname", beendorsortext);
                    String payeeTypeText = draftTradeBill.getString("payeetypetext");
                    // 如果是背书 && 收款人类型（供应商、客户、内部组织）
                    if ("endorse".equals(bizType) && ("bd_supplier".equals(payeeTypeText)
                            || "bd_customer".equals(payeeTypeText) || "bos_org".equals(payeeTypeText))) {
                        eleDraftBill.set("oppaccname", draftTradeBill.get("oppaccname"));
                    }
                    eleDraftBill.set("indorsename", beendorsortext);
                    eleDraftBill.set("oppaccno", draftTradeBill.get("bankacct"));
                    eleDraftBill.set("oppcnapscode", draftTradeBill.get("bankcode"));
                    String oppBankName = draftTradeBill.get("bank")==null?null:((DynamicObject)draftTradeBill.get("bank")).getString("name");
                    eleDraftBill.set("oppbankname", oppBankName);
                    // Each location part is null when the bank or that part is missing, unlike the
                    // discount/collect branch, which uses empty strings.
                    String oppCountry = draftTradeBill.get("bank")==null?null:((DynamicObject)draftTradeBill.get("bank")).getDynamicObject("country")==null?null:((DynamicObject)draftTradeBill.get("bank")).getDynamicObject("country").getString("name");
                    String oppProvince = draftTradeBill.get("bank")==null?null:((DynamicObject)draftTradeBill.get("bank")).getDynamicObject("province")==null?null:((DynamicObject)draftTradeBill.get("bank")).getDynamicObject("province").getString("name");
                    String oppCity = draftTradeBill.get("bank")==null?null:((DynamicObject)draftTradeBill.get("bank")).getDynamicObject("city")==null?null:((DynamicObject)draftTradeBill.get("bank")).getDynamicObject("city").getString("name");
                    eleDraftBill.set("oppcountry", oppCountry);
                    eleDraftBill.set("oppprovince", oppProvince);
                    eleDraftBill.set("oppcity", oppCity);
                    eleDraftBill.set("tradeoppname", draftTradeBill.getDynamicObject("beendorsor") != null ? draftTradeBill.getDynamicObject("beendorsor").getString("name") : draftTradeBill.getString("beendorsortext"));
                }
                // Release-pledge is the only supported type that gets no settle way or clear type.
                if ("discount".equals(bizType) || "collect".equals(bizType) || "endorse".equals(bizType) || "pledge".equals(bizType)) {
                    eleDraftBill.set("settleway", EmptyUtil.isEmpty(settleWay) ? "ST01" : settleWay);
                    eleDraftBill.set("cleartype", EmptyUtil.isEmpty(clearType) ? "CT01" : clearType);
                }
                eleDraftBill.set("tradecontractno", draftTradeBill.getString("busicontractno"));
                // Records which operation the bill is being submitted for, matching the opEnum
                // passed to op below.
                eleDraftBill.set("tradetype", opEnum.getValue());
                eleDraftBill.set("discountrate", draftTradeBill.get("rate"));
                Object description = draftTradeBill.get("description");
                // Only the simplified-Chinese value of a multilingual description is copied; any
                // other value type gives an empty explain.
                if (!ObjectUtils.isEmpty(description) && description instanceof OrmLocaleValue) {
                    OrmLocaleValue descriptionObj = (OrmLocaleValue) description;
                    eleDraftBill.set("explain", descriptionObj.getLocaleValue_zh_CN());
                } else {
                    eleDraftBill.set("explain", "");
                }
                eleDraftBill.set("traderemarks", draftTradeBill.get("remarks"));
                needSaveBillList.add(eleDraftBill);
            }
            // Saves every chosen bill as modified, including returned originals that received the
            // split fields before cloning. The second save writes the clones and, again, the
            // non-returned bills that were edited in place.
            TmcDataServiceHelper.save(draftIdToEleDraftMap.values().toArray(new DynamicObject[0]));
            TmcDataServiceHelper.save(needSaveBillList.toArray(new DynamicObject[0]));
            // 5.调网关server
            results.addAll(op(needSaveBillList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()), opEnum, false));
            logger.info("业务处理单提交电票成功的数量=" + needSaveBillList.size());
        }catch (Exception ex){
            // Unlike the payable path, the exception is rethrown after logging, and the finally
            // block still releases the locks.
            logger.error("业务处理单提交电票转换异常：" + ex);
            throw ex;
        }
        finally {
            //释放锁
            MutexServiceHelper.batchRelease(requestIds, "cdm_electronicbill", "rec-submit");
        }
        return results;
    }

    /**
     * Chooses the gateway call from isPay: true sends the op code and ids to draftPayBillOp, false
     * to draftBillOp. A null isPay would fail on unboxing.
     */
    List<NoteResult> op(List<Long> ids, ElcDraftBillOpEnum opEnum, Boolean isPay) {
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        return isPay ? bankService.draftPayBillOp(opEnum.getValue(), ids) : bankService.draftBillOp(opEnum.getValue(), ids);
    }


    /**
     * Builds one electronic bill per input draft, keeping the input order. It reuses a draft's
     * first active electronic bill when there is one and otherwise creates a new bill populated
     * from the draft. Nothing is saved here.
     */
    public DynamicObject[] transferElcBill(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return null;
        }
        DynamicObject[] bills = new DynamicObject[dynamicObjects.size()];
        int returnDataCounts = 0;
        // The lookups run as batch queries before the loop so each draft resolves its bank data
        // from maps instead of separate queries.
        Map<Long, List<DynamicObject>> payEleBillS = getPaybills(dynamicObjects);
        Map<Long, DynamicObject> bankcgSettings = getBankcgsetting(dynamicObjects);
        Map<Long, DynamicObject> beBanks = getBeBanks(dynamicObjects);
        Map<Long, DynamicObject> acceptFinOrgInfos = getAcceptFinOrgInfo(dynamicObjects);
        Map<Long, DynamicObject> acceptBeBanks = getAcceptBeBank(dynamicObjects);
        for (int i = 0; i < bills.length; i++) {
            DynamicObject data = dynamicObjects.get(i);
            Long id = data.getLong("id");
            // A reused bill is returned unchanged; getPaybills has already excluded returned and
            // destroyed bills, and it loads only id and sourceid.
            List<DynamicObject> payEleBill = payEleBillS.get(id);
            if(payEleBill != null && payEleBill.size() > 0){
                returnDataCounts ++;
                bills[i] = payEleBill.get(0);
            }else{
                returnDataCounts ++;
                DynamicObject elcBill = new DynamicObject(MetadataServiceHelper.getDataEntityType("cdm_electronicbill"));
                // 拆分码
                boolean isSplit = data.getBoolean("issplit");
                if (isSplit) {
                    // 子票
                    elcBill.set("grdbag", Boolean.TRUE);
                } else {
                    elcBill.set("grdbag", Boolean.FALSE);
                }
                elcBill.set("notestatus", data.getString("eledraftstatusnew"));
                elcBill.set("subrange", data.getString("subbillrange"));
                elcBill.set("sourceid", data.getLong("id"));
                elcBill.set("sourcenumber", data.getString("billno"));
                elcBill.set("company", data.getLong("company.id"));
                // The draft type must be set, since its settlement type decides between bank
                // (AC01) and commercial (AC02) acceptance.
                String settlementType = data.getDynamicObject("draftbilltype").getString("settlementtype");
                if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                    elcBill.set("drafttype", "AC01");
                    DynamicObject accepterFinOrg = data.getDynamicObject("accepterfinorg");
                    // For bank acceptance, promiseorgno is the acceptor branch's other_code, found
                    // through getBeBanks, which loads only drafts meeting this same condition.
                    if (!ObjectUtils.isEmpty(accepterFinOrg) && accepterFinOrg.getDynamicObject("bank_cate") != null) {
                        Long bankCatId = accepterFinOrg.getDynamicObject("bank_cate").getLong("id");
                        DynamicObject bankCat = bankcgSettings.get(bankCatId);
                        if (accepterFinOrg.getDynamicObject("bebank") != null) {
                            Long beBankId = accepterFinOrg.getDynamicObject("bebank").getLong("id");
                            DynamicObject beBank = beBanks.get(beBankId);
                            String otherCode = beBank.getString("other_code");
                            // 承兑人数据传递
                            elcBill.set("promiseorgno", otherCode);
                        }
                    }
                } else {
                    elcBill.set("drafttype", "AC02");
                    // For commercial acceptance the acceptor account's bank is resolved through
                    // getAcceptFinOrgInfo, and the bank category is queried per draft.
                    DynamicObject accepterAccountId = data.getDynamicObject("accepteraccountid");
                    if (!ObjectUtils.isEmpty(accepterAccountId) && accepterAccountId.getDynamicObject("bank") != null) {
                        Long bankId = accepterAccountId.getDynamicObject("bank").getLong("id");
                        DynamicObject bank = acceptFinOrgInfos.get(bankId);
                        logger.info("ElcManagerImpl.transferElcBill bank is null {}" ,bank==null);
                        if (!ObjectUtils.isEmpty(bank) && bank.getDynamicObject("bebank") != null) {
                            Long beBankId = bank.getDynamicObject("bebank").getLong("id");
                            // A missing bank category gives id 0, which matches no row, so
                            // typeCode becomes an empty string.
                            Long bankCateId = bank.getDynamicObject("bank_cate") == null ? 0L : bank.getDynamicObject("bank_cate").getLong("id");
                            DynamicObject bankCat = QueryServiceHelper.queryOne("bd_bankcgsetting", "id,type_code",
                                    new QFilter[]{new QFilter("id", "=", bankCateId)});
                            String typeCode = bankCat==null?"":bankCat.getString("type_code");
                            logger.info("ElcManagerImpl.transferElcBill bankCat is null {}" ,bankCat==null);
                            DynamicObject beBank = acceptBeBanks.get(beBankId);
                            logger.info("ElcManagerImpl.transferElcBill beBank is null {}" ,beBank==null);
                            // Only bank category type code 303 with a known branch uses the
                            // branch's other_code; every other case falls back to the draft's
                            // accepterbankno.
                            if(!ObjectUtils.isEmpty(beBank) && "303".equals(typeCode)){
                                String otherCode = beBank.getString("other_code");
                                elcBill.set("promiseorgno", otherCode);
                            }else{
                                elcBill.set("promiseorgno", data.get("accepterbankno"));
                            }
                        }
                    }
                }
                elcBill.set("istransfer", data.get("istransfer"));
                // New bills start not returned, with bill status C and an empty ticket status, as
                // a remit-registration operation.
                elcBill.set("backflag", "0");
                elcBill.set("billstatus", "C");
                elcBill.set("rptype", data.get("rptype"));
                // The acceptance promise text is added only for payable-type drafts.
                if (ReceivePayTypeEnum.PAYBILL.getValue().equals(data.get("rptype"))) {
                    elcBill.set("issueticketpromise", ResManager.loadKDString("本汇票请予以承兑，到期无条件付款", "EleDraftBillCreator_0", "tmc-cdm-business", new Object[0]));
                }
                elcBill.set("tradetype", ElcDraftBillOpEnum.REMITREGISTER.getValue());
                elcBill.set("ticketstatus", "");
                elcBill.set("bizdate", data.get("bizdate"));
                elcBill.set("issueticketdate", data.get("issuedate"));
                elcBill.set("exchangebillexpiredate", data.get("draftbillexpiredate"));
                elcBill.set("applicanttext", data.get("drawername"));
                // A drawer account is required; its number fills the applicant, issuer and contact
                // account fields.
                elcBill.set("applicantacctext", data.getDynamicObject("draweraccount").get("number"));
                elcBill.set("applicantbanktext", data.get("drawerbankname"));
                elcBill.set("issueticketertext", data.get("drawername"));
                elcBill.set("issueticketacctext", data.getDynamicObject("draweraccount").get("number"));
                elcBill.set("issueticketbanktext", data.get("drawerbankname"));
                elcBill.set("issueticketbankno", data.get("drawerbankno"));
                elcBill.set("collectionertext", data.get("receivername"));
                elcBill.set("collectionacctext", data.get("receiveraccount"));
                elcBill.set("collectionbanktext", data.getDynamicObject("receiverbank") == null ? null : data.getDynamicObject("receiverbank").get("name"));

                elcBill.set("collectionbankno", data.get("receiverbankno"));
                // Each location part is null when the receiver bank or that part is missing.
                String receiverBankCountry = data.getDynamicObject("receiverbank") ==null? null:data.getDynamicObject("receiverbank").getDynamicObject("country") == null?null:data.getDynamicObject("receiverbank").getDynamicObject("country").getString("name");
                String receiverBankProvince = data.getDynamicObject("receiverbank") ==null? null:data.getDynamicObject("receiverbank").getDynamicObject("province") == null?null:data.getDynamicObject("receiverbank").getDynamicObject("province").getString("name");
                String receiverBankCity = data.getDynamicObject("receiverbank") ==null? null:data.getDynamicObject("receiverbank").getDynamicObject("city") == null?null:data.getDynamicObject("receiverbank").getDynamicObject("city").getString("name");
                elcBill.set("acceptorcountry", receiverBankCountry);
                elcBill.set("acceptorprovince", receiverBankProvince);
                elcBill.set("acceptorcity", receiverBankCity);

                elcBill.set("collectionorgno",data.getDynamicObject("receiverbank") == null ? null : data.getDynamicObject("receiverbank").get("other_code"));

                // Commercial acceptance names the promiser after the acceptor account's acctname,
                // or an empty string if there is no account; other settlement types use
                // acceptername.
                if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                    DynamicObject accepterAccountId = data.getDynamicObject("accepteraccountid");
                    String accepterAccountName = accepterAccountId == null ? "" : accepterAccountId.getString("acctname");
                    elcBill.set("promisertext", accepterAccountName);
                } else {
                    elcBill.set("promisertext", data.get("acceptername"));
                }
                elcBill.set("promiseracctext", data.get("accepteraccount"));
                elcBill.set("promiserbanktext", data.get("accepterbankname"));
                elcBill.set("promiserbankno", data.get("accepterbankno"));
                elcBill.set("conectno", data.getDynamicObject("draweraccount").get("number"));
                // A currency is required; its name and primary key are both copied.
                elcBill.set("currencytext", data.getDynamicObject("currency").get("name"));
                elcBill.set("currency", data.getDynamicObject("currency").getPkValue());
                elcBill.set("amount", data.getBigDecimal("amount"));
                // Both amount fields get the full draft amount; the split-entry amount used on the
                // trade path does not apply here.
                elcBill.set("locamt", data.getBigDecimal("amount"));
                elcBill.set("tradecontractno", data.get("contractno"));
                elcBill.set("issuepromisername", data.get("issuepromisername"));
                elcBill.set("issuepromiseraccount", data.get("issuepromiseraccount"));
                elcBill.set("issuepromiseraddr", data.get("issuepromiseraddr"));
                elcBill.set("acceptpromisername", data.get("acceptpromisername"));
                elcBill.set("acceptpromiseraccount", data.get("acceptpromiseraccount"));
                elcBill.set("acceptpromiseraddr", data.get("acceptpromiseraddr"));
                elcBill.set("issueticketcreditlevel", data.get("issueticketcreditlevel"));
                elcBill.set("issueticketexpiredate", data.get("issueticketexpiredate"));
                // Grade names are copied only when a grade is selected; otherwise those fields
                // keep their defaults.
                if (data.getDynamicObject("issueticketgrade") != null) {
                    elcBill.set("issueticketgrade", data.getDynamicObject("issueticketgrade").get("name"));
                }
                if (data.getDynamicObject("promisegrade") != null) {
                    elcBill.set("promisegrade", data.getDynamicObject("promisegrade").get("name"));
                }
                elcBill.set("promisecreditlevel", data.get("promisecreditlevel"));
                elcBill.set("promiseexpiredate", data.get("promiseexpiredate"));
                elcBill.set("explain", data.get("description"));
                elcBill.set("autoaccept", data.get("autoaccept"));
                elcBill.set("autoreceive", data.get("autoreceive"));
                elcBill.set("acpFlg",data.get("acpflg"));
                elcBill.set("acpFer",data.get("acpfer"));
                elcBill.set("balTyp",data.get("baltyp"));
                elcBill.set("balEac",data.get("baleac"));
                bills[i] = elcBill;
            }
        }
        // Each loop pass increments the counter, so this is reached only when the list is empty,
        // and that case already returned above.
        if(returnDataCounts == 0){
            return null;
        }
        return bills;
    }

    /**
     * 获取承兑人账户对应的金融机构信息
     * @param dynamicObjects
     * @return
     */
    private Map<Long, DynamicObject> getAcceptFinOrgInfo( List<DynamicObject> dynamicObjects) {
        // Keyed by bd_finorginfo id; drafts without an acceptor account or bank add no key, and no
        // such drafts gives an empty map with no query.
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> accepterAccountIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid"))
                && EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid").getDynamicObject("bank"))).
                map(o -> o.getDynamicObject("accepteraccountid").getDynamicObject("bank").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(accepterAccountIds)) {
            QFilter qFilter = new QFilter("id", "in", accepterAccountIds.toArray(new Long[0]));
            DynamicObject[] banks = BusinessDataServiceHelper.load("bd_finorginfo", "id,bebank,bank_cate", new QFilter[]{qFilter});
            // No merge function is given; each key is a loaded record's primary key.
            map = Arrays.stream(banks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
        }
        return map;
    }
    /**
     * Resolves acceptor account banks to their bank branches (id, union_number, other_code), keyed
     * by branch id as transferElcBill looks them up.
     */
    private Map<Long, DynamicObject> getAcceptBeBank(List<DynamicObject> dynamicObjects) {
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> accepterAccountIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid"))
                && EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid").getDynamicObject("bank"))).
                map(o -> o.getDynamicObject("accepteraccountid").getDynamicObject("bank").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(accepterAccountIds)) {
            QFilter qFilter = new QFilter("id", "in", accepterAccountIds.toArray(new Long[0]));
            DynamicObjectCollection banks = QueryServiceHelper.query("bd_finorginfo", "id,bebank", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(banks)) {
                // Banks with no branch are skipped; if none has one, an empty map is returned
                // without the second query.
                Set<Long> beBankIds = banks.stream().filter(k -> EmptyUtil.isNoEmpty(k.getLong("bebank"))).map(o -> o.getLong("bebank")).collect(Collectors.toSet());
                if(beBankIds.size() == 0){
                    return  map;
                }
                QFilter qFilter2 = new QFilter("id", "in", beBankIds.toArray(new Long[0]));
                DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,union_number,other_code", new QFilter[]{qFilter2});
                map = Arrays.stream(bebanks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }
    /**
     * 获取bd_bebank
     * @param dynamicObjects
     * @return
     */
    private Map<Long,DynamicObject> getBeBanks( List<DynamicObject> dynamicObjects) {
        // Collects branch ids only for bank-settled drafts whose acceptor institution has both a
        // category and a branch, the same condition transferElcBill checks before looking one up.
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> beBankIds = dynamicObjects.stream()
                .filter(k ->EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg"))
                        && SettleMentTypeEnum.BANK.getValue().equals(k.getDynamicObject("draftbilltype").getString("settlementtype"))
                        && EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate"))
                        && EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bebank")))
                .map(o -> o.getDynamicObject("accepterfinorg").getDynamicObject("bebank").getLong("id")).collect(Collectors.toSet());
        if(EmptyUtil.isNoEmpty(beBankIds)){
            QFilter qFilter = new QFilter("id", "in", beBankIds.toArray(new Long[0]));
            DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,other_code", new QFilter[]{qFilter});
            if(EmptyUtil.isNoEmpty(bebanks)){
                map = Arrays.stream(bebanks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /**
     * 获取金融机构银行类别
     * @param dynamicObjects
     * @return
     */
    private Map<Long,DynamicObject> getBankcgsetting( List<DynamicObject> dynamicObjects) {
        // Bank categories of acceptor institutions on bank-settled drafts, keyed by category id;
        // drafts that do not qualify add nothing.
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> bankCatIds = dynamicObjects.stream()
                .filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg"))
                        && SettleMentTypeEnum.BANK.getValue().equals(k.getDynamicObject("draftbilltype").getString("settlementtype"))
                        && EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate")))
                .map(o -> o.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate").getLong("id")).collect(Collectors.toSet());
        if(EmptyUtil.isNoEmpty(bankCatIds)){
            QFilter qFilter = new QFilter("id", "in", bankCatIds.toArray(new Long[0]));
            DynamicObject[] bankcgsettings = BusinessDataServiceHelper.load("bd_bankcgsetting", "id,number,type_code", new QFilter[]{qFilter});
            if(EmptyUtil.isNoEmpty(bankcgsettings)){
                map = Arrays.stream(bankcgsettings).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /**
     * 获取电票
     * @param dynamicObjects
     * @return
     */
    private Map<Long, List<DynamicObject>> getPaybills(List<DynamicObject> dynamicObjects) {
        // Groups active electronic bills by source draft id; drafts with none have no key, so
        // callers get null from get.
        Map<Long, List<DynamicObject>> map = new HashMap<>(4);
        if(EmptyUtil.isEmpty(dynamicObjects)){
            return map;
        }
        Set<Long> payIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("sourceid", "in", payIds.toArray(new Long[0]));
        // Returned (backflag 1) and destroyed bills are excluded so they are never reused; only id
        // and sourceid are loaded.
        qFilter.and(new QFilter("backflag", "!=","1" ));
        qFilter.and(new QFilter("ticketstatus","!=",EleDraftBillStatusEnum.DESTROY.getValue()));// 排除作废状态
        DynamicObject[] payEleBills = BusinessDataServiceHelper.load("cdm_electronicbill", "id,sourceid",qFilter.toArray());
        if(EmptyUtil.isEmpty(payEleBills)){
            return map;
        }
        for (DynamicObject payEleBill : payEleBills) {
            Long sourceid = payEleBill.getLong("sourceid");
            // Several active bills for one draft all go into the list; transferElcBill takes the
            // first.
            if(map.containsKey(sourceid)){
                List<DynamicObject> list = map.get(sourceid);
                list.add(payEleBill);
                map.put(sourceid,list);
            }else{
                List<DynamicObject> list = new ArrayList<>(4);
                list.add(payEleBill);
                map.put(sourceid,list);
            }
        }
        return map;
    }

    ElcDraftBillOpEnum transferOpEnum(String bizType) {
        // A switch on a String throws NullPointerException for a null bizType; any other unlisted
        // value returns null.
        switch (bizType) {
            case "discount":
                return ElcDraftBillOpEnum.NOTEDISCOUNT;
            case "endorse":
                return ElcDraftBillOpEnum.NOTEENDORSE;
            case "collect":
                return ElcDraftBillOpEnum.PRESENTPAYMENT;
            case "pledge":
                return ElcDraftBillOpEnum.PLEDGENOTE;
            case "rlspledge":
                return ElcDraftBillOpEnum.REMOVEPLEDGE;
            default:
                break;
        }
        return null;
    }

}
