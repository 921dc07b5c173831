/*
 * Reads boolean parameters of the homs app for each business unit from the parameter cache.
 * getAllowEnabledPosition wraps the batch read for one unit and one fixed parameter name.
 */
package kd.hr.homs.business.service.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 组织发展应用参数
 */
public class SystemParamHelper {

    private static final String APP_ID = "homs";

    /**
     * @param buOrgIds  业务单元
     * @param paramName 参数名
     * @return 各业务单元的是否参数，未设置时为否
     */
    public static Map<Long, Boolean> getBatchOrgParameter(Set<Long> buOrgIds, String paramName) {
        Map<Long, Boolean> paramMap = new HashMap<>(buOrgIds.size());
        for (Long buOrgId : buOrgIds) {
            // A fresh AppParam is built for each unit, carrying the app id and that unit's org id.
            AppParam appParam = new AppParam();
            appParam.setAppId(APP_ID);
            appParam.setOrgId(buOrgId);
            Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramName);
            // The text 1, or true in any letter case, counts as yes; null or any other value
            // counts as no.
            paramMap.put(buOrgId, value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString())));
        }
        return paramMap;
    }

    /**
     * @return 组织变动是否允许存在启用中的岗位
     */
    public static boolean getAllowEnabledPosition(Long buOrgId) {
        // The batch map always holds the requested key, so unboxing the result never meets a
        // missing entry.
        return getBatchOrgParameter(Collections.singleton(buOrgId), "allowenabledposition").get(buOrgId);
    }
}
