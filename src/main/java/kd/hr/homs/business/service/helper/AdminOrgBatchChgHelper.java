package kd.hr.homs.business.service.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织变更的协作关系查询
 */
public class AdminOrgBatchChgHelper {

    /**
     * @param boids 组织 boid
     * @return 组织已启用的协作关系，按 boid
     */
    public static Map<Long, List<DynamicObject>> getOrgId2CoopDynsMap(List<Long> boids) {
        QFilter filter = new QFilter("org", "in", boids).and("enable", "=", "1");
        DynamicObject[] rows = new HRBaseServiceHelper("haos_orgteamcooprel").query("org,coopreltype,cooporgteam", filter.toArray());
        return Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong("org.id")));
    }

    /**
     * @param boids 组织 boid
     * @return 组织的全部协作关系（含已停用的），按 boid
     */
    public static Map<Long, List<DynamicObject>> getOrgId2CoopDynsMapIngnoreEnabled(Set<Long> boids) {
        DynamicObject[] rows = new HRBaseServiceHelper("haos_orgteamcooprel").query("org,coopreltype,cooporgteam",
                new QFilter("org", "in", boids).toArray());
        return Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong("org.id")));
    }
}
