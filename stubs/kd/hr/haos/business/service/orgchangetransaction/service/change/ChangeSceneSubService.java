// Stand-in for the org module's change-scene service (kd.hr.haos): the sub-type ids of each entry's change
// scene, read from the scene record (haos_changescene, entry rows with subtype).
package kd.hr.haos.business.service.orgchangetransaction.service.change;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class ChangeSceneSubService {

    /** By entry id; an entry with no stored scene has none. */
    public Map<Long, List<Long>> getSceneSubId(List<DynamicObject> entries) {
        Map<Long, List<Long>> sceneSubMap = new HashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject scene = DataStore.load("haos_changescene", entry.getLong("changescene.id"));
            if (scene != null) {
                sceneSubMap.put(entry.getLong("id"), scene.getDynamicObjectCollection("entryentity").stream()
                        .map(row -> row.getLong("subtype.id")).collect(Collectors.toList()));
            }
        }
        return sceneSubMap;
    }
}
