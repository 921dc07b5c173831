/*
 * Runs the validation rules for one change bill or entry and returns the failed rules as message
 * beans. For operate types above 1, handle collects entry rows instead and validates each one
 * through a new context with its own cache model. All organization lookups go through
 * getCurrentOrg, which returns only current, initialized records. After the per-row checks, each
 * disable entry is checked for enabled children that are not disabled or reparented in the same
 * set.
 */
package kd.hr.homs.business.service.validcommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织变更单校验：按变更类型与校验类型执行规则，返回未通过的规则
 *
 * 信息变更、组织调整：组织须存在；单次变更（orgFastChg）与变更单（bill 开头的校验类型）的组织须已启用；生效日期不早于组织当前版本的生效日期。
 * 新增、组织调整：上级组织须存在，且除停用场景（orgChangeDisabled、orgAddDisabled）外须已启用。
 * 组织调整：上级组织不能为本组织或其下级组织。新增：填写的编码不能已被其他组织使用（已暂存的本组织除外）。
 * 变更单与组织架构图页面（operateType 2、3）逐条校验分录；停用的组织除合并拆分外，其已启用的下级须一并停用或在本单调整上级。
 */
public class OrgBatchBillCheckContext {

    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;

    private final DynamicObject bill;

    private final OrgBatchCheckCacheModel cacheModel;

    public OrgBatchBillCheckContext(DynamicObject bill, OrgBatchCheckCacheModel cacheModel) {
        this.bill = bill;
        // A null cache model is replaced by a fresh one, so handle never dereferences null here.
        this.cacheModel = cacheModel == null ? new OrgBatchCheckCacheModel() : cacheModel;
    }

    public List<CalibratorBean> handle() {
        // Operate types above 1 switch from the header checks to entry validation.
        if (cacheModel.getOperateType() > 1) {
            return handleEntries();
        }
        List<CalibratorBean> beans = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        // A missing check type behaves as orgFastChg, which includes the enabled-status rule.
        String checkType = cacheModel.getCheckType() == null ? "orgFastChg" : cacheModel.getCheckType();
        boolean isAdd = EntryEntityEnum.addEntry.getChangeType().equals(changeType);
        boolean isParent = EntryEntityEnum.parentEntry.getChangeType().equals(changeType);
        DynamicObject org = null;
        // An added organization has no current record yet, so the existence, enablement and date
        // rules apply only to other change types.
        if (!isAdd) {
            org = getCurrentOrg(bill.getLong("adminorg.id"));
            if (org == null) {
                beans.add(new CalibratorBean("所选行政组织不存在或已删除，请修改。", "OrgBatchBillCheckContext_0"));
                // Returning here skips the parent and number rules, and it also keeps org non-null
                // for the subtree test below.
                return beans;
            }
            if (("orgFastChg".equals(checkType) || checkType.startsWith("bill")) && "0".equals(org.getString("enable"))) {
                beans.add(new CalibratorBean("%s：组织已停用，不允许变更。", "OrgBatchBillCheckContext_1", org.getString("name")));
            }
            // The bill's own effective date takes precedence over the model's date. Because before
            // is strict, an effdt one day before bsed fails and an equal date passes.
            Date effdt = bill.getDate("effdt") == null ? cacheModel.getEffectDate() : bill.getDate("effdt");
            if (effdt != null && org.getDate("bsed") != null && effdt.before(org.getDate("bsed"))) {
                beans.add(new CalibratorBean("%1$s：生效日期应晚于或等于所调整内容的当前生效日期“%2$s”，请修改。", "OrgBatchBillCheckContext_2",
                        org.getString("number"), new SimpleDateFormat("yyyy-MM-dd").format(org.getDate("bsed"))));
            }
        }
        if (isAdd || isParent) {
            DynamicObject parent = getCurrentOrg(bill.getLong("parentorg.id"));
            // Only these two check types accept a disabled parent; a missing parent is reported
            // for every type.
            boolean disabledAllowed = "orgChangeDisabled".equals(checkType) || "orgAddDisabled".equals(checkType);
            if (parent == null) {
                beans.add(new CalibratorBean("上级行政组织不存在或已删除，请修改。", "OrgBatchBillCheckContext_3"));
            } else if (!disabledAllowed && "0".equals(parent.getString("enable"))) {
                beans.add(new CalibratorBean("上级行政组织“%s”已停用，请修改。", "OrgBatchBillCheckContext_4", parent.getString("name")));
            } else if (isParent && isInSubTree(parent, org.getLong("boid"))) {
                beans.add(new CalibratorBean("%1$s：上级行政组织不能为本组织或其下级组织“%2$s”，请修改。", "OrgBatchBillCheckContext_5",
                        org.getString("name"), parent.getString("name")));
            }
        }
        String number = bill.getString("number");
        // The number filter has no current-version condition, so any stored version counts. The
        // bill's adminorg id and orgid are excluded, so this organization's own saved number does
        // not clash with itself.
        if (isAdd && number != null && !number.isEmpty() && ADMIN_ORG.isExists(new QFilter("number", "=", number)
                .and("boid", "not in", Arrays.asList(bill.getLong("adminorg.id"), bill.getLong("orgid"))))) {
            beans.add(new CalibratorBean("行政组织编码“%s”已存在，请修改。", "OrgBatchBillCheckContext_6", number));
        }
        return beans;
    }

