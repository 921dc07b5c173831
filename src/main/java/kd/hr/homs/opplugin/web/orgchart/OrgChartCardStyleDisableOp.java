/*
 * On disable, adds OrgChartCardStyleDisableValidator after the base validators, blocking card
 * styles that are referenced or preset.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;

public class OrgChartCardStyleDisableOp extends HRBaseDataOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OrgChartCardStyleDisableValidator());
    }

}
