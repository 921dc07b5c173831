/*
 * Maps each kind of change-bill entry to an organisation change type id, and lists the entry keys
 * that a change bill carries.
 */
package kd.hr.homs.business.service.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 变更单分录类型：每类分录对应的组织变动类型（haos_orgchangetype 的 id）
 */
public enum EntryEntityEnum {

    /** 新增组织 */
    addEntry("1010"),
    /** 组织信息变更 */
    infoEntry("1020"),
    /** 组织调整（上级变更） */
    parentEntry("1030"),
    /** 停用组织 */
    disableEntry("1040");

    private final String changeType;

    EntryEntityEnum(String changeType) {
        this.changeType = changeType;
    }

    public String getChangeType() {
        return changeType;
    }

    /**
     * @return 变更单上各类分录的标识，含停用分录
     */
    public static List<String> getEntryKeysWithExt() {
        // Four keys in a fixed order, one per constant. Nothing here ties a key to a constant
        // except that order.
        return Arrays.asList("entryentity_add", "entryentity_info", "entryentity_parent", "entryentity_disable");
    }
}
