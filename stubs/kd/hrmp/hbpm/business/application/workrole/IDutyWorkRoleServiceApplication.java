// Stand-in for the position module's work role service (kd.hrmp.hbpm).
package kd.hrmp.hbpm.business.application.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDutyWorkRoleServiceApplication {

    void updateDutyRole(List<DynamicObject> positions);
}
