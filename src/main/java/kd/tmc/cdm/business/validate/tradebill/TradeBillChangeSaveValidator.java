/*
 * Checks a bill-change record before save against its trade flow and its own amount totals. Trade
 * flows are looked up by the record's tradebillno in two loads: ids first by bill number, then
 * full objects with their entries by primary key. They are indexed by bill number. Two checks then
 * run in order over the whole batch. The first rejects a change that swaps out a bill already
 * marked as repaid or reject-refunded in the trade flow. The second requires the changed-in and
 * changed-out totals to be equal.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易流水换票保存校验器
 */
public class TradeBillChangeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("havechangeamount");
        sic.add("bechangeamount");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 根据交易号获取交易流水单
        Object[] tradeNos = Arrays.stream(dataEntities)
                .map(changeBill -> changeBill.getDataEntity().getString("tradebillno")).toArray();
        // This first load reads only ids; the second load by primary key brings the full objects,
        // including the entrys collection that the repay check walks.
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id",
                new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = Arrays.stream(draftTradeBills)
                .map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache
                .getDataEntityType("cdm_drafttradebill"));
        // Collectors.toMap throws IllegalStateException if two loaded trade flows share a billno,
        // so bill numbers are assumed unique here.
        Map<String, DynamicObject> tradeNoToTradeBillMap = Arrays.stream(draftTradeBillList)
                .collect(Collectors.toMap(tradeBill -> tradeBill.getString("billno"), Function.identity()));

        // 是否存在已失败重付或拒收退票
        this.validateRepayOrRejectRefund(dataEntities, tradeNoToTradeBillMap);
        // 校验已换票和被换票金额是否相等
        this.validateChangeTotalAmount(dataEntities);
    }

    /**
     * 是否存在已失败重付或拒收退票。
     */
    private void validateRepayOrRejectRefund(ExtendedDataEntity[] dataEntities, Map<String,
            DynamicObject> tradeNoToTradeBillMap) {
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject data = dataEntity.getDataEntity();

            // 获取被换票集合
            DynamicObjectCollection beChangeEntries = data.getDynamicObjectCollection("bechange_entry");
            // Ids of the bills being swapped out; a Set, so a bill listed twice is checked once.
            Set<Long> beChangeBillIds = beChangeEntries.stream()
                    .map(beChangeEntry -> beChangeEntry.getDynamicObject("b_draftbill").getLong("id"))
                    .collect(Collectors.toSet());

            // 交易流水单分录中的被换票据已失败重付或拒收退票时报错
            DynamicObject tradeBill = tradeNoToTradeBillMap.get(data.getString("tradebillno"));
            // A record whose trade number matches no loaded trade flow skips this check.
            if (EmptyUtil.isNoEmpty(tradeBill)) {
                DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
                for (DynamicObject e : entries) {
                    // The loop does not stop at the first hit, so each matching repaid or
                    // reject-refunded entry adds its own message.
                    if (beChangeBillIds.contains(e.getDynamicObject("draftbill")
                            .getLong("id")) && (e.getBoolean("entryisrepay") || e.getBoolean("entryisrejectrefund"))) {
                        this.addMessage(dataEntity, ResManager.loadKDString("已经失败重付或拒收退票的票据不支持换票操作。",
                                "TradeBillChangeSaveValidator_1", "tmc-cdm-business"), ErrorLevel.Error);
                    }
                }
            }

        });
    }

    /**
     * 校验已换票据金额与被换票据金额是否相等。
     */
    private void validateChangeTotalAmount(ExtendedDataEntity[] dataEntities) {
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject data = dataEntity.getDataEntity();

            BigDecimal haveChangeAmount = data.getBigDecimal("havechangeamount");
            BigDecimal beChangeAmount = data.getBigDecimal("bechangeamount");

            // A null amount counts as zero, so two empty totals pass and one empty total against a
            // positive one fails.
            haveChangeAmount = EmptyUtil.isEmpty(haveChangeAmount) ? BigDecimal.ZERO : haveChangeAmount;
            beChangeAmount = EmptyUtil.isEmpty(beChangeAmount) ? BigDecimal.ZERO : beChangeAmount;

            // compareTo ignores scale, so 500.00 and 500 count as equal where equals would not.
            if (haveChangeAmount.compareTo(beChangeAmount) != 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("已换票据金额必须与被换票据金额相同。",
                        "TradeBillChangeSaveValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
            }
        });

    }

}
