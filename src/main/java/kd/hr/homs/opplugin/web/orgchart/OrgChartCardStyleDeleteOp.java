/*
 * On delete, adds OrgChartCardStyleDisableValidator after the base validators, so the chart-usage
 * and preset checks also guard deletion.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;

public class OrgChartCardStyleDeleteOp extends HRBaseDataOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OrgChartCardStyleDisableValidator());
    }
}
