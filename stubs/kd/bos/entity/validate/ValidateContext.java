// Stand-in for the host platform's validate context (kd.bos): the results all validators share.
package kd.bos.entity.validate;

public class ValidateContext {

    private final ValidateResultCollection validateResults;

    public ValidateContext(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
