package kd.tmc.fbp.common.bean;

import java.io.Serializable;

/** 资金框架替身：交易单据付款状态更新信息（内部账户扣款冲回等服务调用的参数）。 */
public class TransBillUpdatePaidInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 交易单据（扣款单）主键 */
    private Long transBillId;

    public Long getTransBillId() {
        return transBillId;
    }

    public void setTransBillId(Long transBillId) {
        this.transBillId = transBillId;
    }

    @Override
    public String toString() {
        return "TransBillUpdatePaidInfo{transBillId=" + transBillId + "}";
    }
}
