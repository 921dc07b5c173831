// Stand-in for the HR base module's base-data validator (kd.hr.hbp): its own validate() checks nothing,
// so subclasses may call super.
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HRDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
