package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.IAppCache;

/** 资金框架替身：按 应用 + 区域 + 类型 命名的进程内应用缓存（同名取到同一个缓存）。 */
public class TmcAppCache {
    private static final Map<String, NamedCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId, String region, String type) {
        return CACHES.computeIfAbsent(appId + "/" + region + "/" + type, NamedCache::new);
    }

    /** 一个命名缓存：线程安全的键值表，null 值视为删除。 */
    static final class NamedCache implements IAppCache {
        private final String name;
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        NamedCache(String name) {
            this.name = name;
        }

        @Override
        public void put(String key, Object value) {
            if (key == null) {
                return;
            }
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            Object v = key == null ? null : values.get(key);
            return type.isInstance(v) ? (T) v : null;
        }

        public void remove(String key) {
            if (key != null) {
                values.remove(key);
            }
        }

        @Override
        public String toString() {
            return "IAppCache[" + name + "]" + values.keySet();
        }
    }
}
