// Stand-in for the position module's update import check (kd.hrmp.hbpm): a row's position exists, its number
// is held by no other position and its parent position is enabled; subclasses add their own rules per row.
package kd.hrmp.hbpm.opplugin.web.validate;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

public class PositionUpdateImptValidator extends AbstractValidator {

    protected PositionValidatorServiceHelper positionValidatorServiceHelper = new PositionValidatorServiceHelper();

    @Override
    public void validate() {
        Map<String, Set<Long>> positionsByNumber = PositionBillQueryRepository.getInstance().queryPositionByNumbers(
                Arrays.stream(getDataEntities()).map(data -> data.getDataEntity().getString("number")).collect(Collectors.toList()));
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            String number = row.getString("number");
            String msg = PositionQueryRepository.getInstance().queryDataById(row.getLong("boid")) == null
                    ? String.format("岗位“%s”不存在，请修改。", number)
                    : positionValidatorServiceHelper.validateNumberUnique(row.getLong("boid"), number, positionsByNumber.get(number));
            if (msg == null) {
                msg = positionValidatorServiceHelper.validateParentPositionEnable(row.getDynamicObject("parent"), row.getString("name"));
            }
            if (msg != null) {
                addFatalErrorMessage(data, msg);
            }
            validateOther(row, data);
        }
    }

    /** A subclass's own checks of a row. */
    protected void validateOther(DynamicObject row, ExtendedDataEntity data) {
    }
}
