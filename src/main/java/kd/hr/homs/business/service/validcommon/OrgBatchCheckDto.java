package kd.hr.homs.business.service.validcommon;

/**
 * 组织变更校验数据：在途单据或组织表中的一个组织
 */
public class OrgBatchCheckDto {

    /**
     * 行政组织 boid
     */
    private Long adminOrgBoid;

    public Long getAdminOrgBoid() {
        return adminOrgBoid;
    }

    public void setAdminOrgBoid(Long adminOrgBoid) {
        this.adminOrgBoid = adminOrgBoid;
    }
}
