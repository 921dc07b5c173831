// Stand-in for the position module's bill repository (kd.hrmp.hbpm): which positions use a number.
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class PositionBillQueryRepository {

    private static final PositionBillQueryRepository INSTANCE = new PositionBillQueryRepository();

    public static PositionBillQueryRepository getInstance() {
        return INSTANCE;
    }

    /** Number to the boids of the positions whose current record has that number. */
    public Map<String, Set<Long>> queryPositionByNumbers(List<String> numbers) {
        Map<String, Set<Long>> positions = new HashMap<>();
        DataStore.query(PositionQueryRepository.ENTITY, new QFilter("number", "in", numbers)
                .and("iscurrentversion", "=", "1").toArray())
                .forEach(position -> positions.computeIfAbsent(position.getString("number"), k -> new LinkedHashSet<>())
                        .add(position.getLong("boid")));
        return positions;
    }
}
