// Stand-in for the org module's admin-org service (kd.hr.haos): stages new orgs in the store before they
// take effect.
package kd.hr.haos.business.service.adminorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class AdminOrgOpService {

    private static final AdminOrgOpService INSTANCE = new AdminOrgOpService();

    public static AdminOrgOpService getInstance() {
        return INSTANCE;
    }

    /**
     * Writes each org as its current record (id = boid) in the temporary state (initstatus "1"): it
     * holds no effective version yet. The caller's other two arguments are not read here.
     */
    public void saveTemporary(DynamicObject[] orgs, long id, boolean flag) {
        for (DynamicObject org : orgs) {
            DynamicObject temporary = org.copy();
            temporary.set("id", org.getLong("boid"));
            temporary.set("iscurrentversion", "1");
            temporary.set("datastatus", "1");
            temporary.set("initstatus", "1");
            temporary.set("sourcevid", 0L);
            DataStore.save("haos_adminorgdetail", temporary);
        }
    }

    public void saveTemporary(DynamicObject[] orgs, long id) {
        saveTemporary(orgs, id, false);
    }

    /** The import's batch form of the same staging. */
    public void batchSaveTemp(DynamicObject[] orgs) {
        saveTemporary(orgs, 0L, false);
    }
}
