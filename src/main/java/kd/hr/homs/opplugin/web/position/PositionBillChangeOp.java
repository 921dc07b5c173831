/*
 * Runs the change operation on position bills, taking one of two routes picked by the "changetype"
 * option, which defaults to "propertychange". A property change fills required-field defaults,
 * adds version and history checks, and in the transaction hands the bills to
 * PositionBillServiceApplicationAdapt.batchChangePosition. Any other value keeps only the team-up
 * relation check and applies just the bills' reporting relations. After the transaction both
 * routes send change messages and pass the affected position ids to the position service to be
 * added or updated.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.validate.position.BosPositionBillValidator;
import kd.hr.homs.opplugin.web.validate.position.PositionBillChangeValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionFutureVersionExistValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;

public class PositionBillChangeOp extends HRCoreBaseBillOp {
	@Override
	public void onAddValidators(final AddValidatorsEventArgs addValidatorsEventArgs) {
		super.onAddValidators(addValidatorsEventArgs);
		// Registered before the branch, so it runs for both change types.
		addValidatorsEventArgs.addValidator(new PositionBillChangeValidator());
		//填充必填字段默认值
		String changeType = getOption().getVariableValue("changetype","propertychange");
        //调整类型默认为性质调整
        if (HRStringUtils.equals(changeType, "propertychange")) {
            // Fills defaults on the bills now, before the validators registered here run, so their
            // checks see the filled values.
            new PositionServiceApplicationImpl().setMustInputFieldDefaultValue(addValidatorsEventArgs.getDataEntities());
			addValidatorsEventArgs.addValidator(new PositionFutureVersionExistValidator("hisnewversion"));
			addValidatorsEventArgs.addValidator(new PositionHisLoopValidator(null,"hisnewversion").checkHis());
        }else{
			// Reporting-relation changes skip the default filling and the future-version and
			// history checks, and only check team-up relations on "hisnewversion".
			addValidatorsEventArgs.addValidator(new PositionHisLoopValidator(null,"hisnewversion").checkTeamUpRel());
		}

		addValidatorsEventArgs.addValidator(new BosPositionBillValidator());
		// Applies to every validator in the list, including any added by super.onAddValidators.
		addValidatorsEventArgs.getValidators().forEach(o -> o.setAddBillNoForContent(false));
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
		// The operation is flagged cancelled before any bill is processed; the bills and positions
		// are written by the service calls below.
		super.beginOperationTransaction(args);
		//取消事务提交
		args.setCancelOperation(true);
		//处理岗位基本配置
		DynamicObject[] positionBills = args.getDataEntities();
        String changeType = getOption().getVariableValue("changetype", "propertychange");
        //调整类型默认为性质调整
        if (HRStringUtils.equals(changeType, "propertychange")) {
        	PositionBillServiceApplicationAdapt positionBillServiceApplicationAdapt = new PositionBillServiceApplicationAdapt();
			positionBillServiceApplicationAdapt.batchChangePosition(positionBills);
        }else{
			PositionBillServiceApplication positionBillServiceApplication = new PositionBillServiceApplication();
			// Only reporting relations are applied here: the bills become positions for modify,
			// their "entryentity" rows are grouped by bill number, and each position is stamped
			// with change type 1030 before the relations are saved with saveEvent true.
			List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPositionForModify(positionBills);
			//构造汇报关系参数
			Map<String, DynamicObjectCollection> reportRelationEntryEntityMap = positionBillServiceApplication.reportRelationEntryEntity(positionBills);
			//处理汇报关系
			positionBillServiceApplication.batchChangePositionRelation(positions,reportRelationEntryEntityMap,true);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// 发送变更消息
		ChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
		changeMsgServiceImpl.sendMsg();
		// 调用服务增加增量岗位缓存
		List<Long> positionIds = PositionQueryRepository.getInstance().queryPositionIdByBills(e.getDataEntities());
		// Position ids are resolved from the processed bills and handed to the position service to
		// be added or updated.
		IBosPositionService.getInstance().addOrUpdatePositions(positionIds);
	}
}
