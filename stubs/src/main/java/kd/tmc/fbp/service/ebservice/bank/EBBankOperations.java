package kd.tmc.fbp.service.ebservice.bank;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.service.ebservice.bank.EBBank.Refuse;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 资金框架替身：小银行的电票业务操作。每条明细当场改动登记簿 bank_eledraft 并在票上记一笔交易（trans），
 * 应答受理（BANK_PROCESSING）或拒绝（BANK_FAIL），交易结果由下次同步取回：当场办结的为 BANK_SUCCESS，
 * 待对方签收的（背书、提示收票）在对方签收时成功、拒签或发起方撤销时失败，此前为 BANK_PROCESSING。
 * 出票登记新建一张票（新一代票据子票区间 1 至 金额×100），提示收票给收款人（autoReceive 为 1 时直接收票）；
 * 背书把票交给被背书人待其签收；签收完成待签收的业务并记入背面；拒签与撤销把票退回发起方；
 * 贴现（持票人变为贴现行）、质押、质押解除、提示付款（到期后，票据结清）、保证（保证人记入背面）、
 * 不得转让撤销（去掉不得转让标记）当场办结。
 */
class EBBankOperations {
    private static final Log logger = LogFactory.getLog(EBBankOperations.class);
    private static final String PROJECT = "tmc-fbp-common";

    static JSONObject operate(JSONObject req, String acct) {
        String op = req.getString("bizSubType");
        if (EBBank.isEmpty(op) || EBBank.isEmpty(req.getString("batchSeqId"))) {
            throw new Refuse(ResManager.loadKDString("请求缺少业务类型（bizSubType）或批次号（batchSeqId）。", "EBBankOperations_0", PROJECT));
        }
        JSONArray out = new JSONArray();
        JSONArray details = req.getJSONArray("details");
        for (int i = 0; details != null && i < details.size(); i++) {
            JSONObject in = details.getJSONObject(i);
            String serial = "EB" + DB.genGlobalLongId();
            DraftRecBillNoteDetail ack = new DraftRecBillNoteDetail();
            ack.setDetailSeqID(in.getString("detailSeqID"));
            ack.setDetailBizNo(serial);
            ack.setAddDate(EBBank.fmt(EBBank.today()));
            ack.setEbSeqID(serial);
            ack.setFlowSerialNo(serial);
            ack.setRqstSerialNo(req.getString("batchSeqId"));
            ack.setRspSerialNo(serial);
            ack.setOperationCode(EBBank.codeOf(op));
            DynamicObject row = null;
            try {
                if ("remitregister".equals(op)) {
                    row = remit(req, in, acct);
                } else {
                    row = find(in, acct);
                    ack.setOperationCode(EBBank.isEmpty(row.getString("pendingop")) ? EBBank.codeOf(op) : row.getString("pendingop"));
                    row = apply(op, row, in, acct);
                }
                // 待对方签收的业务（背书、提示收票）在对方签收前处理中
                boolean pending = acct.equals(row.getString("pendingfromacct"));
                record(row, req, in, acct, ack.getOperationCode(), serial, pending ? EbStatus.BANK_PROCESSING.getName() : EbStatus.BANK_SUCCESS.getName(),
                        pending ? ResManager.loadKDString("银行已办理，待对方签收。", "EBBankOperations_2", PROJECT)
                                : ResManager.loadKDString("交易成功。", "EBBankOperations_1", PROJECT));
                ack.setEbStatus(EbStatus.BANK_PROCESSING.getName());
                ack.setEbStatusMsg(ResManager.loadKDString("银行已受理。", "EBBankOperations_3", PROJECT));
            } catch (RuntimeException e) {
                // 拒绝办理；明细要素不可用（如日期格式）也按拒绝应答，不影响同批其他明细
                if (row != null) {
                    record(BusinessDataServiceHelper.loadSingle(row.getPkValue(), row.getDataEntityType()), req, in, acct,
                            ack.getOperationCode(), serial, EbStatus.BANK_FAIL.getName(), e.getMessage());
                }
                ack.setEbStatus(EbStatus.BANK_FAIL.getName());
                ack.setEbStatusMsg(e.getMessage());
            }
            ack.setBankStatus(ack.getEbStatus());
            ack.setBankMsg(ack.getEbStatusMsg());
            logger.info("EBBank operate {} acct = {}, billNo = {}, detailSeqID = {}: {} {}", op, acct, in.getString("billNo"),
                    in.getString("detailSeqID"), ack.getEbStatus(), ack.getBankMsg());
            out.add(ack);
        }
        JSONObject data = new JSONObject(true);
        data.put("batchSeqId", req.getString("batchSeqId"));
        data.put("details", out);
        return data;
    }

