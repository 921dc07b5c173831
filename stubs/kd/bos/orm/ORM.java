// Stand-in for the host platform's ORM (kd.bos): ids handed out by the in-memory store.
package kd.bos.orm;

import kd.bos.host.DataStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.genId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.genId();
        }
        return ids;
    }
}
