// Stand-in for the position module's position domain service (kd.hrmp.hbpm): a revised version saved in place
// of the version it comes from (sourcevid), or before it.
package kd.hrmp.hbpm.business.domain.service.impl.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;

public class PositionServiceImpl implements IPositionService {

    /**
     * Saves the position as a new version. A source version whose dates it overlaps gives way to it
     * (datastatus -1); one it ends before stays. The current record follows.
     */
    @Override
    public DynamicObject revisePositionVersion(DynamicObject position) {
        DynamicObject source = PositionQueryRepository.getInstance().queryDataById(position.getLong("sourcevid"));
        if (!HRDateTimeUtils.dayBefore(position.getDate("bsled"), source.getDate("bsed"))) {
            source.set("datastatus", "-1");
            DataStore.save(PositionQueryRepository.ENTITY, source);
        }
        position.set("id", 0L);
        position.set("iscurrentversion", Boolean.FALSE);
        DataStore.save(PositionQueryRepository.ENTITY, position);
        PositionServiceApplicationImpl.refreshCurrent(position.getLong("boid"));
        return PositionQueryRepository.getInstance().queryDataById(position.getLong("id"));
    }
}
