/*
 * Hands payable bills to the electronic draft service at submit time and undoes the electronic
 * markers on bills that fail. process marks each bill as in handling with electag 1, clears both
 * draft numbers and saves it. afterProcess converts the bills to electronic pay bills and runs
 * issue registration for those that converted. It sets draftbilltranstatus to null and electag to
 * 0 on any bill that did not convert or whose registration failed, and reports failure through
 * operationResult.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * @Description:应付汇票-提交时转应付汇票申请-调电票服务
 */
public class PayableBillSubmitEleService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(10);
        sic.add("draftbillno");
        sic.add("draftbilltype");
        sic.add("draftbilltranstatus");
        sic.add("electag");
        sic.add("company");
        sic.add("istransfer");
        sic.add("rptype");
        sic.add("bizdate");
        sic.add("issuedate");
        sic.add("draftbillexpiredate");
        sic.add("drawername");
        sic.add("draweraccountname");
        sic.add("drawerbankname");
        sic.add("drawerbankno");
        sic.add("drawername");
        sic.add("receivername");
        sic.add("receiveraccount");
        sic.add("receiverbank");
        sic.add("receiverbankno");
        sic.add("currency");
        sic.add("amount");
        sic.add("acceptername");
        sic.add("accepteraccount");
        sic.add("accepterbankno");
        sic.add("accepterbankname");
        sic.add("issuepromisername");
        sic.add("issuepromiseraccount");
        sic.add("issuepromiseraddr");
        sic.add("issueticketcreditlevel");
        sic.add("issueticketexpiredate");
        sic.add("issueticketgrade");
        sic.add("promisegrade");
        sic.add("promisecreditlevel");
        sic.add("promiseexpiredate");
        sic.add("acceptpromisername");
        sic.add("acceptpromiseraccount");
        sic.add("acceptpromiseraddr");
        sic.add("description");
        sic.add("sourcebillid");
        sic.add("subbillrange");
        sic.add("acceptdate");
        sic.add("issplit");
        sic.add("eledraftstatusnew");
        sic.add("autoaccept");//自动签收
        sic.add("autoreceive");//自动接收
        sic.add("accepteraccountid");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            data.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
            data.set("electag", "1");
            data.set("draftbillno", null);
            data.set("basedraftbillno", null);
        }
        // Saved at once, so the in-handling state is stored before afterProcess calls the
        // electronic draft service.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        ElcManagerImpl elcManager = new ElcManagerImpl();
        List<NoteResult> electIds = elcManager.payBillToElePayBill(dataEntities);
        // successIds are the bill ids from successful conversion results. They are looked up below
        // as cdm_electronic_pay_deal ids, not as payable bill ids.
        List<Long> successIds = electIds == null ? null : electIds.stream().filter(o -> EBResultStatusCode.SUCCESS.equals(o.getStatusCode())).map(NoteResult::getBillId).collect(Collectors.toList());
        List<DynamicObject> payBills = new ArrayList<>(4);
        if (successIds != null && successIds.size() > 0){
            List<NoteResult> results = elcManager.remitRegister(successIds);
            // Payable bills keyed by id; on a duplicate id the first bill is kept.
            Map<Long, DynamicObject> payBillMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (k1, k2) -> k1));
            DynamicObject[] convertedEleBills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal","sourceid", new QFilter[]{new QFilter("id", "in", successIds)});
            // sourceid links each electronic bill back to its payable bill, and any payable bill
            // not linked this way is reverted.
            Set<Long> convertedIds = Arrays.stream(convertedEleBills).map(o -> o.getLong("sourceid")).collect(Collectors.toSet());
            for (DynamicObject data : dataEntities) {
                if (!convertedIds.contains(data.getLong("id"))) {
                    data.set("draftbilltranstatus", null);
                    data.set("electag", "0");
                    payBills.add(data);
                }
            }
            // Any failed conversion marks the whole operation failed. Each later failure
            // overwrites the message, so only the last one remains.
            for (NoteResult electResult : electIds) {
                if (!EBResultStatusCode.SUCCESS.equals(electResult.getStatusCode())) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(electResult.getErrMsg());
                }
            }
            for (NoteResult result : results) {
                if (result.getStatusCode() != EBResultStatusCode.SUCCESS){
                    // A failed registration is traced back to its payable bill through the
                    // electronic bill's sourceid before that bill is reverted.
                    DynamicObject[] payEleBills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal","sourceid", new QFilter[]{new QFilter("id", "=", result.getBillId())});
                    if (payEleBills.length > 0){
                        DynamicObject payBil = payBillMap.get(payEleBills[0].getLong("sourceid"));
                        payBil.set("draftbilltranstatus", null);
                        payBil.set("electag", "0");
                        payBills.add(payBil);
                    }
                    operationResult.setSuccess(false);
                    operationResult.setMessage(result.getErrMsg());
                }
            }
            // Only reverted bills are saved in this branch.
            SaveServiceHelper.save(payBills.toArray(new DynamicObject[0]));
        }else {
            // When no conversion succeeded, or the result list is null, every bill is reverted and
            // saved with a generic failure message.
            for (DynamicObject data : dataEntities) {
                data.set("draftbilltranstatus", null);
                data.set("electag", "0");
            }
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("“开票登记”提交电票后创建在线出票单据实体失败。","PayableBillSubmitEleService_0", "tmc-cdm-business", new Object[0]));
            SaveServiceHelper.save(dataEntities);
        }

    }
}
