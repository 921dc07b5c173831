// Stand-in for the position module's permission helper (kd.hrmp.hbpm): the signed-in user may use every org.
package kd.hrmp.hbpm.business.utils;

import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;

public class PositionPermissionUtil {

    /** Every org, as the org module's helper gives it (its arguments do not matter here). */
    public static HasPermOrgResult getPosHasPermOrg() {
        return OrgPermHelper.getHRPermOrg(0L, null, null, null);
    }
}
