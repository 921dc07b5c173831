// Stand-in for the org module's permission helper (kd.hr.haos): the signed-in user may use every org.
package kd.hr.haos.business.util;

import java.util.Collections;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class OrgPermHelper {

    public static HasPermOrgResult getHRPermOrg(long userId, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return true;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return Collections.emptyList();
            }
        };
    }
}
