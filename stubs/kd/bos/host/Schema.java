// Host stand-in: the little metadata that data can't give, read from entity-schema.json in the main resources.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

public final class Schema {

    private static final JSONObject ENTITIES = read();

    private Schema() {
    }

    private static JSONObject read() {
        try (InputStream in = Schema.class.getClassLoader().getResourceAsStream("entity-schema.json")) {
            return in == null ? new JSONObject() : JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entities the schema declares (the display names of entities aside). */
    public static Set<String> entities() {
        return ENTITIES.keySet().stream().filter(entity -> !"entityDisplayNames".equals(entity)).collect(Collectors.toSet());
    }

    /** The declared properties of an entity, by name; empty when none is declared. */
    public static JSONObject properties(String entity) {
        JSONObject properties = ENTITIES.getJSONObject(entity);
        return properties == null ? new JSONObject() : properties;
    }

    /** The entity a reference property points to, or null when the schema doesn't say. */
    public static String refEntity(String entity, String property) {
        JSONObject declared = properties(entity).getJSONObject(property);
        return declared == null ? null : declared.getString("ref");
    }

    /** The display name of an entity (under "entityDisplayNames"), or its number when the schema doesn't say. */
    public static String displayName(String entity) {
        JSONObject names = ENTITIES.getJSONObject("entityDisplayNames");
        return names == null || names.getString(entity) == null ? entity : names.getString(entity);
    }
}
