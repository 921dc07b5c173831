/*
 * Validates position change bills after the shared bill checks in the base validator. Each bill's
 * hisnewversion id is resolved to a position record, whose boid then loads that position's
 * firstbsed, bsed and parent. From these, each row checks that its number is unique and that its
 * effective date fits the stored dates; when changetype is "reportchange", the effective date is
 * also compared with the current date. Failures are added as fatal errors per row.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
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

/**
 * 岗位调整单操作校验器
 */
public class PositionBillChangeValidator extends PositionBillValidator {

    @Override
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
        // hisnewversion holds the id of the position version the bill changes.
        final List<Long> positionIds = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("hisnewversion")).collect(Collectors.toList());
        // 根据岗位Id查询记录
        final DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(positionIds);
        // If none of the positions is found, no check runs, not even the number check.
        if (ArrayUtils.isEmpty(positions)) {
            return;
        }

        // 通过岗位Id建立BOId关系
        final Map<Long, Long> idToBoIdMap = Arrays.stream(positions).collect(Collectors.toMap(pos -> pos.getLong("id"), pos -> pos.getLong("boid")));

        // The boid values are record ids, so boToBsedMap is keyed the same way as the values of
        // idToBoIdMap.
        final DynamicObject[] boFirstBsedArr =
                PositionQueryRepository.getInstance().queryPositionsPropsByIds("id,firstbsed,bsed,parent", new HashSet<>(idToBoIdMap.values()));
        // 建立boid与bo记录的映射关系
        final Map<Long, DynamicObject> boToBsedMap = Arrays.stream(boFirstBsedArr).collect(Collectors.toMap(pos -> pos.getLong("id"), pos -> pos));

        final List<String> positionNumbers = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getString("number")).collect(Collectors.toList());
        // 更换编码时需要判断编码在岗位中是否唯一
        final Map<String, Set<Long>> numberAndPositionMap = PositionBillQueryRepository.getInstance().queryPositionByNumbers(positionNumbers);

        // Defaults to "propertychange" when the operation passes no change type.
        String changeType = getOption().getVariableValue("changetype", "propertychange");

        for (ExtendedDataEntity data : dataEntities) {
            final DynamicObject positionBill = data.getDataEntity();
            validateNumberUnique(positionBill, numberAndPositionMap, idToBoIdMap, data);
            validateBsed(positionBill, idToBoIdMap, data, boToBsedMap);
            if (HRStringUtils.equals(changeType,"reportchange")){
                //对于定岗变更单，需要判断调整生效日期须≥维护日期
                validateBSedLessAssignDate(positionBill, data);
            }
        }
    }

    /**
     * 对于定岗变更单，需要判断调整生效日期须≥维护日期
     */
    private void validateBSedLessAssignDate(DynamicObject positionBill, final ExtendedDataEntity data) {
        String msg = this.positionBillValidatorServiceHelper.validateBSedLessAssignDate(positionBill.getDate("bsed"), PositionUtils.getCurrentDate());
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }
    /**
     * 校验生效日期与上级、首次生效日期的关系
     */
    private void validateBsed(DynamicObject positionBill, Map<Long, Long> idToBoIdMap, ExtendedDataEntity data, Map<Long, DynamicObject> boToFirstBsedMap) {
        // bo is null when either lookup misses, and then both date checks are skipped.
        final DynamicObject bo = boToFirstBsedMap.get(idToBoIdMap.get(positionBill.getLong("hisnewversion")));
        if (bo == null) {
            return;
        }

        final Date bsedFromDB = bo.getDate("bsed");
        // The parent check runs only when the new date is before the stored bsed. The firstbsed
        // check below runs for every row that has a bo.
        if (positionBill.getDate("bsed").before(bsedFromDB)) {
            // 校验父记录是否在修改日期上有修改
            final String msg = this.positionBillValidatorServiceHelper
                    .validateParentIsModifier(positionBill.getLong("parent.id"), bo.getLong("parent.id"), bsedFromDB);
            if (StringUtils.isNotEmpty(msg)) {
                addFatalErrorMessage(data, msg);
            }
        }

        final Date firstBsed = bo.getDate("firstbsed");
        final String msg = this.positionBillValidatorServiceHelper.validateFirstBsed(positionBill.getDate("bsed"), firstBsed);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 更换编码时需要判断编码在岗位中是否唯一
     */
    private void validateNumberUnique(DynamicObject positionBill, Map<String, Set<Long>> numberAndPositionMap, Map<Long, Long> idToBoIdMap, ExtendedDataEntity data) {
        if (CollectionUtils.isEmpty(numberAndPositionMap)) {
            return;
        }
        // A zero hisnewversion means the bill points at no existing position, so there is no bo to
        // exclude.
        if (positionBill.getLong("hisnewversion") == 0) {
            return;
        }
        final Long boId = idToBoIdMap.get(positionBill.getLong("hisnewversion"));

        // Passing the boId lets the helper judge the matching position ids against the bill's own
        // position.
        final String msg = this.positionBillValidatorServiceHelper.validateNumberUnique(boId, positionBill.getString("number"),
                numberAndPositionMap.get(positionBill.getString("number")));

        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

}
