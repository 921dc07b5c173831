/*
 * Save-operation plugin that keeps the base validators and adds OrgChartStyleCheckValidator to
 * them.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;

/**
 * 组织结构图样式保存操作
 *
 */
public class OrgChartStyleSaveOp extends HRBaseDataOp{

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// Calling super first keeps the validators contributed by the base operation.
		super.onAddValidators(args);
		// That validator acts only when the operation key is save or enable.
		args.addValidator(new OrgChartStyleCheckValidator());
	}
}
