// Stand-in for the HR base module's application cache (kd.hr.hbp): the host's application cache (AppCache),
// its values kept as JSON text, as a shared cache keeps them serialised.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class HRAppCache {

    private final IAppCache cache;

    private HRAppCache(String appId) {
        this.cache = AppCache.get(appId);
    }

    public static HRAppCache get(String appId) {
        return new HRAppCache(appId);
    }

    /** The value of the key, or null when the cache holds none. */
    public <T> T get(String key, Class<T> type) {
        Object value = cache.get(key, Object.class);
        return value == null ? null : JSON.parseObject(String.valueOf(value), type);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
