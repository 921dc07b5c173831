/*
 * Immutable holder of one organization row used by the checks: its org, parent and business-object
 * ids, the bill number, change type, org type, and the name in one locale. All fields are final
 * and set once by the constructor, and each getter returns the stored value unchanged. Because the
 * fields are boxed types, any of them may be null.
 */
package kd.hr.homs.business.service.validcommon;

/**
 * 校验用的组织信息：在途单据中的一条组织分录，或组织表中的一个组织（多语言名称时每种语言一条）
 */
public class OrgBatchCheckDto {

    private final Long orgId;

    private final Long parentOrgId;

    private final Long orgBoId;

    private final Long adminOrgBoid;

    private final String billNo;

    private final Long changeTypeId;

    private final Long orgTypeId;

    private final String localeId;

    private final String name;

    /**
     * Arguments are stored as given, with no null checks. orgBoId and adminOrgBoid are separate
     * Long parameters that sit next to each other, so swapping them compiles silently.
     */
    public OrgBatchCheckDto(Long orgId, Long parentOrgId, Long orgBoId, Long adminOrgBoid, String billNo, Long changeTypeId,
            Long orgTypeId, String localeId, String name) {
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.orgBoId = orgBoId;
        this.adminOrgBoid = adminOrgBoid;
        this.billNo = billNo;
        this.changeTypeId = changeTypeId;
        this.orgTypeId = orgTypeId;
        this.localeId = localeId;
        this.name = name;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public Long getOrgBoId() {
        return orgBoId;
    }

    public Long getAdminOrgBoid() {
        return adminOrgBoid;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public String getLocaleId() {
        return localeId;
    }

    public String getName() {
        return name;
    }
}
