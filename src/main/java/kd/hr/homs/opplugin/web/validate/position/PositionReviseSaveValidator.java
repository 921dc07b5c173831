/*
 * Validates revise-save bills and reports the ones that failed back to the caller. Per entity,
 * validateOther loads the referenced history version and checks its bsled, enable state and
 * status. It then compares the bill's firstbsed and establishmentdate with the version named by
 * that history's boid. Per batch, number uniqueness is checked as in the future-modification
 * validator. The failed entities are then appended to a list supplied at construction.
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
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionReviseSaveValidator extends PositionBillValidator {

    /**
     * The caller's own list; entries are appended to it and none are removed.
     */
    private List<ExtendedDataEntity> falseDataentity;

    /**
     * The list must be non-null, because validatePostProcessor calls addAll on it.
     */
    public PositionReviseSaveValidator(List<ExtendedDataEntity> falseDataentity) {
        this.falseDataentity = falseDataentity;
    }

    @Override
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
        List<Long> positionIds =
                Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("hisnewversion")).collect(Collectors.toList());
        //查询出所有需要的岗位
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(positionIds);
        // Returning here also skips the collection at the end, so the caller's list receives
        // nothing from this batch.
        if(ArrayUtils.isEmpty(positions)){
            return;
        }
        //按岗位ID建立映射
        Map<Long, DynamicObject> positionMap = PositionUtils.listToMap(Arrays.asList(positions), "id");
        // Numbers are gathered in batch order, matching the ids above.
        List<String> positionNumbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getString("number")).collect(Collectors.toList());
        //查询编码重复
        Map<String, Set<Long>> numberAndPositionMap = PositionBillQueryRepository.getInstance().queryPositionByNumbers(positionNumbers);

        // Number errors are recorded before failures are collected below, so bills that fail only
        // on number are included.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject positionBill = data.getDataEntity();
            //校验编码唯一
            validateNumberUnique(positionBill, numberAndPositionMap,positionMap, data);
        }
        //收集校验未通过的数据
        this.falseDataentity.addAll(getFalseDataEntities());
    }

    @Override
    protected void validateOther(DynamicObject positionBill,ExtendedDataEntity data) {
        // The parent hook runs first, and then the revision rules are added.
        super.validateOther(positionBill,data);
        //校验修订的规则
        validateRevise(positionBill, data);
    }

    private void validateNumberUnique(DynamicObject positionBill, Map<String, Set<Long>> numberAndPositionMap, Map<Long, DynamicObject> positionMap,ExtendedDataEntity data) {
        if(CollectionUtils.isEmpty(numberAndPositionMap)){
            return;
        }
        // A bill with no referenced version is skipped, because there is no boid to compare.
        if(positionBill.getLong("hisnewversion") == 0){
            return;
        }
        DynamicObject position = positionMap.get(positionBill.getLong("hisnewversion"));
        String msg = positionBillValidatorServiceHelper.validateNumberUnique(position.getLong("boid"), positionBill.getString("number"),
            numberAndPositionMap.get(positionBill.getString("number")));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    private void validateRevise(DynamicObject positionBill, ExtendedDataEntity data){
        // Loads the history version that the revision targets, using one query per entity.
        Long positionHisId = positionBill.getLong("hisnewversion");
        // 修订版本岗位
        DynamicObject his = PositionQueryRepository.getInstance().queryDataById(positionHisId);
        // Compares the bill's bsled with the stored version's bsled.
        String msg = positionBillValidatorServiceHelper.validateBsledChanged(positionBill.getDate("bsled"), his.getDate("bsled"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }

        // Checks the enable state and then the data status of the stored history version. Each
        // failure adds its own message.
        msg = positionBillValidatorServiceHelper.validateDataEnable(his);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
        msg = positionBillValidatorServiceHelper.validateDataStatus(his);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }

        // The version named by the history version's boid provides the dates the bill must not
        // move before.
        DynamicObject oldPos = PositionQueryRepository.getInstance().queryDataById(his.getLong("boid"));
        Date firstEffdt = positionBill.getDate("firstbsed");
        Date establishmentdate = positionBill.getDate("establishmentdate");
        Date oldFirstEffdt = oldPos.getDate("firstbsed");
        Date oldEstablishmentdate = oldPos.getDate("establishmentdate");

        // Compares the bill's firstbsed with that version's firstbsed.
        msg = positionBillValidatorServiceHelper.validateFirstEffdtLessOldDate(firstEffdt,oldFirstEffdt);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
        // Compares the bill's establishmentdate with that version's establishmentdate.
        msg = positionBillValidatorServiceHelper.validateEstablishmentdtLessOldDate(establishmentdate,oldEstablishmentdate);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }



}
