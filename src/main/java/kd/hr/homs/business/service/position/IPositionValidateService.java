package kd.hr.homs.business.service.position;

import java.util.Map;
import java.util.function.Predicate;

/**
 * 岗位校验服务
 */
public interface IPositionValidateService {

    /**
     * 行政组织下的岗位是否须通过岗位模板创建（新建时打开模板选择框，否则直接打开岗位单据）
     *
     * @param adminOrgId 行政组织ID
     * @return 以组织的岗位参数判断的条件
     */
    Predicate<Map<String, Object>> openDialogOrPositionBill(long adminOrgId);
}
