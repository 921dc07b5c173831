/*
 * Maps each organization change type id to the localized name of the tab that holds its entries on
 * the change bill. Each constant pairs an id from 1010 to 1060 with a default name and a resource
 * key.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 组织变更单的分录页签：每类组织变动类型（haos_orgchangetype 的 id）所在的页签名称
 */
public enum BillEntryHelperEnum {

    ADD(1010L, "新增组织", "BillEntryHelperEnum_0"),
    INFO(1020L, "变更信息", "BillEntryHelperEnum_1"),
    PARENT(1030L, "调整上级", "BillEntryHelperEnum_2"),
    DISABLE(1040L, "停用组织", "BillEntryHelperEnum_3"),
    MERGE(1050L, "合并组织", "BillEntryHelperEnum_4"),
    SPLIT(1060L, "拆分组织", "BillEntryHelperEnum_5");

    private final long changeType;

    private final String description;

    private final String resourceKey;

    BillEntryHelperEnum(long changeType, String description, String resourceKey) {
        this.changeType = changeType;
        this.description = description;
        this.resourceKey = resourceKey;
    }

    /**
     * @return 页签名称；未知的变动类型为空串
     */
    public static String getEntryDescriptionByChangeType(Long changeType) {
        // A null or unknown id returns the empty string; a match loads its text under
        // odc-homs-business. Example: 1030L gives the parent adjustment tab name.
        return Arrays.stream(values()).filter(entry -> changeType != null && entry.changeType == changeType)
                .map(entry -> ResManager.loadKDString(entry.description, entry.resourceKey, "odc-homs-business"))
                .findFirst().orElse("");
    }
}
