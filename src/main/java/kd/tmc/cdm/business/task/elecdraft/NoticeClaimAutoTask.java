/*
 * Scheduled task that starts claim notifications for electronic draft sign records that have no
 * trade type and no ebstatus and whose query category is the reply value. Records that already
 * have a signnoticebill are only reported. Each remaining record is matched to a notice claim
 * rule. When the rule's handling scheme is noticeclaim, the rule's tag and name are written to a
 * shared app cache keyed by the record id. The pushclaimcenterbill operation then runs for that
 * record alone. A summary of counts and per-record failure messages is logged at the end.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.helper.ElectRecClaimRuleHelper;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 电票列表自动签收任务
 */
public class NoticeClaimAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(NoticeClaimAutoTask.class);
    /**
     * App cache opened with the keys "cas", "intelrec" and "claim". Entries are keyed by the
     * record id string for the tag, and by the id plus "rulesname" for the rule name.
     */
    private static IAppCache cache;
    static {
        cache = TmcAppCache.get("cas","intelrec","claim");
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("电票自动通知签收任务开始");
        List<QFilter> qFilterList = new ArrayList<>(4);
        // tradetype and ebstatus must each be NULL or a single space.
        qFilterList.add(new QFilter("tradetype", "is null", null).or(new QFilter("tradetype", "=", " ")));
        qFilterList.add(new QFilter("ebstatus", "is null", null).or(new QFilter("ebstatus", "=", " ")));
        qFilterList.add(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.REPLY.getValue()));

        DynamicObjectCollection signBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id,signnoticebill,billno", qFilterList.toArray(new QFilter[0]));
        logger.info("电票自动通知签收任务执行数据signBills.length={}", signBills.size());
        if (signBills.size() > 0) {
            Set<Long> idSet =  signBills.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
            logger.info("电票自动通知签收任务执行id={}", idSet);
            // The id set is used only for logging; noticeClaim works on the full query rows.
            noticeClaim(signBills);
            logger.info("电票自动通知签收任务结束");
        }
    }
    /**
     * 通知认领校验
     */
    private void noticeClaim(DynamicObjectCollection electRecBills) {
        List<DynamicObject> notifiedList = new ArrayList<>(10);
        List<DynamicObject> unNotifiedList = new ArrayList<>(10);
        for (DynamicObject electRecBill : electRecBills) {
            // A non-empty signnoticebill means a notification was already started, so the record
            // is not notified again.
            if (StringUtils.isEmpty(electRecBill.getString("signnoticebill"))) {
                unNotifiedList.add(electRecBill);
                continue;
            }
            notifiedList.add(electRecBill);
        }

        int failure = 0;
        StringBuilder recPayRuleFailMessage = new StringBuilder();
        // 发起通知认领
        for (DynamicObject unNotified : unNotifiedList) {
            // A null rule means the record's organisation has no matching rule. It is counted as a
            // failure and no notification is attempted.
            DynamicObject ruleResult = ElectRecClaimRuleHelper.getClaimInfoByNoticeRule(unNotified.getLong("id"), "noticeclaim");
            if(ruleResult == null) {
                failure++;
                recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：未找到对应资金组织的收付入账规则，请配置后重试。\r\n", "NoticeClaimAutoTask_0",
                        "tmc-cdm-business", new Object[0]), unNotified.get("billno")));
                continue;
            }

            // A missing tag becomes "", and an empty tag is never cached.
            String tag = ruleResult.get("e_savenotifi_TAG") == null ? "" : ruleResult.getString("e_savenotifi_TAG");
            if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) &&
                    !StringUtils.isEmpty(tag)) {
                String idStr = String.valueOf(unNotified.getLong("id"));
                // Cache entries are written before the push runs and stay in place even if the
                // push below fails.
                cache.put(idStr, tag);
            }
            if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) &&
                    !StringUtils.isEmpty(ruleResult.getString("e_rulesname"))) {
                cache.put(unNotified.getLong("id") + "rulesname", ruleResult.get("e_rulesname"));
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");

            // The push runs once per record and does not throw, so one failure does not stop the
            // loop. A failure adds to the failure count and the message.
            OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushclaimcenterbill", "cdm_electronic_sign_deal",
                    new Object[] {unNotified.getLong("id")}, option);
            if(!operationResult.isSuccess()) {
                failure++;
                recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n", "NoticeClaimAutoTask_1", "tmc-cdm-business", new Object[0]),
                        unNotified.get("billno")));
            }
        }

        // The plain success line is logged only when nothing was already notified and no failure
        // message was built.
        if (notifiedList.isEmpty() && StringUtils.isEmpty(recPayRuleFailMessage.toString())) {
            logger.info(ResManager.loadKDString("操作成功", "EleDraftRecClaimList_5", "tmc-cdm-business", new Object[0]));
        } else {
            notifiedList.forEach(detail ->
                    recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "NoticeClaimAutoTask_2", "tmc-cdm-business", new Object[0]), detail.get("billno"))));
            // The notified count is unNotified minus failures. For example, 5 records with 2
            // already notified and 1 of the other 3 failing log as 5 total, 2 notified and 2 not
            // needing notice.
            logger.info(String.format(ResManager.loadKDString("共%1$s条记录，已通知认领%2$s条，无需通知%3$s条", "NoticeClaimAutoTask_3", "tmc-cdm-business", new Object[0]),
                    electRecBills.size(), unNotifiedList.size() - failure, notifiedList.size()),
                    recPayRuleFailMessage.toString(), MessageTypes.Default);
        }
    }
}
