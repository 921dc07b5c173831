/*
 * Checks imported position rows against position templates, and for new imports it also copies
 * template values onto the rows. Rows that fail the organization checks are dropped first. Then,
 * for each row, the position parameters of its organization decide whether a template is required,
 * forbidden or optional, and whether the administrative org must fall in the template's
 * application scope. On a new import, each template field not listed in the template's fieldrange
 * is copied onto the position, the level/grade text is cleared, and the filled rows then get
 * default values for their mandatory fields. On an update import, the changed-field lists cached
 * under the request's trace id are compared with those same template-filled fields, and any
 * overlap is a fatal error.
 */
package kd.hr.homs.opplugin.web.validate.position;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.service.position.IPositionValidateService;
import kd.hr.homs.business.service.position.PositionValidateServiceImpl;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.repository.position.PositionTplFieldRepository;
import kd.hrmp.hbpm.business.service.position.IPositionTplApplicationScopeService;
import kd.hrmp.hbpm.business.service.position.PositionTplApplicationScopeServiceImpl;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

/**
 * 岗位导入校验器（岗位模板）
 */
public class PositioImportWithTplValidator extends HRDataBaseValidator {
    /**
     * Helper services are created per validator instance; none of them keeps per-row state in this
     * class.
     */
    private PositionValidatorServiceHelper positionValidatorServiceHelper = new PositionValidatorServiceHelper();
    private IPositionValidateService positionValidateService = new PositionValidateServiceImpl();
    private IPositionTplApplicationScopeService tplService = new PositionTplApplicationScopeServiceImpl();
    @Override
    public void validate() {
        // importtype 导入类型
        boolean importNew = HRStringUtils.equals(getOption().getVariables().get("importtype"), "new");

        // Organization checks run first, and rows already in error are removed, so the steps below
        // see only rows whose organization passed.
        List<ExtendedDataEntity> dataList = getValidateData();
        if (dataList.size() == 0) {
            return;
        }
        // Holds the template ids of the rows that name a template; rows without one add nothing to
        // this list.
        List<Long> tplIds = dataList.stream().filter(data -> {
            DynamicObject dataEntity = data.getDataEntity();
            return dataEntity.getDynamicObject("positiontpl") != null;
        }).map(data -> {
            DynamicObject dataEntity = data.getDataEntity();
            return dataEntity.getLong("positiontpl.id");
        }).collect(Collectors.toList());
        // An update import with no templates has nothing to check. A new import still goes through
        // the loop, to catch rows whose organization requires a template.
        if(CollectionUtils.isEmpty(tplIds) && !importNew){
            return;
        }
        // Org ids are used to batch-load the position system parameters, which come back keyed by
        // the org id as a string (see the lookup below).
        List<Long> orgIdList = dataList.stream().map(data -> {
            DynamicObject dataEntity = data.getDataEntity();
            return dataEntity.getLong("adminorg.org.id");
        }).collect(Collectors.toList());
        Map<String,Map<String, Object>> batchParameter = SystemParamHelper.getBatchParameter(orgIdList);

        // All template field definitions are loaded; their number values form the full set of
        // fields a template can fill.
        DynamicObject[] tplFields =  PositionTplFieldRepository.getInstance().queryAll();
        HRBaseServiceHelper tplBaseServiceHelper = new HRBaseServiceHelper("hbpm_positiontpl");
        DynamicObject[] tpls = tplBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in",tplIds)});
        // Rows whose template id is not in this map get tpl null below and are treated as having
        // no template.
        Map<Long,DynamicObject> tplMap = Arrays.stream(tpls).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        List<DynamicObject> dataEntities = new ArrayList<>();
        //如果是更新模板字段，返回岗位如果调整了不属于模板字段的属性，报错
        Map<String, List<String>> numberToFieldsMap = getNumberToFieldsMap();
        // Both cached maps are read once and then removed from the app cache under this request's
        // trace id, so a second read in the same request gets an empty map.
        Map<String, String> fieldToNameMap = getFieldToNameMap();
        for (ExtendedDataEntity data : dataList) {
            DynamicObject pos = data.getDataEntity();
            Long tplId = pos.getLong("positiontpl.id");
            DynamicObject tpl = tplMap.get(tplId);
            DynamicObject adminorg = pos.getDynamicObject("adminorg");
            long orgId = adminorg.getLong("org.id");
            //获取组织下的岗位参数
            Map<String,Object> parameter = batchParameter.getOrDefault(String.valueOf(orgId), Maps.newHashMap());

            // When this flag is off, only the new-import check just below can reject the row, and
            // no template values are filled.
            boolean openpositiontpl = (Boolean) parameter.get("openpositiontpl");

            // Case table for a new import: template handling off but a template given gives an
            // error; on, required and absent gives an error; on, optional, radiogroupfield "2" and
            // a template given gives an error. Each rejected row skips the remaining steps.
            if(!openpositiontpl && tpl!=null && importNew){
                String msg = ResManager.loadKDString("检测到对应行政组织下的岗位无需通过模板创建，请清空岗位模板数据。", "PositioImportWithTplValidator_0", "hrmp-hbpm-opplugin", new Object[0]);
                addFatalErrorMessage(data, msg);
                continue;
            }

            if(openpositiontpl) {
                // The validate service builds a predicate for the admin org id, and applying it to
                // this org's parameters tells whether a template is mandatory.
                boolean mustUseTpl = positionValidateService.openDialogOrPositionBill(adminorg.getLong("id")).test(parameter);
                if (mustUseTpl && tpl == null && importNew) {
                    String msg = ResManager.loadKDString("检测到对应行政组织下的岗位需通过模板创建，请填写岗位模板。", "PositioImportWithTplValidator_1", "hrmp-hbpm-opplugin", new Object[0]);
                    addFatalErrorMessage(data, msg);
                    continue;
                }

                // The second rejection rule uses only the value "2"; any other value lets a
                // non-mandatory row keep or omit its template.
                String radiogroupfield =  (String) parameter.get("radiogroupfield");
                //无需使用模板且参数为2时，不应填写岗位模板
                if (!mustUseTpl && "2".equals(radiogroupfield) && tpl != null && importNew) {
                    String msg = ResManager.loadKDString("检测到对应行政组织下的岗位无需通过模板创建，请清空岗位模板数据。", "PositioImportWithTplValidator_2", "hrmp-hbpm-opplugin", new Object[0]);
                    addFatalErrorMessage(data, msg);
                    continue;
                }

                if(tpl!=null) {
                    //岗位模板行政组织，岗位属性中使用的行政组织范围，检测不是对应关系，
                    boolean isInScope = tplService.contansApplicationScope(tpl.getLong("id"), adminorg.getLong("id"), adminorg.getString("structlongnumber"));
                    if(!isInScope && importNew){
                        String msg = ResManager.loadKDString("检测到对应行政组织不在填写的岗位模板适用范围内，请检查行政组织与岗位模板的值是否正确。", "PositioImportWithTplValidator_3", "hrmp-hbpm-opplugin", new Object[0]);
                        addFatalErrorMessage(data, msg);
                        continue;
                    }
                    //填充不在在模板范围内的字段
                    DynamicObjectCollection fieldrange = tpl.getDynamicObjectCollection("fieldrange");
                    // Fields listed in fieldrange are the ones the template leaves alone.
                    List<String> notFillNumberList = fieldrange.stream().map(dyn -> dyn.getString("fbasedataid.number")).collect(Collectors.toList());
                    List<String> numberList = Arrays.stream(tplFields).map(dyn -> dyn.getString("number")).collect(Collectors.toList());
                    // Example: template fields {A, B, jobgraderange} with fieldrange {B} leave {A,
                    // jobgraderange}. The grade low/high keys are then added below, so every
                    // remaining number is filled or guarded.
                    numberList.removeAll(notFillNumberList);

                    // A range field is one template field, but its low and high ends are separate
                    // keys, so each end is copied and checked on its own.
                    if (numberList.contains("jobgraderange")) {
                        //职级上 下级单独作为字段的key
                        numberList.add(JobLevelGradeTextEnum.GRADE.getLowSign());
                        numberList.add(JobLevelGradeTextEnum.GRADE.getHighSign());
                    }
                    if (numberList.contains("joblevelrange")) {
                        numberList.add(JobLevelGradeTextEnum.LEVEL.getLowSign());
                        numberList.add(JobLevelGradeTextEnum.LEVEL.getHighSign());
                    }
                    if(importNew) {
                        for (String number : numberList) {
                            // A value is copied only when both objects have the property; keys
                            // that exist on one side only are skipped without error.
                            if (tpl.containsProperty(number) && pos.containsProperty(number)) {
                                pos.set(number, tpl.get(number));
                            }
                            // When the template does not itself supply jobscm, the grade scheme is
                            // taken from the low-end grade. Nothing is set when the low grade is
                            // null.
                            if (HRStringUtils.equals(number,JobLevelGradeTextEnum.GRADE.getLowSign())){
                                DynamicObject lowGrade = tpl.getDynamicObject(number);
                                //模板未带出jobscm时，取下限职等上的jobgradescm
                                if (!(numberList.contains("jobscm") && tpl.getDynamicObject("jobscm") != null) && lowGrade != null) {
                                    pos.set("jobgradescm", lowGrade.getDynamicObject("jobgradescm"));
                                }
                            }
                            if (HRStringUtils.equals(number,JobLevelGradeTextEnum.LEVEL.getLowSign())){
                                DynamicObject lowLevel = tpl.getDynamicObject(number);
                                //模板未带出jobscm时，取下限职级上的joblevelscm
                                if ((numberList.contains("jobscm") && tpl.getDynamicObject("jobscm") != null)|| lowLevel ==null) {
                                    continue;
                                }
                                pos.set("joblevelscm", lowLevel.getDynamicObject("joblevelscm"));
                            }
                        }
                        // Runs after all numbers are copied, so the text reflects exactly the keys
                        // that were filled.
                        resetLevelGradeText(pos, numberList);
                        // Only new-import rows with a template reach this list and get
                        // mandatory-field defaults.
                        dataEntities.add(pos);
                    }else {
                        String posNumber = pos.getString("number");
                        // The position number is the key into the cached changed-fields map; a row
                        // with no entry has nothing to compare and passes.
                        List<String> updateFields = numberToFieldsMap.getOrDefault(posNumber, new ArrayList<>());
                        for (String number : numberList) {
                            if (updateFields.contains(number)) {
                                // One fatal message is added per offending field. The display name
                                // comes from the cached name map and is null when not cached
                                // there.
                                String msg = String.format(Locale.ROOT, ResManager.loadKDString("%s不在岗位模板的可修改字段范围，不可变更，请清空。", "PositioImportWithTplValidator_4", "hrmp-hbpm-opplugin", new Object[0]),fieldToNameMap.get(number));
                                addFatalErrorMessage(data, msg);
                            }
                        }
                    }
                }
            }
        }
        // Runs once after the loop, over every template-filled row; with none, an empty array is
        // passed.
        if(importNew) {
            new PositionServiceApplicationImpl().setMustInputFieldDefaultValue(dataEntities.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 重置职级档级文本字段
     */
    private void resetLevelGradeText(DynamicObject pos,List<String> tplFillFieldNumberList){
        // Example: if only the grade low key was filled, the grade low text is set to "" and the
        // grade low null marker is stripped from levelgradetext.
        List<String> needReplaceEmptySign = new ArrayList<>();
        if(tplFillFieldNumberList.contains(JobLevelGradeTextEnum.GRADE.getLowSign())){
            pos.set(JobLevelGradeTextEnum.GRADE.getLowTextSign(),"");
            needReplaceEmptySign.add(JobLevelGradeTextEnum.GRADE.getLowTextNullSign());
        }
        if(tplFillFieldNumberList.contains(JobLevelGradeTextEnum.GRADE.getHighSign())){
            pos.set(JobLevelGradeTextEnum.GRADE.getHighTextSign(),"");
            needReplaceEmptySign.add(JobLevelGradeTextEnum.GRADE.getHighTextNullSign());
        }
        if(tplFillFieldNumberList.contains(JobLevelGradeTextEnum.LEVEL.getLowSign())){
            pos.set(JobLevelGradeTextEnum.LEVEL.getLowTextSign(),"");
            needReplaceEmptySign.add(JobLevelGradeTextEnum.LEVEL.getLowTextNullSign());
        }
        if(tplFillFieldNumberList.contains(JobLevelGradeTextEnum.LEVEL.getHighSign())){
            pos.set(JobLevelGradeTextEnum.LEVEL.getHighTextSign(),"");
            needReplaceEmptySign.add(JobLevelGradeTextEnum.LEVEL.getHighTextNullSign());
        }
        for (String nullSign : needReplaceEmptySign) {
            // levelgradetext is re-read on each pass, so the removals of the several markers add
            // up.
            String levelGradeText = pos.getString("levelgradetext");
            pos.set("levelgradetext",levelGradeText.replace(nullSign,""));
        }
    }

	private List<ExtendedDataEntity> getValidateData() {
        ExtendedDataEntity[] dataArr = this.getDataEntities();
        // Copied into an ArrayList because the fixed-size list from Arrays.asList cannot take
        // removeAll.
        List<ExtendedDataEntity> dataList = new ArrayList(Arrays.asList(dataArr));

        String importtype = this.getOption().getVariables().get("importtype");
        for (ExtendedDataEntity data : dataList) {
            DynamicObject position = data.getDataEntity();
            // 组织字段为空提示
            this.validateOrgNotNull(position, data);
            // 新增导入时行政组织字段必填
            if (HRStringUtils.equals("new", importtype)) {
                // Only new imports require the administrative org; update imports check only the
                // org inside it.
                this.validateAdminorgNotNull(position, data);
            }
        }

        // 剔除已校验失败的数据
        List<ExtendedDataEntity> falseDataentity = this.getFalseExtendedDataEntity();
        if (!CollectionUtils.isEmpty(falseDataentity)) {
            dataList.removeAll(falseDataentity);
        }
        return dataList;
    }

    private void validateOrgNotNull(DynamicObject position, ExtendedDataEntity data) {
        DynamicObject adminOrg = position.getDynamicObject("adminorg");
        // With no admin org there is no inner org to check, so the row passes this test.
        if (HRObjectUtils.isEmpty(adminOrg)) {
            return;
        }
        String msg = this.positionValidatorServiceHelper.validateOrgNotNull(adminOrg.getDynamicObject("org"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    private void validateAdminorgNotNull(DynamicObject position, ExtendedDataEntity data) {
        DynamicObject adminOrg = position.getDynamicObject("adminorg");
        // A non-empty message from the helper marks the row fatally.
        String msg = this.positionValidatorServiceHelper.validateAdminorgNotNull(adminOrg);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 获取已校验失败的数据
     */
    private List<ExtendedDataEntity> getFalseExtendedDataEntity() {
        ValidateResultCollection resultCollection = this.getValidateContext().getValidateResults();
        if (resultCollection == null) {
            return new ArrayList<>();
        }
        Set<Integer> falseSet = this.getValidateContext().getValidateResults().getErrorDataIndexs();
        // Error indexes are positions in the getDataEntities array and are mapped back to those
        // entries.
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(falseSet)) {
            List<ExtendedDataEntity> falseList = new ArrayList(falseSet.size());
            falseSet.forEach(index -> {
                falseList.add(extendedDataEntities[index.intValue()]);
            });
            return falseList;
        }

        return new ArrayList<>();
    }

    /**
     * 获取导入模板要修改字段的编码与字段映射关系
     */
    private Map<String, List<String>> getNumberToFieldsMap() {
        // The cached map is keyed by position number and lists the fields the import changes,
        // scoped to this request's trace id.
        Map<String, List<String>> numberToFieldsMap = HRAppCache.get("hbpm")
                .get("IMPORT_UPD_NUMBER_FIELDS" + RequestContext.get().getTraceId(), Map.class);
        HRAppCache.get("hbpm").remove("IMPORT_UPD_NUMBER_FIELDS" + RequestContext.get().getTraceId());

        if (numberToFieldsMap == null) {
            return new HashMap<>();
        }
        return numberToFieldsMap;
    }

    /**
     * 获取导入模板要修改字段的字段名与字段映射关系
     */
    private Map<String, String> getFieldToNameMap() {
        // Maps each field key to its display name, used to build the error messages.
        Map<String, String> fieldToNameMap = HRAppCache.get("hbpm")
                .get("IMPORT_UPD_FIELDS_NAME" + RequestContext.get().getTraceId(), Map.class);
        HRAppCache.get("hbpm").remove("IMPORT_UPD_FIELDS_NAME" + RequestContext.get().getTraceId());

        if (fieldToNameMap == null) {
            return new HashMap<>();
        }
        return fieldToNameMap;
    }
}
