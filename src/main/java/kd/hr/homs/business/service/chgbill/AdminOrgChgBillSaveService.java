/*
 * Prepares data around saving an organisation change bill. Its main jobs are to record the
 * organisation and related version ids before and after the change on each entry, and to build and
 * stage new organisations from add entries. ORG_FIELDS is the one list of organisation fields. It
 * drives copying between entries and versions here and in other services, and it drives field
 * comparison in AdminChgDetailService, so editing it changes all of them. The typical sequence
 * reads the before versions, writes the before ids, and, once the change has taken effect, writes
 * the after ids through setBeforeAndAfterChgVersionId.
 */
package kd.hr.homs.business.service.chgbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

/**
 * 组织变更单保存：变更前版本、新增组织的初始数据
 */
public class AdminOrgChgBillSaveService {

    private static final Log LOG = LogFactory.getLog(AdminOrgChgBillSaveService.class);

    private static final AdminOrgChgBillSaveService INSTANCE = new AdminOrgChgBillSaveService();

    /**
     * 变更分录上的组织信息字段（写入组织版本）
     */
    public static final List<String> ORG_FIELDS = Collections.unmodifiableList(Arrays.asList("number", "name", "parentorg",
            "simplename", "adminorgtype", "establishmentdate", "corporateorg", "tobedisableflag", "tobedisabledate", "adminorglayer",
            "adminorgfunction", "companyarea", "city", "workplace", "index", "safelevel", "safetype", "belongcompany", "org", "enable",
            "struct_project_entry", "cooprelentryentity"));

    /**
     * 组织信息字段中来源不为空的，复制到目标
     */
    public static void copyOrgFields(DynamicObject source, DynamicObject target) {
        // Null source values are skipped, so a field already set on the target cannot be cleared
        // through this method.
        ORG_FIELDS.stream().filter(field -> source.get(field) != null).forEach(field -> target.set(field, source.get(field)));
    }

    public static AdminOrgChgBillSaveService getInstance() {
        return INSTANCE;
    }

    /**
     * @param boids 组织 boid
     * @return 组织关联数据（公司、集团、部门）的当前版本 id，按 boid，再按关联名
     */
    public Map<Long, Map<String, Long>> getOrgRelateVersion(List<Long> boids) {
        Map<Long, Map<String, Long>> relateVersionMap = new HashMap<>();
        addRelateVersion(relateVersionMap, "company", AdminOrgFastChgHelper.getCompanyMap(boids, "1"));
        addRelateVersion(relateVersionMap, "group", AdminOrgFastChgHelper.getGroupMap(boids, "1"));
        addRelateVersion(relateVersionMap, "department", AdminOrgFastChgHelper.getDepartmentMap(boids, "1"));
        return relateVersionMap;
    }

    private void addRelateVersion(Map<Long, Map<String, Long>> relateVersionMap, String relateName, Map<Long, DynamicObject> rowMap) {
        // Builds the inner map on first use. An organisation with no company, group or department
        // row is simply absent.
        rowMap.forEach((boid, row) -> relateVersionMap.computeIfAbsent(boid, key -> new HashMap<>()).put(relateName, row.getLong("id")));
    }

    /**
     * @param boids 组织 boid
     * @return 组织变更前生效中的版本，按 boid；暂存的新组织没有
     */
    public Map<Long, DynamicObject> getOrgBeforeChangeVersionBasicInfo(List<Long> boids) {
        Map<Long, DynamicObject> versionMap = new HashMap<>();
        DynamicObject[] currents = OrgBatchValidateHelper.ADMIN_ORG.query("id,sourcevid",
                new QFilter[]{new QFilter("id", "in", boids), new QFilter("iscurrentversion", "=", "1")});
        for (DynamicObject current : currents) {
            // One load per organisation through current data's sourcevid. An organisation whose
            // pointed-to version is not found is left out of the result.
            DynamicObject version = OrgBatchValidateHelper.ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", current.getLong("sourcevid")));
            if (version != null) {
                versionMap.put(current.getLong("id"), version);
            }
        }
        return versionMap;
    }

