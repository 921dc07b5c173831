// Stand-in for the position module's code rule step of a new-position import (kd.hrmp.hbpm): a row without a
// number takes the next number of the position code rule.
package kd.hrmp.hbpm.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionImptRuleNumberValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            if (HRStringUtils.isEmpty(row.getString("number"))) {
                row.set("number", CodeRuleServiceHelper.getNumber(PositionQueryRepository.ENTITY, row,
                        String.valueOf(row.getLong("org.id"))));
            }
        }
    }
}
