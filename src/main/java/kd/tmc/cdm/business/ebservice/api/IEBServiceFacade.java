/*
 * Declares the electronic bill operations used through one facade: querying bills for import,
 * running operations and syncing face data around saving drafts, filing and syncing pay-first
 * bills, fetching discount calculation details and allocation. Five of the nine methods take a
 * list of bill ids, and seven return a list of NoteResult.
 */
package kd.tmc.cdm.business.ebservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 电子票据公用接口
 */
public interface IEBServiceFacade {

    /**
     * 根据票据号码,查询金蝶系统票据,并根据票据号码查询第三方返回信息填充金蝶票据相关属性 【导入选择】【导入同步】调用
     *
     * @param billNos         查询票据号码
     * @param importSelectMap 导入选择参数：出票账号、收票账号
     * @param orgIds          权限内=收款财务组织+权限内银行账号最多五个=收款银行账号
     * @param beginBillDate   开始日期
     * @param endBillDate     截止日期
     * @param draftType       导入参数类型：IMPORTSYN-导入同步；IMPORTSELECT-导入选择；
     * @return 返回非空的需要导入的票据list
     */
    List<NoteResult> queryDraftBill(List<String> billNos, Map<String, List<String>> importSelectMap, List<Long> orgIds,
                                    Date beginBillDate, Date endBillDate, String draftType);

    /**
     * Unlike queryDraftBill it takes business numbers, an isSys flag, a last scan date, a status
     * and a billPreInqiryId, and has no begin and end date range.
     */
    List<NoteResult> queryDraftBillByImportBankData(List<String> busNos, Map<String, List<String>> importSelectMap, List<Long> orgIds, boolean isSys,
                                                    Date lastScanDate, String status, long billPreInqiryId);
    /**
     * 保存草稿前差调电子票据状态,电子票据校验不成功时抛出异常(通用)
     */
    List<NoteResult> draftBillOp(String operateType, List<Long> ids);

    /**
     * 保存草稿后,同步票据票面信息(通用)
     */
    List<NoteResult> draftBillSync(List<Long> ids);

    /**
     * 先付后收-备案/撤销备案操作调用
     *
     */
    List<NoteResult> draftPayBillOp( String opType,List<Long> payBillIds);

    /**
     * 先付后收-保存草稿后-同步监管信息
     *
     */
    List<NoteResult> draftPayBillSync(List<Long> payBillIds);

    /**
     * 导入选择/导入同步接口调用,查询
     *
     */
    List<NoteResult> queryDraftBillByIds(List<Long> draftBillIds);

    /**
     * 获取贴现计算明细
     */
    List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> draftBills);

    /**
     * Works on a single draft bill instead of a list of ids, and returns a Boolean paired with the
     * NoteResult list instead of the list alone.
     */
    Pair<Boolean, List<NoteResult>> doDraftAllocationService(DynamicObject draftBill);

}
