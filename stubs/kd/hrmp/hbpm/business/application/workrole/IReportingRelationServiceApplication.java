// Stand-in for the position module's reporting relation service (kd.hrmp.hbpm).
package kd.hrmp.hbpm.business.application.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportingRelationServiceApplication {

    void reviseSysReportRel(DynamicObject position, long oldParentWorkRoleId);

    void importRelation(List<DynamicObject> rows);
}
