/*
 * Operation plugin for the scheduled-effect path of an org info change, steered by the operation
 * option variable enableStatusChangeType. That value picks the validator in onAddValidators,
 * decides whether the parent's end-of-transaction logic runs, and picks the follow-up handler
 * after the transaction. beginOperationTransaction first runs the parent logic and then saves the
 * first bill through HRBaseServiceHelper. Values "2" and "3" share the orgChangeDisabled check.
 * "4" uses the orgChangeEnabled check. Any other value falls back to the parent's validators.
 */
package kd.hr.homs.opplugin.web.orgfast;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.enums.EntryEntityEnum;

/**
 * 图形化管理服务-修改组织定时任务生效
 */
public class AdminorgMserviceChangeOp extends AdminorgFastChgInfoSaveOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // An unset option comes back as the empty default, which matches none of the listed
        // values, so it takes the else branch and reuses the parent validators.
        String enableStatusChangeType = this.getEnableStatusChangeType();
        // 构建业务组织生效前的校验器，对不同场景走不同的校验器
        if (HRStringUtils.equals(enableStatusChangeType, "2") || HRStringUtils.equals(enableStatusChangeType, "3")) {
            // 启用状态不做变更、变更未停用生效模式校验器
            // 不校验“至少保留一个”
            e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.infoEntry.getChangeType(), "orgChangeDisabled"));
        } else if (HRStringUtils.equals(enableStatusChangeType, "4")) {
            // 变更已停用生效模式校验器
            e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.infoEntry.getChangeType(), "orgChangeEnabled"));
        } else {
            // 其他模式与普通变更同一个校验器
            super.onAddValidators(e);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The bill is read from index 0 of the data entities, so the operation expects at least
        // one entity and saves only that one.
        DynamicObject bill = e.getDataEntities()[0];
        String entityName = bill.getDataEntityType().getName();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // 保存单据数据
        hrBaseServiceHelper.saveOne(bill);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String enableStatusChangeType = this.getEnableStatusChangeType();
        // 启用状态不做变更的场景跳过流程触发、主数据生效操作后续逻辑
        if (HRStringUtils.equals(enableStatusChangeType, "2")) {
            return;
        }
        // Reached for "1", "3", "4" and unset values; only "2" skips the parent's
        // end-of-transaction logic.
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        String enableStatusChangeType = this.getEnableStatusChangeType();
        BatchEffectController effectController = this.getEffectController();
        // 对不同场景，走不同类型的生效处理类，以匹配后续生效操作
        switch (enableStatusChangeType) {
            case "1":
                super.afterExecuteOperationTransaction(operationArgs);
                break;
            case "3":
                effectController.afterEffectChangeDisableBill();
                break;
            case "4":
                effectController.afterEffectChangeEnableBill();
                break;
            case "2":
            default:
                // 启用状态不做变更的场景不需要额外操作的
                break;
        }
    }

    // 启用状态变更方式
    private String getEnableStatusChangeType() {
        // The empty-string default means callers can use HRStringUtils.equals or a switch on the
        // result without a null check.
        return this.getOption().getVariableValue("enableStatusChangeType", "");
    }
}
