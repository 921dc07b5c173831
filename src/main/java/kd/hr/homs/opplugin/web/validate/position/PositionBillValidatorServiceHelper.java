package kd.hr.homs.opplugin.web.validate.position;

import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

/**
 * @Desc 岗位单据校验服务组件
 */
public class PositionBillValidatorServiceHelper extends PositionValidatorServiceHelper {
}
