/*
 * Effective operation for an organization design bill: it adds the number rule validator, then
 * saves the bill through the shared save helper inside the operation's transaction.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillSaveHelper;

/**
 * hr-homs-opplugin
 * 组织设计-生效操作插件
 *
 */
public class OrgBatchBillAuditEffectiveSaveOp extends HRCoreBaseBillOp {

    private static final Log logger = LogFactory.getLog(OrgBatchBillAuditEffectiveSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 组织设计编码配置校验
        e.addValidator(new AdminorgEffectiveNumberValidator());
    }

    /**
     * The first data entity goes to the same save helper that the submit operation uses, inside
     * the transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject dataEntity = e.getDataEntities()[0];
        OrgBatchBillSaveHelper.getInstance().orgBatchBillSave(dataEntity);
    }


}
