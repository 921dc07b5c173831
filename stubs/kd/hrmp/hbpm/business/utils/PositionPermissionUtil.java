// Stand-in for the position module's permission helper (kd.hrmp.hbpm): the signed-in user may use every org.
package kd.hrmp.hbpm.business.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PositionPermissionUtil {

    public static HasPermOrgResult getPosHasPermOrg() {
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
