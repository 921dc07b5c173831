/*
 * Maps the field codes that are required when org difference temp data is enabled to display
 * names, which are localised through the resource manager.
 */
package kd.hr.homs.common.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 组织差异临时数据启用时的必填字段及其名称
 */
public enum OrgDiffTempRequiredEnum {

    NUMBER("number", "编码"), NAME("name", "名称"), ESTABLISHMENTDATE("establishmentdate", "成立日期"),
    ADMINORGTYPE("adminorgtype", "行政组织类型"), PARENTORG("parentorg", "上级行政组织");

    private final String fieldCode;

    private final String fieldName;

    OrgDiffTempRequiredEnum(String fieldCode, String fieldName) {
        this.fieldCode = fieldCode;
        this.fieldName = fieldName;
    }

    /**
     * @return 字段名称；不是必填字段时为空
     */
    public static String getFieldNameByFieldCode(String fieldCode) {
        // Returns the localised name of the first constant whose code equals the argument. The
        // resource key is built from the ordinal: NAME has ordinal 1, so its key is
        // OrgDiffTempRequiredEnum_1, and reordering the constants changes their keys. An unknown
        // or null code yields null.
        return Arrays.stream(values()).filter(field -> field.fieldCode.equals(fieldCode)).findFirst()
                .map(field -> ResManager.loadKDString(field.fieldName, "OrgDiffTempRequiredEnum_" + field.ordinal(), "odc-homs-common"))
                .orElse(null);
    }
}
