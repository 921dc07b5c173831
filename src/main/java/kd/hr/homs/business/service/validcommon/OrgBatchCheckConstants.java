package kd.hr.homs.business.service.validcommon;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.hr.haos.common.constants.masterdata.AdminOrgType;

/**
 * 组织校验常量：四层模型中集团、公司允许的上级组织类型（标准组织类型 id）
 */
public interface OrgBatchCheckConstants {

    /** 集团的上级只能为集团 */
    List<Long> LEVEL4_ABOVE_GROUP = Collections.singletonList(AdminOrgType.GROUP.getId());

    /** 公司的上级只能为集团或公司 */
    List<Long> LEVEL4_ABOVE_COMPANY = Arrays.asList(AdminOrgType.GROUP.getId(), AdminOrgType.COMPANY.getId());
}
