package kd.tmc.cdm.business.lock;

import java.util.List;

import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;

/**
 * 票据占用服务：占用、释放、完成、换锁
 */
public interface IDraftLockService {

    /**
     * 按明细的操作类型占用、释放、完成票据额度，或按票据id锁定表头；每张占用方单据返回一个结果
     * @param infos 占用信息
     * @param strictMode 严格模式，true时出错抛出异常；false时忽略出错的单据
     */
    List<LockResult> lock(List<DraftLockInfo> infos, boolean strictMode);

    /**
     * 换锁：业务单（target）作废时，票据占用转回上游单据（source）
     * @param infos 换锁信息
     * @param strictMode 严格模式
     */
    List<LockResult> transfer(List<DraftLockInfo> infos, boolean strictMode);
}
