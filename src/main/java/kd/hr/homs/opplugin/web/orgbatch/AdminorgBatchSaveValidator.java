/*
 * Runs the shared bill checks for each entity that is saved. The constructor fills one
 * OrgBatchCheckCacheModel from the operation variables. validate then passes that model, together
 * with each entity, to OrgBatchBillCheckContext, and turns every returned bean into an error on
 * that entity.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织批量变更单保存校验器
 */
public class AdminorgBatchSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(AdminorgBatchSaveValidator.class);
    /**
     * One model per validator, shared by every entity checked in validate.
     */
    private OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();

    public AdminorgBatchSaveValidator(Map<String, String> variables) {
        cacheModel.setOperateType(1);//变更单保存/提交/导入校验
        cacheModel.setCheckType("billSingle");
        cacheModel.setChangeType(variables.get("changeType"));
        // billId must be present and numeric; Long.parseLong throws on null or other text.
        cacheModel.setCurrentBillId(Long.parseLong(variables.get("billId")));
        String effectDate = variables.get("effdt");
        // An empty effdt, or one that fails to parse as yyyy-MM-dd HH:mm:ss, makes the current
        // time the effect date. A parse failure is also logged.
        if (HRStringUtils.isEmpty(effectDate)) {
            cacheModel.setEffectDate(new Date());
        } else {
            try {
                cacheModel.setEffectDate(HRDateTimeUtils.parseDate(effectDate, "yyyy-MM-dd HH:mm:ss"));
            } catch (ParseException ex) {
                cacheModel.setEffectDate(new Date());
                LOGGER.error("parseDate exception：", ex);
            }
        }

    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject checkObject = dataEntity.getDataEntity();

            // Each entity gets a new context, while the cache model is shared across them.
            OrgBatchBillCheckContext context = new OrgBatchBillCheckContext(checkObject, cacheModel);
            List<CalibratorBean> beanList = context.handle();
            // An empty or null result adds no messages. Otherwise every bean adds its own error to
            // this entity.
            if (!CollectionUtils.isEmpty(beanList)) {
                beanList.forEach(bean -> {
                    addErrorMessage(dataEntity, bean.getMessage("odc-homs-business"));
                });
            }
        }
    }
}
