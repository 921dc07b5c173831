// Stand-in for the host platform's query filter (kd.bos): one condition on a property path, and-ed with others.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Whether a record meets this condition and every one and-ed to it. */
    public boolean test(DynamicObject record) {
        return matches(values(record, property.split("\\."), 0)) && ands.stream().allMatch(f -> f.test(record));
    }

    /** Every value the path reaches: entry collections on the way give one value a row. */
    private static List<Object> values(Object current, String[] path, int index) {
        if (index == path.length) {
            return Collections.singletonList(normalize(current));
        }
        List<Object> found = new ArrayList<>();
        if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> found.addAll(values(row, path, index)));
        } else if (current instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) current;
            Object next = object.get(path[index]);
            boolean deeper = index + 1 < path.length;
            if (deeper && !(next instanceof DynamicObjectCollection)) {
                next = object.getDynamicObject(path[index]);
            }
            found.addAll(values(next, path, index + 1));
        } else {
            found.add(null);
        }
        return found;
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.parseBoolean(value.toString()) ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private boolean matches(List<Object> found) {
        switch (cp) {
            case "=":
                return found.stream().anyMatch(v -> compare(v, value) == 0);
            case "!=":
                return found.stream().allMatch(v -> v == null || compare(v, value) != 0);
            case "in":
                return found.stream().anyMatch(v -> candidates().stream().anyMatch(c -> compare(v, c) == 0));
            case "not in":
                return found.stream().allMatch(v -> candidates().stream().noneMatch(c -> compare(v, c) == 0));
            case "<=":
                return found.stream().anyMatch(v -> v != null && compare(v, value) <= 0);
            case ">=":
                return found.stream().anyMatch(v -> v != null && compare(v, value) >= 0);
            // Only these six operators are known here. The platform's QFilter also takes others,
            // such as like, > and <, where this stub throws instead.
            default:
                throw new IllegalArgumentException("operator not known: " + cp);
        }
    }

    /** The values of in and not in: a collection, an array, or a single value as a set of one. */
    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    /** Numbers compare as numbers (a numeric text too), dates as dates, the rest as text. */
    private static int compare(Object stored, Object given) {
        stored = normalize(stored);
        given = normalize(given);
        if (stored == null || given == null) {
            return Objects.equals(stored, given) ? 0 : stored == null ? -1 : 1;
        }
        if (stored instanceof Number || given instanceof Number) {
            try {
                return new java.math.BigDecimal(stored.toString()).compareTo(new java.math.BigDecimal(given.toString()));
            } catch (NumberFormatException e) {
                return stored.toString().compareTo(given.toString());
            }
        }
        if (stored instanceof Date && given instanceof Date) {
            return ((Date) stored).compareTo((Date) given);
        }
        return stored.toString().compareTo(given.toString());
    }
}
