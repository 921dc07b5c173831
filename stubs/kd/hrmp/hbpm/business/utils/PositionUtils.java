// Stand-in for the position module's helpers (kd.hrmp.hbpm): today and lists keyed by a field.
package kd.hrmp.hbpm.business.utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PositionUtils {

    /** Today, at the start of the day, as position dates are held. */
    public static Date getCurrentDate() {
        return HRDateTimeUtils.getNowDate();
    }

    /** The records by the long value of the key; a later record wins. */
    public static Map<Long, DynamicObject> listToMap(List<DynamicObject> records, String key) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        records.forEach(record -> map.put(record.getLong(key), record));
        return map;
    }
}
