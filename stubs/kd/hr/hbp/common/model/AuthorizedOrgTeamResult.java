// Stand-in for the HR base module's permitted org teams (kd.hr.hbp): all teams, or the listed ones.
package kd.hr.hbp.common.model;

import java.util.List;
import java.util.Map;

public class AuthorizedOrgTeamResult {

    private final boolean hasAllOrgPerm;

    private final Map<Long, List<Long>> hasPermOrgTeamMap;

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm, Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    /** Permitted team ids, grouped by team type. */
    public Map<Long, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }
}
