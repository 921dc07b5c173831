// Stand-in for the HR base module's request of the platform position check (kd.hr.hbp).
package kd.hr.hbp.common.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class BosPositionValidateReq {

    private long positionId;

    private ILocaleString positionName;

    private String positionNumber;

    private long positionOrgId;

    private DynamicObject position;

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    public ILocaleString getPositionName() {
        return positionName;
    }

    public void setPositionName(ILocaleString positionName) {
        this.positionName = positionName;
    }

    public String getPositionNumber() {
        return positionNumber;
    }

    public void setPositionNumber(String positionNumber) {
        this.positionNumber = positionNumber;
    }

    public long getPositionOrgId() {
        return positionOrgId;
    }

    public void setPositionOrgId(long positionOrgId) {
        this.positionOrgId = positionOrgId;
    }

    public void setPosition(DynamicObject position) {
        this.position = position;
    }

    public DynamicObject getPosition() {
        return position;
    }
}
