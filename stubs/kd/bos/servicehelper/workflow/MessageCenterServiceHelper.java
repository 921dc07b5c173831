// Stand-in for the host platform's message centre (kd.bos): each message sent is a record of bos_message in the store.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo messageInfo) {
        DynamicObject msg = new DynamicObject(new DynamicObjectType("bos_message"));
        msg.set("title", messageInfo.getTitle());
        msg.set("content", messageInfo.getContent());
        msg.set("tag", messageInfo.getTag());
        msg.set("entitynumber", messageInfo.getEntityNumber());
        msg.set("bizdataid", messageInfo.getBizDataId());
        msg.set("userids", new ArrayList<>(messageInfo.getUserIds()));
        DataStore.save("bos_message", msg);
        return msg.getLong("id");
    }
}
