/*
 * Validates rows of an import that creates new admin orgs. Countries, admin divisions and
 * workplaces referenced by any row are loaded once up front and turned into lookup maps, and the
 * number check runs once across the batch. Each row then goes through a required-field check and
 * several helper checks. Required-field errors are added to the row at once, while helper errors
 * are gathered per row index and reported after all rows are checked.
 */
package kd.hr.homs.opplugin.web.impo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.orgfast.FastchgImportValidateHelper;

/**
 * @Description 行政组织新增导入
 */
public class AdmingorgNewImportValidator extends HRCoreBaseBillValidator
{
    private static final Log LOG = LogFactory.getLog(AdmingorgNewImportValidator.class);

    @Override
    public void validate()
    {
        LOG.info(String.format(Locale.ROOT, "AdmingorgNewImportValidator validate start time is: %s", System.currentTimeMillis()));
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Display names come from the first row's entity type, so at least one row is needed; an
        // empty array would throw ArrayIndexOutOfBoundsException.
        DataEntityPropertyCollection properties = dataEntities[0].getDataEntity().getDataEntityType().getProperties();
        String operateKey = getOperateKey();
        FastchgImportValidateHelper validatehelper = new FastchgImportValidateHelper(dataEntities);
        // Each call loads records of the given entity whose ids appear in the named row property;
        // the last argument lists the fields, and cities also load country.id for the area check.
        DynamicObject[] companyareas = validatehelper.getCompanyareasAndCityAndworkPlace(dataEntities, "bd_country", "companyarea.id", "id");
        DynamicObject[] citys = validatehelper.getCompanyareasAndCityAndworkPlace(dataEntities, "bd_admindivision", "city.id", "id, country.id");
        DynamicObject[] workplaces = validatehelper.getCompanyareasAndCityAndworkPlace(dataEntities, "hbss_workplace", "workplace.id", "id");
        // On a duplicate id the later record is kept, while cityMap below has no merge function
        // and would throw IllegalStateException on a duplicate city id.
        Map<Long, DynamicObject> companyareaMap = Arrays.stream(companyareas).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (oldV, newV) -> newV));
        // Maps each city id to its country id, so checkCompanyarea can compare a row's city with
        // its company area.
        Map<Long, Long> cityMap = Arrays.stream(citys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("country.id")));
        List<Long> workplaceIds = Arrays.stream(workplaces).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Runs once over all rows before the per-row loop, so number clashes within the import are
        // seen across rows.
        validatehelper.checkNewImportOrgNumber();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The row index keys the helper's error map, which the loop below reads back.
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            // 1、必填项校验
            checkNewMustInput(extendedDataEntity, properties);
            // 2、业务单元和基础资料之间的关系约束校验
            validatehelper.checkBasedataInBU(dataEntity, rowIndex, operateKey);
            // 3、检查文本属性超长
            validatehelper.checkTextOverLength(dataEntity, rowIndex);
            // 4、行政组织架构类别校验
            validatehelper.checkAdminorgtype(dataEntity, rowIndex);
            // 5、组织及生效日期校验
            validatehelper.checkOrgAndBsed(dataEntity, rowIndex);
            // 6、所在区域与城市是否一致，工作场所是否属于城市
            validatehelper.checkCompanyarea(dataEntity, rowIndex, companyareaMap, cityMap, workplaceIds);
        }
        // Helper errors are reported only after every row is checked, so one row can carry errors
        // from several checks.
        Map<Integer, List<String>> errorMap = validatehelper.getErrorMap();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            if (errorMap.containsKey(rowIndex) && !errorMap.get(rowIndex).isEmpty()) {
                errorMap.get(rowIndex).stream().forEach(errorMsg -> {
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                });
            }
        }
        LOG.info(String.format(Locale.ROOT, "AdmingorgNewImportValidator validate end time is: %s", System.currentTimeMillis()));
    }

    /**
     * 行政组织新增导入必填性校验
     */
    private void checkNewMustInput(ExtendedDataEntity extendedDataEntity, DataEntityPropertyCollection properties)
    {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Collects the display name of each missing field, each followed by the separator 、, so
        // every missing field goes into a single message.
        StringBuilder errorStr = new StringBuilder();
        String number = dataEntity.getString("number");
        if (StringUtils.isEmpty(number)) {
            errorStr.append(properties.get("number").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDate("establishmentdate") == null) {
            errorStr.append(properties.get("establishmentdate").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDynamicObject("changescene") == null) {
            errorStr.append(properties.get("changescene").getDisplayName().getLocaleValue()).append("、");
        }
        // Name counts as missing when its value for the current locale is empty, even if other
        // languages are filled in.
        if (StringUtils.isEmpty(dataEntity.getLocaleString("name").getLocaleValue())) {
            errorStr.append(properties.get("name").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDynamicObject("org") == null) {
            errorStr.append(properties.get("org").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDynamicObject("adminorgtype") == null) {
            errorStr.append(properties.get("adminorgtype").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDynamicObject("parentorg") == null) {
            errorStr.append(properties.get("parentorg").getDisplayName().getLocaleValue()).append("、");
        }

        // Nothing missing means no message for this row.
        if (errorStr.length() == 0) {
            return;
        }
        // Drops the trailing separator: with number and org missing, Number、Org、 becomes
        // Number、Org.
        StringBuilder replaceError = errorStr.deleteCharAt(errorStr.length() - 1);
        // Added straight to the row rather than through the helper's error map, so it appears
        // alongside the helper errors reported later.
        addFatalErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString(
                "有必填项未填写：%s, 请修改;", "FastchgImportValidateHelper_43", "odc-homs-business", new Object[0]), replaceError));
    }
}
