package kd.hr.homs.common.constants.orgdifftemp;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

import kd.hr.haos.common.constants.masterdata.AdminOrgType;

/**
 * 组织差异临时数据（homs_orgdifftemp）常量
 */
public interface OrgDiffTempConstants {

    /**
     * 按组织体系管理组织的使用范围校验的基础资料：基础资料实体 → 差异临时数据上的字段
     */
    Map<String, String> BASE_DATA_MAP = ImmutableMap.of("haos_adminorgtype", "adminorgtype", "hbss_lawentity", "corporateorg",
            "haos_adminorglayer", "adminorglayer", "haos_adminorgfunction", "adminorgfunction", "hbss_workplace", "workplace");

    /** 行政组织类型标准：集团 */
    long ADMINORG_TYPE_GROUP = AdminOrgType.GROUP.getId();

    /** 行政组织类型标准：区域 */
    long ADMINORG_TYPE_AREA = AdminOrgType.REGION.getId();

    /** 行政组织类型标准：公司 */
    long ADMINORG_TYPE_COMPANY = AdminOrgType.COMPANY.getId();
}
