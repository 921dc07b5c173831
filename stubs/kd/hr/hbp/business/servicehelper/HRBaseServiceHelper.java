// Stand-in for the HR base module's entity service (kd.hr.hbp): queries and saves of one entity over the
// host stand-in's store.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** Records hold every field, so a caller may read more than it selects. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entityName, filters);
        return found.toArray(new DynamicObject[0]);
    }

    /** The order is one field, ascending ("level asc"). */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        String field = orderBy.trim().split("\\s+")[0];
        return DataStore.query(entityName, filters).stream().sorted(Comparator.comparingLong(dy -> dy.getLong(field)))
                .toArray(DynamicObject[]::new);
    }

    /**
     * selectFields is ignored here as well, so the record holds every field and the first match is
     * returned; the platform's load reads only the selected fields.
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return DataStore.load(entityName, ((Number) pk).longValue());
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[] { filter });
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", new QFilter[] { new QFilter("id", "in", Arrays.asList(pks)) });
    }

    public boolean isExists(QFilter filter) {
        return !DataStore.query(entityName, new QFilter[] { filter }).isEmpty();
    }

    public boolean isExists(Object pk) {
        return queryOne("", pk) != null;
    }

    /** Saves the records under this helper's entity, giving new ones ids. */
    public DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            saveOne(dataEntity);
        }
        return dataEntities;
    }

    public DynamicObject[] save(DynamicObjectCollection dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public DynamicObject saveOne(DynamicObject dataEntity) {
        DataStore.save(entityName, dataEntity);
        return dataEntity;
    }

    public void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public void updateOne(DynamicObject dataEntity) {
        saveOne(dataEntity);
    }
}
