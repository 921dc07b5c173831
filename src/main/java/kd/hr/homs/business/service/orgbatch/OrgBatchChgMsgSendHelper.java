/*
 * Sends a message-center notice to the creator of each bill after an operation. The operation key
 * picks one localized content text with the bill number filled in, and the same key becomes the
 * message tag. The title, entity name, bill id and the creator as sole recipient complete the
 * message, and one message is sent for each bill.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 组织变更单的消息中心推送：撤销、提交审批、审批不通过、驳回、驳回重新提交时通知单据创建人
 */
public class OrgBatchChgMsgSendHelper {

    /**
     * Resource project passed to every ResManager lookup in this class.
     */
    private static final String PROJECT = "odc-homs-business";

    public static void sendMsg(DynamicObject[] bills, String operateKey) {
        for (DynamicObject bill : bills) {
            String content;
            switch (operateKey) {
                case "unsubmit":
                    content = ResManager.loadKDString("组织调整单“%s”已撤销。", "OrgBatchChgMsgSendHelper_1", PROJECT, bill.getString("billno"));
                    break;
                case "auditing":
                    content = ResManager.loadKDString("组织调整单“%s”已提交，审批中。", "OrgBatchChgMsgSendHelper_2", PROJECT, bill.getString("billno"));
                    break;
                case "wfauditing":
                    content = ResManager.loadKDString("组织调整单“%s”审批不通过。", "OrgBatchChgMsgSendHelper_3", PROJECT, bill.getString("billno"));
                    break;
                case "reject":
                    content = ResManager.loadKDString("组织调整单“%s”已被驳回。", "OrgBatchChgMsgSendHelper_4", PROJECT, bill.getString("billno"));
                    break;
                case "wfrejecttosubmit":
                    content = ResManager.loadKDString("组织调整单“%s”已被驳回，请修改后重新提交。", "OrgBatchChgMsgSendHelper_5", PROJECT,
                            bill.getString("billno"));
                    break;
                // An unknown key returns before any message is built. Because the key is the same
                // for every bill, no bill gets a notice.
                default:
                    return;
            }
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setTitle(ResManager.loadKDString("组织调整", "OrgBatchChgMsgSendHelper_0", PROJECT));
            messageInfo.setContent(content);
            messageInfo.setTag(operateKey);
            messageInfo.setEntityNumber(bill.getDataEntityType().getName());
            messageInfo.setBizDataId(bill.getLong("id"));
            // The creator is the only recipient of each message.
            messageInfo.setUserIds(Collections.singletonList(bill.getLong("creator.id")));
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }
}
