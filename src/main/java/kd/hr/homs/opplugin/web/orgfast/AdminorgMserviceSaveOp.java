/*
 * Operation plugin for the scheduled-effect path of adding an org. A boolean option isDisable
 * switches between a disabled-add flow and the parent's normal flow. When isDisable is true, it
 * registers the orgAddDisabled validator, suppresses sendEffectMsg and hands off to
 * afterEffectAddDisableBill after the transaction. Otherwise each of these hooks defers to the
 * parent. beginOperationTransaction always saves the first bill after the parent's work, and the
 * post-transaction step commits the current transaction handle before either follow-up.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.enums.EntryEntityEnum;

/**
 * @Description 图形化管理服务-新增组织定时任务生效
 */
public class AdminorgMserviceSaveOp extends AdminorgFastChgBillSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (isDisable())
            e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.addEntry.getChangeType(), "orgAddDisabled"));
        else
            super.onAddValidators(e);
    }

    /**
     * 停用新增无需该逻辑
     */
    @Override
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        // 停用场景不主动触发流程
        if (isDisable())
            return;
        super.sendEffectMsg(dataEntity, sceneSubMap);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject bill = e.getDataEntities()[0];
        String entityName = bill.getDataEntityType().getName();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // 保存单据数据
        hrBaseServiceHelper.saveOne(bill);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        // 事务提交
        TXHandle txHandle = TX.required();
        try {
            txHandle.commit();
        } finally {
            txHandle.close();
        }

        if (isDisable()) {
            BatchEffectController effectController = getEffectController();
            // 停用场景对后续生效操作进行处理
            effectController.afterEffectAddDisableBill();
        } else
            super.afterExecuteOperationTransaction(operationArgs);
    }

    // 是否为停用场景
    private boolean isDisable() {
        String isDisableStr = getOption().getVariableValue("isDisable", "false");
        // parseBoolean gives true only for "true" in any letter case. A missing variable takes the
        // "false" default and any other text also gives false, so the normal flow is the fallback.
        return Boolean.parseBoolean(isDisableStr);
    }
}
