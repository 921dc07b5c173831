// Stand-in for the position module's position domain service (kd.hrmp.hbpm).
package kd.hrmp.hbpm.business.domain.service.position;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPositionService {

    DynamicObject revisePositionVersion(DynamicObject position);
}
