/*
 * Used when a position change bill is temporarily saved. It looks up existing positions for all
 * bill numbers in one query, then rejects each bill whose number is already used by a position.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;

/**
 * 岗位变更单暂存操作校验器
 */
public class PositionBillSaveValidator extends PositionBillValidator {

    @Override
    protected void validatePostProcessor(final ExtendedDataEntity[] dataEntities) {
        List<String> positionNumbers = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getString("number")).collect(Collectors.toList());
        Map<String, Set<Long>> numberAndPositionMap = PositionBillQueryRepository.getInstance().queryPositionByNumbers(positionNumbers);

        for (ExtendedDataEntity data : dataEntities) {
            final DynamicObject positionBill = data.getDataEntity();
            validateNumberUnique(positionBill, numberAndPositionMap, data);
        }
    }

    private void validateNumberUnique(final DynamicObject positionBill, Map<String, Set<Long>> numberAndPositionMap, ExtendedDataEntity data) {
        // Any non-empty id set for the number is an error, without checking which position the ids
        // belong to.
        if (CollectionUtils.isEmpty(numberAndPositionMap) || CollectionUtils.isEmpty(numberAndPositionMap.get(positionBill.getString("number")))) {
            return;
        }

        // 根据岗位变更单上的编码是否存在岗位列表，校验是否可以使用
        String msg = String.format(Locale.ROOT, ResManager.loadKDString("%s：编码已存在，请修改。", "PositionBillSaveValidator_1", "odc-homs-opplugin", new Object[0]), positionBill.getString("number"));
        addFatalErrorMessage(data, msg);
    }
}
