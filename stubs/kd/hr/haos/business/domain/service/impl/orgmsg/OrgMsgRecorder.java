// Stand-in for the org module's message sending (kd.hr.haos): each message is a record of
// haos_orgchangemsg in the store, one per org change entry; a change message service writes those of its type.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;

abstract class OrgMsgRecorder implements ChangeMsgService {

    private final String msgType;

    OrgMsgRecorder(String msgType) {
        this.msgType = msgType;
    }

    @Override
    public void handleChangeMsg(List<DynamicObject> entries, Map<Long, List<Long>> sceneSubMap, String status) {
        write(msgType, entries, sceneSubMap, status);
    }

    static void write(String msgType, List<DynamicObject> entries, Map<Long, List<Long>> sceneSubMap, String status) {
        for (DynamicObject entry : entries) {
            DynamicObject msg = new DynamicObject(new DynamicObjectType("haos_orgchangemsg"));
            msg.set("msgtype", msgType);
            msg.set("adminorg", entry.getLong("adminorg.boid"));
            msg.set("name", entry.getString("name"));
            msg.set("bsed", entry.getDate("bsed"));
            msg.set("billid", entry.getLong("billid"));
            msg.set("entryid", entry.getLong("id"));
            msg.set("scenesubids", sceneSubMap == null ? Collections.emptyList()
                    : new ArrayList<>(sceneSubMap.getOrDefault(entry.getLong("id"), Collections.emptyList())));
            msg.set("status", status);
            DataStore.save("haos_orgchangemsg", msg);
        }
    }
}
