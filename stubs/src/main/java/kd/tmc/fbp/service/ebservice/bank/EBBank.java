package kd.tmc.fbp.service.ebservice.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody;

/**
 * 资金框架替身：进程内的小银行（银企接口的另一端），在自己的电票登记簿 bank_eledraft（每张票或每段子票区间一行，
 * 背面记录 sides，交易记录 trans）上回答请求。请求与应答都是 JSON，应答为 {"code":"0000"|错误码,"message":…,"data":{…}}：
 * <ul>
 * <li>/kapi/app/note/queryNoteDetail：按账号查票（bizSubType hold 在持、reply 待签收、preregister 预出票、info 按票号），
 * 分页 pageNum，每页 {@link #PAGE_SIZE} 张，多页时允许 2 个并发查询（concurrent），data 为 DraftBillQueryResponseBody；</li>
 * <li>/kapi/app/note/queryNoteReceivable：按批次号与明细号（detailSeqID）同步此前交易的结果，data 为 DraftBillSyncResponseBody；</li>
 * <li>/kapi/app/note/operateNote：电票业务操作（bizSubType 为操作：出票登记、签收、拒签、撤销、背书、贴现、质押、
 * 质押解除、提示付款、保证、不得转让撤销），当场改动登记簿并记下交易，data 为 {batchSeqId, details:[DraftRecBillNoteDetail]}（受理为
 * BANK_PROCESSING，拒绝为 BANK_FAIL），交易结果在下次同步时返回；</li>
 * <li>/kapi/app/note/queryDiscountCal：贴现试算（按年利率、360 天计息），data 为 {details:[{detailSeqID, billNo, amount,
 * rate, days, interest, discountAmount, errMsg}]}。</li>
 * </ul>
 * isNewECDS 取值同项目：0 新一代票据（子票区间，状态 CSxx 与流通标识 TFxxxx），1 老版 ECDS（状态为 registed、invoice 等）。
 * 背书与出票后的提示收票要对方签收（登记簿上持票人已是对方，pendingop 记待签收的业务），对方拒签或发起方撤销则退回；
 * 贴现、质押、质押解除、提示付款由本行当场办结。部分金额的交易把子票区间拆成两行。
 */
public class EBBank {
    private static final Log logger = LogFactory.getLog(EBBank.class);
    private static final String ENTITY = "bank_eledraft";
    private static final String PROJECT = "tmc-fbp-common";
    static final int PAGE_SIZE = 50;
    /** 多页时本行允许的并发查询数 */
    private static final int MAX_CONCURRENT = 2;
    private static final String OK = "0000";

    /** 本行电票业务编码：提示收票（出票登记后）、背书、贴现、保证、质押、质押解除、提示付款 */
    private static final String CODE_RECEIVE = "03";
    private static final String CODE_ENDORSE = "10";
    private static final String CODE_DISCOUNT = "11";
    private static final String CODE_GUARANTEE = "12";
    private static final String CODE_PLEDGE = "13";
    private static final String CODE_RLSPLEDGE = "14";
    private static final String CODE_PAYMENT = "15";

    private static final List<String> OLD_HELD = Arrays.asList("invoicesigned", "recitesigned", "pledgesigned",
            "releaseofedgsigned", "notediscountsigned", "ensuresigned");
    private static final List<String> OLD_PRE = Arrays.asList("registed", "acceptance", "acceptancesigned");

