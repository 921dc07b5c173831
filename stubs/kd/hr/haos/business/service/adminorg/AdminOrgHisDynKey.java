// Stand-in for the org module's history entity keys (kd.hr.haos): the entity number of each history object.
package kd.hr.haos.business.service.adminorg;

public enum AdminOrgHisDynKey {

    ADMIN_ORG_KEY("haos_adminorgdetail");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }
}
