// Stand-in for the HR base module's result of the platform position check (kd.hr.hbp).
package kd.hr.hbp.common.ext;

public class BosPositionValidateResult {

    private final boolean result;

    private final String message;

    private final long bosPositionId;

    public BosPositionValidateResult(boolean result, String message, long bosPositionId) {
        this.result = result;
        this.message = message;
        this.bosPositionId = bosPositionId;
    }

    public boolean getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public long getBosPositionId() {
        return bosPositionId;
    }
}
