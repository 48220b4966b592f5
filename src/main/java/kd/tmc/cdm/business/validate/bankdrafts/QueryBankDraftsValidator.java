/*
 * Blocks maintaining bank draft data for a bank account and data date that already has a
 * cdm_bankdrafts record whose entry carries inventory status B. validate runs one query per entity
 * and, on any hit, attaches an error naming the date and the account.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 查询-校验器
 */
public class QueryBankDraftsValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(QueryBankDraftsValidator.class);

    /**
     * Names the header fields of the bank draft record; validate reads the bankaccount and
     * datadate fields.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("bankaccount");
        selector.add("org");
        selector.add("biztype");
        selector.add("datadate");
        selector.add("importway");
        return selector;
    }

    /**
     * 同一数据日期与银行账户下已存在已盘点的数据时，不能重复维护
     *
     * @param dataEntity 单据数据
     * @throws KDBizException 业务异常
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The bankaccount field is expected to be set, because its id is read here and its name is
        // read later.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject bankAccount = data.getDynamicObject("bankaccount");
            long bankAccId = bankAccount.getLong("id");
            Date dataDate = data.getDate("datadate");
            // All three filters must match together: the same account id, the same data date, and
            // at least one entry row whose e_inventorystatus equals B.
            DynamicObjectCollection bankDraftsDb = QueryServiceHelper.query("cdm_bankdrafts", "id,bankaccount,"
                            + "datadate,bankdraftentry.e_inventorystatus",
                    new QFilter[]{new QFilter("bankaccount", "=", bankAccId),
                            new QFilter("datadate", "=", dataDate),
                            new QFilter("bankdraftentry.e_inventorystatus", "=", "B")});
            // Any returned row is enough to fail, and the rows themselves are not inspected.
            if (EmptyUtil.isNoEmpty(bankDraftsDb)) {
                String bankAccName = bankAccount.getString("name");
                // The date is printed as yyyy-MM-dd and fills %1$s, while the account name fills
                // %2$s.
                String dateStr = DateUtils.formatString(dataDate, "yyyy-MM-dd");
                String msg = String.format(ResManager.loadKDString("数据日期：%1$s, 银行账户：%2$s：不能重复维护已盘点的数据。",
                        "BankDraftsSaveValidator_1", "tmc-cdm-business", new Object[0]), dateStr, bankAccName);
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }
    }
}
