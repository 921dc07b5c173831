/*
 * After the operation's transaction, each bill in homs_orgbatchchgbill has its billstatus set to
 * "D" and its auditstatus set to "B", whatever the operation key. When the key is "auditing", a
 * change message is also sent for all the operated bills.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.orgbatch.OrgBatchChgMsgSendHelper;

/**
 * 组织调整批量变动单据操作后更新单据状态和审批状态，审批中时发送消息
 */
public class OrgBatchBillSubmitAuditOp extends HRCoreBaseBillOp {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Each bill's row is reloaded with just the two status fields before it is written back.
        for (DynamicObject data : datas) {
            Long id = data.getLong("id");
            // Only the two status fields are loaded, so updateOne writes back just those fields
            // and leaves the rest of the bill untouched.
            DynamicObject dynamicObject = serviceHelper.queryOne("billstatus,auditstatus", new QFilter("id","=",id).toArray());
            dynamicObject.set("billstatus", "D");
            dynamicObject.set("auditstatus", "B");
            serviceHelper.updateOne(dynamicObject);
        }
        // The message goes out after every bill's status row has been updated, and it receives the
        // full entity array together with the operation key.
        if ("auditing".equals(e.getOperationKey())){
            OrgBatchChgMsgSendHelper.sendMsg(e.getDataEntities(), e.getOperationKey());
        }
    }
}
