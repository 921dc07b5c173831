// Stand-in for the org module's OrgChangeMsgService (kd.hr.haos): writes the org info change message of each entry to the store.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;

public class OrgChangeMsgService implements ChangeMsgService {

    @Override
    public void handleChangeMsg(List<DynamicObject> entries, Map<Long, List<Long>> sceneSubMap, String status) {
        OrgMsgRecorder.write("orgchange", entries, sceneSubMap, status);
    }
}
