/*
 * Turns organization difference temp rows into administrative organizations and keeps the
 * difference structure in step. getChangedStructs re-parents the structure rows whose parent
 * changed and recomputes levels down the affected subtrees. buildEntityAndInsertAdminOrg maps
 * selected temp rows to add-type change rows and stages organizations from them. updateTmp marks
 * the same rows as synchronized and saves them. Structure rows are returned unsaved, so the caller
 * persists them.
 */
package kd.hr.homs.business.service.orgdifftemp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.orgdifftemp.bean.OrgTempBean;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 组织差异临时数据同步到行政组织
 */
public class SynPlatform2HrHelper {

    private static final HRBaseServiceHelper ORG_DIFF_TEMP = new HRBaseServiceHelper("homs_orgdifftemp");

    /**
     * 组织结构差异表：每个组织一条，记上级组织与层级（上级层级加 1，无上级记录时为 1）
     */
    private static final HRBaseServiceHelper ORG_DIFF_STRUCT = new HRBaseServiceHelper("homs_orgdiffstruct");

    /**
     * @return 上级组织变了的组织的结构数据（改为新上级、重算层级），及其下级重算层级后的结构数据
     */
    public static DynamicObject[] getChangedStructs(List<OrgTempBean> orgTempList) {
        // Only beans with a previous parent that differs from the current one count; a row never
        // saved before has a null old parent and is skipped. The Long is unboxed, so the
        // comparison is numeric. For a repeated id, the later bean's parent wins.
        Map<Long, Long> newParentMap = orgTempList.stream()
                .filter(bean -> bean.getOldParentOrgId() != null && bean.getOldParentOrgId() != bean.getCurParentOrgId())
                .collect(Collectors.toMap(OrgTempBean::getId, OrgTempBean::getCurParentOrgId, (first, second) -> second));
        // All structure rows are loaded and keyed by adminorg id; a duplicate key keeps the first
        // row.
        Map<Long, DynamicObject> structMap = Arrays.stream(ORG_DIFF_STRUCT.query("id,adminorg,parentorg,level", null))
                .collect(Collectors.toMap(struct -> struct.getLong("adminorg.id"), Function.identity(), (first, second) -> first));
        List<DynamicObject> changedStructs = new ArrayList<>();
        newParentMap.forEach((id, parentId) -> {
            if (structMap.containsKey(id)) {
                // The parent is set to a reference that holds only the id, which is enough for the
                // later parentorg.id reads.
                structMap.get(id).set("parentorg", reference("homs_orgdifftemp", parentId));
            }
        });
        // 新上级都设好后再重算层级，先算的下级随其上级重算
        newParentMap.keySet().stream().filter(structMap::containsKey).forEach(id -> setLevel(structMap, id, changedStructs));
        return changedStructs.toArray(new DynamicObject[0]);
    }

    private static void setLevel(Map<Long, DynamicObject> structMap, long id, List<DynamicObject> changedStructs) {
        DynamicObject struct = structMap.get(id);
        // A parent id with no structure row, including 0, gives level 1; otherwise the level is
        // the parent's plus one, so a parent at level 2 gives 3.
        DynamicObject parentStruct = structMap.get(struct.getLong("parentorg.id"));
        struct.set("level", parentStruct == null ? 1L : parentStruct.getLong("level") + 1);
        // The contains check stops a struct being added twice when it is reached both as a moved
        // row and as a child of another moved row.
        if (!changedStructs.contains(struct)) {
            changedStructs.add(struct);
        }
        // Recurses into every row whose parent is this one, scanning the whole map at each level.
        // Each descendant's level then follows its new ancestor: children of a level 3 row become
        // 4, and grandchildren 5.
        structMap.values().stream().filter(child -> child.getLong("parentorg.id") == id)
                .forEach(child -> setLevel(structMap, child.getLong("adminorg.id"), changedStructs));
    }

    public static DynamicObject[] loadTempOrgById(Set<Long> ids) {
        return ORG_DIFF_TEMP.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    /**
     * 由差异临时数据生成新增组织的变更数据（组织 id 即差异临时数据的 id，自成立日期起生效），并暂存组织
     *
     * @return 变更数据，adminorg 为暂存的组织
     */
    public static DynamicObject[] buildEntityAndInsertAdminOrg(Set<Long> ids, DynamicObject[] tempOrgs) {
        // Temp rows whose id is not in ids are ignored, so tempOrgs may hold more rows than the
        // selection.
        DynamicObject[] entities = Arrays.stream(tempOrgs).filter(tempOrg -> ids.contains(tempOrg.getLong("id")))
                .map(SynPlatform2HrHelper::buildEntity).toArray(DynamicObject[]::new);
        // Staging runs once all rows are built, with homs_orgdifftemp as the source entity.
        AdminOrgChgBillSaveService.getInstance().stageAddOrgs(entities, "homs_orgdifftemp");
        return entities;
    }

    private static DynamicObject buildEntity(DynamicObject tempOrg) {
        DynamicObject entity = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
        AdminOrgChgBillSaveService.copyOrgFields(tempOrg, entity);
        // 上级指向行政组织；新组织为启用
        entity.set("parentorg", reference("haos_adminorgdetail", tempOrg.getLong("parentorg.id")));
        entity.set("enable", "1");
        // The change row gets a fresh id, while orgid keeps the temp row's id as the organization
        // id.
        entity.set("id", ORM.create().genLongId("homs_batchorgentity"));
        entity.set("orgid", tempOrg.getLong("id"));
        entity.set("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_ADD);
        // Validity runs from the temp row's establishment date to OrgDateTimeUtil.BSLED.
        entity.set("bsed", tempOrg.getDate("establishmentdate"));
        entity.set("bsled", OrgDateTimeUtil.BSLED);
        return entity;
    }

    /**
     * 同步后：差异临时数据为已启用、已生效、无待同步的变动，清空启用失败原因
     */
    public static void updateTmp(Set<Long> ids, DynamicObject[] tempOrgs) {
        // Only rows whose id is in ids are changed and saved.
        DynamicObject[] synced = Arrays.stream(tempOrgs).filter(tempOrg -> ids.contains(tempOrg.getLong("id"))).toArray(DynamicObject[]::new);
        for (DynamicObject tempOrg : synced) {
            tempOrg.set("enable", "1");
            tempOrg.set("status", "E");
            tempOrg.set("ischange", "0");
            tempOrg.set("changedescription", null);
        }
        ORG_DIFF_TEMP.save(synced);
    }

    private static DynamicObject reference(String entityName, long id) {
        // Creates a new object of the entity with only the id set, used as a reference value.
        DynamicObject reference = BusinessDataServiceHelper.newDynamicObject(entityName);
        reference.set("id", id);
        return reference;
    }
}
