/*
 * Fetches the records a single organization change needs: company, group and department rows per
 * org, struct project entries from change data, current struct rows, the user's permitted org
 * teams, and org rows by id. Each method runs its own query, either through a new
 * HRBaseServiceHelper or through the shared ADMIN_ORG helper, and reshapes the rows into maps
 * keyed by the org's boid. The methods share no state and can be called in any order.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.perm.HRPermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;

/**
 * 单次组织变更的数据查询
 */
public class AdminOrgFastChgHelper {

    /**
     * @param boids  组织 boid
     * @param enable 启用状态
     * @return 组织的公司信息，按 boid
     */
    public static Map<Long, DynamicObject> getCompanyMap(List<Long> boids, String enable) {
        return getOrgInfoMap("haos_adminorgcompany", boids, enable);
    }

    /**
     * @return 组织的集团信息，按 boid
     */
    public static Map<Long, DynamicObject> getGroupMap(List<Long> boids, String enable) {
        return getOrgInfoMap("haos_adminorggroup", boids, enable);
    }

    /**
     * @return 组织的部门信息，按 boid
     */
    public static Map<Long, DynamicObject> getDepartmentMap(List<Long> boids, String enable) {
        return getOrgInfoMap("haos_adminorgdepartment", boids, enable);
    }

    /**
     * Filters the given entity by adminorg in boids and by the enable value, selecting only
     * adminorg, and keys the result by adminorg.id. When two rows belong to the same org, the
     * merge function keeps the first row returned, so duplicates never throw.
     */
    private static Map<Long, DynamicObject> getOrgInfoMap(String entityName, List<Long> boids, String enable) {
        QFilter filter = new QFilter("adminorg", "in", boids).and("enable", "=", enable);
        DynamicObject[] rows = new HRBaseServiceHelper(entityName).query("adminorg", filter.toArray());
        return Arrays.stream(rows).collect(Collectors.toMap(row -> row.getLong("adminorg.id"), row -> row, (first, second) -> first));
    }

    /**
     * @param dataEntities 组织变更数据
     * @return 变更后的结构项目行，按 boid
     */
    public static Map<Long, List<DynamicObject>> getStructEntryMapFromOrgEntry(DynamicObject[] dataEntities) {
        Map<Long, List<DynamicObject>> structMap = new HashMap<>();
        for (DynamicObject dataEntity : dataEntities) {
            // Each change row maps its org boid to its struct_project_entry collection, copied
            // into a list. If two rows carry the same boid, the later row replaces the earlier
            // one.
            structMap.put(dataEntity.getLong("adminorg.boid"), new ArrayList<>(dataEntity.getDynamicObjectCollection("struct_project_entry")));
        }
        return structMap;
    }

    /**
     * @param boids            组织 boid
     * @param structProjectIds 结构项目
     * @return 组织在这些结构项目中的当前结构，按 boid
     */
    public static Map<Long, List<DynamicObject>> getStructMap(List<Long> boids, Set<Long> structProjectIds) {
        QFilter filter = new QFilter("adminorg", "in", boids).and("struct_project", "in", structProjectIds);
        DynamicObject[] rows = new HRBaseServiceHelper("haos_adminorgstruct").query("adminorg,struct_project,parentorg", filter.toArray());
        // Groups rows by adminorg.id, so an org in several struct projects gets one list with a
        // row per project. Orgs with no matching rows are absent from the map rather than mapped
        // to an empty list.
        return Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong("adminorg.id")));
    }

    /**
     * @param formId   表单
     * @param fieldKey 协作组织字段
     * @return 当前用户在该字段可选的组织团队
     */
    public static AuthorizedOrgTeamResult getAuthorizedOrgTeams(String formId, String fieldKey) {
        // Takes the user id from the current request context, so the result depends on who is
        // calling.
        return HRPermissionServiceHelper.getAuthorizedOrgTeams(RequestContext.get().getCurrUserId(), formId, fieldKey);
    }

    /**
     * @param id 组织数据 id；为 boid 时即组织的当前数据
     * @return 组织数据，不存在时为 null
     */
    public static DynamicObject getOrgDyById(long id) {
        return OrgBatchValidateHelper.ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", id));
    }

    /**
     * @param ids 组织数据 id；为 boid 时即组织的当前数据
     */
    public static DynamicObjectCollection getOrgDyCollectionByIds(List<Long> ids) {
        // Selects only id, boid, name and enable; other fields are not loaded into the returned
        // rows.
        return OrgBatchValidateHelper.ADMIN_ORG.queryOriginalCollection("id,boid,name,enable", new QFilter("id", "in", ids).toArray());
    }
}
