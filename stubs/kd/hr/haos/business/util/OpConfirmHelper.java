// Stand-in for the org module's operation confirmation (kd.hr.haos): the host asks the user and runs the
// operation again with the answer in the option variable named by the confirm key; until it is "true" the
// operation ends with the question.
package kd.hr.haos.business.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class OpConfirmHelper {

    public static void showConfirmMessage(OperateOption option, String confirmKey, String message) {
        if (!"true".equals(option.getVariableValue(confirmKey))) {
            throw new KDBizException(new ErrorCode(confirmKey, message));
        }
    }
}
