// Stand-in for the org module's OrgDisableMsgService (kd.hr.haos): writes the org disable message of each entry to the store.
package kd.hr.haos.business.domain.service.impl.orgmsg;

public class OrgDisableMsgService extends OrgMsgRecorder {

    public OrgDisableMsgService() {
        super("orgdisable");
    }
}
