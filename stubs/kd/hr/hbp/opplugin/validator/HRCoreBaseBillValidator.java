// Stand-in for the HR base module's bill validator (kd.hr.hbp): its own validate() checks nothing.
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HRCoreBaseBillValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
