// Stand-in for the host platform's data set row (kd.bos): column values by lower-case name.
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String column) {
        Object value = values.get(column.toLowerCase());
        return value == null ? null : ((Number) value).longValue();
    }
}
