// Stand-in for the org module's date helpers (kd.hr.haos): the open end date of a version.
package kd.hr.haos.common.util;

import java.util.Date;

import kd.bos.host.DataStore;

public class OrgDateTimeUtil {

    /** The end date of a version that runs on with no end. */
    public static final Date BSLED = DataStore.parseDate("2999-12-31");
}
