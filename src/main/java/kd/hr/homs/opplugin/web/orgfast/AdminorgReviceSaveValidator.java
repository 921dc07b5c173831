/*
 * Validates a revise save for the first data entity only. The current user must hold the fixed
 * permission item on homs_adminorgdetail in app homs, and the page's version must still be
 * current. It loads the current org by boid and the stored copy of the page record by id, then
 * compares the page record with that stored copy. When properties changed, it hands them to
 * AdminOrgReviseValidatorContext, and each returned CalibratorBean becomes an error message. Every
 * step is marked with a named TimeLogger checkpoint.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.orgfast.revise.AdminOrgReviseCompareService;
import kd.hr.homs.business.service.orgfast.revise.AdminOrgReviseValidatorContext;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 修订组织保存校验器
 */
public class AdminorgReviceSaveValidator extends HRCoreBaseBillValidator {

    /**
     * 时间日志
     */
    private TimeLogger timeLogger = TimeLogger.create();

    @Override
    public void validate() {
        timeLogger.start();
        ExtendedDataEntity dataEntity = getDataEntities()[0];
        long userId = RequestContext.get().getCurrUserId();
        String appId = "homs";
        String entityName = "homs_adminorgdetail";

        timeLogger.check("PermissionServiceHelper checkPermission");
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, entityName, "37LU0YWHT9+2");
        // A missing permission stops validation at once, before any org data is loaded.
        if (!hasPermission) {
            addErrorMessage(dataEntity, ResManager.loadKDString("您没有组织修订的操作权限。", "AdminorgReviceSaveValidator_1", "odc-homs-opplugin"));
            return;
        }
        DynamicObject hisAdmin = dataEntity.getDataEntity();
        String dataStatusFromPage = hisAdmin.getString("datastatus");
        long orgBoId = hisAdmin.getLong("boid");
        DynamicObject currentAdmin = AdminOrgFastChgHelper.getOrgDyById(orgBoId);
        timeLogger.check("AdminOrgFastChgHelper.getOrgDyById(orgBoId)");
        DynamicObject hisAdminFromDb = AdminOrgFastChgHelper.getOrgDyById(hisAdmin.getLong("id"));
        timeLogger.check("AdminOrgFastChgHelper.getOrgDyById(hisAdmin.getLong(HRBaseConstants.ID)");
        // When no current org exists for the boid, sourceVid is 0. Unless the page id is also 0, a
        // page status of "1" is then treated as stale.
        long sourceVid = currentAdmin != null ? currentAdmin.getLong("sourcevid") : 0L;

        // 页面传入的版本已过时或已删除时，提示刷新后再操作
        if (("1".equals(dataStatusFromPage) && sourceVid != hisAdmin.getLong("id")) || "-2".equals(dataStatusFromPage)) {
            addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("“%s”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。", "AdminorgReviceSaveValidator_0", "odc-homs-opplugin"), hisAdmin.getString("name")));
            return;
        }

        // A missing stored record yields the text "null", which never equals "1", so isCurrentHis
        // is then false.
        String dataStatusFromDB = hisAdminFromDb != null ? hisAdminFromDb.getString("datastatus") : "null";

        // True only when both the page and the stored record carry status "1"; the context check
        // receives this to tell a current version from a historical one.
        boolean isCurrentHis = "1".equals(dataStatusFromPage) && "1".equals(dataStatusFromDB);

        AdminOrgReviseCompareService adminOrgReviseCompareService = new AdminOrgReviseCompareService(hisAdmin, hisAdminFromDb);
        timeLogger.check("new AdminOrgReviseCompareService(hisAdmin, hisAdminFromDb)");

        List<String> changedProperties = adminOrgReviseCompareService.compareExceptFourLayer();
        timeLogger.check("adminOrgReviseCompareService.compareExceptFourLayer()");

        // 没有变更的属性时无需继续校验
        if (changedProperties != null && changedProperties.isEmpty()) {
            return;
        }

        AdminOrgReviseValidatorContext adminOrgReviseValidatorContext = new AdminOrgReviseValidatorContext(hisAdmin, hisAdminFromDb, changedProperties, isCurrentHis);
        timeLogger.check("new AdminOrgReviseValidatorContext(hisAdmin,hisAdminFromDb,changedProperties,isCurrentHis)");
        List<CalibratorBean> checkList = adminOrgReviseValidatorContext.check();
        timeLogger.check("adminOrgReviseValidatorContext.check()");

        // Each returned bean adds a separate error to the same entity, with its text loaded from
        // the odc-homs-business resources.
        checkList.forEach(bean -> addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
    }

}
