package kd.bos.entity.cache;

/** 平台替身：应用缓存。 */
public interface IAppCache {
    void put(String key, Object value);
}
