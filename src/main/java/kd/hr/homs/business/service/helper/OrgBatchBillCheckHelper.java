/*
 * Supplies the lookups that org change validations check against: latest version dates, employees
 * and enabled positions per org, entries of in-progress change bills, child org versions with
 * names per language, org type names, and a cycle walk over parent links. Most methods run one
 * query and fold the rows into maps or OrgBatchCheckDto lists. queryBillOrgs is the common base of
 * the three bill-entry methods: it first resolves the in-progress bill ids and numbers, then loads
 * their entries. Version queries use iscurrentversion 0 and skip the discarded status, while
 * current-data queries use iscurrentversion 1.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;

/**
 * 组织变更校验的数据查询：组织版本、在途单据（未生效的组织变更单）中的组织、人员、岗位与组织类型
 */
public class OrgBatchBillCheckHelper {

    /**
     * 版本的失效日期为此日期时，即一直有效（“至今”）
     */
    public static final Date lastDate = OrgDateTimeUtil.BSLED;

    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;

    private static final HRBaseServiceHelper ORG_TYPE = new HRBaseServiceHelper("haos_adminorgtype");

    /**
     * @param boidToBsed 组织 boid 与页面上的生效日期
     * @return 组织各有效版本中最晚的生效日期，按 boid；没有版本的取传入的日期
     */
    public static Map<Long, Date> getOrgInfoLatestBsed(Map<Long, Date> boidToBsed) {
        // Starts from a copy of the page dates, so an org with no versions keeps its page date.
        // Any later version date then replaces it, so the result is the latest of the page date
        // and all valid version dates. For example, a page date of day 10 with versions starting
        // on day 5 and day 20 yields day 20.
        Map<Long, Date> latest = new HashMap<>(boidToBsed);
        QFilter filter = new QFilter("boid", "in", boidToBsed.keySet()).and("iscurrentversion", "=", "0")
                .and("datastatus", "!=", OrgBatchValidateHelper.DISCARDED_STATUS);
        for (DynamicObject version : ADMIN_ORG.query("boid,bsed", filter.toArray())) {
            Date bsed = version.getDate("bsed");
            Date known = latest.get(version.getLong("boid"));
            // A null known date, as when the input maps a boid to null, is replaced by the first
            // version date seen.
            if (known == null || bsed.after(known)) {
                latest.put(version.getLong("boid"), bsed);
            }
        }
        return latest;
    }

    /**
     * 调用人员服务：组织中的在职人员（hrpi_empposorgrel，businessstatus 为 1）
     *
     * @return 在职人员姓名，按组织 boid
     */
    public static Map<Long, List<String>> invokePersonService(Set<Long> boids, long buOrgId) {
        // Keeps only relations with businessstatus 1. Orgs with no such relation are absent from
        // the map, and a person with several relations in one org is listed once per relation.
        QFilter filter = new QFilter("adminorg", "in", boids).and("businessstatus", "=", "1");
        return Arrays.stream(new HRBaseServiceHelper("hrpi_empposorgrel").query("adminorg,person", filter.toArray()))
                .collect(Collectors.groupingBy(rel -> rel.getLong("adminorg.id"),
                        Collectors.mapping(rel -> rel.getString("person.name"), Collectors.toList())));
    }

    /**
     * @return 在途单据（组织变更单已提交、审批中或已驳回）的全部组织分录
     */
    public static List<OrgBatchCheckDto> queryBillOrgList() {
        // Each entry keeps its single name string, and the locale stays null.
        return queryBillOrgs(null).stream().map(entry -> toDto(entry, null, entry.getString("name"))).collect(Collectors.toList());
    }

    /**
     * @param changeType 变动类型（haos_orgchangetype 的 id）
     * @return 在途单据中该变动类型的组织分录
     */
    public static List<OrgBatchCheckDto> queryBillOrgList(Long changeType) {
        return queryBillOrgs(new QFilter("changetype.id", "=", changeType)).stream().map(entry -> toDto(entry, null, entry.getString("name")))
                .collect(Collectors.toList());
    }

    /**
     * @return 上级组织（parentorg.id）为其中之一的在途分录，名称每种语言一条
     */
    public static List<OrgBatchCheckDto> queryBillOrgLocaleNames(Set<Long> parentIds) {
        List<OrgBatchCheckDto> dtos = new ArrayList<>();
        // Entries with a null name are skipped. Every other entry adds one DTO per locale of its
        // name, so a name in two languages gives two DTOs that share the entry's ids.
        queryBillOrgs(new QFilter("parentorg", "in", parentIds)).stream().filter(entry -> entry.get("name") != null)
                .forEach(entry -> entry.getLocaleString("name").forEach((locale, name) -> dtos.add(toDto(entry, locale, name))));
        return dtos;
    }

