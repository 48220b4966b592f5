package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

import java.util.ArrayList;
import java.util.List;

/** 资金框架替身：银企电票交易同步（/kapi/app/note/queryNoteReceivable）的响应体（fastjson 解析目标）。 */
public class DraftBillSyncResponseBody {
    private String batchSeqId;
    private List<DraftBillSyncDetail> details = new ArrayList<>();

    public String getBatchSeqId() { return batchSeqId; }
    public void setBatchSeqId(String batchSeqId) { this.batchSeqId = batchSeqId; }
    public List<DraftBillSyncDetail> getDetails() { return details; }
    public void setDetails(List<DraftBillSyncDetail> details) { this.details = details; }
}
