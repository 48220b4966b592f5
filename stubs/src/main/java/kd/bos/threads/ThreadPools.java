package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** 平台替身：线程池。 */
public class ThreadPools {
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    /** 一次性任务在调用者的线程里跑完：替身只有一个数据库连接，另一线程的事务会与调用者的交错。 */
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    /**
     * coreSize is ignored; a name always gets back the first pool made for it.
     */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return POOLS.computeIfAbsent(name, k -> {
            ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, k);
                t.setDaemon(true);
                return t;
            });
            pool.allowCoreThreadTimeOut(true);
            return pool;
        });
    }
}
