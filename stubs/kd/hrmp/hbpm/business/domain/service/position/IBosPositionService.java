// Stand-in for the position module's platform position service (kd.hrmp.hbpm).
package kd.hrmp.hbpm.business.domain.service.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hrmp.hbpm.business.domain.service.impl.position.BosPositionServiceImpl;

public interface IBosPositionService {

    static IBosPositionService getInstance() {
        return new BosPositionServiceImpl();
    }

    void addOrUpdatePositions(List<Long> positionIds);

    void addWaitSyncLogs(DynamicObject[] oldVersions, DynamicObject[] newVersions);

    void commonSyncPositions();

    boolean isDisableSyncPlatformPosition();

    List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqs);
}
