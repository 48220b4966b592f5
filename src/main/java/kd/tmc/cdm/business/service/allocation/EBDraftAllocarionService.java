/*
 * Before a pay bill uses pooled receivable drafts, moves each draft held by another organization
 * to the paying organization. It loads the drafts and gives those not in a pool, or already held
 * by the pay org, an immediate success result. The rest are grouped by pool, and each group goes
 * into one pool-allocation bill, which is saved, submitted and audited in turn. Every draft in a
 * group shares its group's outcome. Overall success is true only when every result is SUCCESS, and
 * the result list is returned mutable.
 */
package kd.tmc.cdm.business.service.allocation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 电子票据分摊（自动调度）：付款单使用的池内票据由持票组织持有时，
 * 按票据池生成票据池调度单并自动提交、审核，将票据调度到付款组织
 */
public class EBDraftAllocarionService {

    private static final Log logger = LogFactory.getLog(EBDraftAllocarionService.class);
    /**
     * A single stateless instance serves all callers; the class has no instance fields.
     */
    private static final EBDraftAllocarionService INSTANCE = new EBDraftAllocarionService();
    private static final String ALLOCATION = "cdm_draftallocation";

    private EBDraftAllocarionService() {
    }

    public static EBDraftAllocarionService getInstance() {
        return INSTANCE;
    }

    /**
     * @param casPayBill 付款单
     * @param draftIds 已加锁的应收票据id
     * @return 是否全部成功及各票据的处理结果（结果列表可追加）
     */
    public Pair<Boolean, List<NoteResult>> autoService(DynamicObject casPayBill, List<Long> draftIds) {
        // Results are added in processing order: drafts needing no allocation first, then each
        // pool group in turn, so the order may differ from draftIds.
        List<NoteResult> results = new ArrayList<>(draftIds.size());
        DynamicObject payOrg = casPayBill.getDynamicObject("org");
        Object payOrgId = payOrg == null ? null : payOrg.getPkValue();
        // Drafts are loaded as receivable bills; the result array order follows the load, not the
        // input list.
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        // 在池且持票组织不是付款组织的票据，按票据池分组调度
        Map<Object, List<DynamicObject>> poolDrafts = new LinkedHashMap<>(4);
        for (DynamicObject draft : drafts) {
            DynamicObject billPool = draft.getDynamicObject("billpool");
            // Three cases skip allocation and succeed directly: the draft is not in a pool, the
            // pay bill has no organization, or the draft's holding company already is the pay
            // organization.
            if (billPool == null || payOrgId == null || Objects.equals(draft.getDynamicObject("company").getPkValue(), payOrgId)) {
                results.add(noteResult(draft, null));
                continue;
            }
            // The insertion-ordered map keeps pools in first-seen order, and one allocation bill
            // is made per pool.
            poolDrafts.computeIfAbsent(billPool.getPkValue(), k -> new ArrayList<>(8)).add(draft);
        }
        for (List<DynamicObject> group : poolDrafts.values()) {
            // A single error text, or null, applies to every draft in the group, so one bad draft
            // fails all drafts of its pool.
            String errMsg = allocate(casPayBill, payOrg, group);
            for (DynamicObject draft : group) {
                results.add(noteResult(draft, errMsg));
            }
        }
        // allMatch on an empty list is true, so an empty draftIds gives success with no results.
        boolean success = results.stream().allMatch(r -> EBResultStatusCode.SUCCESS == r.getStatusCode());
        logger.info("EBDraftAllocarionService autoService payBill:" + casPayBill.getPkValue() + ",success:" + success);
        return Pair.of(success, results);
    }

    /**
     * 生成一张票据池调度单并保存、提交、审核，成功返回null，失败返回错误信息
     */
    private String allocate(DynamicObject casPayBill, DynamicObject payOrg, List<DynamicObject> drafts) {
        // Every draft in the group shares this pool, since grouping was by pool id, so the first
        // one stands for all.
        DynamicObject billPool = drafts.get(0).getDynamicObject("billpool");
        DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject(ALLOCATION);
        allocBill.set("company", billPool.getDynamicObject("company"));
        allocBill.set("billpool", billPool);
        allocBill.set("dispatchrule", billPool.getString("dispatchrule"));
        allocBill.set("biztype", "allocate");
        allocBill.set("incompany", payOrg);
        allocBill.set("bizdate", new Date());
        allocBill.set("sourcebillid", casPayBill.getPkValue());
        // Created in status "A"; the submit and audit steps below then advance it.
        allocBill.set("billstatus", "A");
        DynamicObjectCollection entries = allocBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject draft : drafts) {
            DynamicObject entry = entries.addNew();
            entry.set("e_draftbill", draft.getPkValue());
            BigDecimal amount = draft.getBigDecimal("availableamount");
            // Allocates the draft's available amount, falling back to the face amount when
            // available is null. For example, available 300 on a 1000 draft allocates 300.
            entry.set("e_subbillamt", amount == null ? draft.getBigDecimal("amount") : amount);
        }
        OperateOption option = OperateOption.create();
        // This flag is passed to every step below through the same option object.
        option.setVariableValue("autoallocation", "true");
        // Save, then submit, then audit, each running on the success ids of the previous step. The
        // loop stops at the first failing step, so a failed save leaves no submit or audit
        // attempt, and result holds that step's errors.
        OperationResult result = TmcOperateServiceHelper.executeOperate("save", ALLOCATION, new DynamicObject[]{allocBill}, option);
        for (String opKey : new String[]{"submit", "audit"}) {
            if (!result.isSuccess()) {
                break;
            }
            result = TmcOperateServiceHelper.executeOperate(opKey, ALLOCATION, result.getSuccessPkIds().toArray(), option);
        }
        if (result.isSuccess()) {
            return null;
        }
        String errMsg = TmcOperateServiceHelper.decodeErrorMsg(result);
        logger.error("EBDraftAllocarionService allocate is error:" + errMsg);
        // The decoded platform error is wrapped in a localized prefix and becomes the error
        // message of each draft in the group.
        return ResManager.loadKDString("票据池调度失败：%s", "EBDraftAllocarionService_0", "tmc-cdm-business", errMsg);
    }

    /**
     * A null message means success; any non-null message, even an empty one, marks the draft as an
     * error.
     */
    private static NoteResult noteResult(DynamicObject draft, String errMsg) {
        NoteResult result = new NoteResult();
        result.setBillId(draft.getLong("id"));
        result.setStatusCode(errMsg == null ? EBResultStatusCode.SUCCESS : EBResultStatusCode.ERROR);
        if (errMsg != null) {
            result.setErrMsg(errMsg);
        }
        return result;
    }
}
