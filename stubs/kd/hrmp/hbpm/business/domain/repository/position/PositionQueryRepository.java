// Stand-in for the position module's position repository (kd.hrmp.hbpm): the position records in the store,
// entity hbpm_position. A position's current record has id = boid and iscurrentversion true; each version
// has its own id, the position's boid, iscurrentversion false and datastatus 0 pending, 1 in effect, 2 ended.
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionQueryRepository {

    public static final String ENTITY = "hbpm_position";

    private static final PositionQueryRepository INSTANCE = new PositionQueryRepository();

    public static PositionQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The position (boid) of each bill: that of its version, else the bill's own id. */
    public List<Long> queryPositionIdByBills(DynamicObject[] bills) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject version = queryDataById(bill.getLong("hisnewversion"));
            long boid = version != null ? version.getLong("boid") : bill.getLong("id");
            if (boid != 0L && !ids.contains(boid)) {
                ids.add(boid);
            }
        }
        return ids;
    }

    public DynamicObject[] queryPositionsById(List<Long> ids) {
        return query(new QFilter("id", "in", ids));
    }

    public DynamicObject queryDataById(Long id) {
        return DataStore.load(ENTITY, id);
    }

    /** The current record and every version of the position. */
    public DynamicObject[] queryAllHisData(Long boid) {
        return query(new QFilter("boid", "=", boid));
    }

    public void saveData(DynamicObject[] positions) {
        Arrays.stream(positions).forEach(position -> DataStore.save(ENTITY, position));
    }

    public Map<Long, DynamicObject> queryVersionIdAndPositionMap(List<Long> vids) {
        return PositionUtils.listToMap(Arrays.asList(queryPositionsById(vids)), "id");
    }

    /** The current records of the positions; records hold every field. */
    public DynamicObject[] queryCurEffectingPosition(List<Long> boids, String selectFields) {
        return query(new QFilter("id", "in", boids).and("iscurrentversion", "=", "1"));
    }

    /** Records hold every field, so a caller may read more than it names. */
    public DynamicObject[] queryPositionsPropsByIds(String props, Set<Long> ids) {
        return query(new QFilter("id", "in", new ArrayList<>(ids)));
    }

    private DynamicObject[] query(QFilter filter) {
        return DataStore.query(ENTITY, filter.toArray()).toArray(new DynamicObject[0]);
    }

    /** For each position, its live (not revoked) version that starts last on or before the date. */
    public Map<Long, DynamicObject> queryPositionHisVersionBSled(Map<Long, Date> boidToDate) {
        Map<Long, DynamicObject> versions = new LinkedHashMap<>();
        boidToDate.forEach((boid, date) -> Arrays.stream(query(new QFilter("boid", "=", boid).and("iscurrentversion", "=", "0")
                .and("datastatus", "!=", "-1").and("bsed", "<=", date)))
                .max(Comparator.comparing(version -> version.getDate("bsed")))
                .ifPresent(version -> versions.put(boid, version)));
        return versions;
    }
}
