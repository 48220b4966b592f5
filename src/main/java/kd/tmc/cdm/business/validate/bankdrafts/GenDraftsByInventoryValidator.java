/*
 * Rejects generating treasury draft records from an inventory when the ncd bank draft rows it
 * lists already lead to an electronic draft deal record. getSelector names the header and entry
 * fields involved, and validate walks each entity. It takes the draft ids from
 * bank_ncd_entryentity, loads those drafts to read their gendraftbillid, and looks those ids up in
 * cdm_electronic_rec_deal. A single match marks the whole entity with an error message, and the
 * remaining entities are still checked.
 */
package kd.tmc.cdm.business.validate.bankdrafts;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 根据盘点生成-校验器
 */
public class GenDraftsByInventoryValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(GenDraftsByInventoryValidator.class);

    /**
     * Entry sub-fields are listed as entry.field paths next to their entry name; validate below
     * reads only the bank_ncd_entryentity paths.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("inventorydate");
        selector.add("company");
        selector.add("bankaccount");
        selector.add("currency");
        selector.add("ischeckpaybill");
        selector.add("isbybankaccount");
        selector.add("bizdate");
        selector.add("inventorydate");

        selector.add("bank_ncd_entryentity");
        selector.add("bank_ncd_entryentity.e_ncd_bankdraft");
        selector.add("bank_cd_entryentity");
        selector.add("bank_cd_entryentity.e_cd_bankdraft");

        selector.add("rec_ncd_entryentity");
        selector.add("rec_ncd_entryentity.e_ncd_recdraft");
        selector.add("rec_ncd_entryentity.e_ncd_reccheckstatus");
        selector.add("rec_cd_entryentity");
        selector.add("rec_cd_entryentity.e_cd_recdraft");
        selector.add("rec_cd_entryentity.e_cd_reccheckstatus");

        selector.add("bank_ncd_payentryentity");
        selector.add("bank_ncd_payentryentity.e_ncd_paybankdraft");
        selector.add("bank_cd_payentryentity");
        selector.add("bank_cd_payentryentity.e_cd_paybankdraft");

        selector.add("pay_cd_entryentity");
        selector.add("pay_cd_entryentity.e_cd_paydraft");
        selector.add("pay_cd_entryentity.e_cd_paycheckstatus");
        selector.add("pay_ncd_entryentity");
        selector.add("pay_ncd_entryentity.e_ncd_paydraft");
        selector.add("pay_ncd_entryentity.e_ncd_paycheckstatus");
        return selector;
    }

    /**
     * Errors are collected per entity with addErrorMessage rather than thrown, so one failing
     * inventory does not stop the loop.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObjectCollection bank_ncd_entryentity = data.getDynamicObjectCollection("bank_ncd_entryentity");
            // Entities without ncd bank rows skip every lookup and pass.
            if (EmptyUtil.isNoEmpty(bank_ncd_entryentity) && bank_ncd_entryentity.size() > 0) {
                // Each row is expected to reference a draft in e_ncd_bankdraft. The set removes
                // duplicates when several rows point at the same draft.
                Set<Long> ncd_bankDraftIdSet = bank_ncd_entryentity.stream().map(e -> e.getDynamicObject("e_ncd_bankdraft").getLong("id")).collect(Collectors.toSet());
                // 盘点数据对应的电子票据单据号
                DynamicObject[] ncdBankDraftsArr = BusinessDataServiceHelper.load("cdm_bankdraftdatasf7", "id,gendraftbillid",
                        new QFilter[]{new QFilter("id", "in", ncd_bankDraftIdSet.toArray())});
                // Drafts whose gendraftbillid is empty are dropped. Example: rows point at drafts
                // 11 and 12, draft 11 has gendraftbillid 900 and draft 12 has none, so the set is
                // {900}.
                Set<Long> eleDraftIdSet = Arrays.stream(ncdBankDraftsArr)
                        .filter(e -> EmptyUtil.isNoEmpty(e.getLong("gendraftbillid")))
                        .map(e -> e.getLong("gendraftbillid")).collect(Collectors.toSet());

                // Only the id column is fetched because all that matters is whether any row
                // exists. With the set {900}, an existing cdm_electronic_rec_deal record 900
                // yields one row and triggers the error below.
                DynamicObjectCollection queryEleDraft = QueryServiceHelper.query("cdm_electronic_rec_deal", "id",
                        new QFilter[]{new QFilter("id", "in", eleDraftIdSet.toArray(new Long[]{}))});
                if (EmptyUtil.isNoEmpty(queryEleDraft)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("盘点对应的未核对的银行数据已经生成了对应的司库数据，不能重复生成。", "GenDraftsByInventoryValidator_2", "tmc-cdm-business", new Object[0]));
                }
            }
        }
    }
}
