/*
 * On save, adds OrgChartCardStyleValidator after the validators registered by the HRBaseDataOp
 * base class.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;

public class OrgChartCardStyleSaveOp extends HRBaseDataOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OrgChartCardStyleValidator());
    }
}
