// Stand-in for the position module's platform position check of imports (kd.hrmp.hbpm): each row goes to the
// platform check; a new position (current row without boid) takes the platform position's id as its id and
// boid, and the history rows of the same number take that boid.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;

public class BosPositionValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<BosPositionValidateReq> reqs = new ArrayList<>();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject row = data.getDataEntity();
            BosPositionValidateReq req = new BosPositionValidateReq();
            req.setPosition(row);
            req.setPositionId(row.getLong("boid"));
            req.setPositionOrgId(row.getLong("adminorg.id"));
            req.setPositionNumber(row.getString("number"));
            req.setPositionName(row.getLocaleString("name"));
            reqs.add(req);
        }
        IBosPositionService bosPositionService = IBosPositionService.getInstance();
        List<BosPositionValidateResult> results = bosPositionService.isDisableSyncPlatformPosition() ? new ArrayList<>()
                : bosPositionService.bosPositionValidate(reqs);
        Map<String, Long> newBoids = new HashMap<>();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject row = dataEntities[i].getDataEntity();
            if (!results.isEmpty() && !results.get(i).getResult()) {
                addFatalErrorMessage(dataEntities[i], results.get(i).getMessage());
            } else if (row.getLong("boid") == 0L && row.getBoolean("iscurrentversion")) {
                long boid = results.isEmpty() ? ORM.create().genLongId(PositionQueryRepository.ENTITY) : results.get(i).getBosPositionId();
                row.set("id", boid);
                row.set("boid", boid);
                newBoids.put(row.getString("number"), boid);
            }
        }
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject row = data.getDataEntity();
            if (row.getLong("boid") == 0L && newBoids.containsKey(row.getString("number"))) {
                row.set("boid", newBoids.get(row.getString("number")));
            }
        }
    }
}
