/*
 * Submits draft allocation bills: when the operation is not an automatic allocation it batch-locks
 * the drafts on each bill and records each draft's lock log id on its entry row. Before that, for
 * every bill with entry rows, it reloads the drafts' bill types and, if any draft is electronic,
 * fills the incoming and pool-creation accounts from the electronic direct-connection settings.
 * fillDraftBillsType must run before backFillAccountIfElectric, because the bill medium it checks
 * is only loaded by that step.
 */
package kd.tmc.cdm.business.opservice.allocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DispatchRuleEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Submit operation service for draft allocation bills; both the locking pass and the account
 * back-fill work on the bills passed to process.
 */
public class DraftAllocationSubmitService extends AbstractTmcBizOppService{

    /**
     * Fields loaded for each bill so that process and its helpers can read entry rows, draft
     * bills, accounts, the source bill id and the bill type.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("e_draftbill");
        selector.add("inaccount");
        selector.add("createpoolaccount");
        selector.add("sourcebillid");
        selector.add("entryentity");
        selector.add("e_subbillamt");
        selector.add("draftbilllogid");
        selector.add("billno");
        selector.add("biztype");
        return selector;
    }

    /**
     * Locks the drafts, then writes each draft's lock log id onto its entry row.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        String autoAllocationStr = (String) this.getOperationVariable().get("autoallocation");
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
        // a missing variable means manual allocation and the drafts are locked.
        boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
        List<LockResult> lockResultList = new ArrayList<>(8);
        //批量加锁&检查
        if (!autoAllocation) {
            // Lock requests are built from all bills at once and locked in one call; the results
            // go to checkHasFail before any entity is changed.
            List<DraftLockInfo> releaseInfoList = LockDraftHelper.getAllocateLockAndReleaseInfo(dynamicObjects);
            lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
            LockDraftHelper.checkHasFail(lockResultList);
        }
        //加锁成功后，更新实体解锁信息
        Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));


        for (DynamicObject draftAllocation : dynamicObjects) {
            // 更新实体解锁信息：
            long payBillId = draftAllocation.getLong("id");
            DynamicObjectCollection rows = draftAllocation.getDynamicObjectCollection("entryentity");
            // Bills without entry rows get neither type loading nor account back-fill.
            if (CollectionUtils.isEmpty(rows)) {
                continue;
            }

            // Must run first: it replaces each draft's bill type with a loaded object that carries
            // billmedium, which backFillAccountIfElectric reads next.
            fillDraftBillsType(rows);
            backFillAccountIfElectric(draftAllocation, rows);
            for (DynamicObject entry : rows) {
                Long draftBillId = entry.getDynamicObject("e_draftbill").getLong("id");
                // The lock result is looked up by the allocation bill's own id; rows of a bill
                // with no result are skipped.
                LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                if (!EmptyUtil.isNoEmpty(lockResult)) {
                    continue;
                }
                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                boolean success = lockResult.isSuccess();
                // Each draft has its own log id inside the bill's lock result; rows whose draft
                // has none are skipped.
                Long billLogId = billIdLogIdMap.get(draftBillId);
                if (!EmptyUtil.isNoEmpty(billLogId)) {
                    continue;
                }
                // A log id is stored only when the lock succeeded.
                if (success && EmptyUtil.isNoEmpty(billLogId)) {
                    entry.set("draftbilllogid", billLogId);
                }
            }


        }
    }

    /**
     * Scans the rows in order and back-fills accounts once, at the first draft whose bill medium
     * is electronic; drafts without a bill type are passed over.
     */
    private void backFillAccountIfElectric(DynamicObject draftAllocation, DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            DynamicObject draftBill = row.getDynamicObject("e_draftbill");
            DynamicObject draftBillType = draftBill.getDynamicObject("draftbilltype");
            if (!Objects.nonNull(draftBillType)) {
                continue;
            }
            String billMedium = draftBillType.getString("billmedium");
            if (Objects.equals(billMedium, BillMediumEnum.ELECTRIC.getValue())) {
                //对于多明细行的情况，只要有一个为电票都应该回填
                backFillAccount(draftAllocation, draftBill);
                // One electronic draft is enough, so later rows are not checked and the accounts
                // are not filled a second time.
                break;
            }
        }
    }


    /**
     * Sets inaccount and, for indirect dispatch, createpoolaccount from the direct-connection
     * settings; a missing account is an error unless the source bill id matches a cas_paybill
     * record.
     */
    private void backFillAccount(DynamicObject draftAllocation, DynamicObject draftBill) {

        //获取来源单据
        Long sourceBillId = draftAllocation.getLong("sourcebillid");
        boolean isFromCas = false;
        // With no source bill id, isFromCas stays false, so a missing account always throws.
        if (EmptyUtil.isNoEmpty(sourceBillId)) {
            DynamicObject casPayBillDy = QueryServiceHelper.queryOne("cas_paybill", "id", new QFilter[]{new QFilter("id", "=", sourceBillId)});
            if (EmptyUtil.isNoEmpty(casPayBillDy)) {
                isFromCas = true;
            }
        }
        // The account is looked up for the incoming company using the electronic draft found by
        // the caller.
        DynamicObject inAccount = getElectricDirectAccount(draftBill, draftAllocation.getDynamicObject("incompany"));
        if (Objects.isNull(inAccount)) {
            if (!isFromCas) {
                throw new KDBizException(ResManager.loadKDString("调度电子票据，必须在电票直连设置内维护调入资金组织账户。", "DraftAllocationSubmitService_0", "tmc-cdm-business"));
            }
        } else {
            draftAllocation.set("inaccount", inAccount);
        }


        // Only the indirect dispatch rule needs the account of the company that created the bill
        // pool.
        String dispatchRule = draftAllocation.getDynamicObject("billpool").getString("dispatchrule");
        if (Objects.equals(DispatchRuleEnum.INDIRECT.getValue(), dispatchRule)) {
            DynamicObject createPoolCompany = draftAllocation.getDynamicObject("billpool").getDynamicObject("company");
            DynamicObject createPoolAccount = getElectricDirectAccount(draftBill, createPoolCompany);
            if (Objects.isNull(createPoolAccount)) {
                if (!isFromCas) {
                    throw new KDBizException(ResManager.loadKDString("调度电子票据，必须在电票直连设置内维护票据池建池资金组织账户。", "DraftAllocationSubmitService_1", "tmc-cdm-business"));
                }

            } else {
                draftAllocation.set("createpoolaccount", createPoolAccount);
            }
        }
    }

    /**
     * Finds the default account of a direct-connection setting of the company whose bank has the
     * same bank category as the draft's bank account, else the first setting's default account;
     * null if the draft has no bank account or the company has no settings.
     */
    private DynamicObject getElectricDirectAccount(DynamicObject draftBill, DynamicObject company) {
        QFilter orgFilter = new QFilter("company", "=", company.getPkValue());
        DynamicObject bankAccount = draftBill.getDynamicObject("bankaccount");
        if (Objects.nonNull(bankAccount)) {
            DynamicObject bankAccountFromDB = QueryServiceHelper.queryOne("bd_accountbanks", "bank", new QFilter[]{new QFilter("id", "=", bankAccount.getLong("id"))});
            // The bank category is read from the opening bank of the draft's bank account.
            DynamicObject bankAccountOpenBank = QueryServiceHelper.queryOne("bd_finorginfo", "bank_cate", new QFilter[]{new QFilter("id", "=", bankAccountFromDB.getLong("bank"))});
            long bankCate = bankAccountOpenBank.getLong("bank_cate");
            DynamicObject[] electricDirects = BusinessDataServiceHelper.load("cdm_electicdirconset"
                    , "defaultaccount"
                    , orgFilter.toArray());
            // Example: draft bank category 5, settings with categories 3 and 5 gives the second
            // setting's default account; a category of 0 on either side never matches.
            for (DynamicObject electricDirect : electricDirects) {
               long bankAccountCateId = 0;
                if (bankCate != 0) {
                    bankAccountCateId = bankCate;
                }
                DynamicObject electricDirectOpenBank = electricDirect.getDynamicObject("defaultaccount.bank");

                if (Objects.nonNull(electricDirectOpenBank)) {
                    DynamicObject electricDirectOpenBankFromDB = QueryServiceHelper.queryOne("bd_finorginfo", "bank_cate", new QFilter[]{new QFilter("id", "=", electricDirectOpenBank.getLong("id"))});
                    long electricDirectBankCateId = electricDirectOpenBankFromDB == null ? 0 : electricDirectOpenBankFromDB.getLong("bank_cate");
                    if (bankAccountCateId != 0 && electricDirectBankCateId != 0 && electricDirectBankCateId == bankAccountCateId) {
                        return electricDirect.getDynamicObject("defaultaccount");
                    }
                }
            }
            // Fallback when no setting's bank category matches.
            return electricDirects.length > 0 ? electricDirects[0].getDynamicObject("defaultaccount") : null;
        }
        return null;
    }

    /**
     * Loads the types of all drafts in one query by id and swaps each loaded type into every draft
     * that refers to the same type id.
     */
    private void fillDraftBillsType(DynamicObjectCollection rows) {
        Object[] draftBillTypeIds = rows.stream()
                .map(d->d.getDynamicObject("e_draftbill"))
                .filter(t->t.getDynamicObject("draftbilltype") != null)
                .map(t->t.getDynamicObject("draftbilltype").getPkValue())
                .toArray();
        DynamicObject[] draftBillTypes = BusinessDataServiceHelper.load("cdm_billtype"
                , "billmedium"
                , new QFilter("id", "in", draftBillTypeIds).toArray());
        for (DynamicObject draftBillType : draftBillTypes) {
            for (DynamicObject row : rows) {
                DynamicObject draftBill = row.getDynamicObject("e_draftbill");
                // Matching is by primary key, so drafts that share a type all get the same loaded
                // object.
                if (Objects.equals(draftBillType.getPkValue(), draftBill.getDynamicObject("draftbilltype").getPkValue())) {
                    draftBill.set("draftbilltype",draftBillType);
                }
            }
        }
    }
}
