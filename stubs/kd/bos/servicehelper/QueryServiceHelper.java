// Stand-in for the host platform's query service (kd.bos): rows of the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** Rows hold every field of the record, so a caller may read more than it selects. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        rows.addAll(DataStore.query(entityName, filters));
        return rows;
    }
}
