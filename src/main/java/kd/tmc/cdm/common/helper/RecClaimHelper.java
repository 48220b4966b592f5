/*
 * Sends one message-center message per draft id in the map. For each draft it builds a receivers
 * map from four fixed receiver-type keys, drops null ids, and reads the bill number and amount
 * from cdm_electronic_sign_deal for the message text. The current user is the sender. A failed
 * send is logged, and the remaining drafts are still processed.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收票认领助手：向认领通知的接收人（用户组、组织、角色、用户）发送消息中心消息
 */
public class RecClaimHelper {

    private static final Log logger = LogFactory.getLog(RecClaimHelper.class);

    /** 接收人类型 */
    private static final String[] RECEIVER_TYPES = {"usergroupids", "orgids", "roleids", "userids"};

    /**
     * 按电票发送认领通知消息
     *
     * @param claimTypeMap 电票id → 接收人类型 → 接收人id
     * @param type         消息类型，notice 为认领通知
     */
    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String type) {
        if (EmptyUtil.isEmpty(claimTypeMap)) {
            return;
        }
        String title = ResManager.loadKDString("票据认领通知", "RecClaimHelper_0", "tmc-cdm-common");
        for (Map.Entry<Object, Map<String, List<Object>>> claim : claimTypeMap.entrySet()) {
            Map<String, List<Object>> receivers = new HashMap<>(4);
            for (String receiverType : RECEIVER_TYPES) {
                // A null inner map is tolerated and treated as having no receivers.
                List<Object> ids = claim.getValue() == null ? null : claim.getValue().get(receiverType);
                if (EmptyUtil.isNoEmpty(ids)) {
                    // The list is copied so that removing nulls does not change the caller's list.
                    List<Object> nonNullIds = new ArrayList<>(ids);
                    nonNullIds.removeIf(Objects::isNull);
                    receivers.put(receiverType, nonNullIds);
                }
            }
            // A draft is skipped only when none of the four keys holds a non-empty list.
            if (receivers.isEmpty()) {
                logger.info("sendClaimNoticeMessage no receiver:" + claim.getKey());
                continue;
            }
            DynamicObject eleDraft = QueryServiceHelper.queryOne("cdm_electronic_sign_deal", "id,billno,amount",
                    new QFilter[]{new QFilter("id", "=", claim.getKey())});
            // If the draft is not found, the map key stands in as the bill number and the amount
            // is left blank.
            String billNo = eleDraft == null ? String.valueOf(claim.getKey()) : eleDraft.getString("billno");
            String amount = eleDraft == null ? "" : eleDraft.getBigDecimal("amount").toPlainString();
            Map<String, Object> message = new HashMap<>(8);
            message.put("type", type);
            message.put("title", title);
            // %1$s is replaced by the bill number and %2$s by the amount.
            message.put("content", ResManager.loadKDString("票据 %1$s（金额 %2$s）待签收，请及时认领。", "RecClaimHelper_1", "tmc-cdm-common", billNo, amount));
            message.put("entitynumber", "cdm_electronic_sign_deal");
            message.put("bizdataid", claim.getKey());
            message.put("senderid", RequestContext.get().getCurrUserId());
            message.put("receivers", receivers);
            // Catching the error here keeps one failed send from stopping the loop.
            try {
                DispatchServiceHelper.invokeBizService("bos", "wf", "MessageCenterService", "sendMessage", message);
                logger.info("sendClaimNoticeMessage billno:" + billNo + ",receivers:" + receivers);
            } catch (RuntimeException e) {
                logger.error("sendClaimNoticeMessage error,billno:" + billNo, e);
            }
        }
    }
}
