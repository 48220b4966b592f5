/*
 * Turns bank query results into new, unsaved draft bills. It also shares with the updaters the
 * routine that copies the new-generation interface fields, so created and refreshed bills derive
 * the same sub-range key.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

/**
 * 电子票据生成：按银企查询结果新建电票
 * @param <T> 银企返回的票面
 */
public interface IEleDraftBillCreator<T> {

    /**
     * 按查询结果批量新建电票（未保存）
     * @param queryDataList 查询结果
     * @param connectNo 直连账号
     * @param status 查询状态
     * @param bizSubType 查询类别
     */
    List<DynamicObject> createDraftBill(List<T> queryDataList, String connectNo, String status, String bizSubType);

    DynamicObject createDraftBill(T queryData, String connectNo, String status);

    /**
     * 新一代票据接口才有的要素：流通标识、子票区间、是否可分包、交易金额
     */
    default void newEleInterfaceFields(DynamicObject bill, DraftBillInfo info) {
        copyNewEleFields(bill, info);
    }

    /**
     * 把新一代票据接口的要素写到电票上；子票区间与查询时比对本地电票的键（票号_账号_收付类型_子票区间）一致
     */
    static void copyNewEleFields(DynamicObject bill, DraftBillInfo info) {
        bill.set("cirstatus", info.getCirStatus());
        // When the bank gives no range but both start and end numbers are present, the range is
        // built from "start,end"; otherwise the bank's range string is converted.
        String subRange = EmptyUtil.isEmpty(info.getSubRange()) && EmptyUtil.isNoEmpty(info.getStartNo()) && EmptyUtil.isNoEmpty(info.getEndNo())
                ? EleDraftHelper.tranSubRangeStyle(String.join(",", info.getStartNo(), info.getEndNo()))
                : EleDraftHelper.tranSubRangeStyle(info.getSubRange());
        // An empty converted range is stored as "0", so the comparison key is never empty.
        bill.set("subrange", EmptyUtil.isEmpty(subRange) ? "0" : subRange);
        // Only the exact flag "1" marks the bill as splittable; null or any other value gives
        // false.
        bill.set("grdbag", "1".equals(info.getGrdBag()));
        // An existing nonzero trade amount is kept; only a zero one is filled from the query
        // amount.
        if (EmptyUtil.isNoEmpty(info.getAmount()) && bill.getBigDecimal("locamt").signum() == 0) {
            bill.set("locamt", new BigDecimal(info.getAmount()));
        }
    }
}
