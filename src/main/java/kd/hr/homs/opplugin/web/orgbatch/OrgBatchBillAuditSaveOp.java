/*
 * Submit operation for an organization design bill: it registers the save-and-submit validator and
 * the coding format validator, then saves the bill through the shared save helper inside the
 * transaction.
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
 * 组织设计-送审操作插件
 *
 */
public class OrgBatchBillAuditSaveOp extends HRCoreBaseBillOp {

    private static final Log logger = LogFactory.getLog(OrgBatchBillAuditSaveOp.class);

    /**
     * Validators are added after the base class ones: the save-and-submit check first, then the
     * number format check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 保存并提交校验器
        e.addValidator(new OrgBatchBillSaveAndSubmitValidator());
        // 组织设计编码格式校验器
        e.addValidator(new AdminOrgBatchBillValidator());
    }

    /**
     * Makes the same save call as the effective operation, using the first data entity.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject dataEntity = e.getDataEntities()[0];
        OrgBatchBillSaveHelper.getInstance().orgBatchBillSave(dataEntity);

    }


}
