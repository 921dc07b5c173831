// Stand-in for the org module's change-message records (kd.hr.haos): the haos_orgchangemsg records in the store.
package kd.hr.haos.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgChangeMsgServiceHelper {

    private static final HRBaseServiceHelper MSG = new HRBaseServiceHelper("haos_orgchangemsg");

    public static DynamicObject[] queryByAdminOrgId(List<Long> adminOrgIds) {
        return MSG.query("adminorg,adminorgbo", new QFilter("adminorg", "in", adminOrgIds).toArray());
    }

    public static void update(DynamicObject[] msgs) {
        MSG.update(msgs);
    }
}
