// Stand-in for the host platform's field property (kd.bos): a name and the display name the schema gives it.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;

    private final String displayName;

    public FieldProp(String name, String displayName) {
        this.name = name;
        this.displayName = displayName == null ? name : displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ILocaleString getDisplayName() {
        OrmLocaleValue text = new OrmLocaleValue();
        text.put("zh_CN", displayName);
        return text;
    }
}
