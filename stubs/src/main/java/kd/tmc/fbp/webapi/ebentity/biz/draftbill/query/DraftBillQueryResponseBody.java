package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

import java.util.ArrayList;
import java.util.List;

/** 资金框架替身：银企电票明细查询的响应体（fastjson 解析目标）。 */
public class DraftBillQueryResponseBody {
    // keepFlag：0 还有下一页，1 查询完毕；totalPage、concurrent 为数字字符串
    private String keepFlag;
    private String totalPage;
    private String concurrent;
    private List<DraftBillInfo> details = new ArrayList<>();

    public String getKeepFlag() { return keepFlag; }
    public void setKeepFlag(String keepFlag) { this.keepFlag = keepFlag; }
    public String getTotalPage() { return totalPage; }
    public void setTotalPage(String totalPage) { this.totalPage = totalPage; }
    public String getConcurrent() { return concurrent; }
    public void setConcurrent(String concurrent) { this.concurrent = concurrent; }
    public List<DraftBillInfo> getDetails() { return details; }
    public void setDetails(List<DraftBillInfo> details) { this.details = details; }
}
