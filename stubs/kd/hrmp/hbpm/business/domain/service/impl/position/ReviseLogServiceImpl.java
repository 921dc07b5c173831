// Stand-in for the position module's revise log service (kd.hrmp.hbpm): revise logs as records of hbpm_reviselog.
package kd.hrmp.hbpm.business.domain.service.impl.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.hrmp.hbpm.business.domain.service.position.IReviseLogService;
import kd.hrmp.hbpm.business.utils.model.ChangeDetailEntity;

public class ReviseLogServiceImpl implements IReviseLogService {

    private static final String ENTITY = "hbpm_reviselog";

    @Override
    public DynamicObject saveReviseLog(ChangeDetailEntity changeDetail) {
        DynamicObject log = new DynamicObject(new MainEntityType(ENTITY));
        log.set("position", changeDetail.getBoid());
        log.set("oldversion", changeDetail.getOldVersion().getLong("id"));
        log.set("newversion", changeDetail.getNewVersion().getLong("id"));
        log.set("changerecord", changeDetail.getChangeRecordId());
        log.set("changetime", changeDetail.getChangeTime());
        log.set("modifier", changeDetail.getModifierId());
        log.set("changeoperate", changeDetail.getChangeOperateId());
        log.set("changetype", changeDetail.getChangeTypeId());
        log.set("changescene", changeDetail.getChangeSceneId());
        log.set("changereason", changeDetail.getChangeReasonId());
        log.set("changedate", changeDetail.getChangeDate());
        log.set("changeexplain", changeDetail.getChangeExplain());
        DataStore.save(ENTITY, log);
        return log;
    }
}
