// Stand-in for the position module's range check of a new-position import (kd.hrmp.hbpm): a new position
// gives both ends of a job grade or level range, or neither.
package kd.hrmp.hbpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;

public class JobLevelGradeRangeImportSaveCheck {

    /** The message when the row gives one end of the range only, else null. */
    public String check(DynamicObject row, JobLevelGradeTextEnum range) {
        if ((row.get(range.getLowSign()) == null) == (row.get(range.getHighSign()) == null)) {
            return null;
        }
        return String.format("%s范围需同时填写下限和上限，请修改。", range.getRangeName());
    }
}
