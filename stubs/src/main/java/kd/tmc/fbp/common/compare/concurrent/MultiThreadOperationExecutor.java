package kd.tmc.fbp.common.compare.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * 资金框架替身：分批多线程执行。数据按每批 batchSize 条切分，各批在线程池里并行执行任务，
 * 等全部完成后按批次顺序拼接结果（某批返回 null 时跳过）；任务抛出的异常原样抛出。
 */
public class MultiThreadOperationExecutor {
    private static final int MAX_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final AtomicInteger SEQ = new AtomicInteger();

    public <T, R> List<R> doBatchOperation(List<T> data, int batchSize, Function<List<T>, ? extends List<R>> task) {
        List<R> results = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return results;
        }
        int size = Math.max(1, batchSize);
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < data.size(); i += size) {
            batches.add(new ArrayList<>(data.subList(i, Math.min(i + size, data.size()))));
        }
        if (batches.size() == 1) {
            addAll(results, task.apply(batches.get(0)));
            return results;
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(batches.size(), MAX_THREADS), r -> {
            Thread t = new Thread(r, "tmc-batch-" + SEQ.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        try {
            List<Future<? extends List<R>>> futures = new ArrayList<>();
            for (List<T> batch : batches) {
                futures.add(pool.submit(() -> task.apply(batch)));
            }
            for (Future<? extends List<R>> future : futures) {
                addAll(results, future.get());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("分批执行被中断", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } finally {
            pool.shutdownNow();
        }
        return results;
    }

    private static <R> void addAll(List<R> results, List<? extends R> part) {
        if (part != null) {
            results.addAll(part);
        }
    }
}