    /** 按票号与子票区间（起始子票号落在哪一行）找到登记簿上的票；区间为空时优先取本账号持有或发起的那一行。 */
    static DynamicObject find(JSONObject in, String acct) {
        String billNo = in.getString("billNo");
        List<DynamicObject> rows = EBBank.all().stream().filter(o -> o.getString("noteno").equals(billNo)).collect(Collectors.toList());
        long start = startOf(in.getString("subRange"));
        for (DynamicObject row : rows) {
            if (start > 0 && row.getLong("startno") <= start && start <= row.getLong("endno")) {
                return row;
            }
        }
        for (DynamicObject row : rows) {
            if (start <= 0 && (acct.equals(row.getString("holderaccno")) || acct.equals(row.getString("pendingfromacct")))) {
                return row;
            }
        }
        throw new Refuse(String.format(ResManager.loadKDString("本行没有票号为 %1$s、子票区间为 %2$s 的电票。", "EBBankOperations_4", PROJECT),
                billNo, in.getString("subRange")));
    }

    private static long startOf(String subRange) {
        if (EBBank.isEmpty(subRange) || "0".equals(subRange.trim())) {
            return 0L;
        }
        return Long.parseLong(subRange.trim().split("[,，-]")[0].trim());
    }

    private static DynamicObject apply(String op, DynamicObject row, JSONObject in, String acct) {
        String pendingOp = row.getString("pendingop");
        switch (op) {
            case "notesignin":
                checkPending(row, acct.equals(row.getString("holderaccno")));
                setStatus(row, signedStatus(pendingOp), "CS03", "TF0301");
                addSide(row, pendingOp, row.getString("pendingfromname"), row.getString("pendingfromacct"), row.getString("pendingfromcnaps"),
                        row.getString("holdername"), row.getString("holderaccno"), row.getString("holdercnaps"), in);
                refreshOrigin(row, EbStatus.BANK_SUCCESS.getName(), ResManager.loadKDString("对方已签收。", "EBBankOperations_5", PROJECT));
                clearPending(row);
                return row;
            case "notesigninreject":
            case "notecancle":
                boolean reject = "notesigninreject".equals(op);
                checkPending(row, acct.equals(reject ? row.getString("holderaccno") : row.getString("pendingfromacct")));
                setHolder(row, row.getString("pendingfromname"), row.getString("pendingfromacct"), row.getString("pendingfrombank"), row.getString("pendingfromcnaps"));
                row.set("notestatus", row.getString("prevstatus"));
                row.set("cirstatus", row.getString("prevcir"));
                refreshOrigin(row, EbStatus.BANK_FAIL.getName(), reject ? ResManager.loadKDString("对方已拒绝签收，票据退回。", "EBBankOperations_6", PROJECT)
                        : ResManager.loadKDString("发起方已撤销，票据退回。", "EBBankOperations_7", PROJECT));
                clearPending(row);
                return row;
            case "noteendorse":
                checkUsable(row, acct, true);
                if ("EM01".equals(row.getString("transferflag"))) {
                    throw new Refuse(String.format(ResManager.loadKDString("票据 %s 不得转让。", "EBBankOperations_8", PROJECT), row.getString("noteno")));
                }
                checkOpp(in);
                row = split(row, in);
                setPending(row, EBBank.codeOf(op));
                setHolder(row, in.getString("oppAccName"), in.getString("oppAccNo"), in.getString("oppBankName"), in.getString("oppCnapsCode"));
                setStatus(row, "recite", "CS03", "TF0302");
                return row;
            case "notediscount":
                checkUsable(row, acct, true);
                checkOpp(in);
                row = split(row, in);
                addSide(row, EBBank.codeOf(op), row.getString("holdername"), acct, row.getString("holdercnaps"),
                        in.getString("oppAccName"), in.getString("oppAccNo"), in.getString("oppCnapsCode"), in);
                setHolder(row, in.getString("oppAccName"), in.getString("oppAccNo"), in.getString("oppBankName"), in.getString("oppCnapsCode"));
                setStatus(row, "notediscountsigned", "CS03", "TF0301");
                return row;
            case "pledgenote":
                checkUsable(row, acct, false);
                checkOpp(in);
                row = split(row, in);
                addSide(row, EBBank.codeOf(op), row.getString("holdername"), acct, row.getString("holdercnaps"),
                        in.getString("oppAccName"), in.getString("oppAccNo"), in.getString("oppCnapsCode"), in);
                row.set("pledgeename", in.getString("oppAccName"));
                row.set("pledgeeaccno", in.getString("oppAccNo"));
                setStatus(row, "pledgesigned", "CS03", "TF0304");
                return row;
            case "removepledge":
                checkHolder(row, acct);
                if (!EBBank.isPledged(row)) {
                    throw new Refuse(String.format(ResManager.loadKDString("票据 %s 未质押，不能解除质押。", "EBBankOperations_9", PROJECT), row.getString("noteno")));
                }
                addSide(row, EBBank.codeOf(op), row.getString("pledgeename"), row.getString("pledgeeaccno"), "",
                        row.getString("holdername"), acct, row.getString("holdercnaps"), in);
                row.set("pledgeename", "");
                row.set("pledgeeaccno", "");
                setStatus(row, "releaseofedgsigned", "CS03", "TF0301");
                return row;
            case "presentpayment":
                checkUsable(row, acct, false);
                if (row.getDate("duedate").after(EBBank.today())) {
                    throw new Refuse(String.format(ResManager.loadKDString("票据 %1$s 未到期（到期日 %2$s），不能提示付款。", "EBBankOperations_10", PROJECT),
                            row.getString("noteno"), EBBank.fmt(row.getDate("duedate"))));
                }
                row = split(row, in);
                addSide(row, EBBank.codeOf(op), row.getString("holdername"), acct, row.getString("holdercnaps"),
                        row.getString("acceptoraccname"), row.getString("acceptoraccno"), row.getString("acceptorcnaps"), in);
                setStatus(row, "paymentsigned", "CS06", "TF0501");
                return row;
            case "guarantee":
                // 保证：保证人（对方）记入票据背面，票据仍由持票人持有
                checkUsable(row, acct, false);
                checkOpp(in);
                addSide(row, EBBank.codeOf(op), row.getString("holdername"), acct, row.getString("holdercnaps"),
                        in.getString("oppAccName"), in.getString("oppAccNo"), in.getString("oppCnapsCode"), in);
                setStatus(row, "ensuresigned", row.getString("notestatus"), row.getString("cirstatus"));
                return row;
            case "nonnegotiablecancle":
                // 不得转让撤销：去掉不得转让标记，票据恢复可流通
                checkHolder(row, acct);
                if (!"EM01".equals(row.getString("transferflag")) && !"TF0303".equals(row.getString("cirstatus"))) {
                    throw new Refuse(String.format(ResManager.loadKDString("票据 %s 没有不得转让标记。", "EBBankOperations_22", PROJECT), row.getString("noteno")));
                }
                row.set("transferflag", "EM00");
                setStatus(row, row.getString("notestatus"), row.getString("notestatus"), "TF0301");
                return row;
            default:
                throw new Refuse(String.format(ResManager.loadKDString("本行暂不办理电票业务 %s。", "EBBankOperations_11", PROJECT), op));
        }
    }

