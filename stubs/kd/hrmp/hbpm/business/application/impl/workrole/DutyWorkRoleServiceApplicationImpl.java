// Stand-in for the position module's duty work role service (kd.hrmp.hbpm): whether a position's work role
// is a leader's duty follows the position's isleader.
package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.workrole.IDutyWorkRoleServiceApplication;

public class DutyWorkRoleServiceApplicationImpl implements IDutyWorkRoleServiceApplication {

    @Override
    public void updateDutyRole(List<DynamicObject> positions) {
        for (DynamicObject position : positions) {
            DynamicObject workRole = DataStore.load(PositionServiceApplicationImpl.WORK_ROLE, position.getLong("workrole.id"));
            if (workRole != null) {
                workRole.set("isleader", position.getBoolean("isleader"));
                DataStore.save(PositionServiceApplicationImpl.WORK_ROLE, workRole);
            }
        }
    }
}
