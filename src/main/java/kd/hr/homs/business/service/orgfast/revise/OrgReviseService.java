/*
 * Applies a page revision to a stored organization version. revise loads the stored version by the
 * page id, along with the organization's current record. If that record's sourcevid points at the
 * stored version, the version is copied under a new id, the old one is marked datastatus -2, and
 * the changes go to the copy; otherwise the stored version is edited in place. afterRevise must
 * run after revise to make a copy the current data, and getNewOrgIdStr returns the id that was
 * saved.
 */
package kd.hr.homs.business.service.orgfast.revise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

/**
 * 组织修订：以页面上修订了的字段更正组织版本，不产生变动。
 * 历史版本原地更正；生效中的版本（组织当前数据指向的）另存为新版本，原版本作废（datastatus 为 -2），
 * 提交后组织当前数据改指向新版本。
 */
public class OrgReviseService {

    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;

    private final DynamicObject page;

    private DynamicObject newVersion;

    private String newOrgIdStr;

    public OrgReviseService(DynamicObject page) {
        this.page = page;
    }

    public void revise() {
        // The page id must exist in the database; a null result fails on the next line.
        DynamicObject db = ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", page.getLong("id")));
        DynamicObject current = ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", db.getLong("boid")).and("iscurrentversion", "=", "1"));
        DynamicObject revised = db;
        if (current != null && current.getLong("sourcevid") == db.getLong("id")) {
            newVersion = ADMIN_ORG.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(db, newVersion);
            // The copy keeps every copied field except id, which is a freshly generated id for
            // haos_adminorgdetail.
            newVersion.set("id", ORM.create().genLongId("haos_adminorgdetail"));
            db.set("datastatus", "-2");
            ADMIN_ORG.updateOne(db);
            revised = newVersion;
        }
        DynamicObject target = revised;
        // The diff is taken against db, which is non-null here, so compareExceptFourLayer returns
        // a list rather than null.
        new AdminOrgReviseCompareService(page, db).compareExceptFourLayer().forEach(field -> target.set(field, page.get(field)));
        ADMIN_ORG.saveOne(target);
        newOrgIdStr = String.valueOf(target.getLong("id"));
    }

    public String getNewOrgIdStr() {
        return newOrgIdStr;
    }

    /**
     * 生效中的版本另存时，组织当前数据取新版本
     */
    public void afterRevise() {
        // An in-place revision creates no new version, so there is nothing to make current.
        if (newVersion != null) {
            OrgBatchValidateHelper.saveAsCurrent(newVersion);
        }
    }
}
