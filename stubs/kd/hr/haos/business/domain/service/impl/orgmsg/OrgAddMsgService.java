// Stand-in for the org module's OrgAddMsgService (kd.hr.haos): writes the org added message of each entry to the store.
package kd.hr.haos.business.domain.service.impl.orgmsg;

public class OrgAddMsgService extends OrgMsgRecorder {

    public OrgAddMsgService() {
        super("orgadd");
    }
}
