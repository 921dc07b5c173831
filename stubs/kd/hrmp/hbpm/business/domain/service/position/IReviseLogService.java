// Stand-in for the position module's revise log service (kd.hrmp.hbpm).
package kd.hrmp.hbpm.business.domain.service.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.utils.model.ChangeDetailEntity;

public interface IReviseLogService {

    DynamicObject saveReviseLog(ChangeDetailEntity changeDetail);
}
