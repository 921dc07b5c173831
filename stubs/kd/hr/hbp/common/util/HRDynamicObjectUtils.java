// Stand-in for the HR base module's data entity helpers (kd.hr.hbp): copies values between entities.
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Sets every value of the source on the target under the same name; entries are copied row by row. */
    public static void copy(DynamicObject src, DynamicObject dest) {
        if (src == null) {
            return;
        }
        src.copy().getValues().forEach(dest::set);
    }

    /** The same, leaving out the named properties. */
    public static void copy(DynamicObject src, DynamicObject dest, Set<String> ignoreKeys) {
        if (src == null) {
            return;
        }
        src.copy().getValues().forEach((name, value) -> {
            if (!ignoreKeys.contains(name)) {
                dest.set(name, value);
            }
        });
    }
}
