// Stand-in for the host platform's save service (kd.bos): writes the records to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity.getDataEntityType().getName(), dataEntity);
        }
    }
}
