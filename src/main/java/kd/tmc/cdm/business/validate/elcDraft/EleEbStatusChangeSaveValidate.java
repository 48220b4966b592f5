/*
 * Checks each entry row of an electronic-draft status-change bill before save: the row must change
 * at least one status, and a row whose new operation status is BANK_SUCCESS must carry a business
 * finish date. Whether cirstatus is empty decides which pair is compared: afterebstatus with
 * afterticketstatus when it is empty, afterebstatus with afternotestatus when it is not. Rows are
 * checked one by one, and the first four checks end with continue, so each row adds at most one
 * error message to its bill.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.BankReturnStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EleEbStatusChangeSaveValidate extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>();
        selectors.add("sourceid");
        selectors.add("sourcetype");
        selectors.add("billno");
        selectors.add("company");
        selectors.add("entryentity.bankmsg");
        selectors.add("entryentity.tradetype");
        selectors.add("entryentity.ebstatus");
        selectors.add("entryentity.ticketstatus");
        selectors.add("entryentity.afterebstatus");
        selectors.add("entryentity.afterticketstatus");
        selectors.add("entryentity.operatestatus");
        selectors.add("entryentity.bizfinishdate");
        selectors.add("entryentity.notestatus");
        selectors.add("entryentity.cirstatus");
        selectors.add("entryentity.afternotestatus");
        selectors.add("entryentity.aftercirstatus");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntity : entries) {
                // Null is turned into "" so the equals calls below cannot throw and so null and
                // empty compare as equal. For example, ebstatus null with afterebstatus "" counts
                // as unchanged.
                String ebStatus = entryEntity.getString("ebstatus") == null ? "" : entryEntity.getString("ebstatus");
                String ticketStatus = entryEntity.getString("ticketstatus") == null ? "" : entryEntity.getString("ticketstatus");
                String noteStatus = entryEntity.getString("notestatus") == null ? "" : entryEntity.getString("notestatus");
                String afterEbStatus = entryEntity.getString("afterebstatus") == null ? "" : entryEntity.getString("afterebstatus");
                String afterTicketStatus = entryEntity.getString("afterticketstatus") == null ? "" : entryEntity.getString("afterticketstatus");
                // The date is left as it is, null included, because only the success check below
                // reads it.
                Date bizFinishDate = entryEntity.getDate("bizfinishdate");
                String cirStatus = entryEntity.getString("cirstatus") == null ? "" : entryEntity.getString("cirstatus");
                String afterNoteStatus = entryEntity.getString("afternotestatus") == null ? "" : entryEntity.getString("afternotestatus");
                // With no cirstatus, the row fails when both the operation status and the old
                // ticket status are unchanged. For example, ebstatus "A" to afterebstatus "A", and
                // ticketstatus "" to afterticketstatus "", adds error _0.
                if (StringUtils.isEmpty(cirStatus) && ebStatus.equals(afterEbStatus) && ticketStatus.equals(afterTicketStatus)){
                    addMessage(extendedDataEntity, ResManager.loadKDString("\u201c修改后电票操作状态\u201d和\u201c修改后电票状态（旧）\u201d不能同时为空。",
                            "EleEbStatusChangeSaveValidate_0", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                    continue;
                }
                // Reached only when at least one of the two pairs differs. The row still fails if
                // both new values are empty, for example when an old value was cleared to "".
                if (StringUtils.isEmpty(cirStatus) && StringUtils.isEmpty(afterEbStatus) && StringUtils.isEmpty(afterTicketStatus)){
                    addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票操作状态和修改后电票状态(旧)不能同时为空",
                            "EleEbStatusChangeSaveValidate_1", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                    continue;
                }
                // Same check as above for rows that have a cirstatus, but it compares notestatus
                // with afternotestatus in place of the ticket status.
                if (StringUtils.isNotEmpty(cirStatus) && ebStatus.equals(afterEbStatus) && noteStatus.equals(afterNoteStatus)){
                    addMessage(extendedDataEntity, ResManager.loadKDString("\u201c修改后电票操作状态\u201d和\u201c修改后电票状态\u201d不能同时为空。",
                            "EleEbStatusChangeSaveValidate_4", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                    continue;
                }
                if (StringUtils.isNotEmpty(cirStatus) && StringUtils.isEmpty(afterEbStatus) && StringUtils.isEmpty(afterNoteStatus)){
                    addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票操作状态和修改后电票状态不能同时为空",
                            "EleEbStatusChangeSaveValidate_3", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                    continue;
                }
                // Runs only when none of the four checks above fired. An empty or null
                // afterEbStatus never matches, so the date is required only when the new status is
                // exactly the success value.
                if (StringUtils.equals(afterEbStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && EmptyUtil.isEmpty(bizFinishDate)){
                    addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票操作状态字段为交易成功时，业务完成日期不能为空。",
                            "EleEbStatusChangeSaveValidate_2", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
}
