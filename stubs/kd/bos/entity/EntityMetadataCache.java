// Stand-in for the host platform's metadata cache (kd.bos): an entity type by its number.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
