// Stand-in for the org module's change-message service interface (kd.hr.haos).
package kd.hr.haos.business.domain.service.orgmsg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ChangeMsgService {

    void handleChangeMsg(List<DynamicObject> entries, Map<Long, List<Long>> sceneSubMap, String status);
}
