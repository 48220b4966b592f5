/*
 * Stops saving or submitting a bank draft data bill for an account and day whose stored bill
 * already has counted entries. It builds one key per distinct account-and-day pair in the batch,
 * then reads matching cdm_bankdrafts rows in two queries. The second query keeps only bills with
 * an entry whose inventory status is "B". Each incoming bill whose key is among those gets an
 * error.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/** 保存提交校验
 *
 */
public class BankDraftsSaveValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(BankDraftsSaveValidator.class);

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
        // A key keeps its first date and account id; later bills with the same account and day add
        // nothing.
        Set<Date> dataDateList = new HashSet<>(16);// 获取所传递的数据中所有日期【保存或者提交】，
        Set<Long> bankAccIdList = new HashSet<>(16); // 获取所传递的数据中所有的银行账户；
        Set<String> bankAccidAndDateKeySet = new HashSet<>(16); // 账户id与数据日期组合的键


        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject bankAccount = data.getDynamicObject("bankaccount");
            long bankAccId = bankAccount.getLong("id");
            Date dataDate = data.getDate("datadate");

            String dateStr = DateUtils.formatString(dataDate, "yyyy-MM-dd");


            // The key combines the account id with the day only. For example, account 5 on 2 March
            // gives "5_" followed by the yyyy-MM-dd text, so different times on the same day
            // collapse into one key.
            String keyStr = bankAccId + "_" + dateStr;
            if (!bankAccidAndDateKeySet.contains(keyStr)) {
                bankAccidAndDateKeySet.add(keyStr);
                dataDateList.add(dataDate);
                bankAccIdList.add(bankAccId);
            }
        }

        if (EmptyUtil.isNoEmpty(dataDateList) && EmptyUtil.isNoEmpty(bankAccIdList)) {

            // Filtering on accounts IN and dates IN separately returns every combination. For
            // example, (A, day1) and (B, day2) also fetch (A, day2), which is why rows are matched
            // against the exact keys below.
            DynamicObjectCollection bankDraftsFromDb = QueryServiceHelper.query("cdm_bankdrafts", "id,bankaccount,datadate",
                    new QFilter[]{new QFilter("bankaccount", QCP.in, bankAccIdList)
                            , new QFilter("datadate", QCP.in, dataDateList)
                    });

            if (EmptyUtil.isNoEmpty(bankDraftsFromDb)) {
                // 数据中存在了相同的单据。
                Set<Long> hasMatchRepeatDataSet = bankDraftsFromDb.stream()
                        .filter(e -> bankAccidAndDateKeySet.contains(e.getLong("bankaccount") + "_" + DateUtils.formatString(e.getDate("datadate"), "yyyy-MM-dd")))
                        .map(e -> e.getLong("id")).collect(Collectors.toSet());

                if (EmptyUtil.isNoEmpty(hasMatchRepeatDataSet)) {

                    // Narrows the matched bills to those having at least one entry whose inventory
                    // status is "B".
                    DynamicObjectCollection bankDraftsDb = QueryServiceHelper.query("cdm_bankdrafts", "id,bankaccount,datadate,bankdraftentry.e_inventorystatus",
                            new QFilter[]{new QFilter("id", QCP.in, hasMatchRepeatDataSet),
                                    new QFilter("bankdraftentry.e_inventorystatus", QCP.equals, "B")
                            });

                    if (EmptyUtil.isNoEmpty(bankDraftsDb)) {
                        Set<String> repeatDatas = bankDraftsDb.stream().map(e ->
                                e.getLong("bankaccount") + "_" + DateUtils.formatString(e.getDate("datadate"), "yyyy-MM-dd")
                        ).collect(Collectors.toSet());
                        // Every incoming bill with a matching key is reported, including several
                        // bills in the batch that share the same account and day.
                        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
                            DynamicObject data = extendedDataEntity.getDataEntity();
                            DynamicObject bankAccount = data.getDynamicObject("bankaccount");

                            long bankAccId = bankAccount.getLong("id");
                            String bankAccName = bankAccount.getString("name");

                            Date dataDate = data.getDate("datadate");

                            String dateStr = DateUtils.formatString(dataDate, "yyyy-MM-dd");
                            String keyStr = bankAccId + "_" + dateStr;
                            if (repeatDatas.contains(keyStr)) {
                                addErrorMessage(extendedDataEntity, String.format(
                                        ResManager.loadKDString("数据日期：%1$s, 银行账户：%2$s：不能重复维护已盘点的数据。", "BankDraftsSaveValidator_1", "tmc-cdm-business", new Object[0])
                                        , dateStr, bankAccName));
                            }
                        }
                    }
                }

            }
        }
    }
}
