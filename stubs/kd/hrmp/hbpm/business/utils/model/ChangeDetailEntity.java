// Stand-in for the position module's change detail (kd.hrmp.hbpm): what a revise log records.
package kd.hrmp.hbpm.business.utils.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeDetailEntity {

    private final long boid;
    private final DynamicObject oldVersion;
    private final DynamicObject newVersion;
    private final long changeRecordId;
    private final Date changeTime;
    private final long modifierId;
    private final long changeOperateId;
    private final long changeTypeId;
    private final long changeSceneId;
    private final long changeReasonId;
    private final Date changeDate;
    private final String changeExplain;

    public ChangeDetailEntity(long boid, DynamicObject oldVersion, DynamicObject newVersion, long changeRecordId,
            Date changeTime, long modifierId, long changeOperateId, long changeTypeId, long changeSceneId,
            long changeReasonId, Date changeDate, String changeExplain) {
        this.boid = boid;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.changeRecordId = changeRecordId;
        this.changeTime = changeTime;
        this.modifierId = modifierId;
        this.changeOperateId = changeOperateId;
        this.changeTypeId = changeTypeId;
        this.changeSceneId = changeSceneId;
        this.changeReasonId = changeReasonId;
        this.changeDate = changeDate;
        this.changeExplain = changeExplain;
    }

    public long getBoid() {
        return boid;
    }

    public DynamicObject getOldVersion() {
        return oldVersion;
    }

    public DynamicObject getNewVersion() {
        return newVersion;
    }

    public long getChangeRecordId() {
        return changeRecordId;
    }

    public Date getChangeTime() {
        return changeTime;
    }

    public long getModifierId() {
        return modifierId;
    }

    public long getChangeOperateId() {
        return changeOperateId;
    }

    public long getChangeTypeId() {
        return changeTypeId;
    }

    public long getChangeSceneId() {
        return changeSceneId;
    }

    public long getChangeReasonId() {
        return changeReasonId;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public String getChangeExplain() {
        return changeExplain;
    }
}
