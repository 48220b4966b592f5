/*
 * Clears the check and inventory status of bank draft records that the documents being deleted
 * point to. For each document, process gathers the draft ids referenced by four bank-side entry
 * collections: receive and pay, each in its ncd and cd form. It merges them into one set, loads
 * those draft records, sets both statuses to "A" and saves them in one batch. getSelector lists
 * the fields the operation reads from each document, including the nested draft reference of each
 * entry row.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 描述：删除时重置对应银行票据的核对状态和盘点状态
 */
public class DeleteBussinessInventoryService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(DeleteBussinessInventoryService.class);

    @Override
    public List<String> getSelector() {
        // Keys of the form "entry.field" load an entry collection together with the draft
        // reference on each of its rows. Without them, the rows read in process would not carry
        // the e_* draft objects.
        List<String> selector = new ArrayList<>(16);
        selector.add("inventorydate");
        selector.add("company");
        selector.add("bankaccount");
        selector.add("currency");
        selector.add("ischeckpaybill");
        selector.add("isbybankaccount");
        selector.add("bizdate");
        selector.add("inventorydate");
        //收款银行信息
        selector.add("bank_ncd_entryentity");
        selector.add("bank_ncd_entryentity.e_ncd_bankdraft");
        //收款银行信息 信息取成功的数据
        selector.add("bank_cd_entryentity");
        selector.add("bank_cd_entryentity.e_cd_bankdraft");
        //收款核对信息
        selector.add("rec_ncd_entryentity");
        selector.add("rec_ncd_entryentity.e_ncd_recdraft");
        selector.add("rec_ncd_entryentity.e_ncd_reccheckstatus");
        //收款核对信息
        selector.add("rec_cd_entryentity");
        selector.add("rec_cd_entryentity.e_cd_recdraft");
        selector.add("rec_cd_entryentity.e_cd_reccheckstatus");
        //付款银行信息
        selector.add("bank_ncd_payentryentity");
        selector.add("bank_ncd_payentryentity.e_ncd_paybankdraft");
        //付款银行信息 银行信息取成功的数据
        selector.add("bank_cd_payentryentity");
        selector.add("bank_cd_payentryentity.e_cd_paybankdraft");
        //付款核对信息
        selector.add("pay_cd_entryentity");
        selector.add("pay_cd_entryentity.e_cd_paydraft");
        selector.add("pay_cd_entryentity.e_cd_paycheckstatus");
        //付款核对信息
        selector.add("pay_ncd_entryentity");
        selector.add("pay_ncd_entryentity.e_ncd_paydraft");
        selector.add("pay_ncd_entryentity.e_ncd_paycheckstatus");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // A single set shared by all documents, so a draft referenced by several documents or
        // entry rows is loaded and reset only once.
        Set<Long> bankDraftIdSetAll = new HashSet<>(16);
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection bank_ncd_entryentity = data.getDynamicObjectCollection("bank_ncd_entryentity");
            DynamicObjectCollection bank_ncd_payentryentity = data.getDynamicObjectCollection("bank_ncd_payentryentity");
            DynamicObjectCollection bank_cd_bankentryentity = data.getDynamicObjectCollection("bank_cd_entryentity");
            DynamicObjectCollection bank_cd_payentryentity = data.getDynamicObjectCollection("bank_cd_payentryentity");

            //核对信息处的错误数据
            collectBankDraftIds(bankDraftIdSetAll, bank_ncd_entryentity, "e_ncd_bankdraft");
            collectBankDraftIds(bankDraftIdSetAll, bank_ncd_payentryentity, "e_ncd_paybankdraft");
            //核对信息 成功的数据
            collectBankDraftIds(bankDraftIdSetAll, bank_cd_bankentryentity, "e_cd_bankdraft");
            collectBankDraftIds(bankDraftIdSetAll, bank_cd_payentryentity, "e_cd_paybankdraft");
        }
        // When no row holds a draft reference, the load and save are skipped, so no empty IN query
        // is issued.
        if(EmptyUtil.isNoEmpty(bankDraftIdSetAll)) {
            // Loads only the id and the two status fields. Ids with no matching record are simply
            // absent from the returned array.
            DynamicObject[] bankDraftIdArr = BusinessDataServiceHelper.load("cdm_bankdraftdatasf7",
                    "id,e_checkstatus,e_inventorystatus",
                    new QFilter[]{new QFilter("id", "in", bankDraftIdSetAll)});
            // Every loaded draft gets "A" in both status fields, and then the whole array is
            // written back in one save.
            for(DynamicObject bankDraft : bankDraftIdArr){
                bankDraft.set("e_checkstatus","A");
                bankDraft.set("e_inventorystatus","A");
            }
            SaveServiceHelper.save(bankDraftIdArr);
        }
    }


    /**
     * Adds the id of the draft object held in field prop of each row to the shared set. A null or
     * empty collection leaves the set unchanged, and rows whose prop is null are skipped. For
     * example, rows referencing ids 5, 5 and nothing add just {5}.
     */
    private void collectBankDraftIds(Set<Long> bankDraftIdSetAll, DynamicObjectCollection bank_ncd_entryentity ,String prop) {
        if(EmptyUtil.isNoEmpty(bank_ncd_entryentity)){
            Set<Long> bankDraftIdSet = bank_ncd_entryentity.stream()
                    .filter(e->null!=e.getDynamicObject(prop))
                    .map(e->e.getDynamicObject(prop).getLong("id"))
                    .collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(bankDraftIdSet)){
                bankDraftIdSetAll.addAll(bankDraftIdSet);
            }
        }
    }
}
