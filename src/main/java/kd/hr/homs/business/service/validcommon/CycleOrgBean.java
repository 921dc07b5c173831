/*
 * Immutable pair of an organization id and its parent id, set once in the constructor and read
 * only through the getters.
 */
package kd.hr.homs.business.service.validcommon;

/**
 * 成环校验的节点：组织及其上级组织
 */
public class CycleOrgBean {

    private final long orgId;

    private final long parentId;

    public CycleOrgBean(long orgId, long parentId) {
        this.orgId = orgId;
        this.parentId = parentId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getParentId() {
        return parentId;
    }
}
