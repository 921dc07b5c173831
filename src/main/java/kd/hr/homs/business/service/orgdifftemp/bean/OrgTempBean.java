/*
 * Pairs an organization difference temp row id with its parent before and after a save, so callers
 * can spot rows whose parent moved.
 */
package kd.hr.homs.business.service.orgdifftemp.bean;

/**
 * 差异临时数据保存前后的上级组织
 */
public class OrgTempBean {

    private final long id;

    /**
     * 原上级组织；未保存过的数据为空
     */
    private final Long oldParentOrgId;

    /**
     * This field is primitive, so the current parent is always present, unlike the old one.
     */
    private final long curParentOrgId;

    public OrgTempBean(long id, Long oldParentOrgId, long curParentOrgId) {
        this.id = id;
        this.oldParentOrgId = oldParentOrgId;
        this.curParentOrgId = curParentOrgId;
    }

    public long getId() {
        return id;
    }

    public Long getOldParentOrgId() {
        return oldParentOrgId;
    }

    public long getCurParentOrgId() {
        return curParentOrgId;
    }
}
