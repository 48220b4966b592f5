/*
 * Rejects cancelling an inventory that holds no checked cd data. validate looks at the cd blank
 * entries and, only when isinventoryfilled is true, at the cd filled entries as well; the ncd
 * entries named in getSelector play no part in the result. An entity gets an error message when
 * every entry considered is empty, and the loop then goes on to the next entity.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据撤销-校验器
 */
public class QuecheCancelInventoryValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(QuecheCancelInventoryValidator.class);

    /**
     * Names the header fields, the amount and count fields, and, as entry.field paths, the fields
     * of the blank and filled inventory entries for both ncd and cd drafts.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("inventorydate");
        selector.add("company");
        selector.add("bankaccount");
        selector.add("currency");
        selector.add("isbybankaccount");
        selector.add("isinventoryfilled");
        selector.add("bizdate");
        selector.add("inventorydate");

        selector.add("filledacutaiamount");
        selector.add("filledchequeamount");
        selector.add("blankactualcount");
        selector.add("blankchequecount");
        selector.add("filledactualcount");
        selector.add("filledchequecount");

        selector.add("blankactual_ncd_entry");
        selector.add("blankactual_ncd_entry.e_ncd_blankactual");
        selector.add("blankcheque_ncd_entry");
        selector.add("blankcheque_ncd_entry.e_ncd_blankcheque");
        selector.add("blankcheque_ncd_entry.e_ncd_blankcheckstatus");

        selector.add("blankactual_cd_entry");
        selector.add("blankactual_cd_entry.e_cd_blankactualdraft");
        selector.add("blankcheque_cd_entry");
        selector.add("blankcheque_cd_entry.e_cd_blankcheque");
        selector.add("blankcheque_cd_entry.e_cd_blankcheckstatus");

        selector.add("filledactual_ncd_entry");
        selector.add("filledactual_ncd_entry.e_ncd_fiillactual");
        selector.add("filled_ncdcheque_entry");
        selector.add("filled_ncdcheque_entry.e_ncd_fillcheque");
        selector.add("filled_ncdcheque_entry.e_ncd_fillcheckstatus");

        selector.add("filledactual_cd_entry");
        selector.add("filledactual_cd_entry.e_cd_filledactual");
        selector.add("filled_cd_chequeentry");
        selector.add("filled_cd_chequeentry.e_cd_fillcheque");
        selector.add("filled_cd_chequeentry.e_cd_fillcheckstatus");
        return selector;
    }

    /**
     * 判断是否存在已核对的数据，没有则报错
     *
     * @param dataEntity 单据数据
     * @throws KDBizException 业务异常
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each entity is judged on its own, and a failing one is marked with addErrorMessage
        // instead of throwing.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            boolean isInventoryFilled = data.getBoolean("isinventoryfilled");

            DynamicObjectCollection blankActual_cd_entryentity = data.getDynamicObjectCollection("blankactual_cd_entry");
            DynamicObjectCollection blankCheque_cd_entryentity = data.getDynamicObjectCollection("blankcheque_cd_entry");

            // The flag starts as true only when both blank cd entries are empty; one row in either
            // is enough to pass at this stage.
            boolean isNoCdData = false;
            if (EmptyUtil.isEmpty(blankActual_cd_entryentity) && EmptyUtil.isEmpty(blankCheque_cd_entryentity)) {
                isNoCdData = true;
            }
            // Filled entries count only for filled inventories. When isinventoryfilled is false
            // they are ignored, even if they have rows.
            if (isInventoryFilled) {
                DynamicObjectCollection fillActual_cd_entryentity = data.getDynamicObjectCollection("filledactual_cd_entry");
                DynamicObjectCollection fillCheque_cd_entryentity = data.getDynamicObjectCollection("filled_cd_chequeentry");
                // The flag stays true only if the blank entries were already empty and both filled
                // cd entries are empty too. Example: with isinventoryfilled true, the blank
                // entries empty and one row in filledactual_cd_entry, the flag becomes false and
                // no error is added.
                if (isNoCdData && EmptyUtil.isEmpty(fillActual_cd_entryentity) && EmptyUtil.isEmpty(fillCheque_cd_entryentity)) {
                    isNoCdData = true;
                } else {
                    isNoCdData = false;
                }
            }
            // Reaching the error with the flag set means no cd entry considered has any row.
            if (isNoCdData) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("没有已核对的数据。", "QuecheCancelInventoryValidator_1", "tmc-cdm-business", new Object[0]));
            }
        }
    }
}
