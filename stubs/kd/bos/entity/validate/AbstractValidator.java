// Stand-in for the host platform's validator base (kd.bos): the rows, keys and option of the operation,
// and the errors it adds to the results that every validator of the operation shares.
package kd.bos.entity.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    protected String entityKey;

    private String operateKey;

    private OperateOption option;

    private ValidateContext validateContext;

    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void prepare(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities,
            ValidateContext validateContext) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateContext = validateContext;
        validateContext.getValidateResults().addValidateError(validateResult);
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** The host stand-in writes no bill number into the messages, so there is nothing to switch. */
    public void setAddBillNoForContent(boolean addBillNoForContent) {
    }

    /** The rows that have an error so far, from any validator. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        Set<Integer> indexes = validateContext.getValidateResults().getErrorDataIndexs();
        return Arrays.stream(dataEntities).filter(e -> indexes.contains(e.getDataEntityIndex()))
                .collect(Collectors.toList());
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(dataEntity.getDataEntity().getLong("id"),
                dataEntity.getDataEntityIndex(), level, message));
    }
}
