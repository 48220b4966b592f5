/*
 * Runs one page range of an electronic draft query on a pool thread. It builds a ticket-info
 * service from its query info and an executor from the factories, then executes the service
 * repeatedly while the page number is not past the end page. Each call's notes are appended to a
 * list shared with the other tasks of the batch. The latch counts down in finally, so the waiting
 * helper is released even if a call throws.
 */
package kd.tmc.cdm.business.service;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.EBServiceExecutorFactory;
import kd.tmc.cdm.business.ebservice.EBServiceFactory;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

/**
 * 按分页范围获取在手票据的线程任务，结束时倒计数器减一
 */
public class QueryHoldScheduleTask implements Callable {
    private static final Log logger = LogFactory.getLog(QueryHoldScheduleTask.class);
    private final CountDownLatch latch;
    private final EleDraftBillQueryInfo eleDraftBillQueryInfo;

    /**
     * This list is shared by all tasks of one batch; writes lock on the list itself.
     */
    private final List<NoteResult> resultList;

    public QueryHoldScheduleTask(EleDraftBillQueryInfo eleDraftBillQueryInfo, List<NoteResult> resultList, CountDownLatch latch) {
        this.latch = latch;
        this.eleDraftBillQueryInfo = eleDraftBillQueryInfo;
        this.resultList = resultList;
    }

    @Override
    public Object call() {
        IEBService<List<NoteResult>> service;
        try {
            //根据电票传输方式获取相关服务
            service = EBServiceFactory.getTicketInfoService(this.eleDraftBillQueryInfo);
            //获取生命周期执行器
            IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
            //外部接口的调用
            logger.info(Thread.currentThread().getName() + "\uff0c\u5f00\u59cb\u6267\u884c\uff0c\u5f00\u59cb\u548c\u7ed3\u675f\u9875\u6570\u4e3a\uff1a" + eleDraftBillQueryInfo.getPageNum() + "_" +eleDraftBillQueryInfo.getEndPage() );
            // Nothing in this loop changes the page number, so it ends only once the executed
            // service moves pageNum past endPage. A range whose start already exceeds its end
            // makes no call.
            while (eleDraftBillQueryInfo.getPageNum() <= eleDraftBillQueryInfo.getEndPage() ) {
                List list = executor.execute(service);
                synchronized (resultList) {
                    resultList.addAll(list);
                }
            }
            logger.info(Thread.currentThread().getName() + "\uff0c\u7ed3\u675f\u6267\u884c\uff0c\u7ed3\u675f\u9875\u6570\u4e3a\uff1a" + eleDraftBillQueryInfo.getPageNum() );
        } finally {
            latch.countDown();
        }
        // Nothing is returned through the Future; results reach the caller only through
        // resultList.
        return null;
    }
}
