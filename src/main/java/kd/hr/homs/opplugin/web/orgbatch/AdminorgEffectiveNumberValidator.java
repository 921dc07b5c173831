/*
 * Checks the added organizations of a batch change bill, requiring each one either to have a
 * number entered or to have a coding rule for HR administrative organizations. When neither holds,
 * it reports an error asking the user to configure a rule or enter the number by hand.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

/**
 * hr-homs-opplugin
 * 校验编码规则是否生效
 */
public class AdminorgEffectiveNumberValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject checkObject = dataEntity.getDataEntity();
            // 新增数据
            DynamicObjectCollection addDys = checkObject.getDynamicObjectCollection("entryentity_add");
            if (CollectionUtils.isEmpty(addDys)) {
                return;
            }
            // Stored rows are loaded by the ids of the added entries and indexed by id; entries
            // with no stored row are skipped.
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            Long[] idArr = addDys.stream().map(dynamicObject -> dynamicObject.getLong("id")).toArray(Long[]::new);
            DynamicObject[] dynamicObjects = hrBaseServiceHelper.loadDynamicObjectArray(idArr);
            Map<Long, DynamicObject> addDyMap = new HashMap<>(dataEntities.length);
            Arrays.asList(dynamicObjects).forEach(addDy -> {
                addDyMap.put(addDy.getLong("id"), addDy);
            });
            for (DynamicObject addOrg : addDys) {
                if (addDyMap.containsKey(addOrg.getLong("id"))) {
                    // HR行政组织数据
                    DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(addDyMap.get(addOrg.getLong("id")));
                    boolean codeRuleExistFlag = AdminOrgBatchChgHelper.codeRuleExistFlag("haos_adminorghr",
                            adminorgHrDy.getLong("org.id"), adminorgHrDy);
                    // 获取不到新增的编码，且没有编码规则
                    if (StringUtils.isEmpty(addOrg.getString("add_number")) && !codeRuleExistFlag) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("HR行政组织编码规则已被禁用，请前往“基础服务云>公共设置>编码规则配置”设置编码规则，或者刷新页面后手动维护行政组织编码。",
                                "AdminOrgBatchBillValidator_07", "odc-homs-opplugin"));
                        return;
                    }
                }
            }
        }
    }
}
