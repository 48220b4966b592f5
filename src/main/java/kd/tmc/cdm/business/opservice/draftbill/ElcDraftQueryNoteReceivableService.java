/*
 * Keeps the parent's reporting of failed drafts but swaps the bank submission for a batch sync
 * call, so opType plays no part in the bank request.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.List;

import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 电票更新操作结果（应收电票）：按批次向银行同步已提交业务的交易结果并回写电票，同步失败的电票带回操作结果
 */
public class ElcDraftQueryNoteReceivableService extends ElcDraftBusinessRecOpService {

    @Override
    protected List<NoteResult> callBank(List<Long> ids) {
        return EBServiceFacadeFactory.getBankService().draftBillSync(ids);
    }
}
