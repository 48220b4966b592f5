/*
 * Creates unsaved payable draft bills from pre-issue query results. Each bill first gets a new id
 * and fixed defaults. EleDraftPayBillUpdater.queryUpdate then fills the face, parties and status
 * exactly as a later query refresh would. Finally the initial sub-range is copied from the
 * computed one.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillCreator;
import kd.tmc.cdm.common.enums.DataSourceMethodEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 付票电票生成：预出票查询（出票已登记、未交付收款人的票）结果新建付票电票 cdm_electronic_pay_deal
 */
public class EleDraftPayBillCreator implements IEleDraftBillCreator<DraftBillInfo> {

    private static final Log logger = LogFactory.getLog(EleDraftPayBillCreator.class);
    /**
     * Stateless singleton shared by every caller; the constructor is private.
     */
    private static final EleDraftPayBillCreator INSTANCE = new EleDraftPayBillCreator();

    private EleDraftPayBillCreator() {
    }

    public static EleDraftPayBillCreator getInstance() {
        return INSTANCE;
    }

    @Override
    public List<DynamicObject> createDraftBill(List<DraftBillInfo> queryDataList, String connectNo, String status, String bizSubType) {
        // The status argument is not used; the query category is stored on each bill instead.
        List<DynamicObject> bills = new ArrayList<>(queryDataList.size());
        // Metadata is looked up once and reused for every bill in the batch.
        MainEntityType type = EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal");
        for (DraftBillInfo info : queryDataList) {
            bills.add(genDynamicObject(type, info, connectNo, bizSubType));
        }
        return bills;
    }

    @Override
    public DynamicObject createDraftBill(DraftBillInfo queryData, String connectNo, String status) {
        // Null input yields null; the single-bill form stores an empty query category.
        return queryData == null ? null : genDynamicObject(EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"), queryData, connectNo, "");
    }

    private DynamicObject genDynamicObject(MainEntityType type, DraftBillInfo info, String connectNo, String bizSubType) {
        logger.info("EleDraftPayBillCreator noteNo = {},connectNo = {},bizSubType = {}", info.getNoteNo(), connectNo, bizSubType);
        // The id comes from DB.genLongId for the entity's table alias, so the object is new rather
        // than loaded.
        DynamicObject payBill = new DynamicObject(type, DB.genLongId(type.getAlias()));
        payBill.set("rptype", ReceivePayTypeEnum.PAYBILL.getValue());
        payBill.set("querydrafttype", bizSubType);
        payBill.set("billno", info.getNoteNo());
        payBill.set("billstatus", "C");
        payBill.set("backflag", "0");
        payBill.set("datasource", DataSourceMethodEnum.BANK.getValue());
        // 银行上已登记的票
        payBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
        payBill.set("createtime", new Date());
        payBill.set("creator", RequestContext.get().getCurrUserId());
        // The original face amount is kept apart from amount and locamt, which queryUpdate
        // rewrites on every refresh.
        payBill.set("initamount", info.getAmount());
        payBill.set("issueticketpromise", ResManager.loadKDString("本汇票请予以承兑，到期无条件付款", "EleDraftBillCreator_0", "tmc-cdm-business"));
        payBill.set("promiseinfo", ResManager.loadKDString("本汇票已经承兑，到期无条件付款", "EleDraftBillCreator_1", "tmc-cdm-business"));
        // 票面与状态同查询回写
        EleDraftPayBillUpdater.getInstance().queryUpdate(payBill, info, connectNo, bizSubType);
        // This must follow queryUpdate, which computes subrange. The copy keeps the range as first
        // seen, e.g. 1-100050 for a new-generation bill of 1000.50 that has no range.
        payBill.set("initsubrange", payBill.getString("subrange"));
        return payBill;
    }
}
