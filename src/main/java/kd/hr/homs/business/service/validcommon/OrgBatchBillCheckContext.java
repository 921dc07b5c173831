package kd.hr.homs.business.service.validcommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * 信息变更、组织调整：组织须存在；单次变更（orgFastChg）的组织须已启用；生效日期不早于组织当前版本的生效日期。
 * 新增、组织调整：上级组织须存在，且除停用场景（orgChangeDisabled、orgAddDisabled）外须已启用。
 * 组织调整：上级组织不能为本组织或其下级组织。新增：填写的编码不能已被使用。
 * 整单校验（billBatch）：单据的每条变更数据按其变动类型如上校验，生效日期取单据的。
 */
public class OrgBatchBillCheckContext {

    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;

    private final DynamicObject bill;

    private final OrgBatchCheckCacheModel cacheModel;

    public OrgBatchBillCheckContext(DynamicObject bill, OrgBatchCheckCacheModel cacheModel) {
        this.bill = bill;
        this.cacheModel = cacheModel == null ? new OrgBatchCheckCacheModel() : cacheModel;
    }

    public List<CalibratorBean> handle() {
        if ("billBatch".equals(cacheModel.getCheckType())) {
            return handleBillRows();
        }
        List<CalibratorBean> beans = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        String checkType = cacheModel.getCheckType() == null ? "orgFastChg" : cacheModel.getCheckType();
        boolean isAdd = EntryEntityEnum.addEntry.getChangeType().equals(changeType);
        boolean isParent = EntryEntityEnum.parentEntry.getChangeType().equals(changeType);
        DynamicObject org = null;
        if (!isAdd) {
            org = getCurrentOrg(bill.getLong("adminorg.id"));
            if (org == null) {
                beans.add(new CalibratorBean("所选行政组织不存在或已删除，请修改。", "OrgBatchBillCheckContext_0"));
                return beans;
            }
            if ("orgFastChg".equals(checkType) && "0".equals(org.getString("enable"))) {
                beans.add(new CalibratorBean("%s：组织已停用，不允许变更。", "OrgBatchBillCheckContext_1", org.getString("name")));
            }
            Date effdt = bill.getDate("effdt");
            if (effdt != null && org.getDate("bsed") != null && effdt.before(org.getDate("bsed"))) {
                beans.add(new CalibratorBean("%1$s：生效日期应晚于或等于所调整内容的当前生效日期“%2$s”，请修改。", "OrgBatchBillCheckContext_2",
                        org.getString("number"), new SimpleDateFormat("yyyy-MM-dd").format(org.getDate("bsed"))));
            }
        }
        if (isAdd || isParent) {
            DynamicObject parent = getCurrentOrg(bill.getLong("parentorg.id"));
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
        // 已暂存的新组织（boid 为 orgid）不算
        QFilter numberFilter = new QFilter("number", "=", number).and("boid", "!=", bill.getLong("orgid"));
        if (isAdd && number != null && !number.isEmpty() && ADMIN_ORG.isExists(numberFilter)) {
            beans.add(new CalibratorBean("行政组织编码“%s”已存在，请修改。", "OrgBatchBillCheckContext_6", number));
        }
        return beans;
    }

    /**
     * @return 组织的当前数据（已生效）
     */
    private static DynamicObject getCurrentOrg(long boid) {
        QFilter filter = new QFilter("id", "=", boid).and("iscurrentversion", "=", "1").and("initstatus", "=", "2");
        return ADMIN_ORG.loadDynamicObject(filter);
    }

    /**
     * 从上级组织沿上级链向上，经过本组织即为本组织或其下级
     */
    private static boolean isInSubTree(DynamicObject parent, long boid) {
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

    private List<CalibratorBean> handleBillRows() {
        List<CalibratorBean> beans = new ArrayList<>();
        QFilter filter = new QFilter("billid", "=", cacheModel.getCurrentBillId());
        for (DynamicObject row : OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query("", filter.toArray())) {
            OrgBatchCheckCacheModel rowModel = new OrgBatchCheckCacheModel();
            rowModel.setChangeType(String.valueOf(row.getLong("changetype.id")));
            rowModel.setCheckType("billSingle");
            row.set("effdt", cacheModel.getEffectDate());
            beans.addAll(new OrgBatchBillCheckContext(row, rowModel).handle());
        }
        return beans;
    }
}
