package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * On enable, adds the enabled-name duplicate check and the card-number duplicate check. Each of
 * them acts only when the key is "enable".
 */
public class OrgChartCardStyleEnableOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OrgChartCardStyleEnableValidator());
        args.addValidator(new OrgChartCardStyleNumberValidator());
    }

}
