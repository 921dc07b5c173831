// Stand-in for the HR base module's application cache (kd.hr.hbp): entries of an app are records of
// hbp_appcache in the store (app, key, value as JSON text), as a shared cache keeps them serialised.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class HRAppCache {

    private static final String ENTITY = "hbp_appcache";

    private final String appId;

    private HRAppCache(String appId) {
        this.appId = appId;
    }

    public static HRAppCache get(String appId) {
        return new HRAppCache(appId);
    }

    /** The value of the key, or null when the cache holds none. */
    public <T> T get(String key, Class<T> type) {
        return DataStore.query(ENTITY, filter(key)).stream().findFirst()
                .map(entry -> JSON.parseObject(entry.getString("value"), type)).orElse(null);
    }

    public void remove(String key) {
        DataStore.query(ENTITY, filter(key)).forEach(entry -> DataStore.delete(ENTITY, entry.getLong("id")));
    }

    private QFilter[] filter(String key) {
        return new QFilter("app", "=", appId).and("key", "=", key).toArray();
    }
}
