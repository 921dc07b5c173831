// Stand-in for the host platform's metadata service (kd.bos): an entity type by its number.
package kd.bos.servicehelper;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        // 所有实体按基础资料类型给出，调用方可设主组织
        return new BasedataEntityType(entityName);
    }
}
