/*
 * Same scheduled-effect flow as the info-change variant, but for changing an org's parent.
 * Validators are built on the parentEntry change type. The option variable enableStatusChangeType
 * selects the validator, whether the parent's end-of-transaction logic runs, and which
 * BatchEffectController follow-up is called. After the parent's transaction work, the first bill
 * is always saved through HRBaseServiceHelper.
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
 * @Description 图形化管理服务-调整组织定时任务生效
 */
public class AdminorgMserviceChangeParentOp extends AdminorgFastChgParentSaveOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // An unset option yields the empty default, matches neither "2", "3" nor "4", and so keeps
        // the parent validators.
        String enableStatusChangeType = getEnableStatusChangeType();

        if (HRStringUtils.equals(enableStatusChangeType, "2") || HRStringUtils.equals(enableStatusChangeType, "3"))
            // 启用状态不做变更、变更未停用生效模式校验器，不校验至少保留一个
            e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.parentEntry.getChangeType(), "orgChangeDisabled"));
        else if (HRStringUtils.equals(enableStatusChangeType, "4"))
            e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.parentEntry.getChangeType(), "orgChangeEnabled"));
        else
            super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 手动保存源单据
        super.beginOperationTransaction(e);
        // Only the entity at index 0 is saved, so at least one data entity must be present.
        DynamicObject bill = e.getDataEntities()[0];
        String entityName = bill.getDataEntityType().getName();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        hrBaseServiceHelper.saveOne(bill);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String enableStatusChangeType = getEnableStatusChangeType();

        // 启用状态不做变更的场景跳过流程触发、主数据生效操作后续逻辑
        if (HRStringUtils.equals(enableStatusChangeType, "2"))
            return;
        // Runs for every value except "2", including an unset one.
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        String enableStatusChangeType = getEnableStatusChangeType();
        BatchEffectController effectController = getEffectController();

        // 对不同场景，走不同类型的生效处理类，以匹配后续生效操作
        switch (enableStatusChangeType) {
            // 非停用启用模式的常规处理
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
                // 启用状态不做变更的场景不需要额外操作的
                break;
        }
    }

    // 启用状态变更方式
    private String getEnableStatusChangeType() {
        return getOption().getVariableValue("enableStatusChangeType", "");
    }

}
