/*
 * Trade types of bill business processing documents, each with a stored code and a localized name.
 * Static lookups map a code to its display name and to the id of the matching bill type in
 * bos_billtype. getType queries the database on every call.
 */
package kd.tmc.cdm.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 票据交易类型（业务处理单 tradetype）
 */
public enum DraftTradeTypeEnum {
    ENDORSE("endorse", "背书", "DraftTradeTypeEnum_0"),
    DISCOUNT("discount", "贴现", "DraftTradeTypeEnum_1"),
    COLLECT("collect", "托收", "DraftTradeTypeEnum_2"),
    PLEDGE("pledge", "质押", "DraftTradeTypeEnum_3"),
    RLSPLEDGE("rlspledge", "质押解除", "DraftTradeTypeEnum_4"),
    PAYOFF("payoff", "解付", "DraftTradeTypeEnum_5"),
    REFUND("refund", "退票", "DraftTradeTypeEnum_6"),
    BILLSPLIT("billsplit", "票据拆分", "DraftTradeTypeEnum_7"),
    PAYINTEREST("payinterest", "买方付息", "DraftTradeTypeEnum_8"),
    TRUSTEESHIP("trusteeship", "托管", "DraftTradeTypeEnum_9"),
    RETRIEVE("retrieve", "托管解除", "DraftTradeTypeEnum_10");

    private final String value;
    private final String name;
    private final String nameKey;

    DraftTradeTypeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * 交易类型名称，未知编码原样返回
     */
    public static String getName(String value) {
        // Scans every constant; a code matching none is returned unchanged, so "xyz" displays as
        // "xyz" and null stays null.
        for (DraftTradeTypeEnum tradeType : values()) {
            if (tradeType.value.equals(value)) {
                return ResManager.loadKDString(tradeType.name, tradeType.nameKey, "tmc-cdm-common");
            }
        }
        return value;
    }

    /**
     * 交易类型对应的业务处理单单据类型（bos_billtype 编码 cdm_tradebill_交易类型_BT_S）主键，不存在时返回 null
     */
    public static Object getType(String tradeType) {
        // Builds the bill type number from the code, e.g. "collect" gives
        // "cdm_tradebill_collect_BT_S". The id is returned as a Long, or null when no such bill
        // type exists.
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id",
                new QFilter[]{new QFilter("number", "=", "cdm_tradebill_" + tradeType + "_BT_S")});
        return billType == null ? null : billType.getLong("id");
    }
}
