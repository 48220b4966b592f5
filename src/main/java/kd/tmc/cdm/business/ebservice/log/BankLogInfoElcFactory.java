/*
 * Builds the log record attached to bank requests for drafts, either from explicit values or from
 * a batch of bills.
 */
package kd.tmc.cdm.business.ebservice.log;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

/**
 * 电票银企请求的日志记录：业务单号、组织与批次号
 */
public class BankLogInfoElcFactory {

    /**
     * @param bizNo 业务单号（票号），查询时为空
     * @param orgId 组织
     * @param batchSeqId 批次号，没有时为 null
     */
    public static BankLogInfo generateBankLogInfo(String bizNo, long orgId, String batchSeqId) {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setBizNo(bizNo);
        logInfo.setOrgId(orgId);
        logInfo.setBatchSeqId(batchSeqId);
        return logInfo;
    }

    /**
     * 一批电票的请求日志：票号依次相连，组织为第一张电票的组织
     */
    public static BankLogInfo generateBatchBankLog(List<DynamicObject> eleBills) {
        // Note numbers are joined with commas, e.g. A and B give "A,B".
        String bizNo = eleBills.stream().map(o -> o.getString("billno")).collect(Collectors.joining(","));
        DynamicObject first = eleBills.isEmpty() ? null : eleBills.get(0);
        DynamicObject company = first == null ? null : first.getDynamicObject("company");
        // An empty list, or a first bill without a company, gives organization 0. The batch number
        // comes from the first bill and is null for an empty list.
        return generateBankLogInfo(bizNo, company == null ? 0L : company.getLong("id"), first == null ? null : first.getString("batchseqid"));
    }
}
