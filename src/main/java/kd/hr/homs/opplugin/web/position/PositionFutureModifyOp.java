/*
 * Edits a position version that has not yet taken effect. In the transaction it looks up the
 * version referenced by the first bill's "hisnewversion", revokes future versions of that
 * position's boid, sets future-effect change properties on the bills and then runs the normal
 * change path through PositionBillServiceApplicationAdapt. After the transaction it sends change
 * messages and passes the affected position ids to the position service to be added or updated.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.validate.position.BosPositionBillValidator;
import kd.hr.homs.opplugin.web.validate.position.PositionFutureModifyValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;

/**
 * kd.hr.homs.opplugin.web.position
 *
 * @Description 岗位未来版本信息修改
 */

public class PositionFutureModifyOp extends HRCoreBaseBillOp {
    /**
     * Both services are created once per plugin instance and reused by beginOperationTransaction.
     */
    private IPositionServiceApplication positionServiceApplication = new PositionServiceApplicationImpl();
    private PositionBillServiceApplicationAdapt positionBillServiceApplicationAdapt = new PositionBillServiceApplicationAdapt();

    /**
     * super.onAddValidators is not called here, unlike in the save and change operations.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        // 原岗未生效版本修改校验
        evt.addValidator(new PositionFutureModifyValidator());
        // 历史版本校验
        evt.addValidator(new PositionHisLoopValidator(null,"hisnewversion").checkHis());
        // 岗位扩展属性编辑校验
        evt.addValidator(new BosPositionBillValidator());
        evt.getValidators().forEach(o -> o.setAddBillNoForContent(false));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        // No cancel flag is set in this operation, unlike in the save and change operations.
        super.beginOperationTransaction(evt);
        DynamicObject[] positionBills = evt.getDataEntities();
        // Index 0 is read without a length check, so at least one bill and one matching version
        // are expected; the revoke covers that one position, while the property and change steps
        // get every bill.
        DynamicObject positionBill = positionBills[0];
        // 查询岗位未生效版本
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(Collections.singletonList(positionBill.getLong("hisnewversion")));
        DynamicObject position = positions[0];
        //撤销未来版本
        positionServiceApplication.positionFutureRevoke(Collections.singletonList(position.getLong("boid")), true);
        //设置未来生效变更属性
        positionServiceApplication.setFutureEffectChangeProp(positionBills);
        // 调整岗位信息
        positionBillServiceApplicationAdapt.batchChangePosition(positionBills);
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        // 发送变更消息
        ChangeMsgService msg = new ChangeMsgServiceImpl();
        msg.sendMsg();
        // 调用服务增加增量岗位缓存
        List<Long> positionIds = PositionQueryRepository.getInstance().queryPositionIdByBills(e.getDataEntities());
        IBosPositionService.getInstance().addOrUpdatePositions(positionIds);
    }
}
