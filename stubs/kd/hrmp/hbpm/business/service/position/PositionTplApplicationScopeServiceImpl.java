// Stand-in for the position module's template scope service (kd.hrmp.hbpm): a position template
// (hbpm_positiontpl) applies to the admin orgs of its entry scopeentry (adminorg), and to their
// sub-orgs where the row says includesub.
package kd.hrmp.hbpm.business.service.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class PositionTplApplicationScopeServiceImpl implements IPositionTplApplicationScopeService {

    /** A sub-org's structure long number starts with its parent's and this separator. */
    private static final String SEPARATOR = "!";

    @Override
    public boolean contansApplicationScope(long tplId, long adminOrgId, String structLongNumber) {
        DynamicObject tpl = DataStore.load("hbpm_positiontpl", tplId);
        if (tpl == null) {
            return false;
        }
        return tpl.getDynamicObjectCollection("scopeentry").stream().anyMatch(scope -> {
            DynamicObject adminOrg = scope.getDynamicObject("adminorg");
            if (adminOrg == null) {
                return false;
            }
            String scopeNumber = adminOrg.getString("structlongnumber");
            return adminOrg.getLong("id") == adminOrgId || scope.getBoolean("includesub") && structLongNumber != null
                    && scopeNumber != null && structLongNumber.startsWith(scopeNumber + SEPARATOR);
        });
    }
}