    /**
     * @param onlyEnabled 只取启用的组织
     * @return 上级组织 boid 为其中之一、在该日期有效的组织版本，名称每种语言一条（parentOrgId 为上级 boid）
     */
    public static List<OrgBatchCheckDto> queryAdminOrgLocaleNames(Set<Long> parentBoids, Date effdt, boolean onlyEnabled) {
        // Keeps versions valid on effdt: bsed on or before it and bsled on or after it, with both
        // bounds inclusive.
        QFilter filter = new QFilter("parentorg.boid", "in", parentBoids).and("iscurrentversion", "=", "0")
                .and("datastatus", "!=", OrgBatchValidateHelper.DISCARDED_STATUS).and("bsed", "<=", effdt).and("bsled", ">=", effdt);
        if (onlyEnabled) {
            filter.and("enable", "=", "1");
        }
        List<OrgBatchCheckDto> dtos = new ArrayList<>();
        // The version's boid fills both boid slots of the DTO. Bill number and change type stay
        // null because these rows come from org versions, not from bills.
        for (DynamicObject version : ADMIN_ORG.query("id,boid,name,parentorg", filter.toArray())) {
            version.getLocaleString("name").forEach((locale, name) -> dtos.add(new OrgBatchCheckDto(version.getLong("id"),
                    version.getLong("parentorg.boid"), version.getLong("boid"), version.getLong("boid"), null, null,
                    version.getLong("adminorgtype.id"), locale, name)));
        }
        return dtos;
    }

