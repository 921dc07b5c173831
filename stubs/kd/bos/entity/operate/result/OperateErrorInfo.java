// Stand-in for the host platform's error of one row (kd.bos).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final Object pkValue;

    private final int dataEntityIndex;

    private final ErrorLevel level;

    private final String message;

    public OperateErrorInfo(Object pkValue, int dataEntityIndex, ErrorLevel level, String message) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.level = level;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
