/*
 * Checks a batch of electronic drafts before their operation status is changed. It first loads
 * every cdm_ebstatuschange bill that is not audited and whose entries point at any selected draft
 * through billsourceid, and collects those draft ids. Each draft must then have an allowed
 * ebstatus, must not be sent back, and must not already be in such a pending change. Finally, all
 * drafts must share one tradetype. Any failure throws KDBizException, so the whole batch is
 * refused rather than single drafts being skipped.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/** 
* @Description 电票修改电票操作状态校验器
*/
public class ElcDraftModifyEbStatusValidator  extends AbstractTmcBizOppValidator {

    /**
     * 电票修改电票操作状态校验器所需字段
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("ebstatus");
        selector.add("backflag");
        selector.add("billno");
        selector.add("tradetype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Primary keys of all selected drafts, used to find change bills that reference them.
        List<Object> idList = Arrays.stream(extendedDataEntities).map(elcDraft -> elcDraft.getDataEntity().getPkValue()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("entryentity.billsourceid", "in", idList);
        // Only bills not yet audited count as an ongoing change; audited ones no longer block a
        // new one.
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        Set<Object> existSourceIdSet = new HashSet<>(10);
        DynamicObject[] modifyStatusBillList = TmcDataServiceHelper.load(
                "cdm_ebstatuschange", "id," + "entryentity,entryentity.billsourceid", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(modifyStatusBillList)) {
            // Each change bill may list several drafts in its entries, so every entry's
            // billsourceid is collected.
            Arrays.stream(modifyStatusBillList).forEach(modifyStatusBill -> {
                DynamicObjectCollection entries = modifyStatusBill.getDynamicObjectCollection("entryentity");
                entries.forEach(e -> {
                    existSourceIdSet.add(e.get("billsourceid"));
                });
            });
        }
        Set<String> tradeTypeSet = new HashSet<>(10);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ebStatus = dataEntity.getString("ebstatus");
            // Only EB_PROCESSING, BANK_EXCEPTION, BANK_UNKNOWN and BANK_FAIL are accepted,
            // matching the unconfirmed, processing and failed states named in the message.
            if(!"EB_PROCESSING".equals(ebStatus) && !"BANK_EXCEPTION".equals(ebStatus) &&!"BANK_UNKNOWN".equals(ebStatus) && !"BANK_FAIL".equals(ebStatus)){
                throw new KDBizException(ResManager.loadKDString("只能对“交易未确认”、“银企处理中”和“交易失败”的记录变更。",
                        "ElcDraftModifyEbStatusValidator_1", "tmc-cdm-business", new Object[0]));
            }
            
            String isBack = dataEntity.getString("backflag");
            if("1".equals(isBack)){
                throw new KDBizException(ResManager.loadKDString("已打回的票据无法发起电票操作状态变更。",
                        "ElcDraftModifyEbStatusValidator_2", "tmc-cdm-business", new Object[0]));
            }
            
            // A draft listed in any unaudited change bill is refused, and its billno is put into
            // the message.
            if (existSourceIdSet.contains(dataEntity.getPkValue())){
                throw new KDBizException(ResManager.loadKDString("%s票据的操作状态正在变更，请完成变更后再操作。",
                        "ElcDraftModifyEbStatusValidator_3", "tmc-cdm-business", new Object[] {dataEntity.getString("billno")}));
            }
            
            
            // Distinct trade types are gathered for the batch check below; a null tradetype also
            // counts as one value.
            tradeTypeSet.add(dataEntity.getString("tradetype"));
        }
        
        // The size must be exactly one: two drafts with different trade types give 2 and are
        // refused, and an empty batch gives 0 and throws too.
        if(tradeTypeSet.size() != 1){
            throw new KDBizException(ResManager.loadKDString("只允许同一操作类型的票据批量修改电票操作状态。",
                    "ElcDraftModifyEbStatusValidator_4", "tmc-cdm-business", new Object[0]));
        }
    }

}
