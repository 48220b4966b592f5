package kd.tmc.cdm.business.ebservice.draftbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 电票业务能力接口：开票登记生成付票电票、出票登记、业务处理单提交电票
 */
public interface IElcManager {

    /**
     * 应付票据（开票登记）生成付票电票，每张电票一个结果
     */
    List<NoteResult> payBillToElePayBill(DynamicObject[] payableBills);

    /**
     * 付票电票向银行出票登记
     * @param ids 付票电票id
     */
    List<NoteResult> remitRegister(List<Long> ids);

    /**
     * 业务处理单的票据提交电票（背书、贴现、托收、质押、质押解除）
     */
    List<NoteResult> draftTradeBillToEleRecBill(DynamicObject draftTradeBill);
}
