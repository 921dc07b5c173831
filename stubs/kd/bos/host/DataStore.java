// Host stand-in: the database. Records per entity number in memory, handed out as copies, and the
// entry tables that given SQL reads written to an embedded H2 database when their owner is saved.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, TreeMap<Long, DynamicObject>> RECORDS = new LinkedHashMap<>();

    private static long lastId = 100000L;

    private static Connection connection;

    private DataStore() {
    }

    /** Empties the store and the database, as before each operation the host runs. */
    public static synchronized void reset() {
        RECORDS.clear();
        lastId = 100000L;
        try (Statement statement = connection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            // the entry tables exist, empty, before any owner is saved
            for (String entity : Schema.entities()) {
                JSONObject properties = Schema.properties(entity);
                for (String entry : properties.keySet()) {
                    JSONObject declared = properties.getJSONObject(entry);
                    String table = declared.getString("table");
                    if (table != null) {
                        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (fid BIGINT, fentryid BIGINT");
                        declared.getJSONObject("columns").keySet().forEach(column -> create.append(", ").append(column).append(" BIGINT"));
                        statement.execute(create.append(')').toString());
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new id above every id handed out or stored so far. */
    public static synchronized long genId() {
        return ++lastId;
    }

    public static synchronized DynamicObject load(String entity, long id) {
        DynamicObject record = RECORDS.getOrDefault(entity, new TreeMap<>()).get(id);
        return record == null ? null : record.copy();
    }

    /** The records of an entity that meet every filter, as copies in id order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, new TreeMap<>()).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record))) {
                found.add(record.copy());
            }
        }
        return found;
    }

    /** Saves a record of the entity, giving it and its entry rows ids where they have none. */
    public static synchronized void save(String entity, DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", genId());
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", genId());
                    }
                }
            }
        }
        long id = record.getLong("id");
        lastId = Math.max(lastId, id);
        RECORDS.computeIfAbsent(entity, k -> new TreeMap<>()).put(id, record.copy());
        writeEntryTables(entity, id, record);
    }

    public static synchronized void delete(String entity, long id) {
        DynamicObject removed = RECORDS.getOrDefault(entity, new TreeMap<>()).remove(id);
        if (removed != null) {
            writeEntryTables(entity, id, null);
        }
    }

    /** Every stored record, by entity, in id order. */
    public static synchronized Map<String, List<DynamicObject>> all() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        RECORDS.forEach((entity, records) -> all.put(entity, new ArrayList<>(records.values())));
        return all;
    }

    /**
     * Rewrites the rows of the owner's entry tables that the schema names (a property with
     * "table" and "columns": column to entry field), keyed by fid, the owner's id.
     */
    private static void writeEntryTables(String entity, long id, DynamicObject record) {
        JSONObject properties = Schema.properties(entity);
        for (String entry : properties.keySet()) {
            JSONObject declared = properties.getJSONObject(entry);
            String table = declared.getString("table");
            if (table == null) {
                continue;
            }
            List<String> columns = new ArrayList<>(declared.getJSONObject("columns").keySet());
            try (PreparedStatement remove = connection().prepareStatement("DELETE FROM " + table + " WHERE fid = ?")) {
                remove.setLong(1, id);
                remove.executeUpdate();
                if (record == null) {
                    continue;
                }
                String insert = "INSERT INTO " + table + " (fid, fentryid, " + String.join(", ", columns) + ") VALUES (?, ?"
                        + ", ?".repeat(columns.size()) + ")";
                try (PreparedStatement add = connection().prepareStatement(insert)) {
                    for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                        add.setLong(1, id);
                        add.setLong(2, row.getLong("id"));
                        for (int i = 0; i < columns.size(); i++) {
                            add.setLong(i + 3, row.getLong(declared.getJSONObject("columns").getString(columns.get(i))));
                        }
                        add.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Dates are written yyyy-MM-dd, with a time where they have one. */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
