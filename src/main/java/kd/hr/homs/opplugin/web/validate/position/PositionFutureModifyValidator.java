/*
 * Validates future-modification bills. Each bill refers through hisnewversion to a stored position
 * version, and all inherited bill checks still run. Per entity, validateOther adds the
 * future-modification rules: it loads the referenced version and the version named by its boid,
 * and compares effective dates only when that second version's datastatus is "1". Per batch,
 * validatePostProcessor gathers every referenced id and number, loads positions and existing
 * number usage with one query each, and then checks each bill's number for uniqueness.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionFutureModifyValidator extends PositionBillValidator {

    @Override
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
        // One id per entity, in batch order. Bills without a referenced version contribute 0.
        List<Long> positionIds =
                Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("hisnewversion")).collect(Collectors.toList());
        //查询出所有需要的岗位
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(positionIds);
        // If no referenced position is found, the number check is skipped for the whole batch.
        if(ArrayUtils.isEmpty(positions)){
            return;
        }
        //按岗位ID建立映射
        Map<Long, DynamicObject> positionMap = PositionUtils.listToMap(Arrays.asList(positions), "id");
        List<String> positionNumbers =
            Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getString("number")).collect(Collectors.toList());
        //查询编码重复
        Map<String, Set<Long>> numberAndPositionMap =
            PositionBillQueryRepository.getInstance().queryPositionByNumbers(positionNumbers);

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject positionBill = data.getDataEntity();
            //校验编码唯一
            validateNumberUnique(positionBill, numberAndPositionMap,positionMap, data);
        }
    }

    @Override
    protected void validateOther(DynamicObject positionBill,ExtendedDataEntity data) {
        // The parent hook runs first, so any rules it gains run before the future-modification
        // checks.
        super.validateOther(positionBill,data);
        //校验未来异动的规则
        validateFutureModify(positionBill, data);
    }

    private void validateNumberUnique(DynamicObject positionBill, Map<String, Set<Long>> numberAndPositionMap, Map<Long, DynamicObject> positionMap,ExtendedDataEntity data) {
        // No existing use of any batch number means there can be no conflict.
        if(CollectionUtils.isEmpty(numberAndPositionMap)){
            return;
        }
        // A bill with no referenced version has no boid to compare, so it is skipped.
        if(positionBill.getLong("hisnewversion") == 0){
            return;
        }
        DynamicObject position = positionMap.get(positionBill.getLong("hisnewversion"));
        // The helper receives the boid of the referenced version together with the ids using this
        // number. Map.get returns null for a number that is not in the map.
        String msg = positionBillValidatorServiceHelper.validateNumberUnique(position.getLong("boid"), positionBill.getString("number"),
            numberAndPositionMap.get(positionBill.getString("number")));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    private void validateFutureModify(DynamicObject positionBill, ExtendedDataEntity data) {
        // This method makes two repository queries per entity, and the batch data loaded in
        // validatePostProcessor is not used here.
        Long positionHisId = positionBill.getLong("hisnewversion");
        //我们调整的岗位历史版本
        DynamicObject his = PositionQueryRepository.getInstance().queryDataById(positionHisId);
        //异动版本生效岗位
        DynamicObject effectingVersion = PositionQueryRepository.getInstance().queryDataById(his.getLong("boid"));
        // Checks the referenced version's status; a failure is recorded and the date checks still
        // run.
        String msg = positionBillValidatorServiceHelper.validateDataStatusFuture(his);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
        // The date checks below run only when the effective version's datastatus equals "1"; in
        // every other case only the status check above applies.
        Date bsed =  positionBill.getDate("bsed");
        //生效版本为生效数据时，校验生效日期与生效版本的生效日期及首次生效日期
        if(HRStringUtils.equals(effectingVersion.getString("datastatus"), "1")){
            //生效版本的生效日期
            Date effectingVersionBsed = effectingVersion.getDate("bsed");
            // Compares the bill's bsed with the bsed of the effective version.
            msg = positionBillValidatorServiceHelper.validateBsedLessEffectingVersionBsed(bsed,effectingVersionBsed);
            if(StringUtils.isNotEmpty(msg)){
                addFatalErrorMessage(data, msg);
            }
            Date firstBsed =  effectingVersion.getDate("firstbsed");
            // Compares the same bsed with the effective version's firstbsed; each failure is
            // reported on its own.
            msg = positionBillValidatorServiceHelper.validateFirstBsed(bsed,firstBsed);
            if(StringUtils.isNotEmpty(msg)){
                addFatalErrorMessage(data, msg);
            }
        }
    }

}
