// Stand-in for the host platform's parameter service (kd.bos): an app's parameters per business unit are a
// record of bos_appparameter in the store (appid, org, then one field per parameter).
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    /** The parameter's value for the app and unit, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam appParam, String paramName) {
        QFilter filter = new QFilter("appid", "=", appParam.getAppId()).and("org.id", "=", appParam.getOrgId());
        List<DynamicObject> found = DataStore.query("bos_appparameter", filter.toArray());
        return found.isEmpty() ? null : found.get(0).get(paramName);
    }
}
