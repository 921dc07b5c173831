// Stand-in for the host platform's entity property (kd.bos): known by its name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public interface IDataEntityProperty {

    String getName();

    /** Where the schema gives no display name, the property shows its name. */
    default ILocaleString getDisplayName() {
        OrmLocaleValue text = new OrmLocaleValue();
        text.put("zh_CN", getName());
        return text;
    }
}
