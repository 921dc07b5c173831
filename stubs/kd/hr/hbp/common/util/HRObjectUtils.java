// Stand-in for the HR base module's object helpers (kd.hr.hbp).
package kd.hr.hbp.common.util;

public class HRObjectUtils {

    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }
}
