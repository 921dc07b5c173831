package kd.hr.homs.business.service.helper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;

/**
 * 组织变更校验：成环校验与变更单数据查询
 */
public class OrgBatchBillCheckHelper {

    /**
     * 成环校验：从当前节点的上级起沿各组织的上级向上走，回到当前组织即成环
     *
     * @param current 当前组织及其新上级
     * @param nodes   组织 id → 该组织到其上级的节点
     * @param flag    调用方均传 false，此处不读
     * @return 成环时为环上的节点（当前节点在前）；不成环时为空
     */
    public static Deque<CycleOrgBean> containsCycle(CycleOrgBean current, Map<Long, List<CycleOrgBean>> nodes, boolean flag) {
        Deque<CycleOrgBean> path = new ArrayDeque<>();
        path.add(current);
        return walkUp(current.getOrgId(), current.getParentId(), nodes, path, new HashSet<>()) ? path : new ArrayDeque<>();
    }

    private static boolean walkUp(long orgId, long parentId, Map<Long, List<CycleOrgBean>> nodes, Deque<CycleOrgBean> path, Set<Long> visited) {
        if (parentId == orgId) {
            return true;
        }
        if (!visited.add(parentId)) {
            return false;
        }
        for (CycleOrgBean node : nodes.getOrDefault(parentId, List.of())) {
            path.addLast(node);
            if (walkUp(orgId, node.getParentId(), nodes, path, visited)) {
                return true;
            }
            path.removeLast();
        }
        return false;
    }

    /**
     * 在途单据：暂存（A）或已提交（B），尚未生效
     *
     * @param changeType 变动类型（haos_orgchangetype 的 id）
     * @return 在途单据中该变动类型的组织
     */
    public static List<OrgBatchCheckDto> queryBillOrgList(Long changeType) {
        QFilter billFilter = new QFilter("billstatus", "in", Arrays.asList("A", "B"));
        List<Long> billIds = Arrays.stream(OrgBatchValidateHelper.ORGBATCHCHGBILL_HELPER.query("id", billFilter.toArray()))
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        QFilter entryFilter = new QFilter("billid", "in", billIds).and("changetype.id", "=", changeType);
        DynamicObject[] entries = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query("adminorg.boid", entryFilter.toArray());
        return Arrays.stream(entries).map(entry -> {
            OrgBatchCheckDto dto = new OrgBatchCheckDto();
            dto.setAdminOrgBoid(entry.getLong("adminorg.boid"));
            return dto;
        }).collect(Collectors.toList());
    }
}
