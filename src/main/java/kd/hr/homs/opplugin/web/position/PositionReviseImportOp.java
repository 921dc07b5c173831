/*
 * Handles an imported batch of position revisions. Before any validator is registered,
 * resetBsedAndBsled rewrites each row's effective start date and several status fields from the
 * stored previous version of the same position, so every validator checks the adjusted rows.
 * Inside the transaction the whole array goes to revisePosition on PositionServiceApplicationImpl.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.homs.opplugin.web.validate.position.BosPositionBillValidator;
import kd.hr.homs.opplugin.web.validate.position.PositionReviseImptValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.opplugin.web.position.validate.JobLevelGradeRangeImportValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;

/**
 * PositionReviseImportOp 校准导入
 */
public class PositionReviseImportOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        DynamicObject[] positions = args.getDataEntities();
        // Must run before the validators are added, because it changes the same data entity
        // objects that the validators will read.
        resetBsedAndBsled(positions);
        args.addValidator(new BosPositionBillValidator());

        args.addValidator(new PositionReviseImptValidator());

        // 职级职等范围校验
        args.addValidator(new JobLevelGradeRangeImportValidator(true));

        // Passes null where PositionReviseOp passes a shared list, and keys on the row's own id
        // field rather than hisnewversion.
        args.addValidator(new PositionHisLoopValidator(null, "id").checkHis());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] positions = args.getDataEntities();
        IPositionServiceApplication positionServiceApplication = new PositionServiceApplicationImpl();
        positionServiceApplication.revisePosition(positions);
    }

    /**
     * Collects one lookup date per boid, fetches the previous versions for all of them in one
     * repository query, then overwrites matching rows in place.
     */
    private void resetBsedAndBsled(DynamicObject[] positions){
        final Map<Long, Date> boIdAndBSedMap = new HashMap<>();
        for (DynamicObject position : positions) {
            long boid = position.getLong("boid");
            Date firstBsed = position.getDate("firstbsed");
            Date bsed = position.getDate("bsed");
            // Keeps firstbsed when dayAfter(firstbsed, bsed) holds, otherwise bsed; with duplicate
            // boids the later row's date replaces the earlier entry in the map.
            boIdAndBSedMap.put(boid, HRDateTimeUtils.dayAfter(firstBsed, bsed) ? firstBsed : bsed);
        }
        // 查询前一个版本的bsled
        Map<Long, DynamicObject> preVersionMap = PositionQueryRepository.getInstance()
                .queryPositionHisVersionBSled(boIdAndBSedMap);
        for (DynamicObject position : positions) {
            long boid = position.getLong("boid");
            DynamicObject preVersion = preVersionMap.get(boid);
            // Rows with no previous version found keep their imported values unchanged.
            if(preVersion != null){
                Date bsed = position.getDate("bsed");
                Date versionBsed = preVersion.getDate("bsed");

                // Applies the same dayAfter choice, this time between the imported bsed and the
                // previous version's bsed.
                position.set( "bsed", HRDateTimeUtils.dayAfter(bsed, versionBsed) ? versionBsed : bsed);
                // bsled, enable, number and datastatus always come from the previous version, so
                // imported values for these fields are discarded.
                position.set( "bsled", preVersion.getDate("bsled"));
                position.set( "enable", preVersion.getString("enable"));
                position.set( "number", preVersion.getString("number"));
                position.set("datastatus", preVersion.getString("datastatus"));
            }
        }
    }
}
