/*
 * Gathers lookups and builders used while preparing organisation change entries. It queries
 * collaboration rows grouped by organisation, and fills structure rows on imported entries. It
 * also builds change entries from current data overlaid with the bill's saved rows, builds an HR
 * organisation object for code rules, and derives each entry's owning company from its parent. The
 * methods are static and share no state. Each one reads only its arguments and the queried tables.
 */
package kd.hr.homs.business.service.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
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
        return queryCoopDynsMap(new QFilter("org", "in", boids).and("enable", "=", "1"));
    }

    /**
     * 导入时把组织的结构（行政组织镜像）写入分录的 struct_project_entry：已有结构的组织取其当前结构，
     * 新组织挂在上级组织所在的各结构项目中的上级组织下；分录已填写结构的不处理
     */
    public static void saveStructToEntry(DynamicObject[] dataEntities) {
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection structEntry = dataEntity.getDynamicObjectCollection("struct_project_entry");
            // Entries that already have structure rows are left exactly as filled.
            if (!structEntry.isEmpty()) {
                continue;
            }
            DynamicObject[] structs = structHelper.query("adminorg,struct_project,parentorg",
                    new QFilter("adminorg", "=", dataEntity.getLong("adminorg.id")).toArray());
            long parentId = dataEntity.getLong("parentorg.id");
            // The parent's structures are used only when the organisation has none of its own.
            // Example: a new organisation under a parent that sits in two projects gets two rows,
            // each under the entry's parent. With neither structures nor a parent, no rows are
            // added.
            boolean fromParent = structs.length == 0 && parentId != 0L;
            if (fromParent) {
                structs = structHelper.query("adminorg,struct_project,parentorg", new QFilter("adminorg", "=", parentId).toArray());
            }
            for (DynamicObject struct : structs) {
                DynamicObject row = new DynamicObject(structEntry.getDynamicObjectType());
                row.set("struct_project", struct.get("struct_project"));
                // When copying from the parent, the parent recorded in the parent's own row is not
                // used, because the new organisation hangs under the entry's parent.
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
            // Only non-null organisation fields are copied into the fresh entry.
            AdminOrgChgBillSaveService.copyOrgFields(org, entity);
            entity.set("adminorg", org.getLong("id"));
            entity.set("billid", billId);
            if (entity.get("org") == null) {
                // The business unit is used only when the organisation data gave none.
                entity.set("org", buOrgId);
            }
            entityMap.put(org.getLong("id"), entity);
        }
        QFilter rowFilter = new QFilter("billid", "=", billId).and("adminorg", "in", orgIds);
        for (DynamicObject row : OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query("", rowFilter.toArray())) {
            DynamicObject entity = entityMap.get(row.getLong("adminorg.id"));
            if (entity != null) {
                // Rows of this bill overlay current data with their non-null fields. For one
                // organisation, later rows overwrite earlier ones in the order returned. Rows for
                // organisations without current data are ignored.
                AdminOrgChgBillSaveService.copyOrgFields(row, entity);
            }
        }
        return entityMap;
    }

    /**
     * @param batchOrgEntity 组织变更数据
     * @return 由变更数据构建的 HR 行政组织（编码规则所用）：上级、组织类型、所属公司取变更数据的
     */
    public static DynamicObject getAdminorgHrDy(DynamicObject batchOrgEntity) {
        DynamicObject adminorgHrDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorghr"));
        // Fields copy by matching names, then the fields named differently on the HR object are
        // set explicitly.
        HRDynamicObjectUtils.copy(batchOrgEntity, adminorgHrDy);
        adminorgHrDy.set("parent", batchOrgEntity.get("parentorg"));
        adminorgHrDy.set("orgtype", batchOrgEntity.get("adminorgtype"));
        adminorgHrDy.set("company", batchOrgEntity.get("belongcompany"));
        // The id comes from the change data itself, not from its adminorg reference.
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
            // A company or group parent is itself the owning company.
            boolean isCompany = typeStd == AdminOrgType.COMPANY.getId() || typeStd == AdminOrgType.GROUP.getId();
            // Otherwise the parent's own owning company is used. When that is null, the entry is
            // left out of the map.
            DynamicObject company = isCompany ? parent : parent.getDynamicObject("belongcompany");
            if (company != null) {
                belongCompanyMap.put(batchOrgEntity.getLong("adminorg.id"), company);
            }
        }
        return belongCompanyMap;
    }

    /**
     * @param boids 组织 boid
     * @return 组织的全部协作关系（含已停用的），按 boid
     */
    public static Map<Long, List<DynamicObject>> getOrgId2CoopDynsMapIgnoreEnabled(Set<Long> boids) {
        return queryCoopDynsMap(new QFilter("org", "in", boids));
    }

    /**
     * @return 符合条件的协作关系，按组织 boid
     */
    private static Map<Long, List<DynamicObject>> queryCoopDynsMap(QFilter filter) {
        DynamicObject[] rows = new HRBaseServiceHelper("haos_orgteamcooprel").query("org,coopreltype,cooporgteam", filter.toArray());
        // Organisations with no matching rows are absent from the map, so callers must handle a
        // missing key.
        return Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong("org.id")));
    }
}