    /** 待签收业务签收后的老版票据状态：提示收票为已收票，背书为背书已签收。 */
    private static String signedStatus(String pendingOp) {
        return EBBank.codeOf("remitregister").equals(pendingOp) ? "invoicesigned" : "recitesigned";
    }

    /** 出票登记：新建一张票（承兑由本行代办），提示收票给收款人。 */
    private static DynamicObject remit(JSONObject req, JSONObject in, String acct) {
        String detailSeqId = in.getString("detailSeqID");
        for (DynamicObject old : EBBank.all()) {
            for (DynamicObject t : old.getDynamicObjectCollection("trans")) {
                if ("remitregister".equals(t.getString("bizsubtype")) && detailSeqId.equals(t.getString("detailseqid"))
                        && !EbStatus.BANK_FAIL.getName().equals(t.getString("ebstatus"))) {
                    throw new Refuse(String.format(ResManager.loadKDString("该出票申请已登记，票号 %s。", "EBBankOperations_12", PROJECT), old.getString("noteno")));
                }
            }
        }
        BigDecimal amount = EBBank.isEmpty(in.getString("amount")) ? BigDecimal.ZERO : in.getBigDecimal("amount");
        Date issueDate = EBBank.isEmpty(in.getString("issueDate")) ? EBBank.today() : DateFormatUtil.FormatDate(in.getString("issueDate"));
        Date dueDate = DateFormatUtil.FormatDate(in.getString("dueDate"));
        if (amount.signum() <= 0 || amount.stripTrailingZeros().scale() > 2) {
            throw new Refuse(ResManager.loadKDString("票据金额须大于零且最多两位小数。", "EBBankOperations_13", PROJECT));
        }
        if (dueDate == null || !dueDate.after(issueDate)) {
            throw new Refuse(ResManager.loadKDString("到期日须晚于出票日。", "EBBankOperations_14", PROJECT));
        }
        if (EBBank.isEmpty(in.getString("payeeAccNo")) || !acct.equals(EBBank.isEmpty(in.getString("drawerAccNo")) ? acct : in.getString("drawerAccNo"))) {
            throw new Refuse(ResManager.loadKDString("出票人账号须为请求账号，且须有收款人账号。", "EBBankOperations_15", PROJECT));
        }
        DynamicObject row = EBBank.newRow();
        String draftType = first(in.getString("draftType"), req.getString("draftType"), "AC01");
        String cnaps = first(in.getString("drawerCnapsCode"), "0", "0").replaceAll("\\D", "");
        String seq = String.valueOf(DB.genGlobalLongId() % 1000000000L);
        row.set("noteno", ("AC02".equals(draftType) ? "6" : "5") + pad(cnaps, 12) + EBBank.fmt(EBBank.today()) + pad(seq, 9));
        row.set("isnewecds", first(in.getString("isNewECDS"), req.getString("isNewECDS"), "0"));
        row.set("drafttype", draftType);
        row.set("currency", first(in.getString("currency"), "CNY", "CNY"));
        row.set("amount", amount);
        row.set("issuedate", issueDate);
        row.set("duedate", dueDate);
        if (EBBank.isNew(row)) {
            row.set("startno", 1L);
            row.set("endno", amount.movePointRight(2).longValue());
        }
        row.set("transferflag", first(in.getString("transferFlag"), "EM00", "EM00"));
        row.set("draweraccname", in.getString("drawerAccName"));
        row.set("draweraccno", acct);
        row.set("drawerbankname", in.getString("drawerBankName"));
        row.set("drawercnaps", in.getString("drawerCnapsCode"));
        row.set("acceptoraccname", first(in.getString("acceptorAccName"), in.getString("drawerBankName"), ""));
        row.set("acceptoraccno", in.getString("acceptorAccNo"));
        row.set("acceptorbankname", first(in.getString("acceptorBankName"), in.getString("drawerBankName"), ""));
        row.set("acceptorcnaps", first(in.getString("acceptorCnapsCode"), in.getString("drawerCnapsCode"), ""));
        row.set("payeeaccname", in.getString("payeeAccName"));
        row.set("payeeaccno", in.getString("payeeAccNo"));
        row.set("payeebankname", in.getString("payeeBankName"));
        row.set("payeecnaps", in.getString("payeeCnapsCode"));
        row.set("remark", in.getString("remark"));
        setHolder(row, in.getString("drawerAccName"), acct, in.getString("drawerBankName"), in.getString("drawerCnapsCode"));
        // 已承兑，提示收票
        setStatus(row, "acceptancesigned", "CS02", "TF0101");
        setPending(row, EBBank.codeOf("remitregister"));
        setHolder(row, in.getString("payeeAccName"), in.getString("payeeAccNo"), in.getString("payeeBankName"), in.getString("payeeCnapsCode"));
        setStatus(row, "invoice", "CS02", "TF0302");
        if ("1".equals(in.getString("autoReceive"))) {
            setStatus(row, "invoicesigned", "CS03", "TF0301");
            addSide(row, row.getString("pendingop"), row.getString("pendingfromname"), acct, row.getString("pendingfromcnaps"),
                    row.getString("holdername"), row.getString("holderaccno"), row.getString("holdercnaps"), in);
            clearPending(row);
        }
        return row;
    }

