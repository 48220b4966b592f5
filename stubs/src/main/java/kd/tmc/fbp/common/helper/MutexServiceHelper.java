package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 资金框架替身：互斥锁（按 数据id + 实体/命名空间 + 操作 加锁）。进程内的线程安全锁表：
 * 同一把锁在释放或过期之前不能再次申请到（同一线程也不行）；只有持有锁的线程能释放，过期的锁谁都可以清掉。
 * 带过期时间的申请默认 10 分钟过期（系统属性 tmc.mutex.timeout，单位秒），不带的直到释放。
 */
public class MutexServiceHelper {
    private static final long DEFAULT_TIMEOUT_MILLIS = Long.getLong("tmc.mutex.timeout", 600L) * 1000L;

    /** 锁表：锁键 → 锁 */
    private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

    private static final class Lock {
        final long ownerThreadId;
        final long expireAt;

        Lock(long ownerThreadId, long expireAt) {
            this.ownerThreadId = ownerThreadId;
            this.expireAt = expireAt;
        }

        boolean expired(long now) {
            return now >= expireAt;
        }
    }

    /** 申请一把锁（不过期，直到释放），成功为 true。 */
    public static boolean request(String id, String entityKey, String opKey) {
        return acquire(key(id, entityKey, opKey), Long.MAX_VALUE);
    }

    /** 释放一把锁，本线程持有（或已过期）并已释放时为 true。 */
    public static boolean release(String id, String entityKey, String opKey) {
        return release(key(id, entityKey, opKey));
    }

    /** 逐个申请带过期时间的锁：id → 是否申请到。 */
    public static Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entityKey, String opKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (ids == null) {
            return result;
        }
        for (String id : ids) {
            if (!result.containsKey(id)) {
                long now = System.currentTimeMillis();
                long expireAt = DEFAULT_TIMEOUT_MILLIS > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + DEFAULT_TIMEOUT_MILLIS;
                result.put(id, acquire(key(id, entityKey, opKey), expireAt));
            }
        }
        return result;
    }

    /** 逐个释放：id → 是否释放了本线程持有的锁。 */
    public static Map<String, Boolean> batchRelease(List<String> ids, String entityKey, String opKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (ids == null) {
            return result;
        }
        for (String id : ids) {
            result.put(id, release(key(id, entityKey, opKey)));
        }
        return result;
    }

    /** 申请到锁的 id 列表；没申请到的每个 id 向 errors 追加一条错误（pkValue 为该 id）。 */
    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors, Map<String, Boolean> requestResult) {
        List<String> locked = new ArrayList<>();
        if (ids == null) {
            return locked;
        }
        for (String id : ids) {
            if (requestResult != null && Boolean.TRUE.equals(requestResult.get(id))) {
                locked.add(id);
            } else if (errors != null) {
                errors.add(new OperateErrorInfo(id, ResManager.loadKDString("数据 %s 正被其他操作锁定，请稍后再试。",
                        "MutexServiceHelper_0", "tmc-fbp-common", id), ErrorLevel.Error));
            }
        }
        return locked;
    }

    private static String key(String id, String entityKey, String opKey) {
        return entityKey + "|" + opKey + "|" + id;
    }

    private static boolean acquire(String key, long expireAt) {
        long thread = Thread.currentThread().getId();
        long now = System.currentTimeMillis();
        boolean[] acquired = {false};
        LOCKS.compute(key, (k, old) -> {
            if (old == null || old.expired(now)) {
                acquired[0] = true;
                return new Lock(thread, expireAt);
            }
            return old;
        });
        return acquired[0];
    }

    private static boolean release(String key) {
        long thread = Thread.currentThread().getId();
        long now = System.currentTimeMillis();
        boolean[] released = {false};
        LOCKS.computeIfPresent(key, (k, old) -> {
            if (old.ownerThreadId == thread || old.expired(now)) {
                released[0] = true;
                return null;
            }
            return old;
        });
        return released[0];
    }
}
