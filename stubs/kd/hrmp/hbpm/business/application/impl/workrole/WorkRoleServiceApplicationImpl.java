// Stand-in for the position module's work role service (kd.hrmp.hbpm): a position's work role (hbpm_workrole)
// follows its number, name and admin org.
package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.workrole.IWorkRoleServiceApplication;

public class WorkRoleServiceApplicationImpl implements IWorkRoleServiceApplication {

    @Override
    public void updateWorkRole(List<DynamicObject> positions) {
        for (DynamicObject position : positions) {
            DynamicObject workRole = DataStore.load(PositionServiceApplicationImpl.WORK_ROLE, position.getLong("workrole.id"));
            if (workRole != null) {
                workRole.set("number", position.getString("number"));
                workRole.set("name", position.get("name"));
                workRole.set("adminorg", position.get("adminorg"));
                DataStore.save(PositionServiceApplicationImpl.WORK_ROLE, workRole);
            }
        }
    }
}
