/*
 * On submit, builds lock and release requests for the pool business bills through LockDraftHelper
 * and sends them to the draft lock service in strict mode. It then checks the results and writes
 * each lock log id back onto the matching entry. When the operation carries an allocationid, that
 * allocation bill's entries are indexed by draft id. The index is passed to the helper together
 * with the autoallocation flag so those drafts can be treated apart.
 */
package kd.tmc.cdm.business.opservice.billpoolbiz;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 汇票池业务单提交：按明细占用票据（自动调度时调度单上的票据除外），已移除的明细释放，明细回填占用流水
 */
public class BillPoolBizSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the entry, draft, amount, log id, business type and bill number fields that process
        // and the lock helper read.
        List<String> selector = super.getSelector();
        selector.add("entryentity");
        selector.add("e_draftbill");
        selector.add("e_billamt");
        selector.add("draftbilllogid");
        selector.add("businesstype");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        String allocationidStr = (String) getOperationVariable().get("allocationid");
        Map<Long, DynamicObject> draftIdAndEntryMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(allocationidStr)) {
            DynamicObject allocBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(allocationidStr), "cdm_draftallocation");
            // Keyed by draft id; two allocation entries with the same draft would make
            // Collectors.toMap throw IllegalStateException.
            draftIdAndEntryMap = allocBill.getDynamicObjectCollection("entryentity").stream()
                    .collect(Collectors.toMap(e -> e.getDynamicObject("e_draftbill").getLong("id"), e -> e));
        }
        // A missing variable parses as false.
        boolean autoAllocation = Boolean.parseBoolean((String) getOperationVariable().get("autoallocation"));
        List<DraftLockInfo> lockInfoList = LockDraftHelper.getPoolLockAndReleaseInfo(dataEntities, autoAllocation, draftIdAndEntryMap);
        if (EmptyUtil.isEmpty(lockInfoList)) {
            return;
        }
        // Strict mode, so per the lock interface an error raises an exception instead of skipping
        // the bill.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockInfoList, true);
        LockDraftHelper.checkHasFail(lockResultList);
        for (DynamicObject data : dataEntities) {
            for (DynamicObject entry : data.getDynamicObjectCollection("entryentity")) {
                // Looked up by the entry's draft id and this bill's id; an entry with no log in
                // the results keeps its current draftbilllogid.
                Long billLogId = LockDraftHelper.findBillLogIdFromResult(lockResultList,
                        entry.getDynamicObject("e_draftbill").getLong("id"), data.getLong("id"));
                if (EmptyUtil.isNoEmpty(billLogId)) {
                    entry.set("draftbilllogid", billLogId);
                }
            }
        }
    }
}
