// Stand-in for the host platform's event args (kd.bos): the rows of the operation at this step.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationRowsArgs {

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
