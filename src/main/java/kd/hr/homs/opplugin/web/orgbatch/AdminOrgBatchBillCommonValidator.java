/*
 * Base validator for the batch administrative-organization bill. Its entry method has a helper
 * query and assemble all validation data into one parameter bean, then hands that bean to the
 * abstract checkData, which a subclass implements. The two message builders turn check results
 * into error messages on the given data entity through addErrorMessage. They load templates from
 * the SYSTEMTYPE resource group and fill them with the relation type name and the collaborating
 * organization name read from each result object.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.orgbatch.OrgValidateParametersBean;

/**
 * 行政组织维护单校验类
 */
public abstract class AdminOrgBatchBillCommonValidator extends HRDataBaseValidator {
    /**
     * Public so that subclasses log through it; the subclass's cycle-message builder writes its
     * traced cycle path here.
     */
    public static final Log LOGGER = LogFactory.getLog(AdminOrgBatchBillCommonValidator.class);
    /**
     * Resource group passed to ResManager.loadKDString for every message template in this class.
     */
    public static final String SYSTEMTYPE = "odc-homs-opplugin";
    private static final String COOPRELTYPE_NAME = "coopreltype.name";
    private static final String COOPORGTEAM_NAME = "cooporgteam.name";
    /**
     * Property path read from each result object for the collaboration relation type name that
     * every message shows.
     */
    private static final String COOPRELTYP_NAME = "coopreltyp.name";

    /**
     * 循环校验（查询并构建校验数据，具体校验由子类实现）
     *
     * @param entity           单据的dynamicObject
     * @param billId           单据ID
     * @param effectdate       生效日期
     * @param entryentityDisable 单据中的停用组织
     */
    public void checkCollaborationCycleByBatchBill(DynamicObject entity, Long billId, Date effectdate, List<Long> entryentityDisable) {
        //全量的数据校验
        OrgValidateParametersBean orgValidateParametersBean = OrgBatchValidateHelper.queryAndBuildCheckData(entity, billId, effectdate, entryentityDisable);
        // Control passes to the subclass here, and the bean is the only input checkData receives,
        // so everything it checks comes from the helper's query above.
        checkData(orgValidateParametersBean);
    }

    /**
     * 校验业务数据
     * @param orgValidateParametersBean 校验参数bean
     */
    abstract void checkData(OrgValidateParametersBean orgValidateParametersBean);

    /**
     * 组合重复校验错误信息
     *
     * @param dynamicObjects 重复对象集合
     * @param dataEntity 异常传递对象，包含 单据数据的dynamicObject
     */
    public void showUniqueErrMessage(Set<DynamicObject> dynamicObjects, ExtendedDataEntity dataEntity) {
        String template;
        // Adds one error per duplicate object; an empty set adds no message.
        for (DynamicObject dynamicObject : dynamicObjects) {
            template = ResManager.loadKDString("“%s”协作关系出现重复，请修改。", "AdminOrgSingleValidate_02", SYSTEMTYPE);
            addErrorMessage(dataEntity, String.format(Locale.ROOT, template, dynamicObject.getString(COOPRELTYP_NAME)));
        }
    }


    /**
     * 组合停用相关校验错误信息，key为停用类型
     *
     * @param messageMap    错误信息MAP
     * @param dataEntity    异常传递对象，包含 单据数据的dynamicObject
     * @param preMessage    业务前缀
     * @param orgBoidToBillNo 根据组织的BOID举出所在的单据编号〈key：组织BOID，value：单据编号〉
     */
    public void showDisableErrMessage(Map<String, List<DynamicObject>> messageMap, ExtendedDataEntity dataEntity,
                                      String preMessage, Map<Long, String> orgBoidToBillNo) {
        // Each key names a kind of disable conflict and picks a template. Each object in that
        // key's list yields one error, so a list of three adds three messages.
        for (Map.Entry<String, List<DynamicObject>> listEntry : messageMap.entrySet()) {
            String template;
            switch (listEntry.getKey()) {
                //本单中已停用该组织
                case "own_bill_disable":
                    List<DynamicObject> ownBillDisabled = listEntry.getValue();
                    for (DynamicObject dynamicObject : ownBillDisabled) {
                        template = ResManager.loadKDString("“%1$s”对应的协作组织“%2$s”在本单中已被停用组织，请修改。", "AdminOrgSingleValidate_03", SYSTEMTYPE
                               );
                        // preMessage is joined onto the template before formatting, so it becomes
                        // part of the format string and any % inside it is read as a format
                        // specifier.
                        addErrorMessage(dataEntity, String.format(Locale.ROOT, preMessage + template, dynamicObject.getString(COOPRELTYP_NAME),
                                dynamicObject.getString(COOPORGTEAM_NAME)));
                    }
                    break;
                //已停用该组织
                case "disable":
                    List<DynamicObject> disabled = listEntry.getValue();
                    for (DynamicObject dynamicObject : disabled) {
                        template = ResManager.loadKDString("“%1$s”对应的协作组织“%2$s”已停用组织，请修改。", "AdminOrgSingleValidate_04", SYSTEMTYPE
                               );
                        addErrorMessage(dataEntity, String.format(Locale.ROOT, preMessage + template, dynamicObject.getString(COOPRELTYP_NAME),
                                dynamicObject.getString(COOPORGTEAM_NAME)));
                    }
                    break;
                //在途单据中已停用该组织
                case "disableing":
                    List<DynamicObject> disabling = listEntry.getValue();
                    for (DynamicObject dynamicObject : disabling) {
                        template = ResManager.loadKDString("“%1$s”对应的协作组织“%2$s”在在途单据中“%3$s”已被停用，请修改。", "AdminOrgSingleValidate_05", SYSTEMTYPE
                             );
                        // The third slot takes the in-progress bill's number, looked up by the
                        // collaborating organization's boid; a boid with no entry in
                        // orgBoidToBillNo formats as the text null.
                        addErrorMessage(dataEntity, String.format(Locale.ROOT, preMessage + template, dynamicObject.getString(COOPRELTYP_NAME),
                                dynamicObject.getString(COOPORGTEAM_NAME), orgBoidToBillNo.get(dynamicObject.get("cooporgteam.boid"))));
                    }
                    break;
                // Keys other than the three above add no message.
                default:
            }

        }
    }
}
