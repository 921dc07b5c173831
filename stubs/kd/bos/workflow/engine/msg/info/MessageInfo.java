// Stand-in for the host platform's message-centre message (kd.bos).
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * Only six message fields are kept here; the platform's MessageInfo carries more, such as the
 * message type and sender, which this stub lacks.
 */
public class MessageInfo {

    private String title;
    private String content;
    private String tag;
    private String entityNumber;
    private Long bizDataId;
    private List<Long> userIds;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