    /**
     * @return 组织的当前数据（已生效）
     */
    private static DynamicObject getCurrentOrg(long boid) {
        // Matches on id together with current-version "1" and initstatus "2".
        QFilter filter = new QFilter("id", "=", boid).and("iscurrentversion", "=", "1").and("initstatus", "=", "2");
        return ADMIN_ORG.loadDynamicObject(filter);
    }

    /**
     * 从上级组织沿上级链向上，经过本组织即为本组织或其下级
     */
    private static boolean isInSubTree(DynamicObject parent, long boid) {
        // Walks up the parent links from the proposed parent. A missing parent ends the walk, and
        // the visited set stops it on an existing loop. Example: moving org 5 under 8, whose
        // parent is 5, reaches 5 and returns true.
        Set<Long> visited = new HashSet<>();
        DynamicObject node = parent;
        while (node != null && visited.add(node.getLong("id"))) {
            if (node.getLong("id") == boid) {
                return true;
            }
            node = getCurrentOrg(node.getLong("parentorg.id"));
        }
        return false;
    }

    /**
     * 变更单保存/提交校验本单已保存的变更分录；组织架构图页面校验页面传入的分录（变更单的各分录）。
     * 分录按其变动类型（未填写时取参数的变更类型）校验，生效日期取变更单的生效日期
     */
    private List<CalibratorBean> handleEntries() {
        List<DynamicObject> rows = new ArrayList<>();
        // Type 3 reads the entries held on the bill object in memory; other types load the saved
        // entries by bill id.
        if (cacheModel.getOperateType() == 3) {
            EntryEntityEnum.getEntryKeysWithExt().forEach(key -> rows.addAll(bill.getDynamicObjectCollection(key)));
        } else {
            rows.addAll(Arrays.asList(OrgBatchValidateHelper.BATCHORGENTITY_HELPER.loadDynamicObjectArray(
                    new QFilter("billid", "=", bill.getLong("id")).toArray())));
        }
        List<CalibratorBean> beans = new ArrayList<>();
        Set<Long> handledIds = new HashSet<>();
        List<DynamicObject> disableRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            OrgBatchCheckCacheModel rowModel = new OrgBatchCheckCacheModel();
            long changeType = row.getLong("changetype.id");
            // A row change type id of 0 falls back to the model's change type.
            rowModel.setChangeType(changeType == 0L ? cacheModel.getChangeType() : String.valueOf(changeType));
            rowModel.setCheckType(cacheModel.getCheckType());
            // Inside the row's own handle call, an effdt on the row still takes precedence over
            // this date.
            rowModel.setEffectDate(bill.getDate("effdt") == null ? cacheModel.getEffectDate() : bill.getDate("effdt"));
            beans.addAll(new OrgBatchBillCheckContext(row, rowModel).handle());
            if (DISABLE.equals(rowModel.getChangeType())) {
                disableRows.add(row);
            }
            // Orgs that are disabled or reparented in this set are recorded, so they are not
            // reported as undisabled children below.
            if (DISABLE.equals(rowModel.getChangeType()) || EntryEntityEnum.parentEntry.getChangeType().equals(rowModel.getChangeType())) {
                handledIds.add(row.getLong("adminorg.id"));
            }
        }
        // Merge and split runs skip the child rule entirely.
        for (DynamicObject row : cacheModel.isMergeSplitFlag() ? new ArrayList<DynamicObject>() : disableRows) {
            // Each enabled current child of a disabled org that is not in handledIds yields a
            // message naming both the disabled org and the child.
            QFilter filter = new QFilter("parentorg", "=", row.getLong("adminorg.id")).and("iscurrentversion", "=", "1")
                    .and("initstatus", "=", "2").and("enable", "=", "1");
            Arrays.stream(ADMIN_ORG.query("id,name,parentorg", filter.toArray())).filter(child -> !handledIds.contains(child.getLong("id")))
                    .forEach(child -> beans.add(new CalibratorBean("%1$s：下级行政组织“%2$s”未停用，请一并停用或调整其上级。",
                            "OrgBatchBillCheckContext_7", row.getString("adminorg.name"), child.getString("name"))));
        }
        return beans;
    }

    /**
     * As a static field it is set when the class initializes, so declaring it last does not affect
     * handleEntries.
     */
    private static final String DISABLE = EntryEntityEnum.disableEntry.getChangeType();
}
