// Stand-in for the host platform's entity type (kd.bos): accepts any property; known by its name.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.Schema;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The properties the entity schema declares, with the display name it gives ("name"). */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        Schema.properties(name).forEach((property, declared) -> properties.add(new IDataEntityProperty() {
            @Override
            public String getName() {
                return property;
            }

            @Override
            public ILocaleString getDisplayName() {
                OrmLocaleValue displayName = new OrmLocaleValue();
                displayName.put("zh_CN", ((JSONObject) declared).getString("name"));
                return displayName;
            }
        }));
        return properties;
    }
}
