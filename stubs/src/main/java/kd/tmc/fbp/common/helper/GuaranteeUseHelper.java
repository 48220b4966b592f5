package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资金框架替身：担保占用（gm 担保使用台账 gm_guaranteeuse，每个 单据 × 担保合同 一行）。
 * 确认时按单据的担保信息分录（行上有担保合同 gcontract 的分录，金额取 gamount，没有时取单据金额 amount）重建并确认该单据的占用；
 * 单据没有这样的分录时，把已登记的占用置为已确认。
 */
public class GuaranteeUseHelper {
    private static final String USE_ENTITY = "gm_guaranteeuse";
    private static final String CONTRACT_FIELD = "gcontract";
    private static final String AMOUNT_FIELD = "gamount";

    public static void confirmGuaranteeUse(DynamicObject[] bills) {
        if (bills == null) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill == null || bill.getLong("id") == 0L) {
                continue;
            }
            String entityName = bill.getDataEntityType().getName();
            long billId = bill.getLong("id");
            DynamicObject[] old = BusinessDataServiceHelper.load(USE_ENTITY, "id",
                    new QFilter[]{new QFilter("bizbilltype", "=", entityName).and("bizbillid", "=", billId)});
            String entryKey = guaranteeEntry(bill.getDataEntityType());
            if (entryKey == null) {
                for (DynamicObject use : old) {
                    use.set("isconfirm", true);
                    toSave.add(use);
                }
                continue;
            }
            if (old.length > 0) {
                DeleteServiceHelper.delete(old[0].getDataEntityType(), Arrays.stream(old).map(DynamicObject::getPkValue).toArray());
            }
            boolean hasAmount = bill.getDataEntityType().getProperty(entryKey).getItemType().getProperty(AMOUNT_FIELD) != null;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                Object contract = row.get(CONTRACT_FIELD);
                long contractId = contract instanceof DynamicObject ? ((DynamicObject) contract).getLong("id")
                        : contract instanceof Number ? ((Number) contract).longValue() : 0L;
                if (contractId == 0L) {
                    continue;
                }
                DynamicObject use = BusinessDataServiceHelper.newDynamicObject(USE_ENTITY);
                use.set("bizbilltype", entityName);
                use.set("bizbillid", billId);
                use.set("bizbillno", billNo(bill));
                use.set("gcontract", contractId);
                BigDecimal amount = hasAmount ? row.getBigDecimal(AMOUNT_FIELD) : billAmount(bill);
                use.set("amount", amount);
                use.set("isconfirm", true);
                toSave.add(use);
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /** 单据上行里有担保合同字段的分录，没有时为 null。 */
    private static String guaranteeEntry(DynamicObjectType type) {
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if (p.isEntry() && p.getItemType().getProperty(CONTRACT_FIELD) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private static BigDecimal billAmount(DynamicObject bill) {
        return bill.getDataEntityType().getProperty("amount") == null ? BigDecimal.ZERO : bill.getBigDecimal("amount");
    }

    private static String billNo(DynamicObject bill) {
        return bill.getDataEntityType().getProperty("billno") == null ? "" : bill.getString("billno");
    }
}
