package kd.hr.homs.business.service.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;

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
     * 导入时把组织的结构（行政组织镜像）写入分录的 struct_project_entry：已有结构的组织取其当前结构，
     * 新组织挂在上级组织所在的各结构项目中的上级组织下；分录已填写结构的不处理
     */
    public static void saveStructToEntry(DynamicObject[] dataEntities) {
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection structEntry = dataEntity.getDynamicObjectCollection("struct_project_entry");
            if (!structEntry.isEmpty()) {
                continue;
            }
            DynamicObject[] structs = structHelper.query("adminorg,struct_project,parentorg",
                    new QFilter("adminorg", "=", dataEntity.getLong("adminorg.id")).toArray());
            long parentId = dataEntity.getLong("parentorg.id");
            boolean fromParent = structs.length == 0 && parentId != 0L;
            if (fromParent) {
                structs = structHelper.query("adminorg,struct_project,parentorg", new QFilter("adminorg", "=", parentId).toArray());
            }
            for (DynamicObject struct : structs) {
                DynamicObject row = new DynamicObject(structEntry.getDynamicObjectType());
                row.set("struct_project", struct.get("struct_project"));
                row.set("parentorg", fromParent ? dataEntity.get("parentorg") : struct.get("parentorg"));
                structEntry.add(row);
            }
        }
    }

    /**
     * @param orgIds  组织 id
     * @param billId  变更单 id
     * @param buOrgId 业务单元（组织数据未给出时使用）
     * @return 组织在本单变更区间内的最新数据（当前数据，以本单已有的变更覆盖），作为变更分录（homs_batchorgentity），按组织 id；
     * 查不到的组织没有
     */
    public static Map<Long, DynamicObject> getEntityByOrgIds(List<Long> orgIds, Long billId, Long buOrgId) {
        Map<Long, DynamicObject> entityMap = new HashMap<>();
        QFilter orgFilter = new QFilter("id", "in", orgIds).and("iscurrentversion", "=", "1");
        for (DynamicObject org : OrgBatchValidateHelper.ADMIN_ORG.query("", orgFilter.toArray())) {
            DynamicObject entity = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
            copyOrgFields(org, entity);
            entity.set("adminorg", org.getLong("id"));
            entity.set("billid", billId);
            if (entity.get("org") == null) {
                entity.set("org", buOrgId);
            }
            entityMap.put(org.getLong("id"), entity);
        }
        QFilter rowFilter = new QFilter("billid", "=", billId).and("adminorg", "in", orgIds);
        for (DynamicObject row : OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query("", rowFilter.toArray())) {
            DynamicObject entity = entityMap.get(row.getLong("adminorg.id"));
            if (entity != null) {
                copyOrgFields(row, entity);
            }
        }
        return entityMap;
    }

    private static void copyOrgFields(DynamicObject source, DynamicObject target) {
        AdminOrgChgBillSaveService.ORG_FIELDS.stream().filter(field -> source.get(field) != null)
                .forEach(field -> target.set(field, source.get(field)));
    }
}
