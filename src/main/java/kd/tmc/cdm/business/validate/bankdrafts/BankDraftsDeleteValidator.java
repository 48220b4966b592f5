/*
 * Blocks deleting a bank draft data bill once any of its entries has been counted in a draft
 * inventory. It checks each bill on its own and reads only the fields named in getSelector. For
 * each bill with a counted entry, it reports one error that gives the bank account name and the
 * data date.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/** 删除校验
 */
public class BankDraftsDeleteValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(BankDraftsDeleteValidator.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("bankaccount");
        selector.add("org");
        selector.add("biztype");
        selector.add("datadate");


        selector.add("bankdraftentry");
        selector.add("e_checkstatus");
        selector.add("e_inventorystatus");
        selector.add("e_subbillendflag");
        selector.add("e_subbillstartflag");
        selector.add("e_subbillrange");
        selector.add("e_issplit");
        selector.add("e_draftamount");
        selector.add("e_datasource");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 已盘点的票据数据，无法删除
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // Assumes every bill has a bank account and data date; a missing account would fail on
            // the name lookup.
            DynamicObject bankAccount = data.getDynamicObject("bankaccount");
            String bankName = bankAccount.getString("name");
            Date dataDate = data.getDate("datadate");
            String dateStr = DateUtils.formatString(dataDate, "yyyy-MM-dd");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("bankdraftentry");

            // Entries whose inventory status is "B", compared case-insensitively, are treated as
            // already counted.
            Set<DynamicObject> chekedDataSet = entrys.stream().filter(e -> "B".equalsIgnoreCase(e.getString("e_inventorystatus"))).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(chekedDataSet) && chekedDataSet.size() > 0) {
                // One message per bill, however many of its entries are counted.
                addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("银行账号: %1$s ， 数据日期：%2$s，票据盘点结果已包含该数据，不能删除，请在商业汇票盘点功能内取消盘点后再试。", "BankDraftsDeleteValidator_1", "tmc-cdm-business", new Object[0])
                        , bankName, dateStr));
            }

        }


    }
}
