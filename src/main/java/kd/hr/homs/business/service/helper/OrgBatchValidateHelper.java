package kd.hr.homs.business.service.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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
     * 组织变更单
     */
    public static final HRBaseServiceHelper ORGBATCHCHGBILL_HELPER = new HRBaseServiceHelper("homs_orgbatchchgbill");

    /**
     * 分录上的协作关系
     */
    private static final String COOP_ENTRY = "cooprelentryentity";

    /**
     * 在途单据的状态：已提交、审批中
     */
    private static final List<String> IN_PROGRESS_STATUS = Arrays.asList("B", "D");

    /**
     * 查询并构建校验数据：本单的变更数据按变动类型分组，已生效的协作关系，其他在途单据的变更数据
     */
    public static OrgValidateParametersBean queryAndBuildCheckData(DynamicObject bill, Long billId, Date effdt, List<Long> disableIds) {
        OrgValidateParametersBean bean = new OrgValidateParametersBean(bill, effdt, disableIds);
        for (DynamicObject row : BATCHORGENTITY_HELPER.query("", new QFilter("billid", "=", billId).toArray())) {
            bean.getAllEntity().add(row);
            String changeType = String.valueOf(row.getLong("changetype.id"));
            if (EntryEntityEnum.addEntry.getChangeType().equals(changeType)) {
                bean.getEntryentityAdd().add(row);
            } else if (EntryEntityEnum.parentEntry.getChangeType().equals(changeType)) {
                bean.getEntryentityParent().add(row);
            } else if (EntryEntityEnum.infoEntry.getChangeType().equals(changeType)) {
                bean.getEntryentityInfo().add(row);
            }
        }
        bean.setEffctiveData(new HRBaseServiceHelper("haos_orgteamcooprel").query("org,coopreltype,cooporgteam",
                new QFilter("enable", "=", "1").toArray()));
        QFilter billFilter = new QFilter("billstatus", "in", IN_PROGRESS_STATUS).and("id", "!=", billId);
        for (DynamicObject inProgressBill : ORGBATCHCHGBILL_HELPER.query("id,billno,effdt", billFilter.toArray())) {
            for (DynamicObject row : BATCHORGENTITY_HELPER.query("", new QFilter("billid", "=", inProgressBill.getLong("id")).toArray())) {
                long boid = row.getLong("adminorg.boid");
                bean.getInProgressData().add(row);
                if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE == row.getLong("changetype.id")) {
                    bean.getInProgressDeleteData().add(row);
                }
                bean.getOrgBoidToBillNo().put(boid, inProgressBill.getString("billno"));
                bean.getEffdtMap().put(boid, inProgressBill.getDate("effdt"));
            }
        }
        return bean;
    }

    /**
     * 协作组织停用校验
     *
     * @return 按变更数据名称，再按停用类型（own_bill_disable 本单停用，disable 已停用，disableing 在途单据停用）的协作关系行
     */
    public static Map<String, Map<String, List<DynamicObject>>> checkOrgDisabled(List<DynamicObject> rows, List<Long> disableIds,
            List<DynamicObject> inProgressDeleteData) {
        Set<Long> deleting = inProgressDeleteData.stream().map(row -> row.getLong("adminorg.boid")).collect(Collectors.toSet());
        Map<String, Map<String, List<DynamicObject>>> result = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            for (DynamicObject coop : row.getDynamicObjectCollection(COOP_ENTRY)) {
                long team = coop.getLong("cooporgteam.boid");
                String kind = disableIds.contains(team) ? "own_bill_disable" : "0".equals(coop.getString("cooporgteam.enable"))
                        ? "disable" : deleting.contains(team) ? "disableing" : null;
                if (kind != null) {
                    result.computeIfAbsent(row.getString("name"), key -> new LinkedHashMap<>())
                            .computeIfAbsent(kind, key -> new ArrayList<>()).add(coop);
                }
            }
        }
        return result;
    }

    /**
     * 协作循环校验：被校验数据的每条协作关系，沿同类型的协作关系能否回到被校验的组织。
     * 组织的协作关系取本单的变更数据，其次在生效日期前生效的在途单据，再次已生效的；本单停用的组织没有协作关系。
     * 新增页签（isAddTab）的组织为新组织，没有已生效的协作关系，同样按上述来源取。
     *
     * @return 每个循环一个队列，从协作组织起，到回到被校验组织的一环止
     */
    public static List<Deque<CycleCheckBean>> checkCollaborationCycle(List<DynamicObject> checkList, List<DynamicObject> otherList,
            Date effectDate, List<Long> disableIds, boolean isAddTab, DynamicObject[] effectiveData, List<DynamicObject> inProgressData,
            Map<Long, Date> effdtMap) {
        Map<Long, List<Link>> linkMap = new HashMap<>();
        for (DynamicObject rel : effectiveData) {
            linkMap.computeIfAbsent(rel.getLong("org.id"), key -> new ArrayList<>()).add(new Link("effective",
                    rel.getDynamicObject("coopreltype"), rel.getDynamicObject("org"), rel.getLong("cooporgteam.id")));
        }
        inProgressData.stream().filter(row -> effdtMap.get(row.getLong("adminorg.boid")) == null
                || !effdtMap.get(row.getLong("adminorg.boid")).after(effectDate)).forEach(row -> putRowLinks(linkMap, row, "inProgress"));
        otherList.forEach(row -> putRowLinks(linkMap, row, "currentBill"));
        checkList.forEach(row -> putRowLinks(linkMap, row, "currentBill"));
        disableIds.forEach(linkMap::remove);
        List<Deque<CycleCheckBean>> cycles = new ArrayList<>();
        for (DynamicObject row : checkList) {
            long boid = row.getLong("adminorg.boid");
            for (Link start : linkMap.getOrDefault(boid, Collections.emptyList())) {
                Deque<Link> path = new ArrayDeque<>();
                if (findCycle(start.team, boid, start.coopType.getLong("id"), linkMap, new HashSet<>(), path)) {
                    cycles.add(path.stream().map(link -> new CycleCheckBean(link.source, link.coopType, link.org, row))
                            .collect(Collectors.toCollection(ArrayDeque::new)));
                }
            }
        }
        return cycles;
    }

    private static void putRowLinks(Map<Long, List<Link>> linkMap, DynamicObject row, String source) {
        linkMap.put(row.getLong("adminorg.boid"), row.getDynamicObjectCollection(COOP_ENTRY).stream()
                .map(coop -> new Link(source, coop.getDynamicObject("coopreltyp"), row.getDynamicObject("adminorg"),
                        coop.getLong("cooporgteam.boid")))
                .collect(Collectors.toList()));
    }

    private static boolean findCycle(long from, long start, long typeId, Map<Long, List<Link>> linkMap, Set<Long> visited, Deque<Link> path) {
        if (!visited.add(from)) {
            return false;
        }
        for (Link link : linkMap.getOrDefault(from, Collections.emptyList())) {
            if (link.coopType.getLong("id") != typeId) {
                continue;
            }
            path.addLast(link);
            if (link.team == start || findCycle(link.team, start, typeId, linkMap, visited, path)) {
                return true;
            }
            path.removeLast();
        }
        return false;
    }

    /**
     * 一条协作关系：组织 org 与协作组织 team
     */
    private record Link(String source, DynamicObject coopType, DynamicObject org, long team) {
    }
}
