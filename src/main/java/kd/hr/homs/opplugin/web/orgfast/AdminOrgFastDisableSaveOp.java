/*
 * Handles saving a quick "disable organization" bill by delegating the save work to
 * AdminFastChgSaveHelper in "disabled" mode. It adds a disable validator and can stop the
 * operation when the isOnlyValidator option is "true". After the transaction, the helper's effect
 * controller completes the effect and the change detail is saved. At the end of the transaction,
 * company change messages are sent, followed by organization disable messages ordered by
 * administrative structure long number. The helper created in beginOperationTransaction is the
 * shared state that the other hooks read.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgDisableMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.util.AdminStructLongNumberUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.help.AdminFastChgSaveHelper;

public class AdminOrgFastDisableSaveOp extends HRCoreBaseBillOp {

	/**
	 * Created anew in each beginOperationTransaction; it holds the effect controller, the saved
	 * rows and the scene map that the later hooks use.
	 */
	private AdminFastChgSaveHelper helper;

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new AdminOrgDisableValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		// The option defaults to "false"; when it is exactly "true", the operation is cancelled
		// here, before the save transaction begins.
		String isOnlyValidator = this.getOption().getVariableValue("isOnlyValidator", "false");
		if (StringUtils.isNotEmpty(isOnlyValidator) && "true".equals(isOnlyValidator)) {
			args.setCancel(true);
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		helper = new AdminFastChgSaveHelper();
		// The "disabled" argument tells the shared helper to build disable changes for the bill.
		helper.enableAndDisableBeforeSave(args, "disabled");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
		//生效控制器存在时，执行生效后处理并保存组织变更详情
		if (Objects.nonNull(helper.getEffectController())) {
			helper.getEffectController().afterEffectBill();
			helper.saveAdminOrgChgDetail();
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		List<DynamicObject> companyChangeOrgList = helper.getEffectController().getCompanyChangeOrgList();
		//发送公司变更消息
		ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
		// Company changes are reported with a null scene map and "C".
		companychangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");

		DynamicObject billDyn = args.getDataEntities()[0];
		DynamicObjectCollection entryEntity = billDyn.getDynamicObjectCollection("entryentity");
		// Capacity follows the bill's entry rows, but the list is filled from the rows the helper
		// saved.
		List<DynamicObject> orgList = Lists.newArrayListWithExpectedSize(entryEntity.size());
		orgList.addAll(Arrays.stream(helper.getDataEntities()).collect(Collectors.toList()));
		//按行政结构长编码排序后发送组织停用消息
		ChangeMsgService changeMsgService = new OrgDisableMsgService();
		// Sorting passes true here, whereas the enable op passes false.
		AdminStructLongNumberUtils.sortBatchEntityByAdminStructLongNumber(orgList, true);
		changeMsgService.handleChangeMsg(orgList, helper.getSceneSubMap(), "C");
	}


}
