// Stand-in for the org module's CommonOrgMsgService (kd.hr.haos): writes the change message of each entry of a batch to the store.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonOrgMsgService {

    public static void handleBatchOrgMsg(DynamicObject[] entries, Map<Long, List<Long>> sceneSubMap, String status) {
        OrgMsgRecorder.write("batchorg", Arrays.asList(entries), sceneSubMap, status);
    }
}
