/*
 * Synchronizes a batch of electronic draft transaction records with the bank-enterprise service
 * and writes the bank's answer back into those records. The constructor indexes the batch and
 * creates one NoteResult per record id. The request builder, bank log, validation and bank
 * category are all derived from the same list. handleResultBody parses the JSON response and
 * matches each returned detail to a record, then applies the synced state, picks a query category
 * and saves. After that it runs receivable storage under TX.notSupported, and for successful
 * sign-ins it first updates related same-number records through dealSameBillNo. The result map is
 * shared state: validate, rollback, handleEBException and handleResultBody all write into it, and
 * getEBResult returns its values.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillSyncRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

public class EleDraftBillBatchSyncServiceImpl implements IEBService<List<NoteResult>> {
    private static final Log logger = LogFactory.getLog(EleDraftBillBatchSyncServiceImpl.class);
    /**
     * 电票交易明细
     */
    private final List<DynamicObject> bills;
    /**
     * 处理结果
     */
    private final Map<Long, NoteResult> result;
    /**
     * 电票交易明细 Map
     */
    private final Map<String, DynamicObject> billMap;
    /**
     * 电票交易明细 Map
     */
    private final Map<String, DynamicObject> billNoMap;

    /**
     * 电票查询
     */
    public EleDraftBillBatchSyncServiceImpl(List<DynamicObject> bills) {
        // The list is held by reference, and validate and getBankCateId read its first element, so
        // the batch must be non-empty. billMap, built on the next statement, keys each record by
        // its id string; the merge function keeps the first record on a duplicate key instead of
        // letting toMap throw.
        this.bills = bills;
        // 初始化处理结果
        result = new HashMap<>(bills.size());
        // 初始化 billMap
        billMap = bills.stream().collect(Collectors.toMap(o -> (o.getString("id")), Function.identity(), (k1,  k2) -> k1));
        // A secondary index keyed by bill number, then "_", then detailseqid; for example billno
        // "B1" and detailseqid "123" give "B1_123". As with billMap, the first record wins on a
        // duplicate key. getUpdateBill consults it only as a last resort.
        billNoMap = bills.stream().collect(Collectors.toMap(o -> o.getString("billno")+"_"+o.getString("detailseqid"), Function.identity(), (k1,  k2) -> k1));
        // Every record starts with an empty NoteResult keyed by its numeric id, with no status
        // set. Duplicate ids collapse into one entry, so the map can hold fewer entries than the
        // list. Later phases fill in status and message in place.
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            result.put(bill.getLong("id"), noteResult);
        }
    }

    /**
     * 业务校验
     *
     * @return Boolean
     */
    @Override
    public boolean validate() {
        // All pre-created results are passed along with the company id of the first record only,
        // so the company of any other record is not checked here.
        return EleBillCommonHelper.isCorrectTimeToEB(new ArrayList<>(result.values()),
                bills.get(0).getDynamicObject("company").getLong("id"));
    }

    /**
     * The batch needs no preparation before the request is sent.
     */
    @Override
    public void beforeRequest() {
        // DO NOTHING
    }

    /**
     * 回滚业务数据
     *
     * @param errMsg 错误信息
     * @param e      异常信息
     */
    @Override
    public void rollback(String errMsg, Exception e) {
        // Every result currently in the map gets ROLLBACK and the same message, including any
        // entries added by handleResultBody; the exception argument is not read.
        for (NoteResult noteResult : result.values()) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    /**
     * 异常处理
     *
     * @param resultBody HTTP结果
     * @param errMsg     错误信息
     * @param e          异常信息
     */
    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Marks every result ERROR with the same message; neither resultBody nor the exception is
        // read here.
        for (NoteResult noteResult : result.values()) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    /**
     * 处理银企响应的body
     *
     * @param resultBody HTTP结果
     */
    @Override
    public void handleResultBody(String resultBody) {
        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody do");
        DraftBillSyncResponseBody draftBillSyncResponseBody = JSON.parseObject(resultBody, DraftBillSyncResponseBody.class);
        List<DraftBillSyncDetail> detailList = draftBillSyncResponseBody.getDetails();
        // 再查询对应的电票交易信息
        Object[] elePkValues = detailList.stream().map(o -> Long.parseLong(o.getDetailSeqID())).toArray();
        DynamicObject[] updateBillDb = TmcDataServiceHelper.load(elePkValues, EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
        // Records loaded from the database are indexed by id string so that getUpdateBill can
        // resolve details whose id is not part of this batch.
        Map<String, DynamicObject> updateBillDbMap = Arrays.stream(updateBillDb).collect(Collectors.toMap(o -> (o.getString("id")), Function.identity(), (k1,  k2) -> k1));
        for (DraftBillSyncDetail syncInfo : detailList) {
            // 判断是否拿得到 更新 bill
            DynamicObject bill = getUpdateBill(syncInfo, updateBillDbMap);
            // An unmatched detail gets a fresh ERROR result keyed by its detailSeqID, replacing
            // any result already stored under that key, and the loop moves on without saving
            // anything.
            if (bill == null) {
                NoteResult noteResult = new NoteResult();
                noteResult.setBillId(Long.parseLong(syncInfo.getDetailSeqID()));
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(ResManager.loadKDString("银企返回的detailSeqID不存在对应数据", "EleDraftBillQueryServiceImpl_1",
                        "tmc-cdm-business", new Object[0]));
                result.put(Long.parseLong(syncInfo.getDetailSeqID()), noteResult);
                // 如果找不到电票查询的交易明细，则不处理
                continue;
            }
            String batchSeqId = bill.getString("batchseqid");
            String resBatchSeqId = draftBillSyncResponseBody.getBatchSeqId();
            // This can be null when the record was resolved from the database map rather than the
            // batch, because result is keyed only by batch ids. Every later status write therefore
            // checks for null first.
            NoteResult noteResult = result.get(Long.parseLong(syncInfo.getDetailSeqID()));
            // The record belongs to a different request batch. It is reported as SUCCESS but
            // neither updated nor saved.
            if (!batchSeqId.equals(resBatchSeqId)) {
                logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody batchSeqId is not equals bill batchSeqId = {},draftBillSyncResponseBody batchSeqId = {}"
                        , batchSeqId, resBatchSeqId);
                if (noteResult != null) {
                    noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
                }
                continue;
            }
            // 已成功的交易明细不再处理
            if (EbStatus.BANK_SUCCESS.getName().equals(bill.getString("ebstatus"))) {
                continue;
            }
            DynamicObject company = bill.getDynamicObject("company");
            // The fields read below are read after syncUpdate, so they reflect whatever it wrote
            // from the response detail.
            EleDraftBillUpdater.getInstance().syncUpdate(bill, syncInfo);
            bill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
            if (noteResult != null) {
                noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
            }

            // 背书待签收时，内部调票产生的背书待签收需要更新对应的收票登记，同时不需要生成业务处理单。
            boolean isFromAlloc = dealSameBillNo(bill);
            logger.info("is isFromAlloc that:" + isFromAlloc);
            String ebStatus = bill.getString("ebstatus");
            String tradeType = bill.getString("tradetype");
            String noteStatus = bill.getString("notestatus");
            String cirStatus = bill.getString("cirstatus");
            String ticketStatus = bill.getString("ticketstatus");
            BigDecimal locAmt = bill.getBigDecimal("locamt");

            if(EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType)) {
                // Because && binds tighter than ||, PLEDGESIGNED alone clears the category
                // whatever the note and circulation status are. Otherwise both CS03 and TF0304 are
                // needed to clear it. Example: a sign-in with CS03 and TF0301 and no pledge status
                // falls to HOLD.
                if (StringUtils.equals(noteStatus, EleDraftNoteStatusEnum.CS03.getValue())
                        && StringUtils.equals(cirStatus, EleDraftCirStatusEnum.TF0304.getValue())
                        || StringUtils.equals(ticketStatus, EleDraftBillStatusEnum.PLEDGESIGNED.getValue())) {
                    bill.set("querydrafttype", "");
                } else {
                    bill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                }
            } else if(EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType)){
                bill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
            }
            // 按操作码设置查询类型
            String operationCode = bill.getString("operationcode");
            // This runs after the branches above, so these operation codes override any category
            // chosen there.
            if ("02".equals(operationCode) || "20".equals(operationCode) || "21".equals(operationCode)) {
                bill.set("querydrafttype", EleDraftExistCatEnum.ACCEPTNOTE.getValue());
            }
            // The record is saved in the current transaction before storage, which runs separately
            // inside the notSupported handle below.
            TmcDataServiceHelper.save(new DynamicObject[]{bill});

            // A rejected sign-in is never stored. A cancellation is stored only when it succeeded
            // and the local amount equals the opposite amount. Example: locamt 100.00 and
            // oppAmount "100" pass, because compareTo ignores scale. All other trade types skip
            // this check and go straight to storage.
            if (ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType)
                    || ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                // 拒收和撤销的电票
                if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)
                        || !EbStatus.BANK_SUCCESS.getName().equals(ebStatus)
                        || locAmt.compareTo(new BigDecimal(syncInfo.getOppAmount())) != 0) {
                    // 拒收，或撤销未成功、金额不同，不入库应收票据
                    logger.info("拒收/撤销操作的电票不入库应收票据,noteNo = {},oldnoteStatus = {},newnoteStatus = {},cirstatus = {},tradeType = {}",
                            bill.getString("billno"),
                            bill.getString("ticketstatus"),
                            bill.getString("notestatus"),
                            bill.getString("cirstatus"),
                            bill.getString("tradetype"));
                    continue;
                }
            }
            // 更新状态后调用 收票登记入库接口，入库在事务外执行
            try (TXHandle handle = TX.notSupported()) {
                try {
                    logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody do RecEleBillStorageService.storage eleBillId = {}", bill.getPkValue());
                    // Storage is requested for this single record, and only the first
                    // StorageResult is read. An empty list throws here and lands in the catch
                    // below.
                    List<StorageResult> storageResultList = RecEleBillStorageService.storage(Collections.singletonList(bill.getLong("id")), company);
                    StorageResult storageResult = storageResultList.get(0);
                    Long billId = storageResult.getBillId();
                    // When dealSameBillNo traced the bill to an internal allocation, the created
                    // receivable is flagged and its pool and lock fields are cleared. If no
                    // receivable with that id exists, nothing is changed.
                    if (isFromAlloc) {
                        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                                "id,isfromalloc,billpool,poollockorg,poollockstatus",
                                new QFilter[] {new QFilter("id", "=", billId)});

                        if (EmptyUtil.isNoEmpty(recBills)) {
                            DynamicObject recBill =  recBills[0];
                            recBill.set("isfromalloc", true);

                            // 去掉资金池信息和锁定方
                            recBill.set("billpool", null);
                            recBill.set("poollockstatus", "");
                            recBill.set("poollockorg",null);

                            TmcDataServiceHelper.save(new DynamicObject[]{recBill});
                        }

                    }
                } catch (Exception e) {
                    // A failure marks this record's result ERROR, marks the handle for rollback
                    // and rethrows. That ends the loop, so details after this one are not
                    // processed in this call.
                    if (noteResult != null) {
                        noteResult.setBillId(bill.getLong("id"));
                        noteResult.setStatusCode(EBResultStatusCode.ERROR);
                        noteResult.setErrMsg(ResManager.loadKDString("调用入库或反写异常, 请核对", "EleDraftBillQueryServiceImpl_0",
                                "tmc-cdm-business", new Object[0]));
                    }
                    logger.error("EleDraftBillBatchSyncServiceImpl.handleResultBody do RecEleBillStorageService.storage eleBillId = {},error {}",
                            bill.getPkValue(), e);
                    handle.markRollback();
                    throw new RuntimeException(e);
                }
            }
        }
        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody done");
    }

    /**
     * 根据detailSeqID 判断返回的数据在DB中是否存在。存在的话，后续处理数据库中的数据。
     */
    private DynamicObject getUpdateBill(DraftBillSyncDetail syncInfo, Map<String,DynamicObject> updateBillDbMap) {
        // Resolution order: first the batch record whose id equals detailSeqID. Failing that, the
        // database map whenever it holds any entry, even if the lookup there returns null. The
        // billno-plus-detailSeqID index is used only when the database load returned nothing.
        // Example: batch ids {10, 11} and detail 12 found in the database resolve to the loaded
        // record, whose result entry is absent.
        DynamicObject updateBill;
        if (billMap.get(syncInfo.getDetailSeqID()) == null) {
            if (updateBillDbMap.size() > 0) {
                updateBill = updateBillDbMap.get(syncInfo.getDetailSeqID());
            } else {
                if (billNoMap.get(syncInfo.getBillNo() + "_" + syncInfo.getDetailSeqID()) != null) {
                    updateBill = billNoMap.get(syncInfo.getBillNo() + "_" + syncInfo.getDetailSeqID());
                } else {
                    updateBill = null;
                }
            }
        } else {
            updateBill = billMap.get(syncInfo.getDetailSeqID());
        }
        return updateBill;
    }

    /**
     * 获取接口HTTP请求构造器
     *
     * @return IEBRequestBuilder
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The request is built from the same batch list that the constructor indexed.
        return new EleDraftBillSyncRequestBuilder(new EleDraftBillBatchRequestDataSource(bills));
    }

    /**
     * 单据对接业务主表实体
     *
     * @return java.lang.String
     */
    public String getEntityName() {
        return "cdm_electronicbill";
    }

    /**
     * 日志编号
     *
     * @return java.lang.String
     */
    @Override
    public BankLogInfo getBankLogInfo() {
        // One log record covers the whole batch.
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    /**
     * 获取接口返回值
     *
     * @return java.util.List<kd.tmc.fbp.service.ebservice.data.NoteResult>
     */
    @Override
    public List<NoteResult> getEBResult() {
        // Returns a new list, so callers cannot alter the map through it. Order follows HashMap
        // iteration, not the order of the batch.
        return new ArrayList<>(result.values());
    }

    /**
     * 接口地址
     *
     * @return java.lang.String
     */
    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/queryNoteReceivable";
    }

    public Long getBankCateId() {
        // The bank category is taken from the first record's account field alone, so the batch
        // must be non-empty.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }

    /**
     * 内部调票背书签收，内部生成的背书信息，查询只能单笔查询
     * 与之同票号信息，发起电票收票登记入库
     */
    private boolean dealSameBillNo(DynamicObject electBill) {
        // Acts only on a successful NOTESIGNIN; for any other record it returns false without
        // querying. The result becomes true only when a matched endorsement's storage yields a
        // trade bill whose source is "cdm-draftallocate".
        boolean isFromAlloc = false;
        String tradeType = electBill.getString("tradetype");
        String ebStatus = electBill.getString("ebstatus");
        logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteNo = {}, tradeType = {} ,ebStatus = {}", electBill.getString("billno"),
                tradeType, ebStatus);
        if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType)
                && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
            //背书待签收信息
            QFilter eleRecQFilter = new QFilter("id","!=",electBill.getLong("id"));
            eleRecQFilter.and("billno","=",electBill.getString("billno"));
            eleRecQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername"))
                    .or(new QFilter("conectno", "=", electBill.getString("holderaccno"))));
            // 背书待签收
            eleRecQFilter.and(new QFilter("querydrafttype","=", EleDraftExistCatEnum.HOLD.getValue()));
            eleRecQFilter.and(new QFilter("tradetype","=", ElcDraftBillOpEnum.NOTEENDORSE.getValue()));
            // 根据grdbag区分票据状态的取值
            if (electBill.getBoolean("grdbag")) {
                eleRecQFilter.and(new QFilter("notestatus","=", EleDraftNoteStatusEnum.CS03.getValue()));
                eleRecQFilter.and(new QFilter("cirstatus","in", new String[] {EleDraftCirStatusEnum.TF0301.getValue(), EleDraftCirStatusEnum.TF0302.getValue()}));
            } else {
                eleRecQFilter.and(new QFilter("ticketstatus","=", EleDraftBillStatusEnum.RECITE.getValue()));
            }
            eleRecQFilter.and(new QFilter("rptype","=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
            eleRecQFilter.and(new QFilter("ebstatus","not in", new String[] {EbStatus.BANK_SUCCESS.getName(),EbStatus.BANK_FAIL.getName()}));

            DynamicObjectCollection electRecBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id",
                    new QFilter[] {eleRecQFilter});
            logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteId = {}, eleRecQFilter = {}, electRecBills.size= {}",
                    electBill.getString("id"), eleRecQFilter.toString(), electRecBills.size());
            if (electRecBills.size() > 0) {
                // 如果匹配到，则进入收票登记入库流程
                Object[]  existEleRecIds = electRecBills.stream().map(o -> (o.getLong("id"))).toArray();
                logger.info(String.format("内部调票背书待签收更新操作结果，查询同票号id = %s", existEleRecIds));
                // The query returns ids only, so the full records are loaded before they are
                // modified. An empty load ends the method with the current result.
                DynamicObject[] existElectRecBills = BusinessDataServiceHelper.load(existEleRecIds,EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                if (existElectRecBills.length == 0) {
                    return isFromAlloc;
                }
                for (DynamicObject existElectBill : existElectRecBills) {
                    long existEleRecId = existElectBill.getLong("id");

                    // 电票存在子区间时，按子区间起始位置匹配
                    if (existElectBill.getBoolean("grdbag")) {
                        // subrange is read as "start-end", and only the part before '-' is
                        // compared. For example, "1-500" gives "1". A value without '-' makes
                        // indexOf return -1 and substring throw. Only candidates whose start
                        // matches are updated, and they take over the current record's full
                        // subrange.
                        String billSubRangeStart = existElectBill.getString("subrange").substring(0,existElectBill.getString("subrange").indexOf("-"));
                        String recSubRangeStart = electBill.getString("subrange").substring(0,electBill.getString("subrange").indexOf("-"));
                        if (!billSubRangeStart.equals(recSubRangeStart)){
                            // 获取已存在单据的子区间开头,对比不相等，则不进行处理
                            continue;
                        }

                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                        existElectBill.set("subrange", electBill.getString("subrange"));
                    }else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.RECITESIGNED.getValue());
                    }

                    // The candidate inherits the current record's bank status, is passed through
                    // splitBill and is saved before its own storage runs.
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                    EleDraftHelper.splitBill(existElectBill);
                    SaveServiceHelper.save(new DynamicObject[] {existElectBill});

                    // 调用收票登记入库
                    logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口id = %s", existEleRecId));
                    // Storage uses the candidate's own company, and each returned receivable is
                    // then checked against pending trade bills.
                    List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(existEleRecId), existElectBill.getDynamicObject("company"));
                    for (StorageResult storageResult : results) {
                        // Looks for an electronic, non-repay trade bill in a status other than "S"
                        // whose entry points at the stored receivable with the candidate's amount.
                        QFilter qFilter = new QFilter("entrys.draftbill.id", "=", storageResult.getBillId());
                        qFilter.and(new QFilter("entrys.billamt", "=", existElectBill.getBigDecimal("locamt")));
                        qFilter.and(new QFilter("isrepay", "=", "0"));
                        qFilter.and(new QFilter("billstatus", "!=", "S"));
                        qFilter.and(new QFilter("electag", "=", Boolean.TRUE));
                        DynamicObject[] draftTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{qFilter});
                        logger.info(String.format("内部调票背书待签收更新操作结果查询背书业务对应的业务处理单draftTradeBills.length= %s", draftTradeBills.length));
                        // Only the first matching trade bill is changed, and only when storage
                        // reported success.
                        if (storageResult.getSuccess() && draftTradeBills.length > 0) {
                            DynamicObject draftTradeBill = TmcDataServiceHelper.loadSingle(draftTradeBills[0].getPkValue(), EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
                            String sourceStr = draftTradeBill.getString("source");
                            DynamicObjectCollection entrys = draftTradeBill.getDynamicObjectCollection("entrys");
                            for (DynamicObject entry : entrys) {
                                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                                if (Objects.equals(storageResult.getBillId(), draftBill.getPkValue())) {
                                    entry.set("isnotneedgen", Boolean.TRUE);
                                    // This is reassigned for each matching entry across all
                                    // candidates, so the last match decides the returned value. A
                                    // later match from another source can reset it to false.
                                    isFromAlloc = "cdm-draftallocate".equals(sourceStr) ? true : false;
                                }
                            }
                            SaveServiceHelper.save(new DynamicObject[] {draftTradeBill});
                        }
                    }
                    // Only the first storage result is logged.
                    logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", results.size() > 0 ? results.get(0).getBillId()+"_"+results.get(0).getErrMsg(): ""));
                }
            }

            //提示收票待签收信息
            QFilter elePayQFilter = new QFilter("id","!=",electBill.getLong("id"));
            elePayQFilter.and("billno","=",electBill.getString("billno"));
            elePayQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            if (electBill.getBoolean("grdbag")) {
                elePayQFilter.and(new QFilter("notestatus","=", EleDraftNoteStatusEnum.CS02.getValue()));
                elePayQFilter.and(new QFilter("cirstatus","=", EleDraftCirStatusEnum.TF0302.getValue()));
            } else {
                elePayQFilter.and(new QFilter("ticketstatus","=", EleDraftBillStatusEnum.INVOICE.getValue()));
            }
            elePayQFilter.and(new QFilter("rptype","=", ReceivePayTypeEnum.PAYBILL.getValue()));

            DynamicObjectCollection electPayBills = QueryServiceHelper.query("cdm_electronic_pay_deal", "id",
                    new QFilter[] {elePayQFilter});
            logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteId = {}, eleRecQFilter = {}, electPayBills.size= {}",
                    electBill.getString("id"), elePayQFilter.toString(), electPayBills.size());
            // 只有查询为1笔的情况下,更新状态，并调用收票登记入库接口
            if (electPayBills.size() == 1) {
                long existElectPayId = electPayBills.get(0).getLong("id");
                logger.info(String.format("内部调票提示收票待签收更新操作结果，查询同票号id = %s", existElectPayId));

                DynamicObject[] existElectPayBills = BusinessDataServiceHelper.load(new Object[] {existElectPayId},
                        EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
                // This returns whatever the endorsement step above already decided.
                if (existElectPayBills.length == 0) {
                    return isFromAlloc;
                }
                // Each loaded record is marked signed, with the status fields chosen by its own
                // grdbag flag, and takes the current record's bank status. All are saved together
                // before storage.
                for (DynamicObject existElectBill : existElectPayBills) {
                    if (existElectBill.getBoolean("grdbag")) {
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.INVOICESIGNED.getValue());
                    }

                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                }
                SaveServiceHelper.save(existElectPayBills);

                // 调用提示收票入库
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口id = %s", existElectPayId));
                // Payable storage runs for the single matched id, and only its first result is
                // logged.
                List<StorageResult> results = PayEleBillStorageService.storage(Collections.singletonList(existElectPayId), true);
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", results.size() > 0 ? results.get(0).getBillId()+"_"+results.get(0).getErrMsg(): ""));
            }
        }
        // This is false unless the endorsement branch matched an allocation-sourced trade bill
        // entry.
        return isFromAlloc;
    }
}
