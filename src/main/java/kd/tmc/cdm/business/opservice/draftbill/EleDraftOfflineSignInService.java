/*
 * Signs in electronic draft records offline, registers each one as a receivable bill and updates
 * any counterpart record for the same bill number. process works through the records one by one.
 * It sets each record's trade and status fields and saves it. It then calls dealSameBillNo, which
 * looks for exactly one matching endorsement record and exactly one matching payable record from
 * the previous holder, advances their statuses, saves them and passes them to the storage
 * services. Next process stores the record through RecEleBillStorageService and writes the new
 * bill id and number back onto it. When dealSameBillNo returns true, the new receivable bill is
 * flagged as allocated and its pool fields are cleared.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * getSelector names the fields that process and dealSameBillNo read or write on each incoming
 * record.
 */
public class EleDraftOfflineSignInService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(EleDraftOfflineSignInService.class);

    @Override
    public List<String> getSelector() {
        // The capacity of 16 is only a starting size; the list holds 19 field names and grows to
        // fit them.
        List<String> fields =new ArrayList<>(16);
        fields.add("id");
        fields.add("tradetype");
        fields.add("ticketstatus");
        fields.add("ebstatus");
        fields.add("company");
        fields.add("sourceid");
        fields.add("sourcenumber");
        fields.add("querydrafttype");
        fields.add("billno");
        fields.add("preholdername");
        fields.add("grdbag");
        fields.add("bankmsg");
        fields.add("notestatus");
        fields.add("subrange");
        fields.add("cirstatus");
        fields.add("amount");
        fields.add("locamt");
        fields.add("initsubrange");
        fields.add("usedamount");
        return fields;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Each record is changed and saved on its own; an exception is logged and rethrown, so the
        // records after it in the array are not processed.
        for (DynamicObject signDealBill : dataEntities) {
            try {
                // dealSameBillNo checks tradetype against ElcDraftBillOpEnum.NOTESIGNIN and
                // ebstatus against BANK_SUCCESS, so both fields must be set before that call.
                signDealBill.set("tradetype","notesignin");

                String noteStatus = signDealBill.getString("notestatus");
                String subRange = signDealBill.getString("subrange");
                // Whether the bill is new ECDS is decided from its note status and sub-range; new
                // ones move to the CS03/TF0301 note and circulation pair, others step ticketstatus
                // forward with getNextDraftBillStatus.
                if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
                    signDealBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                    signDealBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                } else {
                    String nextTicketStatus = EleDraftBillStatusEnum.getNextDraftBillStatus(signDealBill.getString("ticketstatus"));
                    signDealBill.set("ticketstatus", nextTicketStatus);
                    logger.info("EleDraftOfflineSignInService process start eleBillId = {},billNo = {},ticketStatus = {}", signDealBill.getLong("id"), signDealBill.getString("billno"), nextTicketStatus);
                }

                // BANK_SUCCESS plus the HOLD query type mark the draft as held by this company;
                // bankmsg records the current user's name followed by the localized offline
                // sign-in text.
                signDealBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
                signDealBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                signDealBill.set("bankmsg", RequestContext.get().getUserName() + " " + ResManager.loadKDString("离线签收", "EleDraftOfflineSignInService_0", "tmc-cdm-business", new Object[0]));
                // This save comes before the storage call, which receives only the id and not this
                // in-memory object.
                SaveServiceHelper.save(new DynamicObject[]{signDealBill});

                // dealSameBillNo runs before storage because its return value decides whether the
                // stored receivable bill is flagged below.
                boolean isFromAlloc = dealSameBillNo(signDealBill);
                ArrayList<Long> arrayList = new ArrayList<>(1);
                arrayList.add(signDealBill.getLong("id"));
                // Only one id is passed, so only the first StorageResult is ever inspected.
                List<StorageResult> storage = RecEleBillStorageService.storage(arrayList, signDealBill.getDynamicObject("company"));
                logger.info("EleDraftOfflineSignInService process RecEleBillStorageService storage result = " + storage.size() + (storage.size() > 0 ? "-" + storage.get(0).getBillId() + "-" + storage.get(0).getSuccess() : ""));
                // If the result list is empty or the first result failed, sourceid and
                // sourcenumber keep their old values and no second save happens.
                if (storage.size() > 0 && storage.get(0).getSuccess()) {
                    signDealBill.set("sourceid", storage.get(0).getBillId());
                    signDealBill.set("sourcenumber", storage.get(0).getBillNo());
                    SaveServiceHelper.save(new DynamicObject[]{signDealBill});

                    // 内部调票过来的票据, 回填调票标识并清空票据池信息
                    if (isFromAlloc) {
                        StorageResult storageResult = storage.get(0);
                        Long billId = storageResult.getBillId();
                        // The receivable bill is reloaded by the id the storage service returned;
                        // if none is found, the allocation flag and pool fields stay unchanged.
                        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,isfromalloc,billpool,poollockorg,poollockstatus", new QFilter[]{new QFilter("id", "=", billId)});
                        if(EmptyUtil.isNoEmpty(recBills)){
                            DynamicObject recBill = recBills[0];
                            recBill.set("isfromalloc", true);
                            recBill.set("billpool", null);
                            recBill.set("poollockstatus", "");
                            recBill.set("poollockorg", null);
                            TmcDataServiceHelper.save( new DynamicObject[]{recBill});
                        }

                    }
                }
            } catch (Exception e) {
                // The exception is concatenated into the message, so only its toString is logged,
                // not the stack trace; it is then rethrown unchanged.
                logger.error("EleDraftOfflineSignInService error：" + e);
                throw e;
            }
        }
    }

    /**
     * Returns true only when a matching endorsement record was stored successfully and the trade
     * bill entry for the stored bill has source "cdm-draftallocate"; the payable-side handling
     * never changes the result.
     */
    private boolean dealSameBillNo(DynamicObject electBill) {
        boolean isFromAlloc = false;
        String tradeType = electBill.getString("tradetype");
        String ebStatus = electBill.getString("ebstatus");
        logger.info("EleDraftOfflineSignInService.dealSameBillNo.dealSameBillNo noteNo = {}, tradeType = {} ,ebStatus = {}", electBill.getString("billno"), tradeType, ebStatus);
        // Records not signed in with bank success are left alone and false is returned.
        if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType) && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {

            // Matches another record with the same bill number, owned by the company named as
            // previous holder, held, of endorse trade type, in receive direction, with either
            // RECITE ticket status or CS03 note status. The OR is built inside one QFilter, so it
            // stays grouped.
            QFilter eleRecQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            eleRecQFilter.and("billno", "=", electBill.getString("billno"));
            eleRecQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            eleRecQFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
            eleRecQFilter.and(new QFilter("tradetype", "=", ElcDraftBillOpEnum.NOTEENDORSE.getValue()));
            eleRecQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.RECITE.getValue()).or(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS03.getValue())));
            eleRecQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));

            DynamicObjectCollection electRecBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id", new QFilter[]{eleRecQFilter});
            // Zero or several matches skip the receivable side entirely, but the payable lookup
            // below still runs.
            if (electRecBills.size() == 1) {
                long existEleRecId = electRecBills.get(0).getLong("id");

                logger.info(String.format("内部调票背书待签收更新操作结果，查询同票号id = %s", existEleRecId));

                DynamicObject[] existElectRecBills = BusinessDataServiceHelper.load(new Object[]{existEleRecId}, EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));

                // Returning here also skips the payable-side lookup.
                if (existElectRecBills.length == 0) {
                    return isFromAlloc;
                }

                for (DynamicObject existElectBill : existElectRecBills) {
                    // grdbag chooses between the note/circulation status pair and the older
                    // ticketstatus field, in the same way as in process.
                    if (existElectBill.getBoolean("grdbag")) {
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.RECITESIGNED.getValue());
                    }
                    // The counterpart takes the BANK_SUCCESS value that process set on the current
                    // record.
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                }
                SaveServiceHelper.save(existElectRecBills);

                EleDraftHelper.splitBill(electBill);

                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口id = %s", existEleRecId));


                // The counterpart is stored under its own company, not the company of the record
                // being signed in.
                List<StorageResult> recResults = RecEleBillStorageService.storage(Collections.singletonList(existEleRecId), existElectRecBills[0].getDynamicObject("company"));


                for (StorageResult storageResult : recResults) {
                    // Looks for open electronic trade bills whose entry refers to the stored bill
                    // at the counterpart's locamt, where isrepay is "0" and billstatus is not "S".
                    QFilter qFilter = new QFilter("entrys.draftbill.id", "=", storageResult.getBillId());
                    qFilter.and(new QFilter("entrys.billamt", "=", existElectRecBills[0].getBigDecimal("locamt")));
                    qFilter.and(new QFilter("isrepay", "=", "0"));
                    qFilter.and(new QFilter("billstatus", "!=", "S"));
                    qFilter.and(new QFilter("electag", "=", Boolean.TRUE));
                    DynamicObject[] draftTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{qFilter});
                    logger.info(String.format("内部调票背书待签收更新操作结果查询背书业务对应的业务处理单draftTradeBills.length= %s", draftTradeBills.length));

                    // Only the first trade bill found is updated; a failed storage result leaves
                    // trade bills untouched.
                    if (storageResult.getSuccess() && draftTradeBills.length > 0) {
                        DynamicObject draftTradeBill = TmcDataServiceHelper.loadSingle(draftTradeBills[0].getPkValue(), EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
                        String sourceStr = draftTradeBill.getString("source");
                        DynamicObjectCollection entrys = draftTradeBill.getDynamicObjectCollection("entrys");
                        for (DynamicObject entry : entrys) {
                            DynamicObject draftBill = entry.getDynamicObject("draftbill");
                            if (Objects.equals(storageResult.getBillId(), draftBill.getPkValue())) {
                                entry.set("isnotneedgen", Boolean.TRUE);
                                // The assignment overwrites on each match, so with several
                                // matching entries or results the last one processed decides the
                                // return value.
                                isFromAlloc = "cdm-draftallocate".equals(sourceStr);
                            }
                        }
                        SaveServiceHelper.save(new DynamicObject[]{draftTradeBill});
                    }
                }
                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", recResults.size() > 0 ? recResults.get(0).getBillId() + "_" + recResults.get(0).getErrMsg() : ""));
            }

            // Payable side: another record with the same bill number from the previous holder, in
            // pay direction, with either INVOICE ticket status or note CS02 together with
            // circulation TF0302. Unlike the receivable query, there is no holding-type or
            // trade-type condition.
            QFilter elePayQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            elePayQFilter.and("billno", "=", electBill.getString("billno"));
            elePayQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            elePayQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.INVOICE.getValue()).or(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS02.getValue()).and(new QFilter("cirstatus", "=", EleDraftCirStatusEnum.TF0302.getValue()))));
            elePayQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));

            DynamicObjectCollection electPayBills = QueryServiceHelper.query("cdm_electronic_pay_deal", "id", new QFilter[]{elePayQFilter});
            if (electPayBills.size() == 1) {
                long existElectPayId = electPayBills.get(0).getLong("id");

                logger.info(String.format("内部调票提示收票待签收更新操作结果，查询同票号id = %s", existElectPayId));

                DynamicObject[] existElectPayBills = BusinessDataServiceHelper.load(new Object[]{existElectPayId}, EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));

                // If the matched id cannot be loaded, the current flag is returned and nothing on
                // the payable side changes.
                if (existElectPayBills.length == 0) return isFromAlloc;
                for (DynamicObject existElectBill : existElectPayBills) {
                    if (existElectBill.getBoolean("grdbag")) {
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        // Non-grdbag payables move to INVOICESIGNED; grdbag ones get CS03/TF0301
                        // as on the receivable side.
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.INVOICESIGNED.getValue());
                    }
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                }
                SaveServiceHelper.save(existElectPayBills);

                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口id = %s", existElectPayId));

                // The storage result is only logged; a failure here does not change the return
                // value or stop the sign-in.
                List<StorageResult> results = PayEleBillStorageService.storage(Collections.singletonList(existElectPayId), true);

                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", results.size() > 0 ? results.get(0).getBillId() + "_" + results.get(0).getErrMsg() : ""));

            }
        }
        // Reached with false unless the receivable-side loop found an allocation-sourced trade
        // bill entry.
        return isFromAlloc;
    }

}
