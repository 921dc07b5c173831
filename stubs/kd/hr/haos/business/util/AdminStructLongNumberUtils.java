// Stand-in for the org module's structure long number helper (kd.hr.haos): the long number of an org is the
// numbers of its current parent chain (haos_adminorgdetail) from the root, joined by "!".
package kd.hr.haos.business.util;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class AdminStructLongNumberUtils {

    /** Sorts the entries by the long number of their org; descending (children before parents) when isDesc. */
    public static void sortBatchEntityByAdminStructLongNumber(List<DynamicObject> entries, boolean isDesc) {
        Comparator<DynamicObject> byLongNumber = Comparator.comparing(entry -> longNumber(entry.getLong("adminorg.boid")));
        entries.sort(isDesc ? byLongNumber.reversed() : byLongNumber);
    }

    private static String longNumber(long boid) {
        String longNumber = "";
        Set<Long> visited = new HashSet<>();
        DynamicObject org = DataStore.load("haos_adminorgdetail", boid);
        while (org != null && visited.add(org.getLong("id"))) {
            longNumber = longNumber.isEmpty() ? org.getString("number") : org.getString("number") + "!" + longNumber;
            org = DataStore.load("haos_adminorgdetail", org.getLong("parentorg.id"));
        }
        return longNumber;
    }
}
