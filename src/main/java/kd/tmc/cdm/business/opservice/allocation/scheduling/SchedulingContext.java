/*
 * Bundles the allocation bill, the entry being scheduled and the draft currently handled, all
 * resolved once in the constructor, for scheduling tasks and transfer actions to read. The entry
 * is found by primary key among the entryentity rows and is null when no row matches. In that case
 * getEntryId, getTransferEntry and getCurrState all return null.
 */
package kd.tmc.cdm.business.opservice.allocation.scheduling;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.common.enums.DispatchRuleEnum;

/**
 * 票据池调度的上下文：调度单、当前分录、当前票据与调度步骤；
 * 调度任务（AbstractEndorseTask）与调度步骤（AbstractTransferAction）共用
 */
public class SchedulingContext {
    /** 票据池调度单（cdm_draftallocation） */
    private final DynamicObject allocBill;
    /** 调度单分录 */
    private final DynamicObject entry;
    /** 当前处理的应收票据id */
    private final Long currentBillId;

    /**
     * @param allocBill 调度单
     * @param entryId 调度单分录id
     * @param currentBillId 当前处理的应收票据id，为空时取分录的票据
     */
    public SchedulingContext(DynamicObject allocBill, Long entryId, Long currentBillId) {
        this.allocBill = allocBill;
        this.entry = allocBill.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> Objects.equals(row.getPkValue(), entryId)).findFirst().orElse(null);
        DynamicObject draftBill = entry == null ? null : entry.getDynamicObject("e_draftbill");
        // An explicit id wins; otherwise the entry's draft id is used, or null when the entry or
        // its draft is missing.
        this.currentBillId = currentBillId != null ? currentBillId : (draftBill == null ? null : (Long) draftBill.getPkValue());
    }

    public DynamicObject getAllocBill() {
        return allocBill;
    }

    public Long getEntryId() {
        return entry == null ? null : (Long) entry.getPkValue();
    }

    public Long getCurrentBillId() {
        return currentBillId;
    }

    /**
     * 是否间接调度（经建池组织中转）
     */
    public boolean isIndrectTransfer() {
        // Compares the bill's dispatchrule with the INDIRECT value; any other value counts as
        // direct.
        return DispatchRuleEnum.INDIRECT.getValue().equals(allocBill.getString("dispatchrule"));
    }

    public DynamicObject getTransferBill() {
        return allocBill;
    }

    public DynamicObject getTransferEntry() {
        return entry;
    }

    /**
     * 当前调度步骤（分录的 e_opbilltsteps）
     */
    public TransferStateEnums getCurrState() {
        // Also null when the stored step matches none of the known values, such as a blank step.
        return entry == null ? null : TransferStateEnums.getByValue(entry.getString("e_opbilltsteps"));
    }
}
