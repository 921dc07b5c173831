// Stand-in for the host platform's base-data service (kd.bos): the records of a base data an org may use,
// those with no use org ("useorg") or with that org.
package kd.bos.servicehelper.basedata;

import java.util.stream.Collectors;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", "in", DataStore.query(entityName, null).stream()
                .filter(record -> record.get("useorg") == null || record.getLong("useorg.id") == orgId)
                .map(record -> record.getLong("id")).collect(Collectors.toList()));
    }
}
