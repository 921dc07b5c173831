/*
 * Checks a batch change bill before saving by rebuilding it as an organization batch change bill
 * object and running the shared batch check context on it, reporting each returned message as an
 * error. It returns at once if an earlier validator has already recorded errors, and reports an
 * error for every entity with no entry rows.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * hr-homs-opplugin
 */
public class AdminorgChartSaveValidator extends AbstractValidator{

    /**
     * Property name on the rebuilt bill object under which the entry rows are placed for the
     * check.
     */
    private String entryKey;

    /**
     * Check model supplied by the operation; all entities of one validate call share it, and it is
     * changed in place.
     */
    private OrgBatchCheckCacheModel cacheModel;

    public AdminorgChartSaveValidator(String entryKey, OrgBatchCheckCacheModel cacheModel) {
        this.entryKey = entryKey;
        this.cacheModel = cacheModel;
    }

    @Override
    public void validate() {
        // 后台保存时返回errorinfo。处理一下,不为空时直接返回
        ValidateResultCollection validateResultCollection = this.getValidateContext().getValidateResults();
        // Only the first validate error's details are examined; when they hold any error info, no
        // further checking is done.
        if (validateResultCollection != null) {
            if (!CollectionUtils.isEmpty(validateResultCollection.getValidateErrors()) && !CollectionUtils.isEmpty(validateResultCollection.getValidateErrors().get(0).getAllErrorInfo())){
                return;
            }
        }

        // The operate type is set once on the shared model, before any entity is checked.
        cacheModel.setOperateType(3);

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject checkObject = dataEntity.getDataEntity();

            DynamicObjectCollection entryColl = checkObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryColl)) {
                String message = ResManager.loadKDString("没有“组织调整”的数据，请调整后再操作“提交”。", "OrgBatchBillSaveAndSubmitValidator_01",
                        "odc-homs-opplugin");
                this.addErrorMessage(dataEntity, message);
            } else {
                // A fresh bill object is built instead of passing the entity, and it carries only
                // the entries, the current bill id and the effective date taken from the model.
                HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
                DynamicObject newCheckObj = billHelper.generateEmptyDynamicObject();
                newCheckObj.set(entryKey, entryColl);
                newCheckObj.set("id", cacheModel.getCurrentBillId());
                newCheckObj.set("effdt", cacheModel.getEffectDate());

                OrgBatchBillCheckContext context = new OrgBatchBillCheckContext(newCheckObj, cacheModel);
                List<CalibratorBean> beanList = context.handle();
                // Each returned bean adds one error message, loaded from the business resource
                // project.
                if (!CollectionUtils.isEmpty(beanList)) {
                    for (CalibratorBean bean : beanList) {
                        this.addErrorMessage(dataEntity, bean.getMessage("odc-homs-business"));
                    }
                }
            }
        }
    }
}
