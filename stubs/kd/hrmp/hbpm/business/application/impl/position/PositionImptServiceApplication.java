// Stand-in for the position module's import service (kd.hrmp.hbpm): positions with the history versions
// imported beside them.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionImptServiceApplication extends PositionServiceApplicationImpl {

    private final DynamicObject[] hisVersionRows;

    public PositionImptServiceApplication(DynamicObject[] hisVersionRows) {
        this.hisVersionRows = hisVersionRows;
    }

    /** Saves the positions, then their imported history versions. */
    @Override
    public Map<String, Object> savePosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations) {
        Map<String, Object> result = super.savePosition(positions, reportRelations);
        modifyPosition(List.of(hisVersionRows));
        return result;
    }

    /** Saves the rows as versions of their positions. */
    public void modifyPosition(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            row.set("iscurrentversion", Boolean.FALSE);
            row.set("datastatus", dataStatus(row));
            DataStore.save(PositionQueryRepository.ENTITY, row);
            refreshCurrent(row.getLong("boid"));
        }
    }
}
