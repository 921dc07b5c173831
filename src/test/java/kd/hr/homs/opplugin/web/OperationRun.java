/*
 * Test helper that passes a JSON operation description to OperationHost and reads the JSON result
 * it returns. It extracts the error messages, the rows stored per entity, a single row by id, and
 * the version rows of an org.
 */
package kd.hr.homs.opplugin.web;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.OperationHost;

/**
 * Runs an operation through the example start, as the host would, and reads its outcome.
 */
public final class OperationRun {

    private OperationRun() {
    }

    public static JSONObject run(String input) {
        // Feature.OrderedField keeps the input's key order when the JSON is parsed.
        return OperationHost.run(JSONObject.parseObject(input, Feature.OrderedField));
    }

    public static List<String> messages(JSONObject result) {
        // Expects the result to contain an errors array and returns each entry's message in array
        // order.
        return result.getJSONArray("errors").stream().map(e -> ((JSONObject) e).getString("message"))
                .collect(Collectors.toList());
    }

    public static JSONArray stored(JSONObject result, String entity) {
        JSONArray rows = result.getJSONObject("store").getJSONArray(entity);
        // An entity absent from the store yields an empty array, so callers can stream the result
        // without null checks.
        return rows == null ? new JSONArray() : rows;
    }

    public static JSONObject storedById(JSONObject result, String entity, long id) {
        // Returns the first row whose id matches, or null when none does; a row without an id
        // reads as 0.
        return stored(result, entity).stream().map(JSONObject.class::cast)
                .filter(row -> row.getLongValue("id") == id).findFirst().orElse(null);
    }

    /** The versions of an org (haos_adminorgdetail, iscurrentversion 0), oldest first. */
    public static List<JSONObject> versions(JSONObject result, long boid) {
        // No sorting is done: rows keep the order they have in the store.
        return stored(result, "haos_adminorgdetail").stream().map(JSONObject.class::cast)
                .filter(r -> r.getLongValue("boid") == boid && "0".equals(r.getString("iscurrentversion")))
                .collect(Collectors.toList());
    }
}
