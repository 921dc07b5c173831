/*
 * Validates merge bills on save, but not on import. The change type is written into the option
 * variables before AdminorgBatchSaveValidator is built, because the validator reads it there.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Map;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.enums.EntryEntityEnum;

public class AdminorgBatchMergeSaveOp extends HRCoreBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        Map<String, String> variables = this.getOption().getVariables();
        if (!Boolean.parseBoolean(variables.get("isImport"))){
            variables.put("changeType", EntryEntityEnum.parentEntry.getChangeType());
            e.addValidator(new AdminorgBatchSaveValidator(variables));
        }
    }
}
