/*
 * Pushes the change message for the unsubmit operation after its transaction; any other operation
 * key bound to this plugin does nothing here.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.orgbatch.OrgBatchChgMsgSendHelper;

/**
 * hr-homs-opplugin
 * description: 撤销操作
 *
 */
public class OrgBatchBillRevokeOp extends HRCoreBaseBillOp {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        if ("unsubmit".equals(e.getOperationKey())) {
            // 发送消息中心推送
            OrgBatchChgMsgSendHelper.sendMsg(e.getDataEntities(), e.getOperationKey());
        }
    }

}
