// Stand-in for the position module's change event repository (kd.hrmp.hbpm): change operates, scenes and
// types, base data in the store.
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class PositionChangeEventQueryRepository {

    private static final PositionChangeEventQueryRepository INSTANCE = new PositionChangeEventQueryRepository();

    public static PositionChangeEventQueryRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryChangeOperation(long id) {
        return DataStore.load("hbpm_changeoperate", id);
    }

    public DynamicObject queryChangeScene(long id) {
        return DataStore.load("hbpm_changescene", id);
    }

    public DynamicObject queryChangeType(long id) {
        return DataStore.load("hbpm_changetype", id);
    }
}
