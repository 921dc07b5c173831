/*
 * Validates position bills before an operation. For each data entity it runs a fixed sequence of
 * checks, and each check hands fields to a shared helper that returns an error message; any
 * non-empty message is recorded as a fatal error on that entity. Permitted organisations are
 * fetched once per call and shared by every entity. Subclasses extend the run through two hooks:
 * validateOther is called once per entity after the built-in checks, and validatePostProcessor is
 * called once with the whole batch after the loop.
 */
package kd.hr.homs.opplugin.web.validate.position;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionBillValidator extends AbstractValidator {
    /**
     * Assigned at the start of each validate call and null before the first one.
     */
    public ExtendedDataEntity[] dataEntities;
    /**
     * Created anew in each validate call, so the private checks and subclass hooks only work while
     * validate is running.
     */
    public PositionBillValidatorServiceHelper positionBillValidatorServiceHelper;

    @Override
    public void validate() {
        //初始化组件
        positionBillValidatorServiceHelper = new PositionBillValidatorServiceHelper();
        dataEntities = this.getDataEntities();
        // An empty batch returns here, so the permission lookup, the per-entity checks and the
        // post-processor are all skipped.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        //获取当前人有权限的行政组织
        HasPermOrgResult posHasPermOrg = PositionPermissionUtil.getPosHasPermOrg();
        // No check stops the others, so one bill can collect several fatal messages in a single
        // run.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject positionBill = data.getDataEntity();
            // 校验上级岗位必须是有效的
            validateParentPositionEnable(positionBill, data);
            // 校验生效日期与成立日期
            validateBSedAndEstablishmentDate(positionBill, data);
            //校验生效日期与上级岗位的首次生效日期
            validateEstablishLessParentFirstBsed(positionBill, data);
            //生效日期早于当前日期时，校验生效日期与行政组织的成立日期
            validateBSedAndAdminOrgEstablishmentDate(positionBill, data);
            //校验组织不能为空
            validateOrgNotNull(positionBill, data);
            //校验组织权限
            validateOrgHasPerm(positionBill, data,posHasPermOrg);
            //校验汇报关系分录
            validateEntryEntity(positionBill, data);
            //校验行政组织是否为虚拟组织
            validateAdminorgIsvirtual(positionBill, data);
            //自定义的校验
            validateOther(positionBill, data);
        }
        // Runs after every entity has been checked, so an override can see the errors already
        // recorded in this run.
        this.validatePostProcessor(dataEntities);


    }

    /**
     * Per-entity hook for subclass rules, called after all built-in checks for that entity; it
     * does nothing by default.
     */
    protected void validateOther(DynamicObject positionBill, ExtendedDataEntity data) {

    }
    /**
     * Batch hook, called once with the full array so a subclass can run set-based checks; it does
     * nothing by default.
     */
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {

    }

    /**
     * The bill's name is passed only so the helper can use it in its message.
     */
    private void validateParentPositionEnable(DynamicObject positionBill, ExtendedDataEntity data) {
        DynamicObject parentPosition = positionBill.getDynamicObject("parent");
        String msg = positionBillValidatorServiceHelper.validateParentPositionEnable(parentPosition,
            positionBill.getString("name"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    private void validateBSedAndEstablishmentDate(DynamicObject positionBill, ExtendedDataEntity data) {
        String msg = positionBillValidatorServiceHelper.validateBSedAndEstablishmentDate(positionBill.getDate("bsed"),
            positionBill.getDate("establishmentdate"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    /**
     * Checks the bill's effective date against the parent position taken from the bill.
     */
    private void validateEstablishLessParentFirstBsed(DynamicObject positionBill, ExtendedDataEntity data) {
        String message = positionBillValidatorServiceHelper.validateEstablishLessParentFirstBsed(
            positionBill.getDate("bsed"), positionBill.getDynamicObject("parent"));
        if (StringUtils.isNotEmpty(message)) {
            addFatalErrorMessage(data, message);
        }
    }

    private void validateBSedAndAdminOrgEstablishmentDate(DynamicObject positionBill, ExtendedDataEntity data) {
        // The check runs only when bsed is strictly before the current date. A bill that takes
        // effect today or later skips the administrative-organisation date check.
        if (positionBill.getDate("bsed").before(PositionUtils.getCurrentDate())) {
            String msg =
                positionBillValidatorServiceHelper.validateBSedAndAdminOrgEstablishmentDate(
                    positionBill.getDate("bsed"), positionBill.getDynamicObject("adminorg"));
            if (StringUtils.isNotEmpty(msg)) {
                addFatalErrorMessage(data, msg);
            }
        }
    }

    private void validateOrgNotNull(DynamicObject positionBill, ExtendedDataEntity data) {
        String msg = positionBillValidatorServiceHelper.validateOrgNotNull(positionBill.getDynamicObject("org"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    /**
     * Reported separately from the null check above, so a bill can get messages from both checks.
     */
    private void validateOrgHasPerm(DynamicObject positionBill, ExtendedDataEntity data, HasPermOrgResult posHasPermOrg) {
        String msg = positionBillValidatorServiceHelper.validateOrgHasPerm(positionBill.getDynamicObject("org"), posHasPermOrg);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    private void validateEntryEntity(DynamicObject positionBill, ExtendedDataEntity data) {
        // A null or empty entry collection skips every reporting-relationship check.
        DynamicObjectCollection entryEntity = positionBill.getDynamicObjectCollection("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            // A new list is made for each bill and the same list is passed to the uniqueness check
            // for each of its rows, so ids never carry over between bills. The size of 8 is only
            // an initial capacity.
            List<Long> reportTypeIds = Lists.newArrayListWithExpectedSize(8);
            for (DynamicObject entity : entryEntity) {
                DynamicObject reportType = entity.getDynamicObject("reporttype");
                DynamicObject targetWorkRole = entity.getDynamicObject("targetworkrole");
                // Each row goes through four separate checks, and each failure adds its own fatal
                // message.
                String reportTypeMessage = positionBillValidatorServiceHelper.validateMustForReportType(reportType);
                if (StringUtils.isNotEmpty(reportTypeMessage)) {
                    addFatalErrorMessage(data, reportTypeMessage);
                }
                String targetWorkRoleMessage =
                    positionBillValidatorServiceHelper.validateMustForTargetWorkRole(targetWorkRole);
                if (StringUtils.isNotEmpty(targetWorkRoleMessage)) {
                    addFatalErrorMessage(data, targetWorkRoleMessage);
                }
                String targetWorkRoleEnableMessage =
                    positionBillValidatorServiceHelper.validateTargetWorkRoleEnable(targetWorkRole, reportType);
                if (StringUtils.isNotEmpty(targetWorkRoleEnableMessage)) {
                    addFatalErrorMessage(data, targetWorkRoleEnableMessage);
                }
                String reportTypeUniqueMessage =
                    positionBillValidatorServiceHelper.validateReportTypeUnique(reportTypeIds, reportType);
                if (StringUtils.isNotEmpty(reportTypeUniqueMessage)) {
                    addFatalErrorMessage(data, reportTypeUniqueMessage);
                }
            }
        }
    }

    /**
     * The administrative organisation is passed as read from the bill, even when it is unset.
     */
    private void validateAdminorgIsvirtual(DynamicObject positionBill, ExtendedDataEntity data){
        DynamicObject adminOrg = positionBill.getDynamicObject("adminorg");
        String msg = positionBillValidatorServiceHelper.validateAdminorgIsvirtual(adminOrg);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }


}
