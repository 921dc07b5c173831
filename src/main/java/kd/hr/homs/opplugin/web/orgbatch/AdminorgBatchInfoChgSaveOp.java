/*
 * Checks and prepares info-change bills on save. Saves that are not imports get
 * AdminorgBatchSaveValidator with the info-entry change type. Imported data skips that validator
 * and is passed to AdminOrgBatchChgHelper.saveStructToEntry before the transaction starts.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

public class AdminorgBatchInfoChgSaveOp extends HRCoreBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        Map<String, String> variables = this.getOption().getVariables();
        // Boolean.parseBoolean returns false for a missing or non-"true" value, so the validator
        // is added unless isImport is exactly "true", ignoring case.
        if (!Boolean.parseBoolean(variables.get("isImport"))){
            // The change type is put into the option variables before the validator is built,
            // because the constructor reads it from there.
            variables.put("changeType", EntryEntityEnum.infoEntry.getChangeType());
            e.addValidator(new AdminorgBatchSaveValidator(variables));
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        Map<String, String> variables = this.getOption().getVariables();
        //如果是导入操作进行行政组织镜像数据处理
        if (Boolean.parseBoolean(variables.get("isImport"))){
            DynamicObject[] dataEntities = e.getDataEntities();
             AdminOrgBatchChgHelper.saveStructToEntry(dataEntities);
        }
    }
}
