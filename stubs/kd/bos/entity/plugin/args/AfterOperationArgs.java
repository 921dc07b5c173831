// Stand-in for the host platform's event args (kd.bos): the rows of the operation at this step.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationRowsArgs {

    private final String operationKey;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(dataEntities);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
