// Stand-in for the position module's change message service (kd.hrmp.hbpm): a message per changed version,
// written to hbpm_changemsg as waiting (status 0) and marked sent (status 1) when the messages go.
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;

public class ChangeMsgServiceImpl implements ChangeMsgService {

    private static final String ENTITY = "hbpm_changemsg";

    private final DynamicObject reviseLog;

    private final List<Long> typeChangedBoids;

    public ChangeMsgServiceImpl() {
        this(null, null, null);
    }

    /** A message of a revise: the revised version, its revise log and the positions whose type changed. */
    public ChangeMsgServiceImpl(DynamicObject newVersion, DynamicObject reviseLog, List<Long> typeChangedBoids) {
        this.reviseLog = reviseLog;
        this.typeChangedBoids = typeChangedBoids;
    }

    /** Writes a waiting message for each version. */
    public void handleChangeMsg(List<DynamicObject> versions) {
        for (DynamicObject version : versions) {
            DynamicObject msg = new DynamicObject(new MainEntityType(ENTITY));
            msg.set("position", version.getLong("boid"));
            msg.set("version", version.getLong("id"));
            msg.set("changetype", version.getLong("changetype"));
            msg.set("reviselog", reviseLog == null ? 0L : reviseLog.getLong("id"));
            msg.set("positiontypechanged", typeChangedBoids != null && typeChangedBoids.contains(version.getLong("boid")));
            msg.set("status", "0");
            DataStore.save(ENTITY, msg);
        }
    }

    @Override
    public void sendMsg() {
        DataStore.query(ENTITY, new QFilter("status", "=", "0").toArray()).forEach(msg -> {
            msg.set("status", "1");
            DataStore.save(ENTITY, msg);
        });
    }
}
