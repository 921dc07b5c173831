// Stand-in for the position module's dark position service (kd.hrmp.hbpm): a leader position is the dark
// position of its admin org, kept as records of hbpm_darkposition.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;

public class DarkPositionApplicationImpl implements IDarkPositionApplication {

    private static final String ENTITY = "hbpm_darkposition";

    /** Leader positions get a relation to their admin org; on a change, a position no longer leader loses it. */
    @Override
    public void maintainDarkPositionRelation(List<DynamicObject> positions, boolean isChange, boolean isImport) {
        if (positions == null) {
            return;
        }
        for (DynamicObject position : positions) {
            long boid = position.getLong("boid");
            List<DynamicObject> relations = DataStore.query(ENTITY, new QFilter("position", "=", boid).toArray());
            if (isChange) {
                relations.forEach(relation -> DataStore.delete(ENTITY, relation.getLong("id")));
            }
            if (position.getBoolean("isleader") && (isChange || relations.isEmpty())) {
                DynamicObject relation = new DynamicObject(new MainEntityType(ENTITY));
                relation.set("position", boid);
                relation.set("adminorg", position.getLong("adminorg.id"));
                relation.set("workrole", position.getLong("workrole.id"));
                DataStore.save(ENTITY, relation);
            }
        }
    }
}
