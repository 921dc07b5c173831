/*
 * Holds shared entity helpers and status constants for org change bills, plus the version and
 * collaboration checks built on them. The version helpers find the version valid on a date, derive
 * its data status from today, and copy a version into the current row whose id is the boid.
 * queryAndBuildCheckData gathers the bill's other entries, the enabled collaboration relations and
 * the in-progress entries of other bills into one OrgValidateParametersBean. Those lists then feed
 * checkOrgDisabled and checkCollaborationCycle, while checkSameTypeCollaborationUnique looks at
 * one entry on its own. orgBoid and coopTeamBoid reduce rows to boids, so all these sets and maps
 * compare the same keys.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.bean.CycleCheckBean;
import kd.hr.homs.business.service.orgbatch.OrgValidateParametersBean;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 组织变更共用的实体服务
 */
public class OrgBatchValidateHelper {

    /**
     * 变更单分录（组织变更数据）
     */
    public static final HRBaseServiceHelper BATCHORGENTITY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");

    /**
     * 行政组织（当前版本与历史版本）
     */
    public static final HRBaseServiceHelper ADMIN_ORG = new HRBaseServiceHelper("haos_adminorgdetail");

    /**
     * 作废的版本（datastatus 为 -2），其余版本（待生效、生效中、已失效）均有效
     */
    public static final String DISCARDED_STATUS = "-2";

    /**
     * @return 组织在该日期的有效历史版本
     */
    public static DynamicObject getVersionAt(long boid, Date date) {
        // Both date bounds are inclusive: a version running from day 1 to day 10 matches a date of
        // day 10.
        QFilter filter = new QFilter("boid", "=", boid).and("iscurrentversion", "=", "0").and("datastatus", "!=", DISCARDED_STATUS)
                .and("bsed", "<=", date).and("bsled", ">=", date);
        return ADMIN_ORG.loadDynamicObject(filter);
    }

    /**
     * 版本按日期取数据状态：今天之后开始的待生效（0），今天之前截止的已失效（2），其余生效中（1）
     */
    public static void setDataStatus(DynamicObject version) {
        // bsed is checked first. For example, a bsed of tomorrow gives 0; a bsed last month with a
        // bsled of yesterday gives 2; a bsed not after today with a bsled of today or later gives
        // 1.
        Date today = HRDateTimeUtils.getNowDate();
        version.set("datastatus", HRDateTimeUtils.dayAfter(version.getDate("bsed"), today) ? "0"
                : HRDateTimeUtils.dayBefore(version.getDate("bsled"), today) ? "2" : "1");
    }

    /**
     * 组织当前数据取该版本：id 为 boid，sourcevid 指向该版本
     */
    public static void saveAsCurrent(DynamicObject version) {
        // The key fields are set after the copy so that they override the version's own id and
        // current-version flag.
        DynamicObject current = ADMIN_ORG.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(version, current);
        current.set("id", version.getLong("boid"));
        current.set("iscurrentversion", "1");
        current.set("sourcevid", version.getLong("id"));
        // Saves the row under an id equal to the boid, which is how batchQueryOrgDetailInfoById
        // and getOrgDyById later find the current data.
        ADMIN_ORG.saveOne(current);
    }

    /**
     * 组织变更单
     */
    public static final HRBaseServiceHelper ORGBATCHCHGBILL_HELPER = new HRBaseServiceHelper("homs_orgbatchchgbill");

    /**
     * 在途单据的状态：已提交、审批中、已驳回
     */
    public static final List<String> IN_PROGRESS_STATUS = Arrays.asList("B", "D", "G");

    private static final String COOP_ENTRY = "cooprelentryentity";