    /**
     * 分录记下变更前的组织版本 id（beforeadminorgvid）与关联数据版本 id（before + 关联名 + vid）
     */
    public void setBeforeBillEntryVersionId(DynamicObject[] dataEntities, Map<Long, Map<String, Long>> oldVersionMap,
            Map<Long, DynamicObject> oldOrgBasicInfo) {
        for (DynamicObject dataEntity : dataEntities) {
            long boid = dataEntity.getLong("adminorg.boid");
            DynamicObject oldVersion = oldOrgBasicInfo.get(boid);
            // 0 marks an organisation without a before version.
            dataEntity.set("beforeadminorgvid", oldVersion == null ? 0L : oldVersion.getLong("id"));
            oldVersionMap.getOrDefault(boid, Collections.emptyMap())
                    .forEach((relateName, versionId) -> dataEntity.set("before" + relateName + "vid", versionId));
        }
    }

    /**
     * 新增组织：由分录生成组织数据，id 与 boid 均为分录的 orgid
     *
     * @param dataEntities 新增分录
     * @param entityName   分录实体
     * @param adminOrgs    输出：组织数据，与分录一一对应
     * @param orgIds       输出：组织 id
     */
    public void infoCopyBoid(DynamicObject[] dataEntities, String entityName, DynamicObject[] adminOrgs, List<Long> orgIds) {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            DynamicObject adminOrg = OrgBatchValidateHelper.ADMIN_ORG.generateEmptyDynamicObject();
            // Unlike copyOrgFields, every field is copied, nulls included.
            ORG_FIELDS.forEach(field -> adminOrg.set(field, dataEntity.get(field)));
            long orgId = dataEntity.getLong("orgid");
            // id and boid both take the entry's orgid, so the entry's orgid must be set before
            // this runs. BatchEffectController.stageAddOrgs ensures that.
            adminOrg.set("id", orgId);
            adminOrg.set("boid", orgId);
            adminOrg.set("bsed", dataEntity.getDate("bsed"));
            // Without an establishment date, the organisation counts as established on its
            // effective date.
            adminOrg.set("establishmentdate", dataEntity.getDate("establishmentdate") == null ? dataEntity.getDate("bsed")
                    : dataEntity.getDate("establishmentdate"));
            // The caller's array must be at least as long as dataEntities, or this throws an index
            // error.
            adminOrgs[i] = adminOrg;
            orgIds.add(orgId);
        }
        LOG.info("infoCopyBoid from {}: {}", entityName, orgIds);
    }

    /**
     * 新增组织：由分录生成组织数据（同 infoCopyBoid）并暂存，分录指向暂存的组织
     *
     * @param dataEntities 新增分录
     * @param entityName   分录实体
     */
    public void stageAddOrgs(DynamicObject[] dataEntities, String entityName) {
        DynamicObject[] adminOrgs = new DynamicObject[dataEntities.length];
        infoCopyBoid(dataEntities, entityName, adminOrgs, new ArrayList<>());
        AdminOrgOpService.getInstance().saveTemporary(adminOrgs, 0L, false);
        for (int i = 0; i < dataEntities.length; i++) {
            // Each entry now references its staged organisation, so later reads of adminorg.boid
            // resolve to that organisation.
            dataEntities[i].set("adminorg", adminOrgs[i]);
        }
    }

    /**
     * 分录记下变更前、后的版本 id：变更前同 setBeforeBillEntryVersionId；变更后为组织最新的有效版本（afteradminorgvid）
     * 与关联数据版本 id（after + 关联名 + vid）
     */
    public void setBeforeAndAfterChgVersionId(DynamicObject[] dataEntities, Map<Long, Map<String, Long>> newVersionMap,
            Map<Long, Map<String, Long>> oldVersionMap, Map<Long, DynamicObject> oldOrgBasicInfo) {
        setBeforeBillEntryVersionId(dataEntities, oldVersionMap, oldOrgBasicInfo);
        for (DynamicObject dataEntity : dataEntities) {
            long boid = dataEntity.getLong("adminorg.boid");
            // Takes the history version with the latest bsed among versions not marked discarded.
            // If none exists, afteradminorgvid is left as it was.
            QFilter filter = new QFilter("boid", "=", boid).and("iscurrentversion", "=", "0")
                    .and("datastatus", "!=", OrgBatchValidateHelper.DISCARDED_STATUS);
            Arrays.stream(OrgBatchValidateHelper.ADMIN_ORG.query("id,bsed", filter.toArray()))
                    .max(Comparator.comparing(version -> version.getDate("bsed")))
                    .ifPresent(version -> dataEntity.set("afteradminorgvid", version.getLong("id")));
            newVersionMap.getOrDefault(boid, Collections.emptyMap())
                    .forEach((relateName, versionId) -> dataEntity.set("after" + relateName + "vid", versionId));
        }
    }
}
