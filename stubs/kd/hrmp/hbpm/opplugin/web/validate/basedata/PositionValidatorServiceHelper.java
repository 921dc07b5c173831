// Stand-in for the position module's validation helper (kd.hrmp.hbpm): each check gives its message, or null
// when the value is valid.
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PositionValidatorServiceHelper {

    public String validateParentPositionEnable(DynamicObject parent, String name) {
        if (parent == null || "1".equals(parent.getString("enable"))) {
            return null;
        }
        return String.format("岗位“%s”的上级岗位“%s”已禁用，请修改。", name, parent.getString("name"));
    }

    public String validateBSedAndEstablishmentDate(Date bsed, Date establishmentDate) {
        if (establishmentDate == null || !HRDateTimeUtils.dayBefore(bsed, establishmentDate)) {
            return null;
        }
        return String.format("生效日期应晚于或等于成立日期“%s”，请修改。", format(establishmentDate));
    }

    public String validateEstablishLessParentFirstBsed(Date bsed, DynamicObject parent) {
        if (parent == null || parent.getDate("firstbsed") == null || !HRDateTimeUtils.dayBefore(bsed, parent.getDate("firstbsed"))) {
            return null;
        }
        return String.format("生效日期应晚于或等于上级岗位的最早生效日期“%s”，请修改。", format(parent.getDate("firstbsed")));
    }

    public String validateBSedAndAdminOrgEstablishmentDate(Date bsed, DynamicObject adminOrg) {
        Date establishmentDate = adminOrg == null ? null : adminOrg.getDate("establishmentdate");
        if (establishmentDate == null || !HRDateTimeUtils.dayBefore(bsed, establishmentDate)) {
            return null;
        }
        return String.format("生效日期应晚于或等于行政组织的成立日期“%s”，请修改。", format(establishmentDate));
    }

    public String validateOrgNotNull(DynamicObject org) {
        return org == null ? "“组织体系管理组织”不能为空，请修改。" : null;
    }

    public String validateOrgHasPerm(DynamicObject org, HasPermOrgResult hasPermOrg) {
        if (org == null || hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().contains(org.getLong("id"))) {
            return null;
        }
        return String.format("组织体系管理组织“%s”不在用户权限范围内，请修改。", org.getString("name"));
    }

    public String validateMustForReportType(DynamicObject reportType) {
        return reportType == null ? "请按要求填写“协作类型”。" : null;
    }

    public String validateMustForTargetWorkRole(DynamicObject targetWorkRole) {
        return targetWorkRole == null ? "请按要求填写“协作工作角色”。" : null;
    }

    public String validateTargetWorkRoleEnable(DynamicObject targetWorkRole, DynamicObject reportType) {
        if (targetWorkRole == null || "1".equals(targetWorkRole.getString("enable"))) {
            return null;
        }
        return String.format("协作类型“%s”的工作角色“%s”已禁用，请修改。", reportType == null ? "" : reportType.getString("name"),
                targetWorkRole.getString("name"));
    }

    /** The report types seen so far in the bill; this one is added. */
    public String validateReportTypeUnique(List<Long> reportTypeIds, DynamicObject reportType) {
        if (reportType == null) {
            return null;
        }
        if (reportTypeIds.contains(reportType.getLong("id"))) {
            return String.format("协作类型“%s”有多条一样的数据，请修改。", reportType.getString("name"));
        }
        reportTypeIds.add(reportType.getLong("id"));
        return null;
    }

    public String validateAdminorgIsvirtual(DynamicObject adminOrg) {
        if (adminOrg == null || !adminOrg.getBoolean("isvirtualorg")) {
            return null;
        }
        return String.format("行政组织“%s”是虚拟组织，不能设立岗位，请修改。", adminOrg.getString("name"));
    }

    /** The number may be held by this position (boid) alone. */
    public String validateNumberUnique(Long boid, String number, Set<Long> positionIds) {
        if (positionIds == null || positionIds.stream().allMatch(id -> id.equals(boid))) {
            return null;
        }
        return String.format("编码“%s”已被其他岗位使用，请修改。", number);
    }

    public String validateDataStatusFuture(DynamicObject version) {
        return "0".equals(version.getString("datastatus")) ? null : "只能修改待生效的岗位版本，请修改。";
    }

    public String validateBsedLessEffectingVersionBsed(Date bsed, Date effectingBsed) {
        if (!HRDateTimeUtils.dayBefore(bsed, effectingBsed)) {
            return null;
        }
        return String.format("生效日期应晚于或等于生效中版本的生效日期“%s”。", format(effectingBsed));
    }

    public String validateFirstBsed(Date bsed, Date firstBsed) {
        if (firstBsed == null || !HRDateTimeUtils.dayBefore(bsed, firstBsed)) {
            return null;
        }
        return String.format("生效日期应晚于或等于岗位最早生效日期，最早生效日期“%s”，请修改。", format(firstBsed));
    }

    /** The change may not take effect before the day it is made. */
    public String validateBSedLessAssignDate(Date bsed, Date assignDate) {
        if (!HRDateTimeUtils.dayBefore(bsed, assignDate)) {
            return null;
        }
        return String.format("调整生效日期应晚于或等于维护日期“%s”，请修改。", format(assignDate));
    }

    /** A change dated before the stored version may not change the parent position. */
    public String validateParentIsModifier(long billParentId, long storedParentId, Date storedBsed) {
        if (billParentId == storedParentId) {
            return null;
        }
        return String.format("生效日期早于“%s”时不能修改上级岗位，请修改。", format(storedBsed));
    }

    /** The bill's end date is that of the version it was copied from, else the version changed since. */
    public String validateBsledChanged(Date billBsled, Date storedBsled) {
        if (billBsled != null && storedBsled != null && !HRDateTimeUtils.dayBefore(billBsled, storedBsled)
                && !HRDateTimeUtils.dayAfter(billBsled, storedBsled)) {
            return null;
        }
        return "岗位版本已被修改，请刷新后重试。";
    }

    public String validateDataEnable(DynamicObject version) {
        return "1".equals(version.getString("enable")) ? null : "已禁用的岗位版本不能修订，请修改。";
    }

    /** A version that gave way or was revoked (datastatus -1) can't be revised. */
    public String validateDataStatus(DynamicObject version) {
        return Arrays.asList("0", "1", "2").contains(version.getString("datastatus")) ? null : "岗位版本已作废，不能修订。";
    }

    public String validateFirstEffdtLessOldDate(Date firstBsed, Date oldFirstBsed) {
        if (firstBsed == null || oldFirstBsed == null || !HRDateTimeUtils.dayAfter(firstBsed, oldFirstBsed)) {
            return null;
        }
        return String.format("最早生效日期应早于或等于当前岗位最早生效日期“%s”。", format(oldFirstBsed));
    }

    public String validateEstablishmentdtLessOldDate(Date establishmentDate, Date oldEstablishmentDate) {
        if (establishmentDate == null || oldEstablishmentDate == null
                || !HRDateTimeUtils.dayAfter(establishmentDate, oldEstablishmentDate)) {
            return null;
        }
        return String.format("成立日期应早于或等于当前岗位成立日期“%s”。", format(oldEstablishmentDate));
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public String validateAdminorgNotNull(DynamicObject adminOrg) {
        return adminOrg == null ? "请按要求填写“行政组织”。" : null;
    }

    /** The version in effect (datastatus 1) may not be revised by an import. */
    public String validateIsCurrentversion(DynamicObject version) {
        if (!"1".equals(version.getString("datastatus"))) {
            return null;
        }
        return String.format("岗位“%s”生效中的版本不能校准，请选择历史或待生效的版本。", version.getString("name"));
    }
}
