/*
 * Imports changes to existing positions. Required fields get defaults before six validators are
 * added. In the transaction only rows whose iscurrentversion is "false" get change type 1020 and
 * are passed to batchModifyImptPosition; this method writes no other rows. After the transaction,
 * messages are sent and BOS positions are updated for the boid of every row.
 */
package kd.hr.homs.opplugin.web.position;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.homs.opplugin.web.validate.position.PositioImportWithTplValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.opplugin.web.position.validate.BosPositionValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.JobLevelGradeRangeImportValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionFutureVersionExistValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionUpdateImptValidator;

/**
 * PositionUpdateImportOp  修改导入
 *
 */
public class PositionUpdateImportOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        //设置必填项默认值
        new PositionServiceApplicationImpl().setMustInputFieldDefaultValue(args.getDataEntities());
        args.addValidator(new PositioImportWithTplValidator());
        args.addValidator(new PositionUpdateImptValidator());
        //职级职等范围校验
        args.addValidator(new JobLevelGradeRangeImportValidator());
        // 岗位未来版本不允许调整
        args.addValidator(new PositionFutureVersionExistValidator());
        // 流程中的历史版本校验
        args.addValidator(new PositionHisLoopValidator(null, "id").checkHis());
        // Bos岗位校验
        args.addValidator(new BosPositionValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] positions = args.getDataEntities();
        List<DynamicObject> hisVersionPositions = Lists.newArrayListWithExpectedSize(16);

        for (DynamicObject position : positions) {
            // Only the exact string "false" selects a row; null or other values are skipped,
            // unlike the save import, which sends them to its history list.
            if("false".equals(position.getString("iscurrentversion"))) {
                hisVersionPositions.add(position);
            }
        }
        // When no row qualifies, nothing is modified in the transaction.
        if(CollectionUtils.isEmpty(hisVersionPositions)) {
            return;
        }

        handlePosition(hisVersionPositions);
        PositionBillServiceApplicationAdapt positionBillServiceApplicationAdapt = new PositionBillServiceApplicationAdapt();
        positionBillServiceApplicationAdapt.batchModifyImptPosition(hisVersionPositions);
    }

    private void handlePosition(List<DynamicObject> hisVersionPositions) {
        for (DynamicObject position : hisVersionPositions) {
            // Marks each selected row with change type 1020 before the adapter saves it.
            position.set("changetype", 1020L);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 发送消息
        ChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
        changeMsgServiceImpl.sendMsg();

        // Collected into a list, not a set, so a boid appearing in several rows is passed once per
        // row.
        List<Long> positionIds = Arrays.stream(e.getDataEntities()).map(position -> position.getLong("boid")).collect(Collectors.toList());
        IBosPositionService.getInstance().addOrUpdatePositions(positionIds);
    }
}
