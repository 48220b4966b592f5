package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

/** 资金框架替身：银企电票明细查询请求（/kapi/app/note/queryNoteDetail）的报文体，取值均为字符串，日期为 yyyyMMdd。 */
public class DraftBillQueryRequestBody {
    // isNewECDS：1 新一代（ECDS），0 老版；draftType：AC01 银承，AC02 商承；tranType：查询状态
    private String isNewECDS;
    private String tranType;
    private String draftType;
    // 出票日与到期日的查询区间
    private String startIssueDate;
    private String endIssueDate;
    private String startDueDate;
    private String endDueDate;
    // 页码
    private String pageNum;

    public String getIsNewECDS() { return isNewECDS; }
    public void setIsNewECDS(String isNewECDS) { this.isNewECDS = isNewECDS; }
    public String getTranType() { return tranType; }
    public void setTranType(String tranType) { this.tranType = tranType; }
    public String getDraftType() { return draftType; }
    public void setDraftType(String draftType) { this.draftType = draftType; }
    public String getStartIssueDate() { return startIssueDate; }
    public void setStartIssueDate(String startIssueDate) { this.startIssueDate = startIssueDate; }
    public String getEndIssueDate() { return endIssueDate; }
    public void setEndIssueDate(String endIssueDate) { this.endIssueDate = endIssueDate; }
    public String getStartDueDate() { return startDueDate; }
    public void setStartDueDate(String startDueDate) { this.startDueDate = startDueDate; }
    public String getEndDueDate() { return endDueDate; }
    public void setEndDueDate(String endDueDate) { this.endDueDate = endDueDate; }
    public String getPageNum() { return pageNum; }
    public void setPageNum(String pageNum) { this.pageNum = pageNum; }
}
