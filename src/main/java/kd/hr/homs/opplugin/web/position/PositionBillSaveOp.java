/*
 * Saves position bills. Before validation it fills required-field defaults and registers the save
 * and extension-property validators. In the transaction it hands the bills to
 * PositionBillServiceApplicationAdapt.batchSavePositionBill, which creates positions, history
 * versions and reporting relations, writes the bills back and maintains dark-position relations.
 * After the transaction it sends change messages and refreshes the position data for the saved
 * bills.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.validate.position.BosPositionBillValidator;
import kd.hr.homs.opplugin.web.validate.position.PositionBillSaveValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;

/**
 * @description 岗位单据保存操作插件
 */
public class PositionBillSaveOp extends HRCoreBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
        //填充必填字段默认值
        new PositionServiceApplicationImpl().setMustInputFieldDefaultValue(addValidatorsEventArgs.getDataEntities());
        // Defaults were filled on the line above before these validators are registered, so they
        // check the filled values.
        addValidatorsEventArgs.addValidator(new PositionBillSaveValidator());
        addValidatorsEventArgs.addValidator(new BosPositionBillValidator());
        // Turns off the bill-number prefix for every registered validator, the base ones included.
        addValidatorsEventArgs.getValidators().forEach(o -> o.setAddBillNoForContent(false));
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 处理岗位基本配置
        DynamicObject[] positionBills = args.getDataEntities();
        PositionBillServiceApplicationAdapt positionBillServiceApplicationAdapt = new PositionBillServiceApplicationAdapt();
        // Unlike the change operation, the cancel flag is set only after the save has run.
        positionBillServiceApplicationAdapt.batchSavePositionBill(positionBills);
        //取消事务提交
        args.setCancelOperation(true);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 发送变更消息
        ChangeMsgService msg = new ChangeMsgServiceImpl();
        msg.sendMsg();
        // 调用服务增加增量岗位缓存
        List<Long> positionIds = PositionQueryRepository.getInstance().queryPositionIdByBills(e.getDataEntities());
        // Ids are queried from the bills and passed to the position service to be added or
        // updated.
        IBosPositionService.getInstance().addOrUpdatePositions(positionIds);
    }

}
