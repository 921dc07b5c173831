package kd.hr.homs.business.service.helper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.homs.business.service.validcommon.CycleOrgBean;

/**
 * 组织变更校验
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
}
