/*
 * Delete operation plugin that keeps the base data validators and adds NewCardStyleDeleteValidator
 * to block deleting card styles that chart styles still reference.
 */
package kd.hr.homs.opplugin.web.newcardstyle;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;

public class NewCardStyleDeleteOp extends HRBaseDataOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new NewCardStyleDeleteValidator());
    }
}
