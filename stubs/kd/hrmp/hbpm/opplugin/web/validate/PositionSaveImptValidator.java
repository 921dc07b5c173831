// Stand-in for the position module's new-position import check (kd.hrmp.hbpm): a row's number is held by no
// position yet, its parent position is enabled, its admin org is not virtual and it starts on or after its
// establishment date.
package kd.hrmp.hbpm.opplugin.web.validate;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

public class PositionSaveImptValidator extends AbstractValidator {

    private final PositionValidatorServiceHelper helper = new PositionValidatorServiceHelper();

    @Override
    public void validate() {
        Map<String, Set<Long>> positionsByNumber = PositionBillQueryRepository.getInstance().queryPositionByNumbers(
                Arrays.stream(getDataEntities()).map(data -> data.getDataEntity().getString("number")).collect(Collectors.toList()));
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            String number = row.getString("number");
            Stream.of(helper.validateNumberUnique(row.getLong("boid"), number, positionsByNumber.get(number)),
                    helper.validateParentPositionEnable(row.getDynamicObject("parent"), row.getString("name")),
                    helper.validateAdminorgIsvirtual(row.getDynamicObject("adminorg")),
                    helper.validateBSedAndEstablishmentDate(row.getDate("bsed"), row.getDate("establishmentdate")))
                    .filter(Objects::nonNull).forEach(msg -> addFatalErrorMessage(data, msg));
        }
    }
}
