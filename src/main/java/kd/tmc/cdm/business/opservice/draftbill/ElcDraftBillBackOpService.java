/*
 * Handles electronic draft results that come back as failed: each incoming record is flagged as a
 * bank failure and saved, then the payable or receivable bills it points to are updated. process
 * sorts the source ids into two instance lists by receive/pay type and resets the related bills.
 * afterProcess then reuses the receivable list to reload those bills and write each one back
 * through ElcDraftBillWriteBackDraftBill. These lists are the only state the two phases share, so
 * afterProcess depends on process having run first on the same instance.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * @Description 电票回写单据状态
 */
public class ElcDraftBillBackOpService extends AbstractTmcBizOppService {

    /**
     * Source ids collected in process; afterProcess reads the receivable list again, so these must
     * be instance fields rather than locals.
     */
    private List<Object> receivableBillIdList = new ArrayList<Object>(16);
    private List<Object> payableBillIdList = new ArrayList<Object>(16);

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("ticketstatus");
        sic.add("bankstatus");
        sic.add("ebstatus");
        sic.add("sourceid");
        sic.add("backflag");
        sic.add("rptype");
        sic.add("tradeoppname");
        sic.add("traderemarks");
        sic.add("interfacetype");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // Incoming records indexed by source id, keeping the first one on duplicates, so each
        // receivable bill can find the record that pointed at it.
        Map<Object, DynamicObject> recBillMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.get("sourceid"), Function.identity(), (k1, k2) -> k1));
        // 类型
        String draftType = dataEntities[0].getString("rptype");
        // Any rptype other than the receive value is treated as payable.
        for (DynamicObject data : dataEntities) {
            // 单据id
            Object sourceId = data.get("sourceid");
            // 更新单据状态
            if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(data.getString("rptype"))) {
                receivableBillIdList.add(sourceId);
            } else {
                // 更新付票单据状态
                payableBillIdList.add(sourceId);
            }
            // Each record is marked bank-failed and flagged as written back, and its counterparty
            // name and remarks are cleared; all records are then saved together.
            data.set("ebstatus", EbStatus.BANK_FAIL.getName());
            data.set("backflag", "1");
            data.set("tradeoppname", "");
            data.set("traderemarks", "");
        }
        SaveServiceHelper.save(dataEntities);
        // 更新实体
        if (payableBillIdList.size() > 0) {
            // 更新实体
            DynamicObject[] payBills = BusinessDataServiceHelper.load(payableBillIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_payablebill"));
            // Payable bills move to the failing transfer status, lose the electronic tag and the
            // prebill link, and have the linked id reset to 0.
            for (DynamicObject payBill : payBills) {
                payBill.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                payBill.set("electag", "0");
                payBill.set("isrelatedprebill", "0");
                payBill.set("relatedelcbillid", 0L);
            }
            SaveServiceHelper.save(payBills);

        }
        if (receivableBillIdList.size() > 0) {
            // 更新实体
            DynamicObject[] recBills = BusinessDataServiceHelper.load(receivableBillIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            // Receivable bills instead get the success transfer status and lose the electronic
            // tag.
            for (DynamicObject recBill : recBills) {
                recBill.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
                recBill.set("electag", "0");

                // The map is keyed by source id, which is the receivable bill id; only records
                // from the new ECDS interface type also set the circulation status.
                DynamicObject eleRecBill = recBillMap.get(recBill.get("id"));
                if (!ObjectUtils.isEmpty(eleRecBill)) {
                    if (EleDraftIsNewECDS.NEW.getValue().equals(eleRecBill.getString("interfacetype"))) {
                        recBill.set("elccirculatestatus", EleDraftCirStatusEnum.TF0301.getValue());
                    }
                }
            }
            SaveServiceHelper.save(recBills);

        }
    }


    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        // Receivable bills saved in process are reloaded by id, and each one is written back
        // individually.
        if (receivableBillIdList.size() > 0) {
            //回写汇票理单------电票托收失败
            DynamicObject[] recBills = BusinessDataServiceHelper.load(receivableBillIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            for (DynamicObject dataEntity : recBills) {
                // 调用理单托收失败接口
                ElcDraftBillWriteBackDraftBill.validateAndWriteBack((Long) dataEntity.getPkValue());
            }
        }

    }


}
