/*
 * Validates and fills leaves of the cheque book, the register of cheques and promissory notes.
 * Both public methods load the leaves by id and apply the same checkOne test: a leaf can be used
 * by a bill when it is not void and is either blank or already tied to that same bill. checkCheque
 * stops at the first bad leaf by throwing, while updateCheques4Fill collects a reason for each
 * failing id, fills and saves only the good leaves, and also reports ids that did not load.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.ChequeStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据簿（cdm_cheque_book，支票/本票）助手：校验与填写
 */
public class ChequeHelper {

    private static final Log logger = LogFactory.getLog(ChequeHelper.class);

    private static final String CHEQUE_BOOK = "cdm_cheque_book";

    /** 空白状态 */
    private static final String BLANK = "0";

    /**
     * 校验票据簿中的票据可被该单据使用：未作废，且为空白或已由该单据填写
     */
    public static void checkCheque(List<Long> chequeIds, long billId) {
        for (DynamicObject cheque : loadCheques(chequeIds)) {
            String error = checkOne(cheque, billId);
            if (error != null) {
                throw new KDBizException(error);
            }
        }
    }

    /**
     * 填写票据簿中的票据：状态置为已填写，记录关联单据与金额并保存
     *
     * @return 票据id → 不能填写的原因；全部成功时为空
     */
    public static Map<Long, String> updateCheques4Fill(List<Long> chequeIds, long billId, String billEntity, String billNo, BigDecimal amount) {
        Map<Long, String> errors = new LinkedHashMap<>(4);
        List<DynamicObject> fills = new ArrayList<>(chequeIds == null ? 0 : chequeIds.size());
        for (DynamicObject cheque : loadCheques(chequeIds)) {
            String error = checkOne(cheque, billId);
            if (error != null) {
                errors.put(cheque.getLong("id"), error);
                continue;
            }
            // Each optional field is set through setIfExists, which skips fields the form does not
            // define instead of failing.
            cheque.set("chequestatus", ChequeStatusEnum.FILL.getValue());
            cheque.set("relatebillid", billId);
            setIfExists(cheque, "relatebilltype", billEntity);
            setIfExists(cheque, "relatebillno", billNo);
            setIfExists(cheque, "amount", amount);
            setIfExists(cheque, "filldate", new Date());
            fills.add(cheque);
        }
        if (chequeIds != null) {
            // Ids that neither loaded nor failed a check were not found in the book; asking for 1,
            // 2 and 3 when only 1 and 2 load marks 3 as missing.
            chequeIds.stream().filter(id -> fills.stream().noneMatch(c -> c.getLong("id") == id) && !errors.containsKey(id))
                    .forEach(id -> errors.put(id, ResManager.loadKDString("票据簿中不存在该票据。", "ChequeHelper_0", "tmc-cdm-common")));
        }
        if (!fills.isEmpty()) {
            // Saves all good leaves in one call, and only when there is at least one.
            SaveServiceHelper.save(fills.toArray(new DynamicObject[0]));
        }
        logger.info("updateCheques4Fill billId:" + billId + ",filled:" + fills.size() + ",errors:" + errors);
        return errors;
    }

    private static DynamicObject[] loadCheques(List<Long> chequeIds) {
        // A null or empty id list loads nothing, so both public methods accept it.
        return EmptyUtil.isEmpty(chequeIds) ? new DynamicObject[0]
                : TmcDataServiceHelper.load(chequeIds.toArray(), EntityMetadataCache.getDataEntityType(CHEQUE_BOOK));
    }

    /** 不能被该单据使用的原因，可用时为 null */
    private static String checkOne(DynamicObject cheque, long billId) {
        String billNo = cheque.getString("billno");
        String status = cheque.getString("chequestatus");
        long relateBillId = cheque.getLong("relatebillid");
        // Void is reported before ownership, and the blank-status check applies only to leaves not
        // tied to any bill.
        if (ChequeStatusEnum.INVALID.getValue().equals(status)) {
            return ResManager.loadKDString("票据 %s 已作废。", "ChequeHelper_1", "tmc-cdm-common", billNo);
        }
        // A relatebillid of 0 means the leaf is free; a leaf already filled by billId passes, so
        // the same bill can fill it again.
        if (relateBillId != 0L && relateBillId != billId) {
            return ResManager.loadKDString("票据 %s 已被其他单据使用。", "ChequeHelper_2", "tmc-cdm-common", billNo);
        }
        // An empty status is treated like blank.
        if (relateBillId == 0L && EmptyUtil.isNoEmpty(status) && !BLANK.equals(status)) {
            return ResManager.loadKDString("票据 %s 不是空白票据。", "ChequeHelper_3", "tmc-cdm-common", billNo);
        }
        return null;
    }

    private static void setIfExists(DynamicObject obj, String key, Object value) {
        if (DraftHelper.hasProperty(obj, key)) {
            obj.set(key, value);
        }
    }
}
