/*
 * Checks each organization difference-template row that is being enabled, and records why a row
 * cannot be enabled. The reasons go out as platform error messages and are also saved onto the row
 * itself. validate first loads every lookup it needs in bulk for all rows: parents in the master
 * data, names under each parent, org types, disabled or pending-disable parents, and tree nodes.
 * It then runs the per-row checks, and finally a batch-wide check of parent enable state. Each
 * failing check calls appendFailReason, which grows id4FailureReasonMap; writeFailReason must run
 * last so the map is complete when it is saved into changedescription. The map is an instance
 * field that validate never clears.
 */
package kd.hr.homs.opplugin.web.orgdifftemp.validate;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.orgdifftemp.OrgDiffTempHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;
import kd.hr.homs.common.enums.OrgDiffTempRequiredEnum;

/**
 * @description 行政组织差异档案在制表启用校验器
 */
public class OrgDiffTempEnableValidator extends AbstractValidator implements OrgDiffTempConstants {

    /**
     * Field codes that requiredCheck treats as mandatory. A code is checked only if the row's type
     * also has a property by that name.
     */
    private final List<String> requiredFieldsList = Arrays.asList(new String[]{"number", "name", "establishmentdate", "adminorgtype", "parentorg"});
    /**
     * Failure text per row id, gathered by every check during validate and written out by
     * writeFailReason.
     */
    private Map<Long, String> id4FailureReasonMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Bulk lookups come first, so each per-row check only reads maps and sets instead of querying
     * once per row. The permission check runs for every row but does not stop the other checks.
     * Unlike the rest, it adds nothing to id4FailureReasonMap, so its message never reaches
     * changedescription. Rows that are already enabled or are missing required fields skip all
     * remaining per-row checks. parentIsEnabledCheck runs after the loop because its parent test
     * reads the failures the loop recorded.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // 获取上级组织ID集合
        Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities).filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
                .map(ex -> ex.getDataEntity().getLong("parentorg.id")).collect(Collectors.toSet());
        // Only parents returned here get the in-flight and master-data name checks in
        // repeatNameCheck.
        Set<Long> parentOrgExistFromMasterIdSet = OrgDiffTempHelper.getParentOrgExistFromMasterIdSet(parentOrgIdSet);
        // key：父单据体ID，value：不含当前单据，该父下所有的名称
        Map<Long, List<String>> parentId4NameListFromApplyingMap = OrgDiffTempHelper.getParentId4NameListFromApplyingMap(parentOrgExistFromMasterIdSet);
        // key：上级组织boid，value：正式库中该上级下的行政组织
        Map<Long, List<DynamicObject>> parentBoId4AdminOrgFromMasterListMap = OrgDiffTempHelper.getParentBoId4AdminOrgFromMasterListMap(extendedDataEntities, parentOrgIdSet);
        // key：父单据体ID，value：不含当前单据，该父下所有的名称
        Map<Long, List<String>> parentId4NameFromCurListMap = OrgDiffTempHelper.getParentId4NameListFromCurMap(extendedDataEntities, parentOrgIdSet);
        // key：单据体id，value：父单据体行政组织类型
        Map<Long, Long> id4ParentOrgTypeStdIdMap = OrgDiffTempHelper.getId4ParentOrgTypeStdIdMap(extendedDataEntities);
        // key：正式行政组织boid，value：行政组织类型
        Map<Long, Long> id4OrgTypeStdIdFromMasterMap = OrgDiffTempHelper.getId4ParentOrgTypeStdIdFromMasterMap(extendedDataEntities);
        // 上级行政组织已停用组织
        Set<Long> disableParentOrgIdSet = getDisableParentOrgIdSet(extendedDataEntities);
        // 上级行政组织已存在禁用单据中
        Set<Long> applyingParentOrgIdSet = getApplyingParentOrgIdSet(extendedDataEntities);
        // 组织id与树节点的映射，用于成环校验
        Map<Long, List<CycleOrgBean>> orgIdNodesMap = OrgDiffTempHelper.getOrgId4NodesMap(extendedDataEntities);
        // 获取权限行政组织id集合
        HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), "homs", "homs_orgdifftemp", "47150e89000000ac");

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 是否有权限
            isHasPermHrOrg(hasHrOrgResult, extendedDataEntity, extendedDataEntity.getDataEntity());
            // The && short-circuits, so an already enabled row gets only the enable message and
            // requiredCheck never runs for it; any missing fields on such a row go unreported.
            boolean isPass = enableCheck(extendedDataEntity) && requiredCheck(extendedDataEntity);
            if (!isPass) {
                // The checks after this point read parentorg, establishmentdate and adminorgtype,
                // which requiredCheck has found filled for every row that gets here.
                continue;
            }
            // 是否有重名
            repeatNameCheck(extendedDataEntity, parentOrgExistFromMasterIdSet, parentId4NameListFromApplyingMap, parentBoId4AdminOrgFromMasterListMap, parentId4NameFromCurListMap);
            // 行政组织类型和部分组织树模型校验
            orgLevel4ModelCheck(extendedDataEntity, id4ParentOrgTypeStdIdMap, id4OrgTypeStdIdFromMasterMap);
            // 是否待停用
            toBeDisableCheck(extendedDataEntity);
            // 上级行政组织
            parentOrgCheck(extendedDataEntity, disableParentOrgIdSet, applyingParentOrgIdSet);
            // 是否成环
            cycleCheck(extendedDataEntity, orgIdNodesMap);
        }
        // 上级组织校验
        parentIsEnabledCheck(extendedDataEntities);
        // 将失败原因写入变动说明
        writeFailReason();
    }

    /**
     * 是否有权限行政组织 集合判断
     * @param extendedDataEntity
     * @param dataEntity
     */
    private void isHasPermHrOrg(HasPermOrgResult hasHrOrgResult, ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
            // 获取行政组织id
            long orgId = dataEntity.getLong("org.id");
            // 校验当前行政组织是否在权限行政组织集合中，如果不包含 提示错误信息
            if (!hasHrOrgResult.hasAllOrgPerm()) {
                // Reached only when the user lacks permission on all orgs. The row's org.id must
                // then be in the permitted list, or the row gets an error that names it by its
                // name field.
                List<Long> permOrgs = hasHrOrgResult.getHasPermOrgs();
                if (!permOrgs.contains(orgId)) {
                    addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("%s\u7684\u7ec4\u7ec7\u4f53\u7cfb\u7ba1\u7406\u7ec4\u7ec7\u4e0d\u5728\u6743\u9650\u8303\u56f4\u5185\uff0c\u8bf7\u68c0\u67e5\u3002", "OrgDiffTempEnableValidator_15", "odc-homs-opplugin", new Object[0]), dataEntity.getString("name")));
                }
            }
    }

    /**
     * 是否有重名
     * @param extendedDataEntity
     * @param parentOrgExistFromMasterIdSet
     * @param parentId4NameListFromApplyingMap
     * @param parentBoId4AdminOrgFromMasterListMap
     * @param parentId4NameFromCurListMap
     */
    private void repeatNameCheck(ExtendedDataEntity extendedDataEntity, Set<Long> parentOrgExistFromMasterIdSet,
                                 Map<Long, List<String>> parentId4NameListFromApplyingMap, Map<Long, List<DynamicObject>> parentBoId4AdminOrgFromMasterListMap, Map<Long, List<String>> parentId4NameFromCurListMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
        Date establishmentDate = dataEntity.getDate("establishmentdate");
        // 没有上级组织，或行政组织成立日期 无法进行下面判断，直接返回
        if (Objects.isNull(parentOrgDyn) || Objects.isNull(establishmentDate)) {
            // A row without a parent or establishment date leaves silently here; requiredCheck has
            // already flagged such fields as missing.
            return;
        }
        // 获取上级组织id
        long parentOrgId = parentOrgDyn.getLong("id");
        // 获取名称，如存在特殊字符 则提示
        String name = dataEntity.getString("name");
        // When PatternUtil.valideName returns true for the name, the row gets the _01 message.
        // Checking still continues, so one row can collect several name messages.
        if (PatternUtil.valideName(name)) {
            String content = ResManager.loadKDString("\u540d\u79f0\u4e0d\u5141\u8bb8\u6709\u7279\u6b8a\u7684\u5206\u9694\u7b26\uff08!_/\\\uff09\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_01", "odc-homs-opplugin", new Object[0]);
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }
        // 存在正式组织，看同名行政组织
        if (parentOrgExistFromMasterIdSet.contains(parentOrgId)) {
            // 从在途单据中获取该上级下的名称集合
            List<String> nameList = parentId4NameListFromApplyingMap.get(parentOrgId);
            // 检测名称是否重名
            if (!CollectionUtils.isEmpty(nameList) && nameList.contains(name)) {
                String content = ResManager.loadKDString("\u5728\u9014\u5355\u636e\u4e2d\uff0c\u540c\u4e00\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5b58\u5728\u540c\u540d\u884c\u653f\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_02", "odc-homs-opplugin", new Object[0]);
                appendFailReason(id, content);
                addErrorMessage(extendedDataEntity, content);
            }
            // Master-data orgs under the same parent are looked up by parent id, and this loop
            // compares no names itself.
            List<DynamicObject> adminOrgList = parentBoId4AdminOrgFromMasterListMap.get(parentOrgId);
            // 正式组织的结束日期晚于成立日期，则视为重名
            if (!CollectionUtils.isEmpty(adminOrgList)) {
                for (DynamicObject adminOrg : adminOrgList) {
                    Date bsled = adminOrg.getDate("bsled");
                    // Each listed org whose bsled falls strictly after the row's establishment
                    // date adds the _03 message, once per such org. An org whose bsled is on the
                    // same day or earlier does not conflict.
                    if (bsled.after(establishmentDate)) {
                        String content = ResManager.loadKDString("\u5728\u4e0a\u7ea7\u7ec4\u7ec7\u4e2d\u5df2\u5b58\u5728\u540c\u540d\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_03", "odc-homs-opplugin", new Object[0]);
                        appendFailReason(id, content);
                        addErrorMessage(extendedDataEntity, content);
                    }
                }
            }
        }
        // 本次操作中同一上级下是否重名
        List<String> nameList = parentId4NameFromCurListMap.get(parentOrgId);
        // This check runs for every parent, whether or not the parent exists in the master data.
        // It uses the same _03 message as the master-data conflict.
        boolean isRepeat = !CollectionUtils.isEmpty(nameList) && nameList.contains(name);
        if (isRepeat) {
            String content = ResManager.loadKDString("\u5728\u4e0a\u7ea7\u7ec4\u7ec7\u4e2d\u5df2\u5b58\u5728\u540c\u540d\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_03", "odc-homs-opplugin", new Object[0]);
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }
    }

    /**
     * 是否成环
     * @param extendedDataEntity
     * @param orgIdNodesMap
     */
    private void cycleCheck(ExtendedDataEntity extendedDataEntity, Map<Long, List<CycleOrgBean>> orgIdNodesMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
        if (Objects.isNull(parentOrgDyn)) {
            return;
        }
        // The row's own id and parent id are wrapped into one node and checked against the nodes
        // of the whole batch from orgIdNodesMap. A non-empty deque is treated as a cycle through
        // this row.
        long parentId = parentOrgDyn.getLong("id");
        // 组装当前行的组织id 上级id
        CycleOrgBean cycleOrgBean = OrgDiffTempHelper.assembleCurrentCycleOrg(id, parentId);
        // 检测是否存在成环
        Deque<CycleOrgBean> cycleOrgBeans = OrgBatchBillCheckHelper.containsCycle(cycleOrgBean, orgIdNodesMap, false);
        // 如果不为空，说明当前节点与其它节点互相为上级下级，有环
        if (!CollectionUtils.isEmpty(cycleOrgBeans)) {
            String content = ResManager.loadKDString("\u4e0d\u80fd\u9009\u62e9\u81ea\u5df1\u7684\u4e0b\u7ea7\u884c\u653f\u7ec4\u7ec7\u4e3a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_04", "odc-homs-opplugin", new Object[0]);
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }
    }

    /**
     * 获取审核状态为B/D的批量变动单中，停用明细所涉及的上级行政组织
     * @param extendedDataEntities
     * @return
     */
    private Set<Long> getApplyingParentOrgIdSet(ExtendedDataEntity[] extendedDataEntities) {
        // Same parent id set as in validate. These ids are matched below against adminorg.boid of
        // the batch change entries.
        Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities).filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
                .map(ex -> ex.getDataEntity().getLong("parentorg.id")).collect(Collectors.toSet());
        HRBaseServiceHelper orgBatchChgBillHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Bills in audit status B or D are the in-flight ones whose disable entries block
        // enabling; bills in other statuses are ignored.
        QFilter auditStatusFilter = new QFilter("auditstatus", "in", Arrays.asList("B", "D"));
        DynamicObject[] orgBatchChgBillDyns = orgBatchChgBillHelper.query("id", new QFilter[]{auditStatusFilter});
        Set<Long> applyingBillIdSet = Arrays.stream(orgBatchChgBillDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // An entry counts only if it belongs to one of those bills, has a disable change type and
        // points at one of this batch's parents; all three filters apply together.
        QFilter applyingBillFilter = new QFilter("billid", "in", applyingBillIdSet);
        QFilter changeTypeFilter = new QFilter("changetype", "in", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE);
        QFilter parentIdFilter = new QFilter("adminorg.boid", "in", parentOrgIdSet);
        DynamicObject[] batchOrgEntityDyns = batchOrgEntityHelper.query("id, adminorg.boid", new QFilter[]{applyingBillFilter, parentIdFilter, changeTypeFilter});
        // Returns the parent boids found, so parentOrgCheck can look up a row's parent id
        // directly.
        return Arrays.stream(batchOrgEntityDyns).map(dyn -> dyn.getLong("adminorg.boid")).collect(Collectors.toSet());
    }

    /**
     * 获取行政组织详情页为停用组织的，id：启用状态，1：启用，0：禁用
     * @param extendedDataEntities
     * @return
     */
    private Set<Long> getDisableParentOrgIdSet(ExtendedDataEntity[] extendedDataEntities) {
        Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities).filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
                .map(ex -> ex.getDataEntity().getLong("parentorg.id")).collect(Collectors.toSet());
        // Parent ids are matched against the id of haos_adminorgdetail. Only the current version
        // with enable "0" counts, so a parent disabled in an older version but enabled now is not
        // returned.
        QFilter idFilter = new QFilter("id", "in", parentOrgIdSet);
        // 0：禁用
        QFilter enableFilter = new QFilter("enable", "in", "0");
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] disableParentOrgDyns = adminOrgDetailHelper.query("id", new QFilter[]{idFilter, enableFilter, isCurrentVersionFilter});
        return Arrays.stream(disableParentOrgDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 上级行政组织已停用，或上级行政组织已存在在途禁用单据中，以上两种情况均不可进行制表启用
     * @param extendedDataEntity
     * @param disableParentOrgIdSet
     * @param applyingParentOrgIdSet
     */
    private void parentOrgCheck(ExtendedDataEntity extendedDataEntity, Set<Long> disableParentOrgIdSet, Set<Long> applyingParentOrgIdSet) {
        // Rows without a parent pass. A parent that is both disabled and in a pending disable bill
        // gives the row both messages.
        long id = extendedDataEntity.getDataEntity().getLong("id");
        DynamicObject parentOrgDyn = extendedDataEntity.getDataEntity().getDynamicObject("parentorg");
        if (Objects.nonNull(parentOrgDyn)) {
            long parentOrgId = parentOrgDyn.getLong("id");
            if (disableParentOrgIdSet.contains(parentOrgId)) {
                String content = ResManager.loadKDString("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5df2\u505c\u7528\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_05", "odc-homs-opplugin", new Object[0]);
                appendFailReason(id, content);
                addErrorMessage(extendedDataEntity, content);
            }
            if (applyingParentOrgIdSet.contains(parentOrgId)) {
                String content = ResManager.loadKDString("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u5728\u9014\u7981\u7528\u5355\u636e\u4e2d\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_06", "odc-homs-opplugin", new Object[0]);
                appendFailReason(id, content);
                addErrorMessage(extendedDataEntity, content);
            }
        }
    }

    /**
     * 校验待停用标识与待停用日期是否一致
     * @param extendedDataEntity
     */
    private void toBeDisableCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        boolean toBeDisableFlag = dataEntity.getBoolean("tobedisableflag");
        Date toBeDisableDate = dataEntity.getDate("tobedisabledate");
        // The flag and the date must agree. A true flag needs a date (_07), and a false flag must
        // have no date (_08); true with a date and false without one both pass.
        if (toBeDisableFlag && Objects.isNull(toBeDisableDate)) {
            String content = ResManager.loadKDString("\u662f\u5426\u5f85\u505c\u7528\u4e3a\u201c\u662f\u201d\uff0c\u5f85\u505c\u7528\u65e5\u671f\u5fc5\u586b\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_07", "odc-homs-opplugin", new Object[0]);
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        } else if (!toBeDisableFlag && Objects.nonNull(toBeDisableDate)) {
            String content = ResManager.loadKDString("\u662f\u5426\u5f85\u505c\u7528\u4e3a\u201c\u5426\u201d\uff0c\u5f85\u505c\u7528\u65e5\u671f\u4e3a\u7a7a\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_08", "odc-homs-opplugin", new Object[0]);
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }
    }

    /**
     * 行政组织类型和部分组织树模型校验
     * @param extendedDataEntity
     * @param id4ParentOrgTypeStdIdMap
     * @param id4OrgTypeStdIdFromMasterMap
     */
    private void orgLevel4ModelCheck(ExtendedDataEntity extendedDataEntity, Map<Long, Long> id4ParentOrgTypeStdIdMap, Map<Long, Long> id4OrgTypeStdIdFromMasterMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        // The parent's enable value decides where its type comes from. "0" reads the batch-side
        // map keyed by this row's id; any other value reads the master-data map keyed by the
        // parent org id.
        String enable = dataEntity.getString("parentorg.enable");
        DynamicObject adminOrgTypeDyn = dataEntity.getDynamicObject("adminorgtype");
        // requiredCheck has already found adminorgtype filled for rows that reach this method.
        long adminOrgTypeStdId = adminOrgTypeDyn.getLong("adminorgtypestd.id");
        Long parentOrgTypeStdId;
        // A parent with enable "0" and no type, or type id 0, stops here with _09, so the type
        // rules below are not applied to it.
        if (HRStringUtils.equals("0", enable)) {
            parentOrgTypeStdId = id4ParentOrgTypeStdIdMap.get(id);
            // 上级行政组织类型为空
            if (parentOrgTypeStdId == null || parentOrgTypeStdId == 0L) {
                String content = ResManager.loadKDString("\u4e0a\u7ea7\u7ec4\u7ec7\u7684\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b\u672a\u586b\u5199\uff0c\u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_09", "odc-homs-opplugin", new Object[0]);
                appendFailReason(id, content);
                addErrorMessage(extendedDataEntity, content);
                return;
            }
        } else {
            long parentOrgId = dataEntity.getLong("parentorg.id");
            // A parent missing from the master map yields null, which matches none of the allowed
            // types below.
            parentOrgTypeStdId = id4OrgTypeStdIdFromMasterMap.get(parentOrgId);
        }
        // Only group and company rows are constrained. A group needs a group or area parent, and a
        // company needs a group, area or company parent; any other row type passes. For example, a
        // company under an area passes, while a group under a company gets _10.
        if (ADMINORG_TYPE_GROUP == adminOrgTypeStdId && !Arrays.asList(ADMINORG_TYPE_GROUP, ADMINORG_TYPE_AREA).contains(parentOrgTypeStdId)) {
            String content = ResManager.loadKDString("\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b\u96c6\u56e2\u7684\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b\u53ea\u80fd\u4e3a\u96c6\u56e2\u3001\u533a\u57df\uff0c \u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_10", "odc-homs-opplugin", new Object[0]);
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        } else if (ADMINORG_TYPE_COMPANY == adminOrgTypeStdId && !Arrays.asList(ADMINORG_TYPE_GROUP, ADMINORG_TYPE_AREA, ADMINORG_TYPE_COMPANY).contains(parentOrgTypeStdId)) {
            String content = ResManager.loadKDString("\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b\u516c\u53f8\u7684\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b\u53ea\u80fd\u4e3a\u96c6\u56e2\u3001\u533a\u57df\u3001\u516c\u53f8\uff0c \u8bf7\u4fee\u6539;", "OrgDiffTempEnableValidator_11", "odc-homs-opplugin", new Object[0]);
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }
    }

    /**
     * 将失败原因写入变动说明
     */
    private void writeFailReason() {
        // Loads the full homs_orgdifftemp records of every row that collected a failure,
        // overwrites changedescription with its joined text, and saves them all in one call. Rows
        // with no failure are not loaded and keep their existing text.
        HRBaseServiceHelper orgDiffTempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
        Set<Long> idSet = id4FailureReasonMap.keySet();
        QFilter idFilter = new QFilter("id", "in", idSet);
        DynamicObject[] orgDiffTempDyns = orgDiffTempHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        for (DynamicObject orgDiffTempDyn : orgDiffTempDyns) {
            long id = orgDiffTempDyn.getLong("id");
            String content = id4FailureReasonMap.get(id);
            orgDiffTempDyn.set("changedescription", content);
        }
        orgDiffTempHelper.save(orgDiffTempDyns);
    }

    /**
     * 必录字段校验
     * @param extendedDataEntity
     * @return
     */
    private boolean requiredCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        // Walks the row type's properties, so missing labels appear in property order rather than
        // in requiredFieldsList order.
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        boolean isPass = true;
        StringBuilder errorField = new StringBuilder();
        for (IDataEntityProperty property : properties) {
            String fieldCode = property.getName();
            if (requiredFieldsList.contains(fieldCode)) {
                Object fieldValue = dataEntity.get(fieldCode);
                // && binds before ||. A value fails when it is null, or when it is a String that
                // HRStringUtils.isEmpty reports as empty; any other non-null value counts as
                // filled.
                if (fieldValue instanceof String && HRStringUtils.isEmpty((String) fieldValue) || Objects.isNull(fieldValue)) {
                    isPass = false;
                    // Each missing code is turned into its display label through
                    // OrgDiffTempRequiredEnum, followed by a comma.
                    String fieldName = OrgDiffTempRequiredEnum.getFieldNameByFieldCode(fieldCode);
                    errorField.append(fieldName).append(",");
                }
            }
        }
        if (errorField.length() > 0) {
            // Drops the trailing comma, so a missing name and parentorg become "label1,label2"
            // inside a single message.
            errorField.deleteCharAt(errorField.length() - 1);
            String content = String.format(ResManager.loadKDString("\u6709\u5185\u5bb9\u672a\u6309\u8981\u6c42\u586b\u5199\uff1a%s;", "OrgDiffTempEnableValidator_12", "odc-homs-opplugin", new Object[0]), errorField.toString());
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }
        return isPass;
    }

    /**
     * 上级组织启用状态校验
     * @param extendedDataEntities
     */
    private void parentIsEnabledCheck(ExtendedDataEntity[] extendedDataEntities) {
        // Row ids serve as adminorg keys of homs_orgdiffstruct, and the structure rows come back
        // in ascending level.
        Set<Long> idSet = Arrays.stream(extendedDataEntities).map(ex -> ex.getDataEntity().getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper orgDiffStructHelper = new HRBaseServiceHelper("homs_orgdiffstruct");
        QFilter idFilter = new QFilter("adminorg", "in", idSet);
        DynamicObject[] orgDiffStructDyns = orgDiffStructHelper.query("id, adminorg, parentorg, level", new QFilter[]{idFilter}, "level asc");
        // key：父单据体行政组织id，value：父单据体所在行的enable
        Map<Long, String> parentOrgId4EnableMap = Maps.newHashMapWithExpectedSize(orgDiffStructDyns.length);
        // Maps each parent id to that parent's enable value from the structure rows. A parent seen
        // more than once is simply overwritten with its value.
        for (DynamicObject orgDiffStructDyn : orgDiffStructDyns) {
            if (Objects.nonNull(orgDiffStructDyn.getDynamicObject("parentorg"))) {
                parentOrgId4EnableMap.put(orgDiffStructDyn.getLong("parentorg.id"), orgDiffStructDyn.getString("parentorg.enable"));
            }
        }
        // key：单据体行政组织id，value：单据体
        Map<Long, ExtendedDataEntity> id4ExtendedDataEntityMap = Arrays.stream(extendedDataEntities)
                .collect(Collectors.toMap(ex -> ex.getDataEntity().getLong("id"), ex -> ex));
        // Collectors.toMap above throws IllegalStateException if two rows share an id, so the rows
        // must have distinct ids.
        for (DynamicObject orgDiffStructDyn : orgDiffStructDyns) {
            long adminOrgId = orgDiffStructDyn.getLong("adminorg.id");
            DynamicObject parentOrg = orgDiffStructDyn.getDynamicObject("parentorg");
            if (Objects.nonNull(parentOrg)) {
                long parentOrgId = parentOrg.getLong("id");
                String enable = parentOrgId4EnableMap.get(parentOrgId);
                // 父组织兜底条件 1，父组织不是本次操作的组织 2，父组织在 id4FailureReasonMap中
                boolean flag = !idSet.contains(parentOrgId) || id4FailureReasonMap.containsKey(parentOrgId);
                // A disabled parent blocks the child only if the parent is outside this batch or
                // has already failed. A disabled parent that is itself being enabled successfully
                // in this batch does not block its child. Rows are read in ascending level, so a
                // failure added here for one row is already in id4FailureReasonMap when a later
                // row that has it as parent is checked.
                if (HRStringUtils.equals(enable, "0") && flag) {
                    // The structure rows were filtered by adminorg in idSet, so adminOrgId always
                    // has an entry here.
                    ExtendedDataEntity extendedDataEntity = id4ExtendedDataEntityMap.get(adminOrgId);
                    String content = ResManager.loadKDString("\u542f\u7528\u5931\u8d25\uff0c\u8bf7\u5148\u542f\u7528\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u3002", "OrgDiffTempEnableValidator_13", "odc-homs-opplugin", new Object[0]);
                    appendFailReason(adminOrgId, content);
                    addErrorMessage(extendedDataEntity, content);
                }
            }
        }
    }

    /**
     * 是否已启用
     * @param extendedDataEntity
     * @return
     */
    private boolean enableCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // 主键
        long id = dataEntity.getLong("id");
        // 是否启用
        String enable = dataEntity.getString("enable");
        // "1" means enabled. Such a row gets _14 and false, which makes validate skip all its
        // remaining per-row checks.
        if (HRStringUtils.equals(enable, "1")) {
            String content = ResManager.loadKDString("\u6240\u9009\u884c\u653f\u7ec4\u7ec7\u5df2\u542f\u7528\uff0c\u65e0\u9700\u518d\u6b21\u542f\u7528\u3002", "OrgDiffTempEnableValidator_14", "odc-homs-opplugin", new Object[0]);
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
            return false;
        }
        return true;
    }

    /**
     * Joins messages per row id in the order the checks run, with no separator added; a missing or
     * empty entry is simply replaced. For example, messages A then B for row 5 leave "AB" under 5.
     * parentIsEnabledCheck passes adminorg ids here, which are the same ids as the rows.
     */
    private void appendFailReason(Long id, String content) {
        String contentFromMap = id4FailureReasonMap.get(id);
        if (HRStringUtils.isEmpty(contentFromMap)) {
            id4FailureReasonMap.put(id, content);
        } else {
            contentFromMap = contentFromMap + content;
            id4FailureReasonMap.put(id, contentFromMap);
        }
    }

}
