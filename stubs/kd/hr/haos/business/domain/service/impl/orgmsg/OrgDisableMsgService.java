// Stand-in for the org module's OrgDisableMsgService (kd.hr.haos): writes the org disable message of each entry to the store.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;

public class OrgDisableMsgService implements ChangeMsgService {

    @Override
    public void handleChangeMsg(List<DynamicObject> entries, Map<Long, List<Long>> sceneSubMap, String status) {
        OrgMsgRecorder.write("orgdisable", entries, sceneSubMap, status);
    }
}
