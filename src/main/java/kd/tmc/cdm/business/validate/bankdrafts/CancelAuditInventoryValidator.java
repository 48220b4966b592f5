/*
 * Blocks unaudit of a draft inventory bill whose linked inventory result is no longer in status
 * "A". It collects the linked result ids from the batch and reads their statuses in one query.
 * Each result not in "A" puts an error on the bill that points to it. Results not found in the
 * database raise no error.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/** 反审核校验
 */
public class CancelAuditInventoryValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(CancelAuditInventoryValidator.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("draftinventoryreport");
        selector.add("draftinventoryreportid");
        selector.add("billno");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        logger.info("process is start");
        // 到盘点结果表，查看盘点结果表中的单据状态
        Set<Long> needDeleteInventoryResultSet = new HashSet<>(16);
        // Keyed by result id; if two bills point to the same result, the later bill replaces the
        // earlier one, so only the later bill gets the error.
        Map<Long,ExtendedDataEntity> map = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject chequeInventoryDy = extendedDataEntity.getDataEntity();

            long draftinventoryReportid = chequeInventoryDy.getLong("draftinventoryreportid");
            // Bills without a linked result id, as judged by EmptyUtil, are skipped and always
            // pass.
            if(EmptyUtil.isNoEmpty(draftinventoryReportid)){
                needDeleteInventoryResultSet.add(draftinventoryReportid);
                map.put(draftinventoryReportid,extendedDataEntity);
            }
        }

        DynamicObjectCollection inventoryResultColl = QueryServiceHelper.query("cdm_inventoryresult","id,billstatus",
                new QFilter[]{new QFilter("id", QCP.in,needDeleteInventoryResultSet)});

        for (DynamicObject   inventoryResult:inventoryResultColl){
            String billstatus = inventoryResult.getString("billstatus");
            // Any status other than "A", including an empty one, blocks unaudit.
            if(!"A".equals(billstatus)){
                ExtendedDataEntity extendedDataEntity = map.get(inventoryResult.getLong("id"));
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("盘点数据对应的盘点表非暂存状态，不能反审核。","CancelAuditInventoryValidator_1", "tmc-cdm-business", new Object[0]));
            }

        }

    }
}
