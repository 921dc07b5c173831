/*
 * Builds a predicate over a position parameter map that decides whether positions under one admin
 * org must be created from a template. It checks the template switch first, then the scope. Scope
 * "1" covers every org. Scope "2" covers the listed orgs and their subordinates, matched by
 * structure long number. Any other scope yields false.
 */
package kd.hr.homs.business.service.position;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 岗位校验服务：岗位参数 openpositiontpl 开启岗位模板；radiogroupfield 为使用范围，
 * "1" 全部行政组织须通过模板创建岗位，"2" 仅参数 adminorgs 中的行政组织（含下级）须通过模板创建
 */
public class PositionValidateServiceImpl implements IPositionValidateService {

    /**
     * 结构长编码中上下级的分隔符
     */
    private static final String SEPARATOR = "!";

    @Override
    public Predicate<Map<String, Object>> openDialogOrPositionBill(long adminOrgId) {
        // The admin org is only queried when scope "2" applies, and the query runs again each time
        // the predicate is tested.
        return parameter -> {
            // Only Boolean.TRUE turns the rule on; a missing value or the string "true" yields
            // false.
            if (!Boolean.TRUE.equals(parameter.get("openpositiontpl"))) {
                return false;
            }
            Object radioGroupField = parameter.get("radiogroupfield");
            if ("1".equals(radioGroupField)) {
                return true;
            }
            Object scopes = parameter.get("adminorgs");
            if (!"2".equals(radioGroupField) || !(scopes instanceof DynamicObjectCollection)) {
                return false;
            }
            DynamicObject adminOrg = new HRBaseServiceHelper("haos_adminorghr").queryOne("id,structlongnumber", adminOrgId);
            String longNumber = adminOrg == null ? null : adminOrg.getString("structlongnumber");
            // An org matches a listed entry by id or by having it as an ancestor; the separator
            // stops 01!02 from matching 01!020, while 01!02!05 matches.
            return ((DynamicObjectCollection) scopes).stream().map(scope -> scope.getDynamicObject("adminorg"))
                    .filter(Objects::nonNull).anyMatch(scope -> scope.getLong("id") == adminOrgId || longNumber != null
                            && longNumber.startsWith(scope.getString("structlongnumber") + SEPARATOR));
        };
    }
}
