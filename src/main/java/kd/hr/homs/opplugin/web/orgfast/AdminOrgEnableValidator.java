/*
 * Checks the entry rows of admin-organization enable bills before the enable operation proceeds,
 * adding an error message to the bill for each rule a row breaks. For each bill, orgValidate first
 * walks the entry rows once, filling id, boid, name, parent and type maps. It then runs the batch
 * queries those maps feed: latest effective dates, parent type standards, parent rows, in-flight
 * bills, cooperation groups and running tasks. Each row then passes through the per-row checks,
 * and two checks run across the whole bill at the end. Every check only adds messages and none
 * stops the others, so one row can collect several errors.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 启用操作校验
 */
public class AdminOrgEnableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // 仅处理数据未出现错误的单据，避免重复提示
        final List<ValidateResult> validateErrors = this.getValidateContext().getValidateResults().getValidateErrors();
        // The check reads every error already held by the shared validate context, not just this
        // bill's. So an error recorded for any bill by an earlier validator means no bill in this
        // run is checked here.
        if (validateErrors != null && validateErrors.size() != 0) {
            return;
        }

        // 执行启用校验逻辑
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Each bill is checked on its own entry rows.
        for (ExtendedDataEntity bill : dataEntities) {
            // Bills are validated one after another. Every lookup map and query result is rebuilt
            // inside orgValidate, so nothing is carried from one bill to the next.
            this.orgValidate(bill);
        }
    }

    /**
     * 启用行政组织校验
     * @param bill 选中或当前单据
     */
    private void orgValidate(ExtendedDataEntity bill) {
        // The row collection is read twice: once to build the maps below, and again in the per-row
        // loop. The batch queries between the two passes need the complete maps, so they cannot
        // move into a single pass.
        DynamicObjectCollection dynamicObjectCollection = bill.getDataEntity().getDynamicObjectCollection("entryentity");
        Map<Long,Long> boidToId = new HashMap<>(dynamicObjectCollection.size());
        // Despite its name, this map is keyed by the organization's boid, not its id. It maps to
        // the organization's current effective start date and feeds the latest-effective-date
        // lookup.
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
        Map<Long, String> orgIdToName = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
        // 父级组织boid
        Set<Long> parentBoids = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
        Map<Long, String> parentIdToName = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
        // Keyed by the entry organization's id. The value is the adminorgtype id of that
        // organization's parent, which is later turned into a standard type id for the four-layer
        // model check.
        Map<Long, Long> orgIdToParentAdminTypeId = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
        /*单据内部校验属性*/
        // 收集所有的多语信息
        final Map<Long, List<OrmLocaleValue>> parentIdToLowerNames = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());

        // 父级组织下要启用的组织集合
        Map<Long, Set<Long>> parentToChildren = new HashMap<>();
        // Each child id maps to exactly one parent id, so a later row for the same organization
        // overwrites the earlier parent.
        Map<Long, Long> childrenToParent = new HashMap<>();

        // 收集分录中的组织及其上级组织信息
        dynamicObjectCollection.stream().forEach(dyn -> {
            final DynamicObject adminorg = dyn.getDynamicObject("adminorg");

            // getOrDefault returns a new set when the key is absent. The parentToChildren.put below
            // stores that set, so each parent keeps one shared child set across all entries.
            Set<Long> children = parentToChildren.getOrDefault(dyn.getLong("parentorg.id"), new HashSet<>());
            children.add(adminorg.getLong("id"));
            // Parent boids, not ids, are collected here. They drive the query of existing sibling
            // names at the bill's effective date.
            parentBoids.add(dyn.getLong("parentorg.boid"));
            orgIdToParentAdminTypeId.put(adminorg.getLong("id"), dyn.getLong("parentorg.adminorgtype.id"));
            parentToChildren.put(dyn.getLong("parentorg.id"), children);
            parentIdToName.put(dyn.getLong("parentorg.id"), dyn.getString("parentorg.name"));
            // If two rows carry the same boid, the later row's date and id replace the earlier
            // ones in the boid-keyed maps.
            orgIdBsedMap.put(adminorg.getLong("boid"), dyn.getDate("adminorg.bsed"));
            childrenToParent.put(adminorg.getLong("id"), dyn.getLong("parentorg.id"));
            boidToId.put(adminorg.getLong("boid"), adminorg.getLong("id"));
            orgIdToName.put(adminorg.getLong("id"), adminorg.getString("name"));

            final List<OrmLocaleValue> ormLocaleValues = parentIdToLowerNames.computeIfAbsent(dyn.getLong("parentorg.id"), k -> new ArrayList<>());
            // The name field is cast to OrmLocaleValue so that each language's text can be
            // compared per locale code in the in-bill duplicate check.
            ormLocaleValues.add((OrmLocaleValue) adminorg.get("name"));
        });

        // The result is keyed by the same boids as orgIdBsedMap. effectCheck looks up each entry
        // organization's boid in it.
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);
        // 查询上级组织类型对应的标准组织类型
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        // Only the parent type ids gathered in the first pass are queried. Duplicate values are
        // harmless inside an in filter.
        QFilter idFilter = new QFilter("id", "in", orgIdToParentAdminTypeId.values());
        Map<Long, DynamicObject> parentAdminTypeIdToType = serviceHelper.queryOriginalCollection("id,adminorgtypestd.id", new QFilter[]{idFilter})
                .stream()
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        Map<Long, Long> orgIdToParentAdminTypeStdId = Maps.newHashMapWithExpectedSize(orgIdToParentAdminTypeId.size());
        orgIdToParentAdminTypeId.forEach((id, typeId) -> {
            // The value returned by get is dereferenced directly. Every parent type id collected
            // above must therefore be found by the query.
            orgIdToParentAdminTypeStdId.put(id, parentAdminTypeIdToType.get(typeId).getLong("adminorgtypestd.id"));
        });

        // This list of organizations in other in-flight bills is read by enabledInwayCheck. It
        // looks for entries that disable a parent of an organization enabled here.
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        // 获取组织父级信息
        Map<Long, DynamicObject> parentMap = AdminOrgFastChgHelper.getOrgDyCollectionByIds(new ArrayList<>(parentToChildren.keySet())).stream()
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dy -> dy));

        // Keyed by fixed strings such as level4_above_group and level4_above_company. The values
        // are display text for the allowed parent types, used only inside error messages.
        Map<String,String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(bill.getDataEntity().getLong("org.id"));
        Map<Long, Long> orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        // The boids of the entry organizations are passed in, and the rows are keyed by their own
        // boid. Collectors.toMap throws if two returned rows share a boid.
        Map<Long, DynamicObject> boidToOrg = AdminOrgFastChgHelper.getOrgDyCollectionByIds(new ArrayList<>(boidToId.keySet())).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        // 获取单据下对应的生效日期
        Date effdtDate = bill.getDataEntity().getDate("effdt");
        // 查询组织当前组织日期版本的父级组织所有信息
        List<OrgBatchCheckDto> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgLocaleNames(Sets.newHashSet(parentBoids), effdtDate, true);
        // 查询单据中所有的组织和对应的所有父级组织信息
        List<OrgBatchCheckDto> billOrgList = OrgBatchBillCheckHelper.queryBillOrgLocaleNames(Sets.newHashSet(parentToChildren.keySet()));
        // 获取所有已建立的协作组织，所有都返回
        Map<Long, List<DynamicObject>> orgBoIdToCoop = AdminOrgBatchChgHelper.getOrgId2CoopDynsMapIgnoreEnabled(boidToId.keySet());
        // Runs the same query as orgBatchCheckDtos above. Each list is passed to a separate check.
        List<OrgBatchCheckDto> checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();

        // 查询正在执行的组织任务，如有则不允许进行后续操作
        DynamicObject[] operateTaskIng = OrgOperateTaskRepository.getInstance().getAllOrgTaskByIng();

        // The checks run in a fixed order for each row. None returns early from the loop, so every
        // failing rule contributes its own message.
        for (DynamicObject dyn : dynamicObjectCollection) {
            final DynamicObject adminorg = dyn.getDynamicObject("adminorg");
            Long orgId = adminorg.getLong("id");
            // 组织是否有正在执行的变更任务
            checkOrgOperateTask(adminorg, operateTaskIng, bill);
            // 校验行政组织是否已启用。若已启用，不能再次启用
            orgEnabledCheck(bill, adminorg, boidToOrg);
            // 校验上级行政组织是否已停用
            parentEnabledCheck(bill, boidToId, orgIdToName, orgIdToName.keySet(), childrenToParent, parentMap, orgId);
            // 同一父级下，要启用的下级行政组织名称是否存在重复
            repeatedNameCheck(bill, dyn, adminOrgList, billOrgList);
            // 组织调整后行政组织类型判断之四层模型配置关系
            parentLevel4ModelCheck(bill, dyn, checkDtoList, orgTypeStdIdMap, adminOrgTypeNameMap, orgIdToParentAdminTypeStdId);
            // 生效日期大于前期生效
            effectCheck(bill, orgInfoLatestBsedMap, effdtDate, adminorg);
            // 组织发起协作的生效日期判断
            cooperEffectCheck(bill, effdtDate, orgBoIdToCoop, adminorg);
        }
        // 同一个单据内的校验是否存在名称重复
        repeatedNameCheckThisBill(bill, parentIdToLowerNames, parentIdToName);
        // 在途单据中上级组织被停用时，本级不能启用
        enabledInwayCheck(bill, orgIdToName, parentToChildren, orgBatchCheckDtos, parentIdToName);
    }

    /**
     * Runs once per bill after the row loop. It compares names only among rows of this bill that
     * share a parent id.
     */
    private void repeatedNameCheckThisBill(ExtendedDataEntity bill, Map<Long, List<OrmLocaleValue>> parentIdToLowerNames, Map<Long, String> parentIdToName) {

        parentIdToLowerNames.forEach((key, value) -> {
            // A parent with zero or one child name cannot have a duplicate, so the pairwise scan
            // is skipped.
            if (value == null || value.isEmpty() || value.size() == 1) {
                return;
            }
            // One flag is used per parent. Once a duplicate is found, every later pair for that
            // parent returns immediately, so messages come only from the first matching pair. For
            // example, with names A, B, A under one parent, the pair (0,2) reports the match, and
            // the pair (1,0) then ends that inner loop at once.
            AtomicBoolean isSameName = new AtomicBoolean(false);
            // 当前所有名称都只需要和所有的进行校验，就可以得到需要处理的结果
            for (int i = 0; i < value.size(); i++) {
                // Both orders of every pair are visited, but the shared flag keeps the reversed
                // pair (2,0) from reporting the same duplicate again.
                for (int j = 0; j < value.size(); j++) {
                    if (i == j) {
                        continue;
                    }
                    if ( validateNameRepeatedThisBill(bill, parentIdToName, key, value, isSameName, i, j) ) {
                        break;
                    }
                }
            }
        });

    }

    /**
     * The pair's result only becomes visible on the next call. This call always returns false, and
     * only the early return at the top, taken once the flag is set, returns true and breaks the
     * caller's inner loop.
     */
    private boolean validateNameRepeatedThisBill(ExtendedDataEntity bill, Map<Long, String> parentIdToName, Long key, List<OrmLocaleValue> value, AtomicBoolean isSameName, int i, int j) {
        if (isSameName.get()) {
            return true;
        }
        OrmLocaleValue ormLocaleValue1 = value.get(i);
        OrmLocaleValue ormLocaleValue2 = value.get(j);
        // Each language of the first name is compared with the same language of the second. A pair
        // equal in two languages adds two messages before the flag takes effect.
        ormLocaleValue1.forEach((code, nameVal) -> {
            // The GLang entry and empty texts are ignored, so only named, real languages can count
            // as duplicates.
            if (!HRStringUtils.equals("GLang", code) && !HRStringUtils.isEmpty(nameVal)) {
                String anotherValue = ormLocaleValue2.get(code);
                if (HRStringUtils.equals(nameVal, anotherValue)) {
                    // The format arguments are, in order: the duplicate name, the parent name, the
                    // language's display name, then the duplicate name again. A parent with no
                    // recorded name shows as an empty string.
                    this.addErrorMessage(bill, String.format(ResManager.loadKDString("“%1$s”：“%3$s”语言环境下，“%2$s”下已存在名称为“%4$s”的下级行政组织，不能启用。", "AdminOrgEnableValidator_4", "odc-homs-opplugin"), nameVal, parentIdToName.get(key) == null ? "" : parentIdToName.get(key), MultiLangEnum.getName(code), nameVal));
                    isSameName.set(true);
                }
            }
        });

        return false;
    }

    /**
     * 组织协同变更生效日期校验
     *
     * @param bill
     * @param effdtDate
     * @param orgBoIdToCoop
     * @param adminorg
     */
    private void cooperEffectCheck(ExtendedDataEntity bill, Date effdtDate, Map<Long, List<DynamicObject>> orgBoIdToCoop, DynamicObject adminorg) {
        // Organizations with no cooperation rows are skipped. The query behind this map includes
        // cooperation rows whether or not they are enabled.
        List<DynamicObject> dynamicObjects = orgBoIdToCoop.get(adminorg.getLong("boid"));
        if (Objects.isNull(dynamicObjects)) {
            return;
        }
        for (DynamicObject dy : dynamicObjects) {
            Date coopBsed = dy.getDate("cooporgteam.bsed");
            // Date.before is strict, so an effective date equal to the cooperation group's start
            // passes. effdtDate is dereferenced here, so the bill needs an effective date once a
            // dated cooperation row exists.
            if (coopBsed != null && effdtDate.before(coopBsed)) {
                // Each cooperation row that starts after the bill's effective date adds its own
                // message.
                this.addErrorMessage(bill, String.format(
                        Locale.ROOT, ResManager.loadKDString("组织调整的生效日期应晚于或等于协作类型为“%1$s”的协作组织“%2$s”的最早生效日期“%3$s”，请修改。",
                                "FastOrgEffectDateCheckServiceImpl_3", "odc-homs-business"),
                        dy.getString("coopreltype.name"), dy.getString("cooporgteam.name"),
                        DateUtils.formatDate(coopBsed)));
            }
        }
    }

    /**
     * 生效日期不能早于最新的生效日期
     *
     * @param bill
     * @param orgInfoLatestBsedMap
     * @param effdtDate
     * @param adminorg
     */
    private void effectCheck(ExtendedDataEntity bill, Map<Long, Date> orgInfoLatestBsedMap, Date effdtDate, DynamicObject adminorg) {
        Date lastEffect = orgInfoLatestBsedMap.get(adminorg.getLong("boid"));
        // An organization with no recorded latest effective date passes. Otherwise an effective
        // date equal to that latest date is accepted, and only an earlier one is rejected.
        if (!Objects.isNull(lastEffect) && effdtDate.before(lastEffect)) {
            String message = String.format(
                    Locale.ROOT,
                    ResManager.loadKDString("%1$s：生效日期应晚于或等于所调整内容的当前生效日期“%2$s”，请修改。", "AdminOrgDisableValidator_2", "odc-homs-opplugin"),
                    adminorg.getString("name"), DateUtils.formatDate(lastEffect)
            );
            this.addErrorMessage(bill, message);
        }
    }

    /**
     * 组织调整后行政组织类型判断之四层模型配置关系
     *
     * @param bill
     * @param dynamicObject
     * @param billOrgList
     * @param orgTypeStdIdMap
     * @param adminOrgTypeNameMap
     * @param orgIdToParentAdminTypeStdId
     */
    private void parentLevel4ModelCheck(ExtendedDataEntity bill, DynamicObject dynamicObject, List<OrgBatchCheckDto> billOrgList, Map<Long, Long> orgTypeStdIdMap, Map<String, String> adminOrgTypeNameMap, Map<Long, Long> orgIdToParentAdminTypeStdId) {
        // The type checked is the entry row's own adminorgtype. Only the group and company
        // standard types restrict which parent types are allowed. Every other type passes both
        // phases.
        DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
        long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        String orgTypeName = orgtype.getString("name");
        // The parent's standard type comes from the parent's saved type, resolved earlier through
        // the haos_adminorgtype query and keyed by the entry organization's id.
        Long parentOrgtypeStdId = orgIdToParentAdminTypeStdId.get(dynamicObject.getLong("adminorg.id"));

        if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgtypeStdId)) {
            this.addErrorMessage(bill, String.format(
                    ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，请修改。", "AdminOrgEnableValidator_6", "odc-homs-opplugin"),
                    orgTypeName, adminOrgTypeNameMap.get("level4_above_group")));
        } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgtypeStdId)) {
            this.addErrorMessage(bill, String.format(
                    ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，请修改。", "AdminOrgEnableValidator_6", "odc-homs-opplugin"),
                    orgTypeName, adminOrgTypeNameMap.get("level4_above_company")));
        }
        // The second phase applies the same rule to in-flight bills. Any such bill that also
        // contains this row's parent has that bill's type for the parent checked, and each failing
        // bill adds a message carrying its bill number.
        Long parentId = dynamicObject.getLong("parentorg.id");
        billOrgList.forEach(dto -> {
            if (parentId.equals(dto.getOrgId())) {
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                // In-flight rows whose type has no standard type mapping are skipped, not
                // reported.
                if (Objects.isNull(parentStdId)) {
                    return;
                }
            if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                    this.addErrorMessage(bill, String.format(
                            ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "AdminOrgEnableValidator_7", "odc-homs-opplugin"),
                            orgTypeName, adminOrgTypeNameMap.get("level4_above_group"), dto.getBillNo()));
                } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                    this.addErrorMessage(bill, String.format(
                            ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "AdminOrgEnableValidator_7", "odc-homs-opplugin"),
                            orgTypeName, adminOrgTypeNameMap.get("level4_above_company"), dto.getBillNo()));

                }
            }
        });

    }

    /**
     * 校验行政组织是否已启用。若已启用，不能再次启用
     *
     * @param bill
     * @param adminorg
     * @param boidToOrg
     */
    private void orgEnabledCheck(ExtendedDataEntity bill, DynamicObject adminorg, Map<Long, DynamicObject> boidToOrg) {
        // An enable value of "1" marks an organization that is already enabled. The org for each
        // boid must be found by the earlier query, since get's result is dereferenced directly.
        if ("1".equals(boidToOrg.get(adminorg.getLong("boid")).getString("enable"))) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("%s：组织已启用，不允许再次启用。", "AdminOrgEnableValidator_1", "odc-homs-opplugin"), adminorg.getString("name"));
            this.addErrorMessage(bill, message);
        }
    }


    /**
     * 校验父级组织是否启用。若已停用且不在本次一起启用，不能启用
     *
     * @param bill            选中或当前单据
     * @param boidToId        boIdToID对比
     * @param orgIdToName
     * @param ownEnableIds    本次一起执行的行政组织
     * @param childrenToParent
     * @param parentMap
     * @param orgId
     */
    private void parentEnabledCheck(ExtendedDataEntity bill, Map<Long, Long> boidToId, Map<Long, String> orgIdToName, Set<Long> ownEnableIds, Map<Long, Long> childrenToParent, Map<Long, DynamicObject> parentMap, Long orgId) {
        // 获取其父级
        Long parentId = childrenToParent.get(orgId);
        // A parent missing from parentMap passes. So does a disabled parent ("0") when it is
        // itself being enabled in this same bill, because ownEnableIds holds the ids of all entry
        // organizations.
        DynamicObject dynamicObject = parentMap.get(parentId);
        if (Objects.nonNull(dynamicObject) && HRStringUtils.equals(dynamicObject.getString("enable"), "0") && !ownEnableIds.contains(parentId)) {
            this.addErrorMessage(bill, String.format(ResManager.loadKDString("“%s”的上级行政组织已停用，不能启用。", "AdminOrgEnableValidator_2", "odc-homs-opplugin"), orgIdToName.get(orgId)));
        }
    }

    /**
     * 校验父级组织是否在在途单据中被停用
     *
     * @param bill             选中或当前单据
     * @param orgIdToName       组织ID与组织名称的匹配
     * @param parentToChildren  父级组织具备哪些子组织
     * @param orgBatchCheckDtos 在途单据中的组织信息
     * @param parentIdToName    上级行政组织名称
     */
    private void enabledInwayCheck(ExtendedDataEntity bill, Map<Long, String> orgIdToName, Map<Long, Set<Long>> parentToChildren, List<OrgBatchCheckDto> orgBatchCheckDtos, Map<Long, String> parentIdToName) {
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            Long orgId = dto.getOrgId();
            // An in-flight entry counts only when its organization is a parent of some row here
            // and its change type is disable.
            if (parentToChildren.containsKey(orgId) && OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                // One message is added per child of the disabled parent. A parent disabled in two
                // in-flight bills reports each child twice, each time with a different bill
                // number.
                for (Long child : parentToChildren.get(orgId)) {
                    this.addErrorMessage(bill, String.format(
                            ResManager.loadKDString("“%1$s”的上级行政组织“%2$s”在申请单“%3$s”中被停用，不允许启用。",
                                    "AdminOrgEnableValidator_3", "odc-homs-opplugin"),
                            orgIdToName.get(child), parentIdToName.get(orgId), dto.getBillNo()
                    ));
                }
            }
        }
    }

    /**
     * 同一父级下，要启用的下级行政组织名称是否存在重复
     * @param bill
     * @param dynentry
     * @param adminOrgList
     * @param billOrgList
     */
    private void repeatedNameCheck(ExtendedDataEntity bill, DynamicObject dynentry, List<OrgBatchCheckDto> adminOrgList, List<OrgBatchCheckDto> billOrgList) {
        DynamicObject dyn = dynentry.getDynamicObject("adminorg");
        Long orgId = dyn.getLong("id");
        Long orgBoId = dyn.getLong("boid");
        DynamicObject parentOrg = dynentry.getDynamicObject("parentorg");
        // A row with no parent organization skips the sibling-name check entirely.
        if (parentOrg == null) {
            return;
        }
        long parentOrgBoId = parentOrg.getLong("boid");
        String parentOrgName = parentOrg.getString("name");
        // 校验同一父级下，是否存在与被批量调整组织不一样，但是名称相同的数据。
        // 行政组织表：上级行政组织boid相同的数据
        Map<String, List<OrgBatchCheckDto>> adminGroupMap = adminOrgList.stream()
                .filter(dto -> !Objects.isNull(dto.getLocaleId()))
                .filter(dto -> !dto.getOrgBoId().equals(orgBoId))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));

        //  业务单据中，上级行政组织相同的数据
        Map<String, List<OrgBatchCheckDto>> billGroupMap = billOrgList.stream()
                .filter(dto -> !Objects.isNull(dto.getLocaleId()))
                .filter(dto -> !dto.getOrgId().equals(orgId))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));

        ILocaleString orgNameLocale = dyn.getLocaleString("name");
        orgNameLocale.forEach((code, nameVal) -> {
            // GLang and empty name values are skipped, the same rule as the in-bill duplicate
            // check.
            if (HRStringUtils.equals("GLang", code) || HRStringUtils.isEmpty(nameVal)) {
                return;
            }
            // 首先校验在行政组织表中是否存在
            List<OrgBatchCheckDto> adminDtoList = adminGroupMap.getOrDefault(code, new ArrayList<>(48));
            for (OrgBatchCheckDto dto : adminDtoList) {
                // getParentOrgId is compared with the parent's boid, and only the first existing
                // sibling with the same name is reported for each language.
                if (dto.getParentOrgId().equals(parentOrgBoId) && HRStringUtils.equals(nameVal, dto.getName())) {
                    this.addErrorMessage(bill, String.format(ResManager.loadKDString("“%1$s”：“%3$s”语言环境下，“%2$s”下已存在名称为“%4$s”的下级行政组织，不能启用。", "AdminOrgEnableValidator_4", "odc-homs-opplugin"), nameVal, parentOrgName, MultiLangEnum.getName(code), nameVal));
                    break;
                }
            }
            // 继续校验在业务单据表中是否存在
            List<OrgBatchCheckDto> billDtoList = billGroupMap.getOrDefault(code, new ArrayList<>(48));
            // Unlike the loop above, this one compares names only and reports every matching
            // in-flight row, not just the first.
            billDtoList.forEach(dto -> {
                if (HRStringUtils.equals(nameVal, dto.getName())) {
                    this.addErrorMessage(bill, String.format(ResManager.loadKDString("“%1$s”：上级行政组织“%2$s”在单据（编号：%3$s）中已存在“%4$s”名称“%5$s”的下级行政组织，不能启用。", "AdminOrgEnableValidator_5", "odc-homs-opplugin"), nameVal, parentOrgName, dto.getBillNo(), MultiLangEnum.getName(code), nameVal));
                }
            });


        });

    }

    /**
     * Running tasks are matched on the organization's boid against each task's adminorgid.id.
     */
    private void checkOrgOperateTask(DynamicObject adminorgDy, DynamicObject[] operateTaskIng, ExtendedDataEntity bill) {
        if (operateTaskIng.length == 0) {
            return;
        }
        Long orgId = adminorgDy.getLong("boid");
        for (DynamicObject orgOperateTask : operateTaskIng) {
            if (orgId.equals(orgOperateTask.getLong("adminorgid.id"))) {
                this.addErrorMessage(bill,
                        ResManager.loadKDString("该组织正在执行“变更”，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。",
                                "AdminorgDetailListPlugin_37",
                                "odc-homs-formplugin"));
                // At most one running-task message is added per row, even if several running tasks
                // match the organization.
                return;
            }
        }
    }
}
