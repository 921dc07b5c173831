/*
 * Validates one organization revision and returns one message bean per failed rule, or an empty
 * list when all rules pass. It takes the page version, the stored version, the changed field names
 * and whether the revised version is the live one. The number and parent rules only run when their
 * field appears in the changed list.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织修订校验：修订的版本须存在；修订的编码不能为其他组织所用；修订生效中版本的上级组织时，上级须为启用的组织
 */
public class AdminOrgReviseValidatorContext {

    private final DynamicObject page;

    private final DynamicObject db;

    private final List<String> changedProperties;

    /**
     * 修订的是组织生效中的版本
     */
    private final boolean isCurrentHis;

    public AdminOrgReviseValidatorContext(DynamicObject page, DynamicObject db, List<String> changedProperties, boolean isCurrentHis) {
        this.page = page;
        this.db = db;
        // A null list means no changed fields, so only the existence rule can fail.
        this.changedProperties = changedProperties == null ? Collections.emptyList() : changedProperties;
        this.isCurrentHis = isCurrentHis;
    }

    public List<CalibratorBean> check() {
        List<CalibratorBean> beans = new ArrayList<>();
        // A missing stored version ends the check at once, and the other rules are not evaluated.
        if (db == null) {
            beans.add(new CalibratorBean("“%s”：所修订的组织版本不存在或已删除，请修改。", "AdminOrgReviseValidatorContext_0", page.getString("name")));
            return beans;
        }
        String number = page.getString("number");
        // Searches for another organization (a different boid) whose current version already has
        // this number; the organization's own versions never clash.
        if (changedProperties.contains("number") && OrgBatchValidateHelper.ADMIN_ORG.isExists(new QFilter("number", "=", number)
                .and("iscurrentversion", "=", "1").and("boid", "!=", page.getLong("boid")))) {
            beans.add(new CalibratorBean("行政组织编码“%s”已存在，请修改。", "AdminOrgReviseValidatorContext_1", number));
        }
        // Only a revision of the live version checks its parent; historical versions may keep a
        // disabled or missing parent.
        if (isCurrentHis && changedProperties.contains("parentorg")) {
            DynamicObject parent = OrgBatchValidateHelper.ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", page.getLong("parentorg.boid"))
                    .and("iscurrentversion", "=", "1"));
            // A parent with no current version or with enable "0" fails the same way.
            if (parent == null || "0".equals(parent.getString("enable"))) {
                beans.add(new CalibratorBean("“%s”：上级行政组织已停用或不存在，请修改。", "AdminOrgReviseValidatorContext_2", page.getString("name")));
            }
        }
        return beans;
    }
}