    /** 部分金额的交易：新一代票据按子票拆出交易的那一段（区间在前），其余仍留在原行。 */
    private static DynamicObject split(DynamicObject row, JSONObject in) {
        BigDecimal amount = EBBank.isEmpty(in.getString("amount")) ? null : in.getBigDecimal("amount");
        if (amount == null || amount.signum() <= 0 || amount.compareTo(row.getBigDecimal("amount")) >= 0) {
            return row;
        }
        if (!EBBank.isNew(row) || row.getLong("endno") == 0L || amount.stripTrailingZeros().scale() > 2) {
            throw new Refuse(String.format(ResManager.loadKDString("票据 %1$s 不能按部分金额 %2$s 办理。", "EBBankOperations_16", PROJECT),
                    row.getString("noteno"), amount.toPlainString()));
        }
        long count = amount.movePointRight(2).longValue();
        DynamicObject part = EBBank.newRow();
        for (DynamicProperty p : row.getDataEntityType().getPropertyMap().values()) {
            if (!p.isEntry() && !"id".equals(p.getName())) {
                part.set(p.getName(), row.get(p.getName()));
            }
        }
        for (DynamicObject side : row.getDynamicObjectCollection("sides")) {
            DynamicObject copy = part.getDynamicObjectCollection("sides").addNew();
            for (DynamicProperty p : side.getDataEntityType().getPropertyMap().values()) {
                if (!"id".equals(p.getName())) {
                    copy.set(p.getName(), side.get(p.getName()));
                }
            }
        }
        part.set("endno", row.getLong("startno") + count - 1);
        part.set("amount", amount);
        row.set("startno", part.getLong("endno") + 1);
        row.set("amount", row.getBigDecimal("amount").subtract(amount));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return part;
    }

