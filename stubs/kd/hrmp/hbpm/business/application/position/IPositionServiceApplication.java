// Stand-in for the position module's position application service (kd.hrmp.hbpm).
package kd.hrmp.hbpm.business.application.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IPositionServiceApplication {

    Map<String, Object> savePosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations);

    DynamicObject[] changePosition(List<DynamicObject> positions, boolean sendMsg);

    void changePositionRelation(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations,
            boolean saveEvent);

    void positionFutureRevoke(List<Long> boids, boolean restorePrevious);

    void setFutureEffectChangeProp(DynamicObject[] bills);

    void revisePosition(DynamicObject[] positions);
}
