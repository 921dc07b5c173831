// Stand-in for the host platform's distributed lock (kd.bos): a held lock is a record of bos_dlock in the
// store, so every node (and an input's store) sees it.
package kd.bos.dlock;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class DLock {

    private static final String ENTITY = "bos_dlock";

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    /** Takes the lock unless it is held, without waiting. */
    public boolean tryLock() {
        synchronized (DLock.class) {
            if (!held().isEmpty()) {
                return false;
            }
            DynamicObject lock = new DynamicObject(new DynamicObjectType(ENTITY));
            lock.set("key", key);
            DataStore.save(ENTITY, lock);
            return true;
        }
    }

    public void unlock() {
        synchronized (DLock.class) {
            held().forEach(lock -> DataStore.delete(ENTITY, lock.getLong("id")));
        }
    }

    private List<DynamicObject> held() {
        return DataStore.query(ENTITY, new QFilter("key", "=", key).toArray());
    }
}
