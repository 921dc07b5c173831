// Stand-in for the HR base module's permission service (kd.hr.hbp): the signed-in user may use every org team.
package kd.hr.hbp.business.service.perm;

import java.util.Collections;

import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;

public class HRPermissionServiceHelper {

    /** The org teams the user may choose in a form's field. */
    public static AuthorizedOrgTeamResult getAuthorizedOrgTeams(long userId, String formId, String fieldKey) {
        return new AuthorizedOrgTeamResult(true, Collections.emptyMap());
    }
}