    private static void checkHolder(DynamicObject row, String acct) {
        if (!acct.equals(row.getString("holderaccno")) || !EBBank.isEmpty(row.getString("pendingop"))) {
            throw new Refuse(String.format(ResManager.loadKDString("账号 %1$s 不是票据 %2$s 的持票人，或该票在待签收中。", "EBBankOperations_17", PROJECT),
                    acct, row.getString("noteno")));
        }
    }

    /** 持票人办理的业务：票在流通中，未质押，（转让类）未到期。 */
    private static void checkUsable(DynamicObject row, String acct, boolean transfer) {
        checkHolder(row, acct);
        if (!EBBank.isHeld(row) || EBBank.isPledged(row)) {
            throw new Refuse(String.format(ResManager.loadKDString("票据 %1$s 当前状态 %2$s 不能办理该业务。", "EBBankOperations_18", PROJECT),
                    row.getString("noteno"), (row.getString("notestatus") + " " + row.getString("cirstatus")).trim()));
        }
        if (transfer && row.getDate("duedate").before(EBBank.today())) {
            throw new Refuse(String.format(ResManager.loadKDString("票据 %s 已过到期日，不能转让或贴现。", "EBBankOperations_19", PROJECT), row.getString("noteno")));
        }
    }

    private static void checkPending(DynamicObject row, boolean allowed) {
        if (EBBank.isEmpty(row.getString("pendingop")) || !allowed) {
            throw new Refuse(String.format(ResManager.loadKDString("票据 %s 没有该账号可签收、拒签或撤销的业务。", "EBBankOperations_20", PROJECT), row.getString("noteno")));
        }
    }

    private static void checkOpp(JSONObject in) {
        if (EBBank.isEmpty(in.getString("oppAccName"))) {
            throw new Refuse(ResManager.loadKDString("请给出对方名称（oppAccName）。", "EBBankOperations_21", PROJECT));
        }
    }

