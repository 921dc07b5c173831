/*
 * Validates organisation batch adjustment bills for save and submit-type operations. Each bill
 * first gets a precondition check keyed on the operation. Only when that check returns no message
 * does the bill go to an OrgBatchBillCheckContext, and each CalibratorBean it returns becomes an
 * error on that bill. One OrgBatchCheckCacheModel is shared by every bill in the pass, and only
 * its bill id and effective date are replaced before each bill. The whole pass is skipped when the
 * validation context already holds error info.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织调整批量单据保存、提交的校验器
 */
public class OrgBatchBillSaveAndSubmitValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(OrgBatchBillSaveAndSubmitValidator.class);

    /**
     * 操作：save-保存、submit-提交、donothing_submit-仅提交等；为空时取当前操作
     */
    private String operateKey;

    public OrgBatchBillSaveAndSubmitValidator() {
    }

    /**
     * A key passed here overrides the key of the running operation in the precondition switch.
     */
    public OrgBatchBillSaveAndSubmitValidator(String operateKey) {
        this.operateKey = operateKey;
    }
    @Override
    public void validate() {
        long currentTimeMillis = System.currentTimeMillis();
        // Only the first error record is inspected. If it carries any error info, no bill in the
        // batch is checked, including bills that have no errors of their own.
        ValidateResultCollection validateResultCollection = getValidateContext().getValidateResults();
        // 已存在校验错误，不再处理
        if (validateResultCollection != null
                && !CollectionUtils.isEmpty(validateResultCollection.getValidateErrors())
                && !CollectionUtils.isEmpty(validateResultCollection.getValidateErrors().get(0).getAllErrorInfo())) {
            return;
        }
        // 构造跨单据校验缓存模型
        OrgBatchCheckCacheModel checkCacheModel = new OrgBatchCheckCacheModel();
        // The model is built once outside the loop, so every bill's check context receives the
        // same instance.
        checkCacheModel.setOperateType(2);
        checkCacheModel.setCheckType("billBatch");
        // 开始校验
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject checkObject = dataEntity.getDataEntity();
            // 校验前做前提判断
            String message = showMessageBeforeCheck(checkObject);
            // A non-empty precondition message stops the cross-bill checks for that bill, and the
            // message becomes its only error.
            if (HRStringUtils.isEmpty(message)) {
                // 校验并获取错误提示
                checkCacheModel.setCurrentBillId(checkObject.getLong("id"));
                checkCacheModel.setEffectDate(checkObject.getDate("effdt"));
                OrgBatchBillCheckContext context = new OrgBatchBillCheckContext(checkObject, checkCacheModel);
                // Each returned bean becomes a separate error on the bill, with its text taken
                // from the odc-homs-business resource project.
                List<CalibratorBean> beanList = context.handle();
                if (!CollectionUtils.isEmpty(beanList)){
                    beanList.forEach(bean -> addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
                }
            } else {
                // 存在错误，放入校验结果中
                addErrorMessage(dataEntity, message);
            }
        }
        // Logs the elapsed milliseconds for the whole batch, including bills that were skipped.
        logger.info(String.format(Locale.ROOT, "OrgBatchBillSaveAndSubmitValidator() time cost is: %s",
                System.currentTimeMillis() - currentTimeMillis));
    }

    /**
     * 校验前做前提判断
     *
     * @param checkObject 当前校验单据
     * @return 错误提示，无错误时为null
     */
    private String showMessageBeforeCheck(DynamicObject checkObject) {
        String message = null;
        // Computed for every operation, although the submit and default branches do not use it.
        boolean isChange = isChange(checkObject);
        // The key is resolved on the first bill and stored in the field. Every later bill, and any
        // later call on this instance, reuses it.
        operateKey = HRStringUtils.isEmpty(operateKey) ? getOperateKey() : operateKey;
        switch (operateKey) {
            case "save":
                // 保存：校验是否录入了"组织调整"数据
                if (!isChange) {
                    message = ResManager.loadKDString("没有“组织调整”的数据，请调整后再操作“保存”。",
                            "OrgBatchBillSaveAndSubmitValidator_04", "odc-homs-opplugin");
                }
                break;
            // This case has no break, so it continues into the wftask_save check. When a bill
            // lacks both a workflow and adjustment entries, the entry message replaces the
            // workflow message.
            case "donothing_submit":
                // 仅提交：需要判断是否发布了流程，随后继续校验有无录入"组织调整"的数据
                if (!getIsHasWorkFlow()) {
                    message = ResManager.loadKDString("提交失败，当前单据没有可用的工作流，请保存单据后前往“流程服务云>"
                                    + "工作流服务>设计中心>流程设计”中新增或发布流程。",
                            "OrgBatchBillSaveAndSubmitValidator_02", "odc-homs-opplugin");
                }
            case "wftask_save":
                // 提交：需要校验有无录入"组织调整"的数据
                if (!isChange) {
                    message = ResManager.loadKDString("没有“组织调整”的数据，请调整后再操作“提交”。",
                            "OrgBatchBillSaveAndSubmitValidator_01", "odc-homs-opplugin");
                }
                break;
            case "donothing_submiteffect":
                // 仅提交并生效：需要校验有无录入"组织调整"的数据
                if (!isChange) {
                    message = ResManager.loadKDString("没有“组织调整”的数据，请调整后再操作“提交并生效”。",
                            "OrgBatchBillSaveAndSubmitValidator_03", "odc-homs-opplugin");
                }
                break;
            // Plain submit and any unlisted key return null here, which leaves all checking to the
            // check context.
            case "submit":
            default:
                // 提交及其他操作：此处不做前提判断
                break;
        }
        return message;
    }

    /**
     * 是否有已发布且未废弃的工作流
     */
    private boolean getIsHasWorkFlow() {
        // The entity name comes from the first bill, so the lookup gives the same answer for every
        // bill, yet it is queried once per bill.
        String entityNumber = getDataEntities()[0].getDataEntity().getDataEntityType().getName();
        HRBaseServiceHelper wfHelper = new HRBaseServiceHelper("wf_model");
        QFilter qFilter = new QFilter("entrabill", "=", entityNumber);
        // A workflow counts only when it is bound to this bill entity, has publish '1' and has
        // discard '0'.
        qFilter.and("publish", "=", '1').and("discard", "=", '0');
        return wfHelper.isExists(qFilter);
    }

    /**
     * 是否有"组织调整"新增数据
     *
     * @param checkObject 单据数据
     * @return true-有录入"组织调整"的数据
     */
    private boolean isChange(DynamicObject checkObject) {
        // Returns true at the first entry key whose collection has rows. If the keys are [a, b]
        // and only b has rows, the result is true after b is read. An empty key list, or all
        // entries empty, gives false.
        List<String> entryKeys = EntryEntityEnum.getEntryKeysWithExt();
        logger.info("isChange entryKeys:{}", JSONObject.toJSONString(entryKeys));
        for (String entryKey : entryKeys) {
            DynamicObjectCollection entryColl = checkObject.getDynamicObjectCollection(entryKey);
            // 任一分录有数据即视为有变动
            if (!CollectionUtils.isEmpty(entryColl)) {
                return true;
            }
        }
        return false;
    }

}
