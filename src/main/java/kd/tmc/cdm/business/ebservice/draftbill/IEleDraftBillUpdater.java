/*
 * Defines the three writebacks a draft updater performs: from a query, from an operation's
 * acceptance, and from a later sync. Each one changes the given bill in place.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;

/**
 * 电子票据回写：查询回写、交易（操作受理）回写、同步回写
 * @param <Q> 查询结果
 * @param <O> 操作结果
 * @param <S> 同步结果
 */
public interface IEleDraftBillUpdater<Q, O, S> {

    /**
     * connectNo and bizSubType are the direct-connect account and the query category the query ran
     * under.
     */
    void queryUpdate(DynamicObject bill, Q querySync, String connectNo, String bizSubType);

    void operateUpdate(DynamicObject bill, O operateDetail);

    void syncUpdate(DynamicObject bill, S syncDetail);

    /**
     * 新一代票据接口才有的要素，取自查询结果或同步结果（二者只给一个）：
     * 查询回写流通标识、子票区间、是否可分包、交易金额，同步回写交易后的流通标识
     */
    default void newEleInterfaceFields(DynamicObject bill, DraftBillInfo queryInfo, DraftBillSyncDetail syncDetail) {
        if (queryInfo != null) {
            IEleDraftBillCreator.copyNewEleFields(bill, queryInfo);
        }
        // Query fields are applied first, so when both are passed, a non-empty sync circulation
        // status overrides the one copied from the query.
        if (syncDetail != null && EmptyUtil.isNoEmpty(syncDetail.getCirStatus())) {
            bill.set("cirstatus", syncDetail.getCirStatus());
        }
    }
}
