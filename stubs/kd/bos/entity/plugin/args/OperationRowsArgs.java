// Stand-in for the host platform's event args (kd.bos): the rows of the operation at this step, shared by the step args.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationRowsArgs {

    private final DynamicObject[] dataEntities;

    public OperationRowsArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
