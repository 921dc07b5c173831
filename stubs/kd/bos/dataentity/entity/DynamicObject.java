// Stand-in for the host platform's data entity (kd.bos): values held by property name, read by dotted path.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.host.Schema;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final Set<String> changedNames = new LinkedHashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values as set, by property name; for the host stand-in's store and output. */
    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String name, Object value) {
        Object old = values.put(name, value);
        if (!sameValue(old, value)) {
            changedNames.add(value instanceof DynamicObject ? name + "_id" : name);
        }
    }

    /** A reference is the same when it names the same id. */
    private static boolean sameValue(Object old, Object value) {
        if (old instanceof DynamicObject && value instanceof DynamicObject) {
            return ((DynamicObject) old).getLong("id") == ((DynamicObject) value).getLong("id");
        }
        return Objects.equals(old, value);
    }

    /** The properties set to another value since the record was loaded; a reference by its id property. */
    public DataEntityState getDataEntityState() {
        return new DataEntityState(new ArrayList<>(changedNames));
    }

    /** Reads a plain name, or a dotted path through references (stored as an object or a bare id). */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        String key = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object head = values.get(key);
        if (head instanceof Number && "id".equals(rest)) {
            return head;
        }
        DynamicObject reference = getDynamicObject(key);
        return reference == null ? null : reference.get(rest);
    }

    /**
     * A reference holding no more than its id is read from the store, so that its other fields can
     * be reached; a bare id is turned into such a reference first.
     */
    public DynamicObject getDynamicObject(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            DynamicObject owner = getDynamicObject(path.substring(0, dot));
            return owner == null ? null : owner.getDynamicObject(path.substring(dot + 1));
        }
        Object value = values.get(path);
        if (value instanceof DynamicObject && ((DynamicObject) value).values.size() > 1) {
            return (DynamicObject) value;
        }
        if (!(value instanceof DynamicObject) && !(value instanceof Number)) {
            return null;
        }
        String refEntity = value instanceof DynamicObject ? ((DynamicObject) value).type.getName()
                : Schema.refEntity(type.getName(), path);
        long id = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id")
                : ((Number) value).longValue();
        DynamicObject stored = refEntity == null ? null : DataStore.load(refEntity, id);
        if (stored != null) {
            return stored;
        }
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject reference = new DynamicObject(new DynamicObjectType(refEntity == null ? path : refEntity));
        reference.set("id", id);
        return reference;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return String.valueOf(value);
    }

    /** A plain text reads as the text of the current locale; no value, as an empty text. */
    public ILocaleString getLocaleString(String path) {
        Object value = get(path);
        if (value == null) {
            return new OrmLocaleValue();
        }
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        text.put("zh_CN", value.toString());
        return text;
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        Object value = get(path);
        if (value instanceof String) {
            return DataStore.parseDate((String) value);
        }
        return (Date) value;
    }

    /** A copy whose entries and references are copies too, as the store hands records out. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** Whether the entity has the property: it holds a value for it, or the schema declares it. */
    public boolean containsProperty(String name) {
        return values.containsKey(name) || Schema.properties(type.getName()).containsKey(name);
    }
}
