/*
 * Recomputes the summary fields of a trade bill in place. The total amount and the row count come
 * from its entrys rows. Discount bills also get interest and discount totals from their
 * discountentry rows. The method only calls set on the object and never saves it.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;

/**
 * 业务处理单金额汇总助手
 */
public class TradeBillAmountHelper {

    /**
     * 计算汇总信息：金额为各票据交易金额之和、票据张数；贴现业务再按贴现分录汇总利息与贴现金额
     */
    public static void calcTradeBillAmount(DynamicObject tradeBill) {
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        // sum skips null billamt values, so an empty entrys collection gives amount zero and count
        // 0.
        tradeBill.set("amount", sum(entrys, "billamt"));
        tradeBill.set("draftcount", entrys.size());
        // Non-discount bills, and bills without a discountentry property, stop after the header
        // totals.
        if (!DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeBill.getString("tradetype"))
                || !DraftHelper.hasProperty(tradeBill, "discountentry")) {
            return;
        }
        DynamicObjectCollection discountEntry = tradeBill.getDynamicObjectCollection("discountentry");
        // An empty discount collection returns early and leaves any earlier discount totals on the
        // bill unchanged.
        if (discountEntry.isEmpty()) {
            return;
        }
        BigDecimal roughlyInterest = sum(discountEntry, "dis_roughlyinterest");
        BigDecimal interest = sum(discountEntry, "dis_interest");
        BigDecimal payInterest = sum(discountEntry, "dis_payinterestamount");
        tradeBill.set("roughly_interest", roughlyInterest);
        tradeBill.set("payinterestamount", payInterest);
        // The overall discount interest is discount interest plus payer-paid interest, e.g. 120 +
        // 30 = 150.
        tradeBill.set("alldiscountinterest", interest.add(payInterest));
        tradeBill.set("discount_interest", interest);
        tradeBill.set("discamt", sum(discountEntry, "dis_discamt"));
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        // Adds a decimal field across the rows, starting from zero and ignoring nulls.
        return rows.stream().map(r -> r.getBigDecimal(field)).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
