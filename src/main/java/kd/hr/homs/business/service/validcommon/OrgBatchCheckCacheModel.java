/*
 * Carries the settings for one organization change check: the change type, check type, operation
 * type, current bill id, fallback effect date and merge/split flag. There is no logic here. Every
 * field is read and written through a plain getter and setter, nothing is validated, and unset
 * fields keep Java defaults.
 */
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
     * orgAddDisabled 停用新增；变更单：billSingle 分录，billBatch 整单，billChartDisable、billChartParent 组织架构图页面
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
     * 操作类型：1 变更分录保存，2 变更单保存/提交，3 组织架构图页面保存（校验对象为含分录的变更单）
     */
    private int operateType;

    /**
     * 当前变更单 id
     */
    private long currentBillId;

    /**
     * 生效日期（校验对象自身没有生效日期时使用）
     */
    private Date effectDate;

    /**
     * 合并拆分：停用的组织其下级随合并拆分调整，不要求一并停用
     */
    private boolean mergeSplitFlag;

    /**
     * operateType is a primitive int, so a model whose setter was never called reads 0, which
     * matches none of the documented codes 1, 2 or 3.
     */
    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    /**
     * currentBillId is a primitive long, so an unset model reads 0 rather than null; callers
     * cannot tell "no bill" apart from an id of 0.
     */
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

    public boolean isMergeSplitFlag() {
        return mergeSplitFlag;
    }

    public void setMergeSplitFlag(boolean mergeSplitFlag) {
        this.mergeSplitFlag = mergeSplitFlag;
    }
}
