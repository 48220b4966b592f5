/*
 * Prepares bank draft statement headers for saving and removes older statements of the same
 * account and day. For each header it fills a missing or zero total and a missing count from the
 * entries. It also forces each entry's organization, business type, bank account and currency to
 * match the header, stamps the header's data date onto every entry, and resets the range fields of
 * unsplit drafts. It then looks up other cdm_bankdrafts records with the same bank account and
 * data date and deletes them. Changes are made on the passed entities in place, and this service
 * saves nothing itself.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankDraftsSaveService extends AbstractTmcBizOppService {

    private static final Log LOGGERTOOL = LogFactory.getLog(BankDraftsSaveService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("bankaccount");
        selector.add("totalamount");
        selector.add("org");
        selector.add("billcurrency");
        selector.add("biztype");
        selector.add("count");
        selector.add("datadate");
        selector.add("importway");
        selector.add("isonlynewdraft");
        selector.add("bankdraftentry");
        selector.add("e_org");
        selector.add("e_bankaccount");
        selector.add("e_draftamount");
        selector.add("e_billcurrency");
        selector.add("e_datadate");
        selector.add("e_biztype");
        selector.add("e_subbillrange");
        selector.add("e_subbillstartflag");
        selector.add("e_subbillendflag");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            long dataId = data.getLong("id");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("bankdraftentry");
            DynamicObject org = data.getDynamicObject("org");
            long orgId = org.getLong("id");
            String bizTypeStr = data.getString("biztype");
            DynamicObject bankAcc = data.getDynamicObject("bankaccount");
            long bankAccId = bankAcc.getLong("id");
            DynamicObject currency = data.getDynamicObject("billcurrency");
            long currencyId = currency.getLong("id");
            Date dataDate = data.getDate("datadate");
            // Formatting to yyyy-MM-dd and parsing back drops the time of day, giving midnight of
            // the same day; this day value is used only to look up records to remove, while
            // entries get the original dataDate.
            String dateStr = DateUtils.formatString(dataDate,"yyyy-MM-dd");
            Date newDate = DateUtils.stringToDate(dateStr,"yyyy-MM-dd");
            BigDecimal totalAmount = data.getBigDecimal("totalamount");
            // A total that is already set and non-zero is kept; otherwise it becomes the sum of
            // the entry amounts, for example entries of 100 and 250.50 give 350.50.
            if(EmptyUtil.isEmpty(totalAmount) || BigDecimal.ZERO.compareTo(totalAmount) == 0){
                BigDecimal amountSum = entrys.stream().map(d -> d.getBigDecimal("e_draftamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                data.set("totalamount", amountSum);
            }
            int count = data.getInt("count");
            // count is replaced by the number of entries only when EmptyUtil treats the stored
            // count as empty and there is at least one entry.
            if(EmptyUtil.isEmpty(count) && EmptyUtil.isNoEmpty(entrys)){
                data.set("count", entrys.size());
            }
            for (DynamicObject entry : entrys) {
                DynamicObject e_org = entry.getDynamicObject("e_org");
                String e_bizTypeStr = entry.getString("e_biztype");
                DynamicObject e_bankAcc = entry.getDynamicObject("e_bankaccount");
                DynamicObject e_currency = entry.getDynamicObject("e_billcurrency");
                // Each entry field is overwritten when missing or when its id or value differs
                // from the header, so after this loop every entry carries the header's
                // organization, business type, bank account and currency.
                if(EmptyUtil.isEmpty(e_org) || e_org.getLong("id") != orgId){
                    entry.set("e_org", org);
                }
                if(EmptyUtil.isEmpty(e_bizTypeStr) || !bizTypeStr.equals(e_bizTypeStr)){
                    entry.set("e_biztype", bizTypeStr);
                }
                if(EmptyUtil.isEmpty(e_bankAcc) || e_bankAcc.getLong("id") != bankAccId){
                    entry.set("e_bankaccount", bankAcc);
                }
                if(EmptyUtil.isEmpty(e_currency) || e_currency.getLong("id") != currencyId){
                    entry.set("e_billcurrency", currency);
                }
                entry.set("e_datadate",dataDate);
                boolean isSplit = entry.getBoolean("e_issplit");
                // Unsplit drafts get start and end flags of 0 and the range "0", whatever was
                // entered before.
                if(!isSplit){
                    entry.set("e_subbillstartflag", 0L);
                    entry.set("e_subbillendflag", 0L);
                    entry.set("e_subbillrange", "0");
                }
            }
            // Remove other records of the same bank account and data date; the current one replaces them
            DynamicObjectCollection needCoverData = QueryServiceHelper.query("cdm_bankdrafts", "id", new QFilter[]{
                    new QFilter("bankaccount", "=", bankAcc.getLong("id")),
                    new QFilter("datadate", "=", newDate),
                    new QFilter("id", "!=", dataId)});
            // The current record is excluded by id, so saving it again never deletes it, and every
            // other match is deleted outright by id.
            if(EmptyUtil.isNoEmpty(needCoverData)){
                LOGGERTOOL.info("will cover data is:"+needCoverData);
                Set<Long> coverId = needCoverData.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                DeleteServiceHelper.delete("cdm_bankdrafts",new QFilter[]{
                        new QFilter("id","in",coverId)
                }) ;
            }
        }
    }
}
