/*
 * Builds the bank-enterprise services for electronic drafts and returns a new instance on every
 * call, so no result or paging state is shared between callers. Callers hand the returned
 * IEBService to an executor. The receivable and payable operation services are the same class and
 * differ only in the updater singleton that writes bank replies back onto the bills.
 */
package kd.tmc.cdm.business.ebservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillBatchSyncServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillDiscountCalServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillInfoQueryServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillOpServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillQueryServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftPayBillBatchSyncServiceImpl;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 电票银企服务工厂：每次调用返回新的服务（分页状态在查询信息里，服务各自持有结果）
 */
public class EBServiceFactory {

    /** 保存草稿后，按批次号同步收票电票的交易结果 */
    public static IEBService<List<NoteResult>> getQueryEleService(List<DynamicObject> eleBills) {
        // The service is built around the given bills; its result is one NoteResult list.
        return new EleDraftBillBatchSyncServiceImpl(eleBills);
    }

    /** 先付后收-保存草稿后-同步付票电票的交易结果 */
    public static IEBService<List<NoteResult>> getPayQueryEleService(List<DynamicObject> eleBills) {
        return new EleDraftPayBillBatchSyncServiceImpl(eleBills);
    }

    /** 按账号查询电票明细（在持、待签收、预出票） */
    public static IEBService<List<NoteResult>> getTicketInfoService(EleDraftBillQueryInfo queryInfo) {
        return new EleDraftBillQueryServiceImpl(queryInfo);
    }

    /** 收票电票的业务操作（签收、拒签、撤销、背书、贴现、提示付款、质押、质押解除） */
    public static IEBService<List<NoteResult>> getNoteReceOpServie(String subBizType, List<DynamicObject> eleBills) {
        // Receivable operations write bank replies back through EleDraftBillUpdater.
        return new EleDraftBillOpServiceImpl(subBizType, eleBills, EleDraftBillUpdater.getInstance());
    }

    /** 按票号查询单张电票 */
    public static IEBService<List<NoteResult>> getTicketInfoByNoteNo(EleDraftBillQueryInfo queryInfo) {
        return new EleDraftBillInfoQueryServiceImpl(queryInfo);
    }

    /** 付票电票的业务操作（出票登记等） */
    public static IEBService<List<NoteResult>> getPayNoteRecOpService(String subBizType, List<DynamicObject> eleBills) {
        // This is the same operation service as for receivable bills, but replies go through
        // EleDraftPayBillUpdater, whose sync writeback also stores the bank's note number and
        // sub-range.
        return new EleDraftBillOpServiceImpl(subBizType, eleBills, EleDraftPayBillUpdater.getInstance());
    }

    /** 贴现试算 */
    public static IEBService<List<EleBillDiscountCalDetail>> getDraftBillDiscountCalResult(List<DynamicObject> eleBills) {
        // Trial discount calculation returns per-bill detail rows instead of NoteResult.
        return new EleDraftBillDiscountCalServiceImpl(eleBills);
    }
}
