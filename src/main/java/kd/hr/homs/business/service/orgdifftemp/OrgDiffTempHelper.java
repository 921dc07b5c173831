/*
 * Gathers lookup data for validating a batch of organization difference temp rows. It covers which
 * parents exist as current organizations and the names already used under each parent. Those names
 * are drawn from bills in progress, the organization master, other temp rows and the batch itself.
 * It also covers parent type standards and the parent links used for cycle checks. Each public
 * method runs its own query. Batch rows are read from the ExtendedDataEntity array, and batch ids
 * are excluded wherever the result should describe other organizations only. Grouped results are
 * keyed by parent id, and name lists are mutable ArrayLists.
 */
package kd.hr.homs.business.service.orgdifftemp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;

/**
 * 组织差异临时数据（homs_orgdifftemp）校验用的数据。差异临时数据的 id 即对应行政组织的 id（boid），
 * 上级组织（parentorg）指向差异临时数据。
 */
public class OrgDiffTempHelper {

    private static final HRBaseServiceHelper ORG_DIFF_TEMP = new HRBaseServiceHelper("homs_orgdifftemp");

    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;

    /**
     * @return 在行政组织中存在的上级组织 id
     */
    public static Set<Long> getParentOrgExistFromMasterIdSet(Set<Long> parentIds) {
        // Only current versions count, so an id with no current version is missing from the
        // result.
        QFilter filter = new QFilter("id", "in", parentIds).and("iscurrentversion", "=", "1");
        return Arrays.stream(ADMIN_ORG.query("id", filter.toArray())).map(org -> org.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * @return 在途组织变更单中各上级组织下的组织名称，按上级组织 id
     */
    public static Map<Long, List<String>> getParentId4NameListFromApplyingMap(Set<Long> parentIds) {
        return namesByParent(OrgBatchBillCheckHelper.queryBillOrgs(new QFilter("parentorg.id", "in", parentIds)).stream());
    }

    /**
     * @return 行政组织中与本批某行同一上级、同名的组织（本批的组织除外），按上级组织 id
     */
    public static Map<Long, List<DynamicObject>> getParentBoId4AdminOrgFromMasterListMap(ExtendedDataEntity[] dataEntities, Set<Long> parentIds) {
        // Batch ids are excluded so that a row is not reported as clashing with itself.
        Set<Long> ids = getIds(dataEntities);
        // Matching uses a parent-id/name key. A row named Finance under parent 100 gives
        // 100/Finance and matches only master organizations with that same key.
        Set<String> parentNames = rows(dataEntities).map(OrgDiffTempHelper::parentName).collect(Collectors.toSet());
        QFilter filter = new QFilter("parentorg.id", "in", parentIds).and("iscurrentversion", "=", "1");
        return Arrays.stream(ADMIN_ORG.query("id,name,parentorg,bsled", filter.toArray()))
                .filter(org -> !ids.contains(org.getLong("id")) && parentNames.contains(parentName(org)))
                .collect(Collectors.groupingBy(org -> org.getLong("parentorg.id")));
    }

    /**
     * @return 差异临时数据中各上级组织下其他组织（本批除外）的名称，按上级组织 id
     */
    public static Map<Long, List<String>> getParentId4NameListFromCurMap(ExtendedDataEntity[] dataEntities, Set<Long> parentIds) {
        // Excludes the batch's own ids; their names are read from the in-memory rows by
        // getParentId4NameListFromTempMap.
        QFilter filter = new QFilter("parentorg.id", "in", parentIds).and("id", "not in", getIds(dataEntities));
        return namesByParent(Arrays.stream(ORG_DIFF_TEMP.query("parentorg,name", filter.toArray())));
    }

    /**
     * @return 本批各上级组织下的名称（含各行自身），每个上级一个可修改的列表
     */
    public static Map<Long, List<String>> getParentId4NameListFromTempMap(ExtendedDataEntity[] dataEntities) {
        // Each row's own name is included, so a duplicate check must allow one entry per row. Rows
        // without a parent are dropped by namesByParent.
        return namesByParent(rows(dataEntities));
    }

    /**
     * @return 行政组织中各上级组织的类型标准 id，按上级组织 id
     */
    public static Map<Long, Long> getId4AdminOrgTypeStdIdMap(ExtendedDataEntity[] dataEntities) {
        // Parent ids come from the batch rows themselves, not from stored temp data.
        Set<Long> parentIds = rows(dataEntities).map(row -> row.getLong("parentorg.id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", parentIds).and("iscurrentversion", "=", "1");
        // Parents whose organization type has no entry in the type-to-standard map are left out
        // rather than mapped to null, since toMap rejects null values.
        Map<Long, Long> typeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        return Arrays.stream(ADMIN_ORG.query("id,adminorgtype", filter.toArray()))
                .filter(org -> typeStdIdMap.containsKey(org.getLong("adminorgtype.id")))
                .collect(Collectors.toMap(org -> org.getLong("id"), org -> typeStdIdMap.get(org.getLong("adminorgtype.id"))));
    }

    /**
     * @return 行政组织中各上级组织的类型标准 id，按上级组织 boid
     */
    public static Map<Long, Long> getId4ParentOrgTypeStdIdFromMasterMap(ExtendedDataEntity[] dataEntities) {
        // Delegates unchanged, so both methods return maps keyed by the id column of the current
        // version.
        return getId4AdminOrgTypeStdIdMap(dataEntities);
    }

    /**
     * @return 各行的上级（差异临时数据）的类型标准 id，未填类型时为 0，按行 id
     */
    public static Map<Long, Long> getId4ParentOrgTypeStdIdMap(ExtendedDataEntity[] dataEntities) {
        // If two batch rows share an id, the first row's value is kept.
        return rows(dataEntities).collect(Collectors.toMap(row -> row.getLong("id"),
                row -> row.getLong("parentorg.adminorgtype.adminorgtypestd.id"), (first, second) -> first));
    }

    /**
     * @return 成环校验的节点：差异临时数据中各组织到其上级，本批的以本批为准，按组织 id
     */
    public static Map<Long, List<CycleOrgBean>> getOrgId4NodesMap(ExtendedDataEntity[] dataEntities) {
        Map<Long, Long> parentMap = new HashMap<>();
        // All temp rows are read with no filter, and the batch rows follow in the same stream.
        // Because a later put overwrites an earlier one, each batch row's in-memory parent
        // replaces the stored one. For example, if storage says 5 has parent 3 and the batch says
        // 4, the node for 5 points to 4.
        Stream.concat(Arrays.stream(ORG_DIFF_TEMP.query("id,parentorg", null)), rows(dataEntities))
                .forEach(row -> parentMap.put(row.getLong("id"), row.getLong("parentorg.id")));
        Map<Long, List<CycleOrgBean>> nodesMap = new HashMap<>();
        // Each list holds one node but is a mutable ArrayList copy of List.of, so callers can add
        // nodes.
        parentMap.forEach((id, parentId) -> nodesMap.put(id, new ArrayList<>(List.of(assembleCurrentCycleOrg(id, parentId)))));
        return nodesMap;
    }

    public static CycleOrgBean assembleCurrentCycleOrg(long id, long parentId) {
        return new CycleOrgBean(id, parentId);
    }

    private static Map<Long, List<String>> namesByParent(Stream<DynamicObject> rows) {
        // Rows whose parentorg reference is null are dropped before grouping, so a top-level
        // organization adds no name.
        return rows.filter(row -> Objects.nonNull(row.getDynamicObject("parentorg"))).collect(Collectors.groupingBy(
                row -> row.getLong("parentorg.id"), Collectors.mapping(row -> row.getString("name"), Collectors.toCollection(ArrayList::new))));
    }

    private static String parentName(DynamicObject row) {
        return row.getLong("parentorg.id") + "/" + row.getString("name");
    }

    private static Stream<DynamicObject> rows(ExtendedDataEntity[] dataEntities) {
        // Builds a new stream on each call, so each method can consume it on its own.
        return Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity);
    }

    private static Set<Long> getIds(ExtendedDataEntity[] dataEntities) {
        return rows(dataEntities).map(row -> row.getLong("id")).collect(Collectors.toSet());
    }
}