    /**
     * @return 上级组织与其下级组织 boid
     */
    public static Map<Long, Set<Long>> getParentOrgIdOrgIdSetMap(Map<Long, List<DynamicObject>> parentToChildren) {
        // Collects each parent's children into a set of boids, so children that share a boid
        // collapse into one entry.
        return parentToChildren.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> entry.getValue().stream().map(child -> child.getLong("boid")).collect(Collectors.toSet())));
    }

    /**
     * @return 上级组织与其下级组织的名称，及下级组织版本中最晚的失效日期
     */
    public static Map<Long, EnableSubValidate> getParentOrg2SubNames(Map<Long, List<DynamicObject>> parentToChildren) {
        // Names are keyed by child boid in list order; a later child with the same boid overwrites
        // the earlier name.
        Map<Long, EnableSubValidate> subNames = new HashMap<>();
        parentToChildren.forEach((parent, children) -> {
            EnableSubValidate validate = new EnableSubValidate();
            for (DynamicObject child : children) {
                validate.boidToNames.put(child.getLong("boid"), child.getString("name"));
                Date bsled = child.getDate("bsled");
                // endTime takes the first child's bsled even when that is null, replaces a null
                // with the next child's date, and afterwards moves only to later non-null dates.
                // For example, children ending on day 30 and day 90 give day 90.
                if (validate.endTime == null || bsled != null && bsled.after(validate.endTime)) {
                    validate.endTime = bsled;
                }
            }
            subNames.put(parent, validate);
        });
        return subNames;
    }

    /**
     * @return 组织中启用的岗位数，按组织 boid
     */
    public static Map<Long, Long> getPositionCountByOrg(List<Long> boids) {
        // Counts only enabled current position rows. Orgs without any are absent from the map, so
        // callers get null rather than zero for them.
        QFilter filter = new QFilter("adminorg", "in", boids).and("enable", "=", "1").and("iscurrentversion", "=", "1");
        return Arrays.stream(new HRBaseServiceHelper("hbpm_position").query("adminorg", filter.toArray()))
                .collect(Collectors.groupingBy(position -> position.getLong("adminorg.id"), Collectors.counting()));
    }

    /**
     * @return 四层模型中集团（level4_above_group）、公司（level4_above_company）允许的上级组织类型名称，以“、”连接
     */
    public static Map<String, String> queryAdminOrgTypeNameMap(long buOrgId) {
        // Each value comes from typeNames, so every key costs one ORG_TYPE query.
        Map<String, String> nameMap = new HashMap<>(4);
        nameMap.put("level4_above_group", typeNames(OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP));
        nameMap.put("level4_above_company", typeNames(OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY));
        return nameMap;
    }

    /**
     * @return 组织类型 id 与其标准组织类型 id
     */
    public static Map<Long, Long> queryOrgTypeTypeStdIdMap() {
        // Loads every org type without a filter and keys the result by type id.
        return Arrays.stream(ORG_TYPE.query("id,adminorgtypestd", null))
                .collect(Collectors.toMap(type -> type.getLong("id"), type -> type.getLong("adminorgtypestd.id")));
    }

    /**
     * @return 组织的当前数据（含协作关系分录），按 boid
     */
    public static Map<Long, DynamicObject> batchQueryOrgDetailInfoById(Set<Long> boids) {
        // Filters current data by id rather than by boid, because saveAsCurrent stores the current
        // row with id equal to the boid; the map is then keyed by boid.
        QFilter filter = new QFilter("id", "in", boids).and("iscurrentversion", "=", "1");
        return Arrays.stream(ADMIN_ORG.loadDynamicObjectArray(filter.toArray()))
                .collect(Collectors.toMap(org -> org.getLong("boid"), Function.identity()));
    }

    /**
     * 成环校验：从当前节点的上级起沿各组织的上级向上走，回到当前组织即成环
     *
     * @param current 当前组织及其新上级
     * @param nodes   组织 id → 该组织到其上级的节点
     * @param flag    调用方均传 false，此处不读
     * @return 成环时为环上的节点（当前节点在前）；不成环时为空
     */
    public static Deque<CycleOrgBean> containsCycle(CycleOrgBean current, Map<Long, List<CycleOrgBean>> nodes, boolean flag) {
        // The path starts with the current node, and walkUp appends nodes as it climbs, so a found
        // cycle reads from the current org upward.
        Deque<CycleOrgBean> path = new ArrayDeque<>();
        path.add(current);
        // A fresh visited set is used for each call. When no cycle is found, an empty deque is
        // returned instead of a partial path.
        return walkUp(current.getOrgId(), current.getParentId(), nodes, path, new HashSet<>()) ? path : new ArrayDeque<>();
    }

    private static boolean walkUp(long orgId, long parentId, Map<Long, List<CycleOrgBean>> nodes, Deque<CycleOrgBean> path, Set<Long> visited) {
        // Reaching the org's own id as a parent closes the cycle. Example: A's new parent is B,
        // B's parent is C, and C's parent is A; the path is then the current node, B's node, then
        // C's node.
        if (parentId == orgId) {
            return true;
        }
        // A parent that has already been visited is not explored again. This stops loops that
        // never pass through the current org and keeps the walk finite.
        if (!visited.add(parentId)) {
            return false;
        }
        // An org may have several parent nodes. Each one is tried in turn and removed from the
        // path when its branch fails, so only the successful chain remains.
        for (CycleOrgBean node : nodes.getOrDefault(parentId, List.of())) {
            path.addLast(node);
            if (walkUp(orgId, node.getParentId(), nodes, path, visited)) {
                return true;
            }
            path.removeLast();
        }
        return false;
    }

    private static String typeNames(Collection<Long> stdIds) {
        // Returns the names of all types whose standard type is in stdIds, joined in query order.
        return Arrays.stream(ORG_TYPE.query("name", new QFilter("adminorgtypestd", "in", stdIds).toArray()))
                .map(type -> type.getString("name")).collect(Collectors.joining("、"));
    }

    /**
     * @param entryFilter 分录的过滤条件，可为空
     * @return 在途单据的组织分录（billno 记上所属单据的编号）
     */
    public static List<DynamicObject> queryBillOrgs(QFilter entryFilter) {
        // Maps bill ids to their numbers in query order. String.valueOf turns a null billno into
        // the text "null", and the merge keeps the first number.
        Map<Long, String> billNos = Arrays.stream(OrgBatchValidateHelper.ORGBATCHCHGBILL_HELPER.query("id,billno",
                new QFilter("billstatus", "in", OrgBatchValidateHelper.IN_PROGRESS_STATUS).toArray())).collect(Collectors.toMap(bill -> bill.getLong("id"),
                bill -> String.valueOf(bill.getString("billno")), (first, second) -> first, LinkedHashMap::new));
        // With no in-progress bills, the entry query is skipped entirely.
        if (billNos.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("billid", "in", billNos.keySet());
        // The billid filter restricts entries to the in-progress bills, and entryFilter narrows
        // them further.
        List<DynamicObject> entries = Arrays.asList(OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query("", new QFilter[]{filter, entryFilter}));
        // Stamps each loaded entry with its bill's number so callers can name the bill involved;
        // this only changes the loaded rows and saves nothing.
        entries.forEach(entry -> entry.set("billno", billNos.get(entry.getLong("billid"))));
        return entries;
    }

    private static OrgBatchCheckDto toDto(DynamicObject entry, String locale, String name) {
        // Locale and name come from the caller; every other field of the DTO is read from the
        // entry.
        return new OrgBatchCheckDto(entry.getLong("adminorg.id"), entry.getLong("parentorg.id"), entry.getLong("adminorg.boid"),
                entry.getLong("adminorgboid"), entry.getString("billno"), entry.getLong("changetype.id"),
                entry.getLong("adminorgtype.id"), locale, name);
    }

    /**
     * 上级组织下启用中的下级组织
     */
    public static class EnableSubValidate {

        /**
         * A LinkedHashMap keeps the children in the order they were listed.
         */
        private final Map<Long, String> boidToNames = new LinkedHashMap<>();

        /**
         * Holds the latest bsled seen among the children, and stays null when the list is empty.
         */
        private Date endTime;

        public Map<Long, String> getBoidToNames() {
            return boidToNames;
        }

        public Date getEndTime() {
            return endTime;
        }
    }
}
