/*
 * Extends the position update import validation for revisions. After the inherited rules, it adds
 * two checks: bsed against firstbsed, and whether the record is the current version.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hrmp.hbpm.opplugin.web.validate.PositionUpdateImptValidator;

/**
 * @Desc Position Revise Import Validator.
 *
 */
public class PositionReviseImptValidator extends PositionUpdateImptValidator {

    @Override
    protected void validateOther(DynamicObject position, ExtendedDataEntity data) {
        // The inherited rules run first, so their messages come before the revision ones.
        super.validateOther(position, data);
        validateBsedIsBeforeFirstBsed(position, data);
        validateIsCurrentVersion(position, data);
    }

    private void validateBsedIsBeforeFirstBsed(DynamicObject position, ExtendedDataEntity data) {
        Date firstBsed = position.getDate("firstbsed");
        // Both dates come from the imported record itself, not from a stored version.
        String msg = positionValidatorServiceHelper.validateFirstBsed(position.getDate("bsed"), firstBsed);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    private void validateIsCurrentVersion(DynamicObject position, ExtendedDataEntity data) {
        // The whole record is passed, and the helper decides which fields make it current.
        String msg = positionValidatorServiceHelper.validateIsCurrentversion(position);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

}
