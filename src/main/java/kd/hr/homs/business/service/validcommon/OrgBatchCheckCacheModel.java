package kd.hr.homs.business.service.validcommon;

import java.util.Date;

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

    /**
     * 操作类型：1 单条保存，2 整单保存提交，3 图形列表保存
     */
    private int operateType;

    /**
     * 当前单据与其生效日期
     */
    private long currentBillId;

    private Date effectDate;

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public long getCurrentBillId() {
        return currentBillId;
    }

    public void setCurrentBillId(long currentBillId) {
        this.currentBillId = currentBillId;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }
}
