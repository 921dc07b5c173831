/*
 * Force-finish operation for org change tasks. It loads savestatus and registers a validator that
 * admits only records whose savestatus is "0" or "1". Inside the transaction, it passes a
 * confirmation message to OpConfirmHelper with the operation option and then sets savestatus to
 * "6" on every entity in the batch.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.util.OpConfirmHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OrgOperateTaskForceFinishOp extends HRDataBaseOp {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds savestatus to the loaded fields, so the validator can read it and
		// beginOperationTransaction can overwrite it.
		e.getFieldKeys().add("savestatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new OrgOperateTaskForceFinishValidator());
	}



	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		//确认弹框提示
		String message = ResManager.loadKDString("终止选中的n条记录后将无法恢复，确定要终止组织变动吗？", "OrgOperateTaskForceFinishOp_0", "odc-homs-opplugin");
		OpConfirmHelper.showConfirmMessage(this.getOption(), "kd.hr.homs.opplugin.web.orgfast.OrgOperateTaskForceFinishOp", message);
		// All entities in the batch get the same value "6".
		Arrays.stream(e.getDataEntities()).forEach(dataEntity -> dataEntity.set("savestatus", "6"));
	}
}
