// Stand-in for the host platform's entity type (kd.bos): accepts any property; known by its name.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.host.Schema;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The properties the schema declares: a "ref" one is base data, "type" "muliLangText" a multi-language text. */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        JSONObject declared = Schema.properties(name);
        for (String property : declared.keySet()) {
            JSONObject prop = declared.getJSONObject(property);
            String displayName = prop.getString("displayName");
            properties.add(prop.containsKey("ref") ? new BasedataProp(property, displayName)
                    : "muliLangText".equals(prop.getString("type")) ? new MuliLangTextProp(property, displayName)
                    : new FieldProp(property, displayName));
        }
        return properties;
    }

    /** The entity's name as the schema gives it, else its number. */
    public ILocaleString getDisplayName() {
        OrmLocaleValue text = new OrmLocaleValue();
        text.put("zh_CN", Schema.displayName(name));
        return text;
    }
}
