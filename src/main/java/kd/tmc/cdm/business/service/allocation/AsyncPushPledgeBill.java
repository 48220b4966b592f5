/*
 * A background task that pushes pledge bills from confirmed pledge trade bills. For each
 * trade-bill id it asks the business-flow tracker for existing gm_pledgebill targets and keeps
 * only the ids that have none. It then runs the "pushpledge" operation once over those ids on
 * cdm_drafttradebill. The outcome is only logged, and any exception is caught and logged, so the
 * caller never sees a failure.
 */
package kd.tmc.cdm.business.service.allocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 异步生成质押单：质押业务处理单确认完成后，按参数“自动生成质押单”下推担保质押单（gm_pledgebill）
 */
public class AsyncPushPledgeBill implements Runnable {

    private static final Log logger = LogFactory.getLog(AsyncPushPledgeBill.class);
    private static final String PUSHPLEDGE = "pushpledge";

    /** 质押业务处理单id */
    private final Object[] tradeBillPks;

    /**
     * The array is stored as given, not copied; changes made by the caller before run() executes
     * are seen by the task.
     */
    public AsyncPushPledgeBill(Object[] tradeBillPks) {
        this.tradeBillPks = tradeBillPks;
    }

    @Override
    public void run() {
        // Everything below sits inside one catch-all, so an error on any id ends the whole batch
        // with only a log entry.
        try {
            // 已生成质押单的业务处理单不重复下推
            List<Object> needPushIds = new ArrayList<>(tradeBillPks.length);
            for (Object pk : tradeBillPks) {
                // Each pk's string form is parsed as a Long. A non-numeric pk throws, and the
                // outer catch then skips all remaining ids.
                Map<String, HashSet<Long>> targetMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{Long.valueOf(pk.toString())});
                // Ids that already have a pledge bill are left out, so running the task twice does
                // not push duplicates.
                if (EmptyUtil.isEmpty(targetMap.get("gm_pledgebill"))) {
                    needPushIds.add(pk);
                }
            }
            logger.info("AsyncPushPledgeBill needPushIds:" + needPushIds);
            if (needPushIds.isEmpty()) {
                return;
            }
            // The without-throw variant returns failures in the result instead of throwing, which
            // the branch below logs.
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(PUSHPLEDGE, "cdm_drafttradebill",
                    needPushIds.toArray(), OperateOption.create());
            if (result.isSuccess()) {
                logger.info("AsyncPushPledgeBill is success:" + result.getSuccessPkIds());
            } else {
                logger.error("AsyncPushPledgeBill is error:" + TmcOperateServiceHelper.decodeErrorMsg(result));
            }
        } catch (Exception e) {
            logger.error("AsyncPushPledgeBill has exception:", e);
        }
    }
}
