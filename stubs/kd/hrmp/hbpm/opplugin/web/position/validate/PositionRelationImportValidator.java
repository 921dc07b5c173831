// Stand-in for the position module's reporting relation import check (kd.hrmp.hbpm): the row's position exists
// and each relation names a report type, once, and an enabled target work role; failed rows go to the shared list.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

public class PositionRelationImportValidator extends AbstractValidator {

    private final List<ExtendedDataEntity> falseDataEntities;

    private final PositionValidatorServiceHelper helper = new PositionValidatorServiceHelper();

    public PositionRelationImportValidator(List<ExtendedDataEntity> falseDataEntities) {
        this.falseDataEntities = falseDataEntities;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            List<String> msgs = new ArrayList<>();
            if (PositionQueryRepository.getInstance().queryDataById(row.getLong("id")) == null) {
                msgs.add(String.format("岗位“%s”不存在，请修改。", row.getString("number")));
            }
            List<Long> reportTypeIds = new ArrayList<>();
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                DynamicObject reportType = entry.getDynamicObject("reporttype");
                DynamicObject target = entry.getDynamicObject("targetworkrole");
                Stream.of(helper.validateMustForReportType(reportType), helper.validateMustForTargetWorkRole(target),
                        helper.validateTargetWorkRoleEnable(target, reportType),
                        helper.validateReportTypeUnique(reportTypeIds, reportType)).filter(Objects::nonNull).forEach(msgs::add);
            }
            msgs.forEach(msg -> addFatalErrorMessage(data, msg));
            if (!msgs.isEmpty()) {
                falseDataEntities.add(data);
            }
        }
    }
}
