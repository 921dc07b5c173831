// Stand-in for the host platform's entity property (kd.bos): known by its name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The name shown to users; only a property the entity schema declares has one. */
    default ILocaleString getDisplayName() {
        return null;
    }
}
