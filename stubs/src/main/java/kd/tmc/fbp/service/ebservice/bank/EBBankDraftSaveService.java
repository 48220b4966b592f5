package kd.tmc.fbp.service.ebservice.bank;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 资金框架替身：小银行电票登记簿 bank_eledraft 的保存（用户用 op save bank_eledraft @drafts.json 往银行放票）。
 * 票号与金额（或新一代票据的子票区间）必填；未给的要素取默认：新一代票据（isnewecds 0）、银承 AC01、CNY、可转让 EM00，
 * 新一代票据子票区间 1 至 金额×100（给了区间而无金额时金额按区间算），状态为已收票可流通（老版 invoicesigned），
 * 持票人为收款人。
 */
public class EBBankDraftSaveService extends AbstractTmcBizOppService {
    private static final String PROJECT = "tmc-fbp-common";

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            if (EBBank.isEmpty(row.getString("noteno"))) {
                throw new KDBizException(ResManager.loadKDString("银行登记簿上的电票须有票号（noteno）。", "EBBankDraftSaveService_0", PROJECT));
            }
            defaults(row, "isnewecds", "0");
            defaults(row, "drafttype", "AC01");
            defaults(row, "currency", "CNY");
            defaults(row, "transferflag", "EM00");
            boolean isNew = EBBank.isNew(row);
            if (isNew && row.getLong("endno") > 0L && row.getBigDecimal("amount").signum() == 0) {
                long count = row.getLong("endno") - Math.max(1L, row.getLong("startno")) + 1;
                row.set("amount", BigDecimal.valueOf(count).movePointLeft(2));
            }
            if (row.getBigDecimal("amount").signum() <= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("电票 %s 的金额须大于零。", "EBBankDraftSaveService_1", PROJECT), row.getString("noteno")));
            }
            if (isNew && row.getLong("endno") == 0L) {
                row.set("startno", 1L);
                row.set("endno", row.getBigDecimal("amount").movePointRight(2).longValue());
            }
            if (EBBank.isEmpty(row.getString("notestatus"))) {
                row.set("notestatus", isNew ? "CS03" : "invoicesigned");
                row.set("cirstatus", isNew ? "TF0301" : "");
            }
            if (EBBank.isEmpty(row.getString("holderaccno"))) {
                row.set("holdername", row.getString("payeeaccname"));
                row.set("holderaccno", row.getString("payeeaccno"));
                row.set("holderbankname", row.getString("payeebankname"));
                row.set("holdercnaps", row.getString("payeecnaps"));
            }
        }
    }

    private static void defaults(DynamicObject row, String field, String value) {
        if (EBBank.isEmpty(row.getString(field))) {
            row.set(field, value);
        }
    }
}