    /** 处理一个请求；请求不被受理（地址不对、报文不可解析）时抛出异常，银行拒绝时应答带错误码。 */
    public static synchronized String handle(String url, String request) {
        JSONObject req = JSON.parseObject(request);
        if (req == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("银行未受理：请求报文为空。", "EBBank_0", PROJECT));
        }
        String acct = req.getString("acct");
        if (isEmpty(acct)) {
            return reply("EB0001", ResManager.loadKDString("请求缺少账号（acct）。", "EBBank_1", PROJECT), null);
        }
        try {
            switch (url) {
                case "/kapi/app/note/queryNoteDetail":
                    return reply(OK, "", query(req, acct));
                case "/kapi/app/note/queryNoteReceivable":
                    return reply(OK, "", sync(req));
                case "/kapi/app/note/operateNote":
                    return reply(OK, "", EBBankOperations.operate(req, acct));
                case "/kapi/app/note/queryDiscountCal":
                    return reply(OK, "", discountCal(req, acct));
                default:
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("银行未受理：没有接口 %s。", "EBBank_2", PROJECT), url));
            }
        } catch (Refuse e) {
            return reply("EB0002", e.getMessage(), null);
        }
    }

    private static String reply(String code, String message, Object data) {
        JSONObject json = new JSONObject(true);
        json.put("code", code);
        json.put("message", message);
        json.put("data", data);
        return json.toJSONString();
    }

    /** 查票：按查询类别选出本账号可见的票，再按接口类型、票据类型、币种与出票日、到期日区间过滤，分页返回。 */
    private static DraftBillQueryResponseBody query(JSONObject req, String acct) {
        String cat = isEmpty(req.getString("bizSubType")) ? "hold" : req.getString("bizSubType");
        String tranType = req.getString("tranType");
        String noteNo = req.getString("noteNo");
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : all()) {
            boolean pending = !isEmpty(row.getString("pendingop"));
            boolean hit;
            switch (cat) {
                case "hold":
                    hit = acct.equals(row.getString("holderaccno")) && !pending && isHeld(row);
                    break;
                case "reply":
                    hit = acct.equals(row.getString("holderaccno")) && pending
                            && (isEmpty(tranType) || tranType.equals(row.getString("pendingop")));
                    break;
                case "preregister":
                    hit = acct.equals(row.getString("draweraccno")) && !pending && isPreRegistered(row);
                    break;
                case "info":
                    hit = row.getString("noteno").equals(noteNo) && (acct.equals(row.getString("holderaccno"))
                            || acct.equals(row.getString("draweraccno")) || acct.equals(row.getString("pendingfromacct")));
                    break;
                default:
                    throw new Refuse(String.format(ResManager.loadKDString("不支持的查询类别 %s。", "EBBank_3", PROJECT), cat));
            }
            if (hit && matches(row, req, !"info".equals(cat))) {
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing((DynamicObject o) -> o.getString("noteno")).thenComparing(o -> o.getLong("startno")));
        int total = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int page = Math.max(1, isEmpty(req.getString("pageNum")) ? 1 : Integer.parseInt(req.getString("pageNum")));
        DraftBillQueryResponseBody body = new DraftBillQueryResponseBody();
        body.setTotalPage(String.valueOf(total));
        body.setConcurrent(String.valueOf(total > 1 ? MAX_CONCURRENT : 1));
        body.setKeepFlag(page >= total ? "1" : "0");
        for (DynamicObject row : rows.subList(Math.min(rows.size(), (page - 1) * PAGE_SIZE), Math.min(rows.size(), page * PAGE_SIZE))) {
            body.getDetails().add(toInfo(row));
        }
        logger.info("EBBank query acct = {}, cat = {}, page = {}/{}, count = {}", acct, cat, page, total, body.getDetails().size());
        return body;
    }

    private static boolean matches(DynamicObject row, JSONObject req, boolean byDate) {
        String isNew = req.getString("isNewECDS");
        String draftType = req.getString("draftType");
        String currency = req.getString("currency");
        if (!isEmpty(isNew) && !isNew.equals(row.getString("isnewecds")) || !isEmpty(draftType) && !draftType.equals(row.getString("drafttype"))
                || !isEmpty(currency) && !currency.equalsIgnoreCase(row.getString("currency"))) {
            return false;
        }
        return !byDate || within(row.getDate("issuedate"), req.getString("startIssueDate"), req.getString("endIssueDate"))
                && within(row.getDate("duedate"), req.getString("startDueDate"), req.getString("endDueDate"));
    }

    private static boolean within(Date date, String from, String to) {
        String d = date == null ? "" : fmt(date);
        return (isEmpty(from) || d.compareTo(from) >= 0) && (isEmpty(to) || d.compareTo(to) <= 0);
    }

    /** 登记簿上的一行转为银企返回的票面（背面记录最新的在前，resv1 为序号）。 */
    private static DraftBillInfo toInfo(DynamicObject row) {
        DraftBillInfo info = new DraftBillInfo();
        boolean isNew = isNew(row);
        info.setNoteNo(row.getString("noteno"));
        info.setNoteStatus(row.getString("notestatus"));
        info.setCirStatus(isNew ? row.getString("cirstatus") : null);
        info.setIsNewECDS(row.getString("isnewecds"));
        info.setDraftType(row.getString("drafttype"));
        info.setCurrency(row.getString("currency"));
        info.setTransferFlag(row.getString("transferflag"));
        info.setKeepFlag(isPledged(row) ? "1" : "0");
        info.setGrdBag(isNew ? "1" : "0");
        if (isNew) {
            info.setStartNo(String.valueOf(row.getLong("startno")));
            info.setEndNo(String.valueOf(row.getLong("endno")));
            info.setSubRange(row.getLong("startno") + "," + row.getLong("endno"));
        }
        info.setAmount(row.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        info.setIssueDate(fmt(row.getDate("issuedate")));
        info.setDueDate(fmt(row.getDate("duedate")));
        info.setDrawerAccName(row.getString("draweraccname"));
        info.setDrawerAccNo(row.getString("draweraccno"));
        info.setDrawerBankName(row.getString("drawerbankname"));
        info.setDrawerCnapsCode(row.getString("drawercnaps"));
        info.setAcceptorAccName(row.getString("acceptoraccname"));
        info.setAcceptorAccNo(row.getString("acceptoraccno"));
        info.setAcceptorBankName(row.getString("acceptorbankname"));
        info.setAcceptorCnapsCode(row.getString("acceptorcnaps"));
        info.setPayeeAccName(row.getString("payeeaccname"));
        info.setPayeeAccNo(row.getString("payeeaccno"));
        info.setPayeeBankName(row.getString("payeebankname"));
        info.setPayeeCnapsCode(row.getString("payeecnaps"));
        info.setHolderAccNo(row.getString("holderaccno"));
        info.setHolderBankName(row.getString("holderbankname"));
        info.setHolderCnapsCode(row.getString("holdercnaps"));
        info.setApplicantAcName(row.getString("draweraccname"));
        info.setApplicantBankName(row.getString("drawerbankname"));
        info.setApplicantBankCnaps(row.getString("drawercnaps"));
        String pendingOp = row.getString("pendingop");
        if (!isEmpty(pendingOp)) {
            // 待签收：前手为发起方
            info.setPreHolderName(row.getString("pendingfromname"));
            info.setBusinessCode(pendingOp);
            if (CODE_ENDORSE.equals(pendingOp)) {
                info.setIndorseName(row.getString("pendingfromname"));
            }
        }
        List<DynamicObject> trans = row.getDynamicObjectCollection("trans");
        DynamicObject last = trans.isEmpty() ? null : trans.get(trans.size() - 1);
        info.setBankRefKey(last == null ? null : last.getString("serialno"));
        info.setBankRefDate(last == null ? null : fmt(last.getDate("trandate")));
        info.setApplicationDate(last == null ? fmt(row.getDate("issuedate")) : fmt(last.getDate("trandate")));
        info.setRemark(row.getString("remark"));
        List<DynamicObject> sides = new ArrayList<>(row.getDynamicObjectCollection("sides"));
        for (int i = sides.size() - 1, n = 1; i >= 0; i--, n++) {
            DynamicObject side = sides.get(i);
            ReciteInfo r = new ReciteInfo();
            r.setResv1(String.valueOf(n));
            r.setNoteNo(row.getString("noteno"));
            r.setDetailSeq(String.valueOf(side.getInt("seq")));
            r.setBusinessCode(side.getString("businesscode"));
            r.setInitiatorName(side.getString("initiatorname"));
            r.setInitiatorAcNo(side.getString("initiatoracno"));
            r.setInitiatorBankCnaps(side.getString("initiatorcnaps"));
            r.setOpponentName(side.getString("opponentname"));
            r.setAccountNo(side.getString("opponentacno"));
            r.setOpponentBankCnaps(side.getString("opponentcnaps"));
            r.setSignDate(fmt(side.getDate("signdate")));
            r.setAmount(side.getBigDecimal("amount").stripTrailingZeros().toPlainString());
            r.setTransferFlag(side.getString("transferflag"));
            r.setDiscountRate(side.getString("rate"));
            r.setCurrency(row.getString("currency"));
            r.setRemark(side.getString("remark"));
            info.getNoteSidesInfo().add(r);
        }
        return info;
    }

    /** 同步：按批次号与明细号找到此前记下的交易，返回其结果与交易后的票据状态。 */
    private static DraftBillSyncResponseBody sync(JSONObject req) {
        String batchSeqId = req.getString("batchSeqId");
        DraftBillSyncResponseBody body = new DraftBillSyncResponseBody();
        body.setBatchSeqId(batchSeqId);
        JSONArray details = req.getJSONArray("details");
        List<DynamicObject> rows = all();
        for (int i = 0; details != null && i < details.size(); i++) {
            String detailSeqId = details.getJSONObject(i).getString("detailSeqID");
            for (DynamicObject row : rows) {
                DynamicObject tran = row.getDynamicObjectCollection("trans").stream()
                        .filter(t -> t.getString("batchseqid").equals(batchSeqId) && t.getString("detailseqid").equals(detailSeqId))
                        .reduce((a, b) -> b).orElse(null);
                if (tran != null) {
                    body.getDetails().add(toSync(row, tran));
                    break;
                }
            }
        }
        logger.info("EBBank sync batchSeqId = {}, asked = {}, found = {}", batchSeqId, details == null ? 0 : details.size(), body.getDetails().size());
        return body;
    }

    private static DraftBillSyncDetail toSync(DynamicObject row, DynamicObject tran) {
        DraftBillSyncDetail d = new DraftBillSyncDetail();
        d.setDetailSeqID(tran.getString("detailseqid"));
        d.setDetailBizNo(tran.getString("serialno"));
        d.setBillNo(row.getString("noteno"));
        d.setDraftType(row.getString("drafttype"));
        d.setIsNewECDS(row.getString("isnewecds"));
        d.setNoteStatus(tran.getString("notestatus"));
        d.setCirStatus(tran.getString("cirstatus"));
        d.setSubRange(isNew(row) ? row.getLong("startno") + "," + row.getLong("endno") : null);
        d.setTransferFlag(row.getString("transferflag"));
        d.setAcceptorBankName(row.getString("acceptorbankname"));
        d.setOperationName(tran.getString("bizsubtype"));
        d.setBankRefKey(tran.getString("serialno"));
        d.setBankRefDate(fmt(tran.getDate("trandate")));
        d.setOppAmount(tran.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        d.setEbSeqID(tran.getString("serialno"));
        d.setEbStatus(tran.getString("ebstatus"));
        d.setEbStatusMsg(tran.getString("bankmsg"));
        d.setBankStatus(tran.getString("ebstatus"));
        d.setBankMsg(tran.getString("bankmsg"));
        d.setFlowSerialNo(tran.getString("serialno"));
        d.setRqstSerialNo(tran.getString("batchseqid"));
        d.setRspSerialNo(tran.getString("serialno"));
        return d;
    }

    /** 贴现试算：贴现利息 = 金额 × 年利率% × 天数 / 360（天数为贴现日到到期日），实付金额 = 金额 - 利息。 */
    private static JSONObject discountCal(JSONObject req, String acct) {
        JSONArray out = new JSONArray();
        JSONArray details = req.getJSONArray("details");
        for (int i = 0; details != null && i < details.size(); i++) {
            JSONObject in = details.getJSONObject(i);
            JSONObject d = new JSONObject(true);
            d.put("detailSeqID", in.getString("detailSeqID"));
            d.put("billNo", in.getString("billNo"));
            try {
                DynamicObject row = EBBankOperations.find(in, acct);
                BigDecimal amount = isEmpty(in.getString("amount")) ? row.getBigDecimal("amount") : in.getBigDecimal("amount");
                if (isEmpty(in.getString("rate"))) {
                    throw new Refuse(ResManager.loadKDString("请给出贴现利率。", "EBBank_4", PROJECT));
                }
                BigDecimal rate = in.getBigDecimal("rate");
                Date from = isEmpty(in.getString("bizDate")) ? today() : DateFormatUtil.FormatDate(in.getString("bizDate"));
                int days = Math.max(0, DateUtils.getDiffDays(DateUtils.truncateDate(from), DateUtils.truncateDate(row.getDate("duedate"))));
                BigDecimal interest = amount.multiply(rate).multiply(BigDecimal.valueOf(days))
                        .divide(BigDecimal.valueOf(36000), 2, RoundingMode.HALF_UP);
                d.put("amount", amount);
                d.put("rate", rate);
                d.put("days", days);
                d.put("interest", interest);
                d.put("discountAmount", amount.subtract(interest));
            } catch (Refuse e) {
                d.put("errMsg", e.getMessage());
            }
            out.add(d);
        }
        JSONObject data = new JSONObject(true);
        data.put("details", out);
        return data;
    }

    static List<DynamicObject> all() {
        return Arrays.stream(BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[0])).collect(Collectors.toList());
    }

    static DynamicObject newRow() {
        return BusinessDataServiceHelper.newDynamicObject(ENTITY);
    }

    static boolean isNew(DynamicObject row) {
        return "0".equals(row.getString("isnewecds"));
    }

    /** 在流通中（可持有、可办业务）的票：新一代为已收票且未结束，老版为各类已签收状态。 */
    static boolean isHeld(DynamicObject row) {
        return isNew(row) ? "CS03".equals(row.getString("notestatus")) && !"TF0501".equals(row.getString("cirstatus"))
                : OLD_HELD.contains(row.getString("notestatus"));
    }

    static boolean isPreRegistered(DynamicObject row) {
        return isNew(row) ? "CS01".equals(row.getString("notestatus")) || "CS02".equals(row.getString("notestatus"))
                : OLD_PRE.contains(row.getString("notestatus"));
    }

    static boolean isPledged(DynamicObject row) {
        return isNew(row) ? "TF0304".equals(row.getString("cirstatus")) : "pledgesigned".equals(row.getString("notestatus"));
    }

    static String codeOf(String op) {
        switch (op) {
            case "remitregister":
                return CODE_RECEIVE;
            case "noteendorse":
                return CODE_ENDORSE;
            case "notediscount":
                return CODE_DISCOUNT;
            case "guarantee":
                return CODE_GUARANTEE;
            case "pledgenote":
                return CODE_PLEDGE;
            case "removepledge":
                return CODE_RLSPLEDGE;
            case "presentpayment":
                return CODE_PAYMENT;
            default:
                return "";
        }
    }

    static Date today() {
        return DateUtils.truncateDate(new Date());
    }

    static String fmt(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyyMMdd").format(date);
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** 银行拒绝办理（带给客户的说明）。 */
    static class Refuse extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refuse(String message) {
            super(message);
        }
    }
}