    /**
     * 查询并构建协作校验数据
     *
     * @param entity     校验对象：变更分录，或变更单本身
     * @param billId     本单 id
     * @param effdt      生效日期
     * @param disableIds 本单停用的组织 boid
     */
    public static OrgValidateParametersBean queryAndBuildCheckData(DynamicObject entity, Long billId, Date effdt, List<Long> disableIds) {
        // A null disableIds becomes an empty list, so later contains checks need no null test.
        OrgValidateParametersBean bean = new OrgValidateParametersBean(entity, effdt, disableIds == null ? new ArrayList<>() : disableIds);
        for (DynamicObject row : BATCHORGENTITY_HELPER.loadDynamicObjectArray(new QFilter("billid", "=", billId).toArray())) {
            // Leaves out the row under check, so the bean's lists hold only the bill's other
            // entries.
            if (row.getLong("id") == entity.getLong("id")) {
                continue;
            }
            bean.getAllEntity().add(row);
            String changeType = row.getString("changetype.id");
            // Sorts rows by change type id into add, parent change or info change; rows of any
            // other type go only into allEntity.
            if (String.valueOf(OrgBatchChgBillConstants.CHANGE_TYPE_ADD).equals(changeType)) {
                bean.getEntryentityAdd().add(row);
            } else if (EntryEntityEnum.parentEntry.getChangeType().equals(changeType)) {
                bean.getEntryentityParent().add(row);
            } else if (EntryEntityEnum.infoEntry.getChangeType().equals(changeType)) {
                bean.getEntryentityInfo().add(row);
            }
        }
        // Loads all enabled collaboration relations, without an org filter, as the effective edges
        // for the cycle check.
        bean.setEffctiveData(new HRBaseServiceHelper("haos_orgteamcooprel").query("org,coopreltype,cooporgteam",
                new QFilter("enable", "=", "1").toArray()));
        // Selects the other in-progress bills, excluding this one.
        QFilter billFilter = new QFilter("billstatus", "in", IN_PROGRESS_STATUS).and("id", "!=", billId);
        Map<Long, DynamicObject> bills = Arrays.stream(ORGBATCHCHGBILL_HELPER.query("id,billno,effdt", billFilter.toArray()))
                .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
        // When an org appears in several of those bills, the entry read last overwrites its bill
        // number and effective date in the maps.
        for (DynamicObject row : BATCHORGENTITY_HELPER.query("", new QFilter("billid", "in", new ArrayList<>(bills.keySet())).toArray())) {
            DynamicObject bill = bills.get(row.getLong("billid"));
            long boid = orgBoid(row);
            bean.getOrgBoidToBillNo().put(boid, bill.getString("billno"));
            bean.getEffdtMap().put(boid, bill.getDate("effdt"));
            // Disable entries go to inProgressDeleteData, which checkOrgDisabled reads as orgs
            // being disabled. All other entries go to inProgressData, which
            // checkCollaborationCycle uses as in-progress edges.
            boolean disable = OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE == row.getLong("changetype.id");
            (disable ? bean.getInProgressDeleteData() : bean.getInProgressData()).add(row);
        }
        return bean;
    }

