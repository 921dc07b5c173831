/*
 * Validates organization change bills by running an OrgBatchBillCheckContext on each bill against
 * one shared OrgBatchCheckCacheModel. Every CalibratorBean it returns becomes an error message on
 * that bill. The change type, and optionally the check type, are fixed when the validator is
 * constructed.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 *	单次创建变更组织校验
 */
public class AdmingorgFastChgBillSaveValidator extends HRCoreBaseBillValidator {

    /**
     * 缓存 model
     */
    private OrgBatchCheckCacheModel cacheModel;

    /**
     * Leaves cacheModel null; the typed constructors are the ones that set it up.
     */
    public AdmingorgFastChgBillSaveValidator() {
    }

    /**
     * @param changeType 变更类型
     */
    public AdmingorgFastChgBillSaveValidator(String changeType) {
        // One model serves every bill checked by this validator instance, so anything it caches is
        // shared across those bills.
        cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setChangeType(changeType);
        //校验类型默认为单次变更
        cacheModel.setCheckType("orgFastChg");
    }

    /**
     * @param changeType 变更类型
     * @param checkType 校验类型
     */
    public AdmingorgFastChgBillSaveValidator(String changeType, String checkType) {
        // Here the caller supplies the check type instead of the single-change default.
        cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setChangeType(changeType);
        cacheModel.setCheckType(checkType);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject checkObject = dataEntity.getDataEntity();
            // 定义 context
            OrgBatchBillCheckContext context = new OrgBatchBillCheckContext(checkObject, cacheModel);
            List<CalibratorBean> beanList = context.handle();
            if (!CollectionUtils.isEmpty(beanList)) {
                // Each returned bean becomes one error on the bill being checked, with its message
                // resolved under "odc-homs-business".
                beanList.forEach(bean -> addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
            }
        }
    }
}
