/*
 * Validates bills that disable administrative organizations, adding an error message for each
 * failed rule. For each bill it first gathers the admin orgs from the entry rows. It then loads in
 * bulk everything the checks need: latest effective dates, people in post, in-transit bills,
 * enabled children, position counts and running tasks. Each entry row then goes through every
 * check, so one row can collect several messages. Some lookups are keyed by adminorg.id and others
 * by adminorg.boid, so each check must use the matching key.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.opplugin.web.help.AdminFastChgSaveHelper;

public class AdminOrgDisableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // 行政组织停用校验
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Each bill is validated on its own, and its messages attach to that bill only.
        for (ExtendedDataEntity bill : dataEntities) {
            orgValidate(bill);
        }
    }

    private void orgValidate(ExtendedDataEntity bill) {
        // The base-data and business-unit messages are added before any of the per-row checks run.
        DynamicObjectCollection entryentityCollection = bill.getDataEntity().getDynamicObjectCollection("entryentity");
        // 基础资料与业务单元校验
        AdminFastChgSaveHelper.baseDataWithBuCheck(bill, entryentityCollection).forEach(bean -> addErrorMessage(bill,
                bean.getMessage("odc-homs-business")));

        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(entryentityCollection.size());
        // When the bill has no org, 100000L is used; this value feeds only the position
        // system-parameter lookup.
        Long buOrgId = bill.getDataEntity().getDynamicObject("org") != null ? bill.getDataEntity().getLong("org.id")
                : 100000L;
        // Holds the boids of every org in this bill, so a child being disabled in the same bill
        // does not block its parent.
        Set<Long> ownDisableBoIdSet = Sets.newHashSetWithExpectedSize(entryentityCollection.size());
        // 行政组织ID集合，用于其他校验
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(entryentityCollection.size());
        // One pass fills three collections: the adminorg ids, a boid-to-bsed map where a later row
        // with the same boid overwrites an earlier one, and the boid set.
        entryentityCollection.stream().forEach(dyn -> {
            adminOrgIds.add(dyn.getLong("adminorg.id"));
            orgIdBsedMap.put(dyn.getLong("adminorg.boid"), dyn.getDate("adminorg.bsed"));
            ownDisableBoIdSet.add(dyn.getLong("adminorg.boid"));
        });
        // 获取行政组织历史最大生效日期
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);

        // 行政组织负责人调用人员接口
        Map<Long, List<String>> orgIdPersonMap = OrgBatchBillCheckHelper.invokePersonService(orgIdBsedMap.keySet(),
                bill.getDataEntity().getLong("org.id"));
        // 在途单据
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        // <上级组织ID，在途子级组织信息>
        Map<Long, OrgBatchCheckDto> parentToInWayChildren = new HashMap<>(16);
        // Keeps only in-transit bills whose parent is one of this bill's orgs. When several match
        // one parent the last one wins, so dtos A and B under parent 5 leave 5→B, and the message
        // names bill B.
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            Long parentOrgId = dto.getParentOrgId();
            if (adminOrgIds.contains(parentOrgId)) {
                parentToInWayChildren.put(parentOrgId, dto);
            }
        }
        // 操作行政组织 在途单据集合
        List<Long> inWayOrgIds = new ArrayList<>();
        // 操作组织 在途单据信息
        Map<Long, OrgBatchCheckDto> orgIdToOrgBatchCheckDto = new HashMap<>(16);
        // Fills the list and the map together, so any org id in the list also has a dto in the
        // map. A later dto for the same org replaces the earlier one in the map.
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            if (adminOrgIds.contains(dto.getOrgId()))  {
                orgIdToOrgBatchCheckDto.put(dto.getOrgId(), dto);
                inWayOrgIds.add(dto.getOrgId());
            }
        }
        // toMap needs one row per boid; a repeated boid raises IllegalStateException.
        Map<Long, DynamicObject> boidToOrg = AdminOrgFastChgHelper.getOrgDyCollectionByIds(new ArrayList<>(ownDisableBoIdSet)).stream().collect(Collectors.toMap(dy -> dy.getLong("boid"),dy -> dy));

        // <上级组织ID，在役子级组织信息>
        Map<Long, List<DynamicObject>> parentToChildren = enabledChildren(orgIdBsedMap.keySet());
        // Reduces the enabled children to a set of child boids per parent boid, which
        // subAdminEnableCheck compares against this bill's boids.
        Map<Long, Set<Long>> parentOrgIdOrgIdSetMap = OrgBatchBillCheckHelper.getParentOrgIdOrgIdSetMap(parentToChildren);
        // Holds, per parent boid, the child names and the end time that the sub-org message shows.
        Map<Long, OrgBatchBillCheckHelper.EnableSubValidate> parentOrg2SubNames = OrgBatchBillCheckHelper.getParentOrg2SubNames(parentToChildren);
        // 各组织的岗位数量
        Map<Long, Long> positionCountByOrg = OrgBatchBillCheckHelper.getPositionCountByOrg(new ArrayList<>(ownDisableBoIdSet));
        Date effdtDate = bill.getDataEntity().getDate("effdt");
        // 操作行政组织 进行中任务信息
        DynamicObject[] operateTaskIng = OrgOperateTaskRepository.getInstance().getAllOrgTaskByIng();
        // The checks run in the listed order, which also sets the order of the messages for one
        // row.
        for (DynamicObject dy : entryentityCollection) {
            Long orgId = dy.getLong("adminorg.id");
            DynamicObject adminorgDy = dy.getDynamicObject("adminorg");
            String orgNumber = adminorgDy.getString("number");
            String orgName = adminorgDy.getString("name");
            Long orgBoid = adminorgDy.getLong("boid");
            // 组织正在执行变更任务
            checkOrgOperateTask(adminorgDy, operateTaskIng, bill);
            // 组织已停用
            adminDisabledCheck(bill, adminorgDy, orgName, boidToOrg);
            // 行政组织下是否存在在职人员
            personCheck(bill, orgName, orgIdPersonMap.get(adminorgDy.getLong("boid")));
            // 操作行政组织在途单据校验，如果存在则不允许操作
            inWayBillCheck(bill, inWayOrgIds, orgIdToOrgBatchCheckDto, orgName, orgId);
            // 存在启用中的下级行政组织时不允许停用
            subAdminEnableCheck(bill, ownDisableBoIdSet, orgName, parentOrgIdOrgIdSetMap.get(orgBoid),
                    parentOrg2SubNames.get(orgBoid));
            enabledPositionCheck(bill, buOrgId, positionCountByOrg, orgName, orgBoid);

            // Looked up by adminorg.id, matching how parentToInWayChildren was built from
            // adminOrgIds.
            inWayBillSubAdminCheck(bill, orgName, parentToInWayChildren.get(orgId));
            // 生效日期不得早于当前行政组织最新一版数据的生效日期
            effectDataCheck(bill, effdtDate, orgNumber, orgInfoLatestBsedMap.get(orgBoid));
        }
    }

    /**
     * Fails only when the system parameter disallows enabled positions for the business unit and
     * the org has at least one; a missing count counts as 0.
     */
    private void enabledPositionCheck(ExtendedDataEntity bill, Long buOrgId,
            Map<Long, Long> positionCountByOrg, String orgName, Long orgBoid) {
        // 组织变动是否允许存在启用中的岗位
        if (!SystemParamHelper.getAllowEnabledPosition(buOrgId) && positionCountByOrg.getOrDefault(orgBoid, 0L).intValue() > 0){
            // 您还存在状态为启用中的岗位，请先停用
            String message = String.format(Locale.ROOT, ResManager.loadKDString("%s：存在启用中的岗位，不允许停用。", "AdminOrgDisableValidator_10", "odc-homs-opplugin"), orgName);
            addErrorMessage(bill, message);
        }
    }

    private void effectDataCheck(ExtendedDataEntity bill, Date effdtDate, String orgNumber,
            Date lastEffect) {
        // Only a strictly earlier date fails: an effdt equal to the latest bsed passes, one day
        // earlier fails, and no recorded bsed skips the check.
        if (!Objects.isNull(lastEffect) && effdtDate.before(lastEffect)) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString(
                    "%1$s：生效日期应晚于或等于所调整内容的当前生效日期“%2$s”，请修改。",
                    "AdminOrgDisableValidator_2", "odc-homs-opplugin"), orgNumber,
                    DateUtils.formatDate (lastEffect));

            addErrorMessage(bill, message);
        }
    }

    /**
     * A null dto means no in-transit bill holds a child of this org.
     */
    private void inWayBillSubAdminCheck(ExtendedDataEntity bill, String orgName, OrgBatchCheckDto orgBatchCheckDto) {
        // 操作的组织的下级组织存在在途单据，不允许操作。
        if (!Objects.isNull(orgBatchCheckDto)){
            String message = String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”：在途单据（编号：%2$s）存在其下级组织，不允许停用。",
                    "AdminOrgDisableValidator_9", "odc-homs-opplugin"),
                    orgName,
                    orgBatchCheckDto.getBillNo());

            addErrorMessage(bill, message);
        }
    }

    private void subAdminEnableCheck(ExtendedDataEntity bill, Set<Long> ownDisableBoIdSet,
            String orgName, Set<Long> children,
            OrgBatchBillCheckHelper.EnableSubValidate enableSubValidate) {
        // Fails when some enabled child is not also in this bill. With children {11,12} and a bill
        // disabling {10,11}, child 12 triggers the error; a bill with {10,11,12} passes.
        if (!CollectionUtils.isEmpty(children) && !ownDisableBoIdSet.containsAll(children) ) {
            String toNow = ResManager.loadKDString("至今", "OrgBatchDisableCheckServiceImpl_9", "odc-homs-business");

            StringBuilder sb = new StringBuilder();
            // Lists every child name from enableSubValidate, including those disabled in this same
            // bill, each followed by a comma.
            for (String name : enableSubValidate.getBoidToNames().values()) {
                sb.append(name).append(",");
            }
            // The range runs from the bill's effdt to the children's end time, and it shows the
            // localized "to now" text when that end time equals OrgBatchBillCheckHelper.lastDate.
            String message = String
                    .format(Locale.ROOT, ResManager.loadKDString("%1$s：“%2$s”-“%3$s”存在启用中的下级行政组织“%4$s”，不允许停用，请修改。",
                            "AdminOrgDisableValidator_8", "odc-homs-opplugin"), orgName,
                            DateUtils.formatDate(bill.getDataEntity().getDate("effdt"), "yyyy-MM-dd"),
                            OrgBatchBillCheckHelper.lastDate.equals(enableSubValidate.getEndTime()) ? toNow
                                    : DateUtils.formatDate(enableSubValidate.getEndTime(), "yyyy-MM-dd"),
                            sb.toString());

            addErrorMessage(bill, message);
        }
    }

    private void inWayBillCheck(ExtendedDataEntity bill, List<Long> inWayOrgIds,
            Map<Long, OrgBatchCheckDto> orgIdToOrgBatchCheckDto, String orgName, Long orgId) {
        // The dto lookup below always finds an entry, because the list and the map were filled
        // together.
        if (!CollectionUtils.isEmpty(inWayOrgIds) && inWayOrgIds.contains(orgId)) {
            String message = String.format(Locale.ROOT,
                    ResManager.loadKDString("“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许再次停用。",
                            "AdminOrgDisableValidator_7", "odc-homs-opplugin"),
                            orgName,
                            orgIdToOrgBatchCheckDto.get(orgId).getBillNo(),
                            BillEntryHelperEnum.getEntryDescriptionByChangeType(orgIdToOrgBatchCheckDto.get(orgId)
                                    .getChangeTypeId()));

            addErrorMessage(bill, message);
        }
    }

    /**
     * Any non-empty name list fails the row; the names themselves are not put into the message.
     */
    private void personCheck(ExtendedDataEntity bill, String orgName, List<String> personNames) {
        // 存在在职人员时不允许停用
        if (!CollectionUtils.isEmpty(personNames)) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("%s：存在在职人员，不允许停用，请修改。", "AdminOrgDisableValidator_6", "odc-homs-opplugin"), orgName);
            addErrorMessage(bill, message);
        }
    }

    private void adminDisabledCheck(ExtendedDataEntity bill, DynamicObject adminorgDy, String orgName, Map<Long, DynamicObject> boidToOrg) {
        // The row's boid must be present in boidToOrg, and the org counts as already disabled when
        // its enable value is "0".
        if ("0".equals(boidToOrg.get(adminorgDy.getLong("boid")).getString("enable"))) {
            //所选行政组织停用，不允许再次停用
            String message = String.format(Locale.ROOT, ResManager.loadKDString("%s：组织已停用，不允许再次停用。", "AdminOrgDisableValidator_5", "odc-homs-opplugin"), orgName);
            addErrorMessage(bill, message);
        }
    }

    /**
     * Returns an empty map when nothing matches; otherwise rows are grouped by the raw parentorg
     * id from the original-collection query.
     */
    private Map<Long, List<DynamicObject>> enabledChildren(Set<Long> orgIdSet) {
        // key:上级组织 value:启用中的下级组织
        Map<Long, List<DynamicObject>> parentToChildren = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter orgIdFilter = new QFilter("parentorg", "in", orgIdSet);
        // All three status filters must hold together for a child to count as enabled.
        orgIdFilter.and("datastatus", "=",  "1");
        orgIdFilter.and("enable", "=",  "1");
        orgIdFilter.and("initstatus", "=",  "2");
        // Orgs inside the set are never counted as children, so two orgs in one bill never block
        // each other here.
        orgIdFilter.and("boid", "not in",  orgIdSet);

        DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection("boid,name,parentorg,bsed,bsled", new QFilter[]{orgIdFilter});
        if (CollectionUtils.isEmpty(orgColl)) {
            return parentToChildren;
        }
        return orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));
    }

    private void checkOrgOperateTask(DynamicObject adminorgDy,
            DynamicObject[] operateTaskIng, ExtendedDataEntity bill) {
        // With no running tasks the per-task scan is skipped.
        if (operateTaskIng.length == 0) {
            return;
        }
        Long orgId = adminorgDy.getLong("boid");
        for (DynamicObject orgOperateTask : operateTaskIng) {
            // A task's adminorgid.id is compared with the row's boid, and the return means each
            // row gets at most one task message.
            if (orgId.equals(orgOperateTask.getLong("adminorgid.id"))) {
                //该组织正在执行“变更”，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。
                addErrorMessage(bill,
                        ResManager.loadKDString("该组织正在执行“变更”，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。",
                                "AdminorgDetailListPlugin_37", "odc-homs-formplugin", new Object[0]));
                return;
            }
        }
    }
}