    private static void setStatus(DynamicObject row, String oldStatus, String noteStatus, String cirStatus) {
        row.set("notestatus", EBBank.isNew(row) ? noteStatus : oldStatus);
        row.set("cirstatus", EBBank.isNew(row) ? cirStatus : "");
    }

    private static void setHolder(DynamicObject row, String name, String acct, String bank, String cnaps) {
        row.set("holdername", name);
        row.set("holderaccno", acct);
        row.set("holderbankname", bank);
        row.set("holdercnaps", cnaps);
    }

    /** 发起待对方签收的业务：记下发起方与原状态（拒签、撤销时恢复）。 */
    private static void setPending(DynamicObject row, String code) {
        row.set("pendingop", code);
        row.set("pendingfromname", row.getString("holdername"));
        row.set("pendingfromacct", row.getString("holderaccno"));
        row.set("pendingfrombank", row.getString("holderbankname"));
        row.set("pendingfromcnaps", row.getString("holdercnaps"));
        row.set("prevstatus", row.getString("notestatus"));
        row.set("prevcir", row.getString("cirstatus"));
    }

    private static void clearPending(DynamicObject row) {
        for (String field : new String[]{"pendingop", "pendingfromname", "pendingfromacct", "pendingfrombank", "pendingfromcnaps", "prevstatus", "prevcir"}) {
            row.set(field, "");
        }
    }

    /** 待签收业务有了结果：发起方那笔处理中的交易随之成功（签收）或失败（拒签、撤销），下次同步时发起方取回。 */
    private static void refreshOrigin(DynamicObject row, String ebStatus, String msg) {
        List<DynamicObject> trans = row.getDynamicObjectCollection("trans");
        for (int i = trans.size() - 1; i >= 0; i--) {
            DynamicObject t = trans.get(i);
            if (t.getString("opcode").equals(row.getString("pendingop")) && t.getString("acct").equals(row.getString("pendingfromacct"))
                    && EbStatus.BANK_PROCESSING.getName().equals(t.getString("ebstatus"))) {
                t.set("ebstatus", ebStatus);
                t.set("notestatus", row.getString("notestatus"));
                t.set("cirstatus", row.getString("cirstatus"));
                t.set("bankmsg", msg);
                return;
            }
        }
    }

    private static void addSide(DynamicObject row, String code, String fromName, String fromAcct, String fromCnaps,
                                String toName, String toAcct, String toCnaps, JSONObject in) {
        DynamicObject side = row.getDynamicObjectCollection("sides").addNew();
        side.set("businesscode", code);
        side.set("initiatorname", fromName);
        side.set("initiatoracno", fromAcct);
        side.set("initiatorcnaps", fromCnaps);
        side.set("opponentname", toName);
        side.set("opponentacno", toAcct);
        side.set("opponentcnaps", toCnaps);
        side.set("signdate", EBBank.today());
        side.set("amount", row.getBigDecimal("amount"));
        side.set("rate", in.getString("rate"));
        side.set("transferflag", row.getString("transferflag"));
        side.set("remark", in.getString("remark"));
    }

    private static void record(DynamicObject row, JSONObject req, JSONObject in, String acct, String code, String serial, String ebStatus, String msg) {
        DynamicObject t = row.getDynamicObjectCollection("trans").addNew();
        t.set("batchseqid", req.getString("batchSeqId"));
        t.set("detailseqid", in.getString("detailSeqID"));
        t.set("acct", acct);
        t.set("opcode", code);
        t.set("bizsubtype", req.getString("bizSubType"));
        t.set("ebstatus", ebStatus);
        t.set("bankmsg", msg);
        t.set("notestatus", row.getString("notestatus"));
        t.set("cirstatus", row.getString("cirstatus"));
        t.set("amount", row.getBigDecimal("amount"));
        t.set("serialno", serial);
        t.set("trandate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static String first(String a, String b, String c) {
        return !EBBank.isEmpty(a) ? a : !EBBank.isEmpty(b) ? b : c;
    }

    private static String pad(String digits, int len) {
        String s = digits.length() > len ? digits.substring(digits.length() - len) : digits;
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
