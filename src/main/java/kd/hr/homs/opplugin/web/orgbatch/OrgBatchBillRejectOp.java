/*
 * After the operation's transaction, sets every bill to billstatus G and auditstatus A, and pushes
 * the change message when the operation key is reject.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.orgbatch.OrgBatchChgMsgSendHelper;

/**
 * hr-homs-opplugin
 * 提交审批 - 已驳回
 *
 */
public class OrgBatchBillRejectOp extends HRCoreBaseBillOp {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        DynamicObject[] dataEntities = e.getDataEntities();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Every bill must exist, since the queried object is used without a null check.
        for (DynamicObject dataEntity : dataEntities) {
            Long billId = dataEntity.getLong("id");
            // Each bill is reloaded by id with its two status columns only, then given the new
            // values and updated on its own.
            DynamicObject dynamicObject = serviceHelper.queryOne("billstatus,auditstatus", new QFilter("id", "=", billId).toArray());
            dynamicObject.set("billstatus", "G");
            dynamicObject.set("auditstatus", "A");
            serviceHelper.updateOne(dynamicObject);
        }

        // Statuses are updated for any operation key bound here, but the message is sent only for
        // reject, once the loop has finished.
        if ("reject".equals(e.getOperationKey())) {
            // 发送消息中心推送
            OrgBatchChgMsgSendHelper.sendMsg(e.getDataEntities(), e.getOperationKey());
        }
    }

}
