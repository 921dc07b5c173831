// Stand-in for the position module's job grade and level range check of imports (kd.hrmp.hbpm): the low end
// of a range (its level) may not be above the high end.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeImportSaveCheck;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;

public class JobLevelGradeRangeImportValidator extends AbstractValidator {

    private final boolean isRevise;

    private final JobLevelGradeRangeImportSaveCheck saveCheck;

    public JobLevelGradeRangeImportValidator() {
        this(false);
    }

    /** On a revise an end the row leaves empty is that of the version revised. */
    public JobLevelGradeRangeImportValidator(boolean isRevise) {
        this.isRevise = isRevise;
        this.saveCheck = null;
    }

    public JobLevelGradeRangeImportValidator(JobLevelGradeRangeImportSaveCheck saveCheck) {
        this.isRevise = false;
        this.saveCheck = saveCheck;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject row = data.getDataEntity();
            DynamicObject version = !isRevise || row.getDate("bsed") == null ? null : PositionQueryRepository.getInstance()
                    .queryPositionHisVersionBSled(Map.of(row.getLong("boid"), row.getDate("bsed"))).get(row.getLong("boid"));
            for (JobLevelGradeTextEnum range : JobLevelGradeTextEnum.values()) {
                String msg = saveCheck == null ? null : saveCheck.check(row, range);
                DynamicObject low = end(row, version, range.getLowSign());
                DynamicObject high = end(row, version, range.getHighSign());
                if (msg == null && low != null && high != null && low.getInt("level") > high.getInt("level")) {
                    msg = String.format("%s范围的下限“%s”高于上限“%s”，请修改。", range.getRangeName(), low.getString("name"),
                            high.getString("name"));
                }
                if (msg != null) {
                    addFatalErrorMessage(data, msg);
                }
            }
        }
    }

    private static DynamicObject end(DynamicObject row, DynamicObject version, String sign) {
        DynamicObject end = row.getDynamicObject(sign);
        return end == null && version != null ? version.getDynamicObject(sign) : end;
    }
}
