/*
 * Carries one batch of electronic bills into a request builder. The list is held as given, and the
 * batch number, applicant account and draft type are all read from the first bill.
 */
package kd.tmc.cdm.business.ebservice.request.datasource.draftbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一批电票的银企请求数据：同一申请账号、同一批次号的电票，每张电票一条明细
 */
public class EleDraftBillBatchRequestDataSource {

    private final List<DynamicObject> bills;

    public EleDraftBillBatchRequestDataSource(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    /** 批次号：取第一张电票的批次号 */
    public String getBatchSeqId() {
        // An empty list yields an empty string here and in the two getters below, not an index
        // error.
        return bills.isEmpty() ? "" : bills.get(0).getString("batchseqid");
    }

    /** 申请账号（直连账号） */
    public String getAcct() {
        return bills.isEmpty() ? "" : bills.get(0).getString("applicantacctext");
    }

    public String getDraftType() {
        return bills.isEmpty() ? "" : bills.get(0).getString("drafttype");
    }
}
