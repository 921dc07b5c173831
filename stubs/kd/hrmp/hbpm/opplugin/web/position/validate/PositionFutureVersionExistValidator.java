// Stand-in for the position module's future version validator (kd.hrmp.hbpm): a position with a pending
// version other than the row's may not be changed.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionFutureVersionExistValidator extends AbstractValidator {

    private final String keyField;

    /** The row is itself the position version. */
    public PositionFutureVersionExistValidator() {
        this("id");
    }

    /** keyField names the field holding the row's position version. */
    public PositionFutureVersionExistValidator(String keyField) {
        this.keyField = keyField;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            long versionId = data.getDataEntity().getLong(keyField);
            DynamicObject version = PositionQueryRepository.getInstance().queryDataById(versionId);
            if (version == null) {
                continue;
            }
            boolean pendingExists = !DataStore.query(PositionQueryRepository.ENTITY, new QFilter("boid", "=", version.getLong("boid"))
                    .and("iscurrentversion", "=", "0").and("datastatus", "=", "0").and("id", "!=", versionId).toArray()).isEmpty();
            if (pendingExists) {
                addFatalErrorMessage(data, String.format("岗位“%s”已有待生效的版本，请先处理该版本。", version.getString("name")));
            }
        }
    }
}
