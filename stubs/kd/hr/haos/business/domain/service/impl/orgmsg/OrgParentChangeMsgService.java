// Stand-in for the org module's OrgParentChangeMsgService (kd.hr.haos): writes the parent change message of each entry to the store.
package kd.hr.haos.business.domain.service.impl.orgmsg;

public class OrgParentChangeMsgService extends OrgMsgRecorder {

    public OrgParentChangeMsgService() {
        super("orgparentchange");
    }
}
