// Stand-in for the org module's history service (kd.hr.haos): current org records read from the store.
package kd.hr.haos.business.service.adminorg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class AdminOrgHisServiceHelper {

    /** The current records of the entity whose key field is one of the ids, by that field. */
    public static Map<Long, DynamicObject> getEntityInfoByOrgId(List<Long> ids, String entity, String keyField) {
        Map<Long, DynamicObject> found = new HashMap<>();
        QFilter filter = new QFilter(keyField, "in", ids).and("iscurrentversion", "=", "1");
        DataStore.query(entity, filter.toArray()).forEach(record -> found.put(record.getLong(keyField), record));
        return found;
    }
}
