// Stand-in for the host platform's application cache (kd.bos): entries are records of bos_appcache in the
// store (app, key, value), shared like the cache is.
package kd.bos.entity.cache;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class AppCache implements IAppCache {

    private static final String ENTITY = "bos_appcache";

    private final String app;

    private AppCache(String app) {
        this.app = app;
    }

    public static IAppCache get(String app) {
        return new AppCache(app);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        List<DynamicObject> found = find(key);
        return found.isEmpty() ? null : type.cast(found.get(0).get("value"));
    }

    @Override
    public void put(String key, Object value) {
        remove(key);
        DynamicObject entry = new DynamicObject(new DynamicObjectType(ENTITY));
        entry.set("app", app);
        entry.set("key", key);
        entry.set("value", value);
        DataStore.save(ENTITY, entry);
    }

    @Override
    public void remove(String key) {
        find(key).forEach(entry -> DataStore.delete(ENTITY, entry.getLong("id")));
    }

    private List<DynamicObject> find(String key) {
        return DataStore.query(ENTITY, new QFilter("app", "=", app).and("key", "=", key).toArray());
    }
}
