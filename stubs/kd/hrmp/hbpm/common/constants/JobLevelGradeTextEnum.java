// Stand-in for the position module's job grade and level range keys (kd.hrmp.hbpm): the properties of a
// range's low and high ends, their import texts, and the placeholder an empty end leaves in levelgradetext.
package kd.hrmp.hbpm.common.constants;

public enum JobLevelGradeTextEnum {

    GRADE("lowjobgrade", "highjobgrade", "职等"),

    LEVEL("lowjoblevel", "highjoblevel", "职级");

    private final String lowSign;

    private final String highSign;

    private final String rangeName;

    JobLevelGradeTextEnum(String lowSign, String highSign, String rangeName) {
        this.lowSign = lowSign;
        this.highSign = highSign;
        this.rangeName = rangeName;
    }

    public String getLowSign() {
        return lowSign;
    }

    public String getHighSign() {
        return highSign;
    }

    public String getLowTextSign() {
        return lowSign + "text";
    }

    public String getHighTextSign() {
        return highSign + "text";
    }

    public String getLowTextNullSign() {
        return "#" + lowSign + "#";
    }

    public String getHighTextNullSign() {
        return "#" + highSign + "#";
    }

    public String getRangeName() {
        return rangeName;
    }
}
