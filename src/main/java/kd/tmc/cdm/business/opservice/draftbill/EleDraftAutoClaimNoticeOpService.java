/*
 * Routes pending electronic drafts to notice-based claiming after the operation has run; process
 * itself does nothing. afterProcess keeps only records without a sign notice bill and asks the
 * claim rule helper about each one. It sorts them by whether the rule's handling scheme is notice
 * claim with a non-empty notification tag. Matching records have their tag stored in a shared
 * application cache and are pushed to the claim center in one operation call. Those that also name
 * a rule get a notification message built from the tag. Push errors are only logged, and any other
 * exception is rethrown as a business exception.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.helper.ElectRecClaimRuleHelper;
import kd.tmc.cdm.common.helper.RecClaimHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @Description 待签收票据通知认领数据更新
 */
public class EleDraftAutoClaimNoticeOpService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(EleDraftAutoClaimNoticeOpService.class);

    /**
     * Static, so entries written here are visible to every instance; the keys are the bill id
     * string and the id followed by rulesname.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");

    @Override
    public List<String> getSelector() {
        // Adds the source id and sign notice bill fields to the parent's selection.
        List<String> selector = super.getSelector();
        selector.add("sourceid");
        selector.add("signnoticebill");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 规则通知认领的数据在afterProcess中处理
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("待签收票据通知认领数据更新操作结果开始...");
        try {
            List<DynamicObject> notifiedList = new ArrayList<>(18);
            List<DynamicObject> unNotifiedList = new ArrayList<>(16);
            List<DynamicObject> hasNoticeRuleList = new ArrayList<>(14);
            List<Long> noNoticeRuleList = new ArrayList<>(12);

            Map<String, String> hasNoticeRule = new HashMap<>();

            // 遍历电票数据，按是否已有签收通知单分组
            for (DynamicObject electRecBill : dataEntities) {
                // An empty sign notice bill puts a record in the unnotified group, and only that
                // group is evaluated below.
                if (StringUtils.isEmpty(electRecBill.getString("signnoticebill"))) {
                    unNotifiedList.add(electRecBill);
                } else {
                    notifiedList.add(electRecBill);
                }
            }
            // 根据智能认领规则判断是否启用通知认领，否就停留在待处理
            for (DynamicObject unNotified : unNotifiedList) {
                //调用规则引擎获取对应分配结果
                DynamicObject ruleResult = ElectRecClaimRuleHelper.getClaimInfoByNoticeRule(unNotified.getLong("id"), "noticeclaim");
                // With no rule result, the record stays pending and is only logged by id.
                if (ruleResult == null) {
                    noNoticeRuleList.add(unNotified.getLong("id"));
                    continue;
                }

                // A missing tag is treated as empty, so the checks below need no null test.
                String tag = ruleResult.get("e_savenotifi_TAG") == null ? "" : ruleResult.getString("e_savenotifi_TAG");
                // 存在签收通知认领-适用-启用-通知配置
                if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) && !StringUtils.isEmpty(tag)) {
                    // Notice claim with a tag: the record is queued for the push and its tag is
                    // cached under its id, for example the key 1001.
                    String idStr = unNotified.getPkValue().toString();
                    hasNoticeRuleList.add(unNotified);
                    cache.put(idStr, tag);
                } else {
                    noNoticeRuleList.add(unNotified.getLong("id"));
                }
                // 规则认领，自动认领无法完成，可通知人工处理
                if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) && !StringUtils.isEmpty(ruleResult.getString("e_rulesname"))) {
                    // Independently of the branch above, a notice-claim result that names a rule
                    // caches that name under the id plus rulesname, for example 1001rulesname. A
                    // message is queued only when a tag also exists, so a notice claim with a rule
                    // name but no tag caches the name yet lists the record as having no notice
                    // rule.
                    cache.put(unNotified.getPkValue().toString() + "rulesname", ruleResult.get("e_rulesname"));
                    if (!StringUtils.isEmpty(tag)) {
                        hasNoticeRule.put(unNotified.getPkValue().toString(), tag);
                    }
                }
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            Object[] hasNoticeRuleIds = hasNoticeRuleList.stream().map(DataEntityBase::getPkValue).toArray();
            // The push runs even when no ids qualified, and it does not throw, so its errors are
            // logged with their ids instead of ending the method.
            OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushclaimcenterbill", "cdm_electronic_sign_deal", hasNoticeRuleIds, option);
            if (!operationResult.isSuccess()) {
                for (IOperateInfo iOperateInfo : operationResult.getAllErrorOrValidateInfo()) {
                    logger.info("EleDraftAutoClaimNoticeOpService.afterProcess pushclaimcenterbill operationResult id = {} ,message = {}", iOperateInfo.getPkValue(), iOperateInfo.getMessage());
                }
            }
            if (noNoticeRuleList.size() > 0) {
                logger.info("EleDraftAutoClaimNoticeOpService.afterProcess noNoticeRuleList id = {}", noNoticeRuleList.toString());
            }
            noticeMessage(hasNoticeRule);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("待签收票据通知认领数据更新操作结果调度任务异常%s",
                    "EleDraftBillClaimNoticeTask_0", "tmc-cdm-business", new Object[0]), e.getMessage()));

        }
    }

    /**
     * 签收通知认领-分配结果——通知处理方式——通知消息推送
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        // Each tag is parsed as JSON, and its four recipient lists are copied into a map keyed by
        // bill id; a key missing from the JSON leaves a null list. All entries are then sent in
        // one call with the notice type.
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(ruleNotice.size());
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            Map<String, Object> map = SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            Map<String, List<Object>> typeValue = new HashMap<>();
            typeValue.put("usergroupids", (List<Object>) map.get("usergroupids"));
            typeValue.put("orgids", (List<Object>) map.get("orgids"));
            typeValue.put("roleids", (List<Object>) map.get("roleids"));
            typeValue.put("userids", (List<Object>) map.get("userids"));
            claimTypeMap.put(rule.getKey(), typeValue);
        }

        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }

}
