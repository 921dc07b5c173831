// Stand-in for the position module's import service (kd.hrmp.hbpm): positions with the history versions
// imported beside them.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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

    /**
     * Saves the rows as versions of their positions. Another live version that a row's start falls in ends the
     * day before, or gives way when it starts the same day; the row ends where that version ended at the latest, and
     * keeps that version's values where it has none.
     */
    public void modifyPosition(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            Date bsed = row.getDate("bsed");
            versionAt(liveVersions(row.getLong("boid")).stream().filter(v -> v.getLong("id") != row.getLong("id")), bsed)
                    .ifPresent(v -> {
                        if (row.getDate("bsled") == null || row.getDate("bsled").after(v.getDate("bsled"))) {
                            row.set("bsled", v.getDate("bsled"));
                        }
                        splitBefore(v, bsed);
                        v.getValues().forEach((name, value) -> {
                            if (row.get(name) == null && !"id".equals(name)) {
                                row.set(name, value);
                            }
                        });
                    });
            saveVersion(row);
        }
    }
}
