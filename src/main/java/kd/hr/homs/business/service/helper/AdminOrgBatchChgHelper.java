package kd.hr.homs.business.service.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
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
     * @param batchOrgEntity 组织变更数据
     * @return 由变更数据构建的 HR 行政组织（编码规则所用）：上级、组织类型、所属公司取变更数据的
     */
    public static DynamicObject getAdminorgHrDy(DynamicObject batchOrgEntity) {
        DynamicObject adminorgHrDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorghr"));
        HRDynamicObjectUtils.copy(batchOrgEntity, adminorgHrDy);
        adminorgHrDy.set("parent", batchOrgEntity.get("parentorg"));
        adminorgHrDy.set("orgtype", batchOrgEntity.get("adminorgtype"));
        adminorgHrDy.set("company", batchOrgEntity.get("belongcompany"));
        adminorgHrDy.set("id", batchOrgEntity.get("id"));
        return adminorgHrDy;
    }

    /**
     * @return 实体在该组织下是否有可用的编码规则
     */
    public static boolean codeRuleExistFlag(String entityName, long orgId, DynamicObject dataEntity) {
        return CodeRuleServiceHelper.isExist(entityName, dataEntity, String.valueOf(orgId));
    }

    /**
     * 所属公司：上级组织为公司或集团时即为上级组织，否则为上级组织的所属公司
     *
     * @param batchOrgEntities 组织变更数据
     * @return 所属公司，按变更数据的组织 id
     */
    public static Map<Long, DynamicObject> findBelongCompanyMap(DynamicObject[] batchOrgEntities) {
        Map<Long, DynamicObject> belongCompanyMap = new HashMap<>();
        for (DynamicObject batchOrgEntity : batchOrgEntities) {
            DynamicObject parent = batchOrgEntity.getDynamicObject("parentorg");
            if (parent == null) {
                continue;
            }
            long typeStd = parent.getLong("adminorgtype.adminorgtypestd.id");
            boolean isCompany = typeStd == AdminOrgType.COMPANY.getId() || typeStd == AdminOrgType.GROUP.getId();
            DynamicObject company = isCompany ? parent : parent.getDynamicObject("belongcompany");
            if (company != null) {
                belongCompanyMap.put(batchOrgEntity.getLong("adminorg.id"), company);
            }
        }
        return belongCompanyMap;
    }
}
