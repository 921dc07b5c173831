// Stand-in for the org module's admin-org type standards (kd.hr.haos): the standard types by their haos_adminorgtypestd id.
package kd.hr.haos.common.constants.masterdata;

import java.util.Arrays;

public enum AdminOrgType {

    GROUP(1010L), COMPANY(1020L), DEPARTMENT(1030L), REGION(1040L);

    private final long id;

    AdminOrgType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public static AdminOrgType getById(long id) {
        return Arrays.stream(values()).filter(type -> type.id == id).findFirst().orElse(null);
    }
}
