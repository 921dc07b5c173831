// Stand-in for the HR base module's entity service (kd.hr.hbp): queries and saves of one entity over the
// host stand-in's store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Records hold every field, so a caller may read more than it selects. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entityName, filters);
        return found.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }
}
