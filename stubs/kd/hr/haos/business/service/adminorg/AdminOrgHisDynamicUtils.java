// Stand-in for the org module's history helpers (kd.hr.haos): the effective date the history code of this thread works on.
package kd.hr.haos.business.service.adminorg;

import java.util.Date;

public class AdminOrgHisDynamicUtils {

    public static final ThreadLocal<Date> EFFECT_DATE = new ThreadLocal<>();
}
