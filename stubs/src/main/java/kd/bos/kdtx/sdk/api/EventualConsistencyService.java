package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/** 平台替身：最终一致性（分布式事务）服务；替身在调用方线程里直接执行。 */
public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object param, Object context) throws Exception;
}
