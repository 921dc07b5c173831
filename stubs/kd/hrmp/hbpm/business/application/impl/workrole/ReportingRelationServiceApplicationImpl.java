// Stand-in for the position module's reporting relation service (kd.hrmp.hbpm): the system relation
// (hbpm_reportrelation, issys 1) of a position's work role points at its parent's work role.
package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.workrole.IReportingRelationServiceApplication;

public class ReportingRelationServiceApplicationImpl implements IReportingRelationServiceApplication {

    /** The system relation to the old parent's work role now points at the new parent's; one is made if none was,
     * and it goes when the position has no parent now. */
    @Override
    public void reviseSysReportRel(DynamicObject position, long oldParentWorkRoleId) {
        long parentWorkRoleId = position.getLong("parent.workrole.id");
        if (parentWorkRoleId == oldParentWorkRoleId) {
            return;
        }
        String entity = PositionServiceApplicationImpl.REPORT_RELATION;
        DynamicObject relation = DataStore.query(entity, new QFilter("workrole", "=", position.getLong("workrole.id"))
                .and("issys", "=", "1").and("targetworkrole", "=", oldParentWorkRoleId).toArray()).stream()
                .findFirst().orElseGet(() -> new DynamicObject(new MainEntityType(entity)));
        if (parentWorkRoleId == 0L) {
            DataStore.delete(entity, relation.getLong("id"));
            return;
        }
        PositionServiceApplicationImpl.saveSysReportRelation(relation, position, parentWorkRoleId);
    }

    /** Each row's position (by number) takes the relations of the row's entryentity in place of its own, without a change event. */
    @Override
    public void importRelation(List<DynamicObject> rows) {
        Map<String, DynamicObjectCollection> relations = new HashMap<>();
        rows.forEach(row -> relations.put(row.getString("number"), row.getDynamicObjectCollection("entryentity")));
        new PositionServiceApplicationImpl().changePositionRelation(rows, relations, false);
    }
}
