package kd.tmc.fbp.service.ebservice.log;

/** 资金框架替身：一次银企请求的日志记录（业务单号、组织、批次号），由 IEBService.getBankLogInfo() 交给执行器写日志。 */
public class BankLogInfo {
    private String bizNo;
    private long orgId;
    private String batchSeqId;

    public String getBizNo() { return bizNo; }
    public void setBizNo(String bizNo) { this.bizNo = bizNo; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getBatchSeqId() { return batchSeqId; }
    public void setBatchSeqId(String batchSeqId) { this.batchSeqId = batchSeqId; }

    @Override
    public String toString() {
        return "BankLogInfo{bizNo=" + bizNo + ", orgId=" + orgId + ", batchSeqId=" + batchSeqId + "}";
    }
}