    /**
     * 协作组织的停用校验
     *
     * @return 按分录组织名称，再按类型（own_bill_disable 本单停用，disable 已停用，disableing 在途单据停用）的协作关系行
     */
    public static Map<String, Map<String, List<DynamicObject>>> checkOrgDisabled(List<DynamicObject> rows, List<Long> disableIds,
            List<DynamicObject> inProgressDelete) {
        // Boids of the orgs that other in-progress bills are disabling.
        Set<Long> disabling = inProgressDelete.stream().map(OrgBatchValidateHelper::orgBoid).collect(Collectors.toSet());
        Map<String, Map<String, List<DynamicObject>>> result = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Map<String, List<DynamicObject>> kinds = new LinkedHashMap<>();
            for (DynamicObject coop : row.getDynamicObjectCollection(COOP_ENTRY)) {
                long team = coopTeamBoid(coop);
                // Each relation gets at most one kind, checked in this order: disabled by this
                // bill, then team enable is 0, then being disabled by another bill. For example, a
                // team that is already disabled and also in disableIds is reported only as
                // own_bill_disable.
                String kind = disableIds.contains(team) ? "own_bill_disable" : "0".equals(coop.getString("cooporgteam.enable")) ? "disable"
                        : disabling.contains(team) ? "disableing" : null;
                if (kind != null) {
                    kinds.computeIfAbsent(kind, key -> new ArrayList<>()).add(coop);
                }
            }
            if (!kinds.isEmpty()) {
                // Rows with no flagged relation are left out. The key is the entry's name, or the
                // org's name when the entry has none, so two rows with the same name share a key
                // and the later one replaces the earlier.
                result.put(row.getString("name") == null ? row.getString("adminorg.name") : row.getString("name"), kinds);
            }
        }
        return result;
    }

    /**
     * 同一协作关系类型只能有一条
     *
     * @return 每个重复的类型一条协作关系行
     */
    public static Set<DynamicObject> checkSameTypeCollaborationUnique(DynamicObject row) {
        Set<Long> types = new HashSet<>();
        Set<Long> repeated = new HashSet<>();
        Set<DynamicObject> result = new LinkedHashSet<>();
        for (DynamicObject coop : row.getDynamicObjectCollection(COOP_ENTRY)) {
            long type = coop.getLong("coopreltyp.id");
            // A relation is added on the second occurrence of its type only; repeated already
            // holds the type for any later occurrence. For example, types 7, 7, 7, 8, 8 return the
            // second 7 row and the second 8 row.
            if (!types.add(type) && repeated.add(type)) {
                result.add(coop);
            }
        }
        return result;
    }

    /**
     * 协作循环校验：分录的每条协作关系，沿同类型的协作关系能回到分录的组织即构成循环。
     * 本单分录的协作关系替换其组织已生效的协作关系；在途单据的协作关系在其生效日期不晚于本单时计入；本单停用的组织不再参与。
     *
     * @param isAddTab 新增组织页签：新组织没有已生效的协作关系
     * @return 每个循环一个栈，栈顶为使路径回到分录组织的那条协作关系
     */
    public static List<Deque<CycleCheckBean>> checkCollaborationCycle(List<DynamicObject> checkList, List<DynamicObject> otherList,
            Date effectdate, List<Long> disableIds, boolean isAddTab, DynamicObject[] effectiveData, List<DynamicObject> inProgressData,
            Map<Long, Date> effdtMap) {
        // billOrgs collects orgs whose relations come from this bill, so their effective and
        // in-progress relations are dropped and the bill's relations stand in for them. On the add
        // tab the checked orgs are new and are not added.
        Set<Long> billOrgs = new HashSet<>();
        if (!isAddTab) {
            checkList.forEach(row -> billOrgs.add(orgBoid(row)));
        }
        // Another entry counts only when it carries a collaboration entry collection.
        otherList.stream().filter(row -> row.get(COOP_ENTRY) != null).forEach(row -> billOrgs.add(orgBoid(row)));
        Map<Long, List<Object[]>> edges = new HashMap<>();
        for (DynamicObject rel : effectiveData) {
            long boid = rel.getLong("org.id");
            // Each effective relation becomes an edge from the org to its cooperating team, tagged
            // effective.
            if (!billOrgs.contains(boid)) {
                addEdge(edges, boid, coopTeamBoid(rel), new CycleCheckBean("effective", rel.getDynamicObject("coopreltype"),
                        rel.getDynamicObject("org"), null), rel.getLong("coopreltype.id"));
            }
        }
        for (DynamicObject row : inProgressData) {
            Date effdt = effdtMap.get(orgBoid(row));
            // An in-progress entry counts when its org is not in this bill and its bill's
            // effective date is not after this bill's date; a missing date on either side also
            // lets it count. For example, with this bill on day 10, another bill on day 5 counts
            // and one on day 15 does not.
            if (!billOrgs.contains(orgBoid(row)) && (effdt == null || effectdate == null || !effdt.after(effectdate))) {
                addRowEdges(edges, row, "inProgress");
            }
        }
        // The bill's other entries are always added, with no date or org filter.
        otherList.forEach(row -> addRowEdges(edges, row, "currentBill"));
        List<Deque<CycleCheckBean>> cycles = new ArrayList<>();
        // The checked rows' own relations are not put into the graph. Each one only starts a
        // search from its team back toward the row's org.
        for (DynamicObject row : checkList) {
            for (DynamicObject coop : row.getDynamicObjectCollection(COOP_ENTRY)) {
                Deque<CycleCheckBean> path = new ArrayDeque<>();
                // Uses a new visited set for each relation, and only edges of the same relation
                // type are followed.
                if (findPath(edges, coopTeamBoid(coop), coop.getLong("coopreltyp.id"), orgBoid(row), disableIds, path, new HashSet<>(), row)) {
                    // 协作组织即本组织时，环只有本条协作关系
                    if (path.isEmpty()) {
                        path.push(new CycleCheckBean("currentBill", coop.getDynamicObject("coopreltyp"), row.getDynamicObject("adminorg"), row));
                    }
                    // The starting relation is pushed only when the path is empty; otherwise the
                    // stack holds just the edges found beyond the team.
                    cycles.add(path);
                }
            }
        }
        return cycles;
    }

    private static void addRowEdges(Map<Long, List<Object[]>> edges, DynamicObject row, String dataSource) {
        for (DynamicObject coop : row.getDynamicObjectCollection(COOP_ENTRY)) {
            addEdge(edges, orgBoid(row), coopTeamBoid(coop), new CycleCheckBean(dataSource, coop.getDynamicObject("coopreltyp"),
                    row.getDynamicObject("adminorg"), null), coop.getLong("coopreltyp.id"));
        }
    }

    private static void addEdge(Map<Long, List<Object[]>> edges, long from, long to, CycleCheckBean bean, long type) {
        // Each edge is stored as an array of target boid, relation type and bean, and one org may
        // have many edges.
        edges.computeIfAbsent(from, key -> new ArrayList<>()).add(new Object[]{to, type, bean});
    }

    private static boolean findPath(Map<Long, List<Object[]>> edges, long from, long type, long target, List<Long> disableIds,
            Deque<CycleCheckBean> path, Set<Long> visited, DynamicObject checkTarget) {
        // Reaching the target org closes the cycle. For example, if org A has a relation to team B
        // and B has a relation of the same type back to A, the search from B follows B to A and
        // pushes that edge.
        if (from == target) {
            return true;
        }
        // The branch stops at an org this bill disables, or at an org this search has already
        // visited.
        if (disableIds.contains(from) || !visited.add(from)) {
            return false;
        }
        for (Object[] edge : edges.getOrDefault(from, new ArrayList<>())) {
            CycleCheckBean bean = (CycleCheckBean) edge[2];
            if ((long) edge[1] != type) {
                continue;
            }
            // The pushed bean copies the edge's source, type and owner but records the checked row
            // as its target, and it is popped if the branch fails.
            path.push(new CycleCheckBean(bean.getDataSource(), bean.getCoopType(), bean.getParent(), checkTarget));
            if (findPath(edges, (long) edge[0], type, target, disableIds, path, visited, checkTarget)) {
                return true;
            }
            path.pop();
        }
        return false;
    }

    /**
     * @return 分录的组织 boid：组织的当前数据 id 即 boid，新增组织取 orgid
     */
    private static long orgBoid(DynamicObject row) {
        // Falls back in order from adminorg.boid to adminorg.id to orgid, taking the first value
        // that is not zero.
        long boid = row.getLong("adminorg.boid");
        return boid != 0L ? boid : row.getLong("adminorg.id") != 0L ? row.getLong("adminorg.id") : row.getLong("orgid");
    }

    /**
     * 协作关系类型：隶属关系，由系统根据上级行政组织自动产生
     */
    public static final long AFFILIATION_COOP_REL_TYPE = 1010L;

    /**
     * @return 协作组织的 boid（协作关系可能引用协作组织的版本）
     */
    public static long coopTeamBoid(DynamicObject coop) {
        // Uses the team's boid when present; a zero boid falls back to the referenced id.
        long boid = coop.getLong("cooporgteam.boid");
        return boid != 0L ? boid : coop.getLong("cooporgteam.id");
    }
}
