/*
 * Validates the list of orgs being disabled from the chart on save. The check model is rebuilt
 * from a JSON variable, and several fields are then overwritten. The validator gets that model and
 * the entry key.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;

public class AdminorgChartDisableListSaveOp extends HRCoreBaseBillOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        final Map<String, String> variables = this.getOption().getVariables();
        String entryKey = variables.get("entryKey");
        // The cacheModel variable must hold the model as JSON. The fields set below replace
        // whatever values the JSON carried.
        OrgBatchCheckCacheModel cacheModel = SerializationUtils.fromJsonString(variables.get("cacheModel"), OrgBatchCheckCacheModel.class);

        cacheModel.setChangeType(EntryEntityEnum.disableEntry.getChangeType());
        cacheModel.setCheckType("billChartDisable");
        // The merge/split flag is set only when openType is exactly "1".
        cacheModel.setMergeSplitFlag("1".equals(variables.get("openType")));
        e.addValidator(new AdminorgChartSaveValidator(entryKey, cacheModel));
    }

    /**
     * The body is empty and the superclass method is not called, so this operation adds no work
     * inside the transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        //do nothing
    }
}
