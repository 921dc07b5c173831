/*
 * Validates imported admin-org change rows. One query loads the current detail records for both
 * the rows' numbers and their parent numbers, and FastchgImportValidateHelper then runs checks
 * against them, some only for particular operate keys. The helper collects errors per row index,
 * and only the final loop turns them into fatal error messages on each row.
 */
package kd.hr.homs.opplugin.web.impo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.orgfast.FastchgImportValidateHelper;

/**
 * @Description 行政组织导入校验
 */
public class AdmingorgImportValidator extends HRCoreBaseBillValidator {
    private static final Log LOG = LogFactory.getLog(AdmingorgImportValidator.class);

    @Override
    public void validate() {

        LOG.info(String.format(Locale.ROOT, "user is %s", RequestContext.get().getCurrUserId()));
        LOG.info(String.format(Locale.ROOT, "AdmingorgImportValidator validate start time is: %s", System.currentTimeMillis()));
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        FastchgImportValidateHelper validatehelper = new FastchgImportValidateHelper(dataEntities);
        String operateKey = getOperateKey();
        // Each row contributes its own number and its parent's number, so one query serves the
        // number and parent checks.
        List<String> numbers = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getString("number")).collect(Collectors.toList());
        List<String> parentnumbers = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getString("parentorg.number")).collect(Collectors.toList());
        // Remove-then-add merges the lists without repeating a number that is both an own and a
        // parent number: own [A, B] with parents [A, C] gives [B], then [B, A, C].
        numbers.removeAll(parentnumbers);
        numbers.addAll(parentnumbers);
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter numberFilter = new QFilter("number", "in", numbers);
        QFilter dataStatusfilter = new QFilter("datastatus", "=", "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initstatusFilter = new QFilter("initstatus", "=", "2");
        // Only records matching all four filters are loaded, and this one array is shared by the
        // number, parent and date checks.
        DynamicObject[] dysInDB = adminHelper.loadDynamicObjectArray(new QFilter[]{numberFilter, dataStatusfilter,initstatusFilter,iscurrentversionFilter});
        LOG.info(String.format(Locale.ROOT, "AdmingorgImportValidator checkOrgNumberEffectiveness start time is: %s", System.currentTimeMillis()));
        // The number check runs only for confirmchangenoaudit; the name and parent checks below
        // run for every key.
        if ("confirmchangenoaudit".equals(operateKey)) {
            validatehelper.checkOrgNumberEffectiveness(dataEntities,dysInDB,operateKey);
        }
        LOG.info(String.format(Locale.ROOT, "AdmingorgImportValidator checkOrgNameEffectiveness start time is: %s", System.currentTimeMillis()));
        validatehelper.checkOrgNameEffectiveness(operateKey);

        LOG.info(String.format(Locale.ROOT, "AdmingorgImportValidator checkParentOrgEffectiveness start time is: %s", System.currentTimeMillis()));
        validatehelper.checkParentOrgEffectiveness(dysInDB,operateKey);
        LOG.info(String.format(Locale.ROOT, "AdmingorgImportValidator checkAffiliation start time is: %s", System.currentTimeMillis()));
        // Affiliation is checked for every operate key except save.
        if (!"save".equals(operateKey)) {
            validatehelper.checkAffiliation();
        }
        LOG.info(String.format(Locale.ROOT, "AdmingorgImportValidator check4Model start time is: %s", System.currentTimeMillis()));
        // 模型相关校验
        validatehelper.check4Model(operateKey);
        // 启用状态的组织，按 boid 索引
        Map<Long, DynamicObject> orgbaseinfoBsedMap = Arrays.stream(dysInDB).filter(dy -> "1".equals(dy.getString("enable")))
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));

        // Same condition as the number check above, read again through getOperateKey().
        if ("confirmchangenoaudit".equals(getOperateKey())) {
            // 变动日期校验
            validatehelper.checkEffdt(dataEntities, orgbaseinfoBsedMap);
        }
        // Errors are keyed by getDataEntityIndex; a row with no key or an empty list gets no
        // message.
        Map<Integer, List<String>> errorMap = validatehelper.getErrorMap();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            if (errorMap.containsKey(rowIndex) && !errorMap.get(rowIndex).isEmpty()) {
                errorMap.get(rowIndex).stream().forEach(errorMsg -> {
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                });
                LOG.info(String.format(Locale.ROOT, "校验结果 %s", errorMap.get(rowIndex)));
            }
        }
        LOG.info(String.format(Locale.ROOT, "AdmingorgImportValidator validate end time is: %s", System.currentTimeMillis()));

    }
}
