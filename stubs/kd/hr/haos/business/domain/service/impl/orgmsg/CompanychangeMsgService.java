// Stand-in for the org module's CompanychangeMsgService (kd.hr.haos): writes the company change message of each entry to the store.
package kd.hr.haos.business.domain.service.impl.orgmsg;

public class CompanychangeMsgService extends OrgMsgRecorder {

    public CompanychangeMsgService() {
        super("companychange");
    }
}
