// Stand-in for the position module's dark position application service (kd.hrmp.hbpm).
package kd.hrmp.hbpm.business.application.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDarkPositionApplication {

    void maintainDarkPositionRelation(List<DynamicObject> positions, boolean isChange, boolean isImport);
}
