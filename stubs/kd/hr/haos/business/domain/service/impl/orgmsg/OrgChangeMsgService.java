// Stand-in for the org module's OrgChangeMsgService (kd.hr.haos): writes the org info change message of each entry to the store.
package kd.hr.haos.business.domain.service.impl.orgmsg;

public class OrgChangeMsgService extends OrgMsgRecorder {

    public OrgChangeMsgService() {
        super("orgchange");
    }
}
