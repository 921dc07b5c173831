package kd.hr.homs.business.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织管理的应用参数（bos_appparameter：app、org 业务单元、key、value），未设置的参数为否
 */
public class SystemParamHelper {

    private static final HRBaseServiceHelper APP_PARAMETER = new HRBaseServiceHelper("bos_appparameter");

    /**
     * @return 组织变动是否允许存在启用中的岗位
     */
    public static boolean getAllowEnabledPosition(Long buOrgId) {
        QFilter filter = new QFilter("app", "=", "homs").and("org", "=", buOrgId).and("key", "=", "allowenabledposition");
        DynamicObject parameter = APP_PARAMETER.loadDynamicObject(filter);
        return parameter != null && parameter.getBoolean("value");
    }
}
