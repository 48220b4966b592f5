package kd.bos.kdtx.common.invoke;

/** 平台替身：分布式事务服务的应答。 */
public class DtxResponse {
}
