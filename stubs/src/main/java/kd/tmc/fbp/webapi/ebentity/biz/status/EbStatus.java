package kd.tmc.fbp.webapi.ebentity.biz.status;

/** 资金框架替身：银企交易状态（写入并比较电票的 ebstatus，getName() 即常量名）。 */
public enum EbStatus {
    EB_PROCESSING,
    BANK_PROCESSING,
    BANK_SUCCESS,
    BANK_FAIL,
    BANK_EXCEPTION;

    public String getName() {
        return name();
    }
}
