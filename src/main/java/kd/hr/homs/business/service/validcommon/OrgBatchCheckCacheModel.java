package kd.hr.homs.business.service.validcommon;

/**
 * 组织变更校验参数：变更类型（EntryEntityEnum 的 changeType）与校验类型，决定 OrgBatchBillCheckContext 执行的规则
 */
public class OrgBatchCheckCacheModel {

    /**
     * 变更类型
     */
    private String changeType;

    /**
     * 校验类型：orgFastChg 单次变更，orgChangeDisabled 启用状态不变更或变更未停用，orgChangeEnabled 变更已停用，
     * orgAddDisabled 停用新增
     */
    private String checkType;

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }
}
