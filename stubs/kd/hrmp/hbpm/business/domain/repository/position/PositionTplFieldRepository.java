// Stand-in for the position module's template field repository (kd.hrmp.hbpm): the position fields a
// position template may set, records of hbpm_positiontplfield (number) in the store.
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class PositionTplFieldRepository {

    private static final PositionTplFieldRepository INSTANCE = new PositionTplFieldRepository();

    public static PositionTplFieldRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryAll() {
        return DataStore.query("hbpm_positiontplfield", null).toArray(new DynamicObject[0]);
    }
}
