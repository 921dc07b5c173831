// Stand-in for the position module's parameter helper (kd.hrmp.hbpm): the position parameters of an org
// are a record of hbpm_positionparam (org, openpositiontpl, radiogroupfield, ...) in the store; templates
// are off for an org without one.
package kd.hrmp.hbpm.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class SystemParamHelper {

    /** The parameters by org id (as text); openpositiontpl is always there, as a Boolean. */
    public static Map<String, Map<String, Object>> getBatchParameter(List<Long> orgIds) {
        Map<String, Map<String, Object>> parameters = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> parameter = new HashMap<>();
            DataStore.query("hbpm_positionparam", new QFilter("org", "=", orgId).toArray()).stream().findFirst()
                    .ifPresent(record -> {
                        parameter.putAll(record.getValues());
                        parameter.put("openpositiontpl", record.getBoolean("openpositiontpl"));
                    });
            parameter.putIfAbsent("openpositiontpl", Boolean.FALSE);
            parameters.put(String.valueOf(orgId), parameter);
        }
        return parameters;
    }
}
