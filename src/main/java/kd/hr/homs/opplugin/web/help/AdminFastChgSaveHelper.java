/*
 * Prepares and saves an admin-org enable or disable change bill inside an operation transaction.
 * enableAndDisableBeforeSave fills each bill entry row from the org's current detail and gives it
 * a pre-generated id. It also builds a parallel array of batch-entry objects, saves cooperation
 * rows, runs BatchEffectController.saveAdminOrg, and then stamps before/after version ids and
 * writes a transaction-model record. The controller, scene-sub map, bill and built entities are
 * kept in fields, so saveAdminOrgChgDetail and the getters only see them once
 * enableAndDisableBeforeSave has got past its empty-entry return. baseDataWithBuCheck is a
 * separate static check of change scene and reason against the bill org's business unit.
 */
package kd.hr.homs.opplugin.web.help;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.validcommon.BaseDataWithBusinessUnitCheck;
import kd.hr.homs.common.model.CalibratorBean;

public class AdminFastChgSaveHelper {
    /**
     * Produces the empty batch-entry objects that serve as the change-logic input rows built in
     * enableAndDisableBeforeSave.
     */
    private final HRBaseServiceHelper BILL_ENTRY = OrgBatchValidateHelper.BATCHORGENTITY_HELPER;
    private BatchEffectController effectController;
    /**
     * Filled by ChangeSceneSubService from the built entities and passed on to the
     * transaction-model save.
     */
    private Map<Long, List<Long>> sceneSubMap;
    private DynamicObject billDyn;
    private DynamicObject[] dataEntities;
    private AdminChgDetailService adminChgDetailService;

    /**
     * The three maps share the keys changereason and changescene, so the business-unit check can
     * pair each entry property with its base-data entity type, resource id and description.
     */
    private static Map<String, String> type2EntityType = new HashMap<String, String>(){{
        put("changereason", "haos_orgchangereason");
        put("changescene", "haos_changescene");
    }};

    private static Map<String, String> resourceMap = new HashMap<String, String>(){{
        put("changereason", "OrgBaseDataCheck_8");
        put("changescene", "OrgBaseDataCheck_9");
    }};

    private static Map<String, String> descriptionMap = new HashMap<String, String>(){{
        put("changereason", ResManager.loadKDString("变动原因", "OrgBaseDataCheck_8", "odc-homs-business", new Object[0]));
        put("changescene", ResManager.loadKDString("变动场景", "OrgBaseDataCheck_9", "odc-homs-business", new Object[0]));
    }};

    /**
     * Copies the bill header's scene and reason onto every entry row before checking, so the check
     * sees the values the rows will carry; the passed collection is modified in place and the
     * calibrator results are returned.
     */
    public static List<CalibratorBean> baseDataWithBuCheck(ExtendedDataEntity bill, DynamicObjectCollection entryentityCollection) {
        for (DynamicObject dyn : entryentityCollection) {
            dyn.set("changescene", bill.getDataEntity().get("billchangescene"));
            dyn.set("changereason", bill.getDataEntity().get("billchangereason"));
        }
        return new BaseDataWithBusinessUnitCheck.BaseDataWithBusinessUnitCheckBuilder()
                .orgName(bill.getDataEntity().getString("org.name"))
                .orgId(bill.getDataEntity().getLong("org.id"))
                .systemType("odc-homs-business")
                .addAllCheckDynamicObject(entryentityCollection)
                .metaPropToDescription(descriptionMap)
                .metaPropToEntityType(type2EntityType)
                .metaPropToResourceId(resourceMap)
                .build()
                .check()
                .getResult();
    }

    /**
     * Only the first data entity of the operation is handled; from is compared with "disabled" and
     * "enabled" in fillTobeDisableFlag.
     */
    public void enableAndDisableBeforeSave(BeginOperationTransactionArgs args, String from) {
        DynamicObject billDyn = args.getDataEntities()[0];
        DynamicObjectCollection entryEntity = billDyn.getDynamicObjectCollection("entryentity");
        // With no entry rows nothing is touched, not even billstatus, and the instance fields keep
        // whatever they held before.
        if (ObjectUtils.isEmpty(entryEntity)) {
            return;
        }
        billDyn.set("billstatus", "C");
        Map<Long, Long> org2EntryId = new HashMap<>();
        List<Long> orgBoids = entryEntity.stream().map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toList());// 行政组织boid
        // Every row's boid is expected to be found here, because orgInfo is dereferenced below
        // without a null check.
        Map<Long, DynamicObject> orgId2OldInfoDynMap = OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(Sets.newHashSet(orgBoids));

        // One id per entry row, because orgBoids keeps duplicates. This keeps index aligned with
        // billEntryIds and dataEntities. The ids exist before saving so coop rows can point at entry
        // ids.
        long[] billEntryIds = ORM.create().genLongIds("homs_batchorgentity", orgBoids.size());
        int index = 0;
        DynamicObject[] dataEntities = new DynamicObject[entryEntity.size()];
        // Excluding tobedisableflag from the copy keeps the row's own flag, which
        // fillTobeDisableFlag reads right after.
        Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(1);
        ignoreKeys.add("tobedisableflag");
        for (DynamicObject dyn : entryEntity) {
            long orgBoId = dyn.getLong("adminorg.boid");
            DynamicObject orgInfo = orgId2OldInfoDynMap.get(orgBoId);
            // Overwrites the row's properties with the org's current detail values, apart from the
            // ignored flag.
            HRDynamicObjectUtils.copy(orgInfo, dyn, ignoreKeys);
            // The adminorg reference is rebuilt so its id is the org's sourcevid rather than the
            // id held in the loaded detail.
            DynamicObject adminOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgdetail"));
            adminOrg.set("id", orgInfo.getLong("sourcevid"));
            adminOrg.set("boid", orgInfo.getLong("boid"));
            adminOrg.set("org", orgInfo.get("org"));
            dyn.set("adminorg", adminOrg);
            dyn.set("adminorgboid", orgInfo.getLong("boid"));
            // The parent reference gets only id and boid, taken from the parent's sourcevid and
            // boid.
            DynamicObject parentOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgdetail"));
            parentOrg.set("id", orgInfo.getLong("parentorg.sourcevid"));
            parentOrg.set("boid", orgInfo.getLong("parentorg.boid"));
            dyn.set("parentorg", parentOrg);
            fillTobeDisableFlag(from, billDyn, dyn);
            dyn.set("changescene", billDyn.get("billchangescene"));
            dyn.set("changedescription", billDyn.get("billchangedescription"));
            dyn.set("changereason", billDyn.get("billchangereason"));
            long entryId = billEntryIds[index];
            dyn.set("id", entryId);
            // Keyed by boid, so if two rows share a boid the later row's id wins and cooperation
            // rows are built once, pointing at that later row.
            org2EntryId.put(orgBoId, entryId);
            // 同时作为变动逻辑的入参
            DynamicObject dynamicObject = BILL_ENTRY.generateEmptyDynamicObject();
            // Order matters: org detail first, then the row, so row values win where both have a
            // property; id, org, creator, modifier and bsed are then forced from the row and bill
            // header.
            HRDynamicObjectUtils.copy(orgInfo, dynamicObject);
            HRDynamicObjectUtils.copy(dyn, dynamicObject);
            dynamicObject.set("id", dyn.get("id"));
            dynamicObject.set("org", dyn.get("entry_org"));
            dynamicObject.set("creator", billDyn.get("creator"));
            dynamicObject.set("modifier", billDyn.get("modifier"));
            dynamicObject.set("bsed", billDyn.get("effdt"));
            dataEntities[index] = dynamicObject;
            index++;
        }

        // Built from the maps as they stand before the change is applied, and used only later by
        // saveAdminOrgChgDetail.
        adminChgDetailService = new AdminChgDetailService(
                AdminOrgFastChgHelper.getCompanyMap(orgBoids, "1"),
                AdminOrgFastChgHelper.getGroupMap(orgBoids, "1"),
                AdminOrgFastChgHelper.getDepartmentMap(orgBoids, "1"),
                AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(orgBoids),
                orgBoids);

        AdminOrgChgBillSaveService billSaveService = AdminOrgChgBillSaveService.getInstance();
        // Old version ids must be read before saveAdminOrg. The getOrgRelateVersion call after it
        // reads the new ones, and setBeforeAndAfterChgVersionId needs both maps to fill
        // before/after ids.
        Map<Long, Map<String, Long>> oldOrgRelateVersionMap = billSaveService.getOrgRelateVersion(orgBoids);
        // Basic info is also read before saveAdminOrg, as the pre-change input for
        // setBeforeAndAfterChgVersionId.
        Map<Long, DynamicObject> oldOrgBasicInfo = billSaveService.getOrgBeforeChangeVersionBasicInfo(orgBoids);

        //  保存组织协作关系
        HRBaseServiceHelper coopService = new HRBaseServiceHelper("homs_batchentrycoop");
        List<DynamicObject> needSaveCoopEntry = new ArrayList<>();
        fillEntryCoop(org2EntryId, orgId2OldInfoDynMap, coopService, needSaveCoopEntry);
        // Cooperation rows are saved before the change is applied; they reference the entry ids
        // generated earlier, not saved entry rows.
        coopService.save(needSaveCoopEntry.toArray(new DynamicObject[0]));

        // 记录变动场景与子类型关系
        sceneSubMap = new ChangeSceneSubService().getSceneSubId(Arrays.stream(dataEntities).collect(Collectors.toList()));

        // 变动生效
        effectController = BatchEffectController.createBatchEffectController(billDyn, dataEntities);
        // Applies the change; after this call getOrgRelateVersion returns the new versions.
        effectController.saveAdminOrg();

        Map<Long, Map<String, Long>> newOrgRelateVersionMap = billSaveService.getOrgRelateVersion(orgBoids);
        // Both the change-logic rows and the bill entry rows get the same before/after ids, so the
        // saved bill matches the data passed on.
        billSaveService.setBeforeAndAfterChgVersionId(dataEntities, newOrgRelateVersionMap, oldOrgRelateVersionMap, oldOrgBasicInfo);
        billSaveService.setBeforeAndAfterChgVersionId(entryEntity.toArray(new DynamicObject[0]), newOrgRelateVersionMap, oldOrgRelateVersionMap, oldOrgBasicInfo);
        // Stored only at the end, so the fields stay as before if any earlier step throws.
        this.dataEntities = dataEntities;
        this.billDyn = billDyn;

        //  组织变动事务模型新增
        IOpService transactionService = new TransactionModelService();
        // Records the change in the transaction model with the bill id, the built rows and the
        // scene-sub map.
        transactionService.changeTransactionSave(1010L, billDyn.getLong("id"), false, dataEntities, sceneSubMap);
    }

    /**
     * 将行政组织表上的停用标识设置到行政组织变动单分录行上
     *
     * @param from   停用 or 启用
     * @param billDyn 行政组织变动单
     * @param dyn    分录行
     */
    private void fillTobeDisableFlag(String from, DynamicObject billDyn, DynamicObject dyn) {
        // Cases: disabled with flag true clears flag and date; enabled with flag true sets the
        // date to the bill's effdt; enabled with flag false clears the date; disabled with flag
        // false, or any other from, leaves the row unchanged.
        if ("disabled".equals(from) && dyn.getBoolean("tobedisableflag")) {
            dyn.set("tobedisableflag", false);
            dyn.set("tobedisabledate", null);
        } else if ("enabled".equals(from) && dyn.getBoolean("tobedisableflag")) {
            dyn.set("tobedisabledate", billDyn.get("effdt"));
        } else if ("enabled".equals(from) && !dyn.getBoolean("tobedisableflag")) {
            dyn.set("tobedisabledate", null);
        }
    }


    /**
     * For each boid and entry id, copies every cooperation row of the org's current detail into a
     * new homs_batchentrycoop object linked by entryid; cooporgteam stores the team's sourcevid,
     * and the caller saves the list.
     */
    private void fillEntryCoop(Map<Long, Long> org2EntryId, Map<Long, DynamicObject> orgId2OldInfoDynMap, HRBaseServiceHelper coopService, List<DynamicObject> needSaveCoopEntry) {
        for (Map.Entry<Long, Long> entry : org2EntryId.entrySet()) {
            DynamicObject orgOldInfoDyn = orgId2OldInfoDynMap.get(entry.getKey());
            // The detail comes from the same map the entry rows were filled from, so it exists for
            // every key here.
            DynamicObjectCollection cooprelentryentity = orgOldInfoDyn.getDynamicObjectCollection("cooprelentryentity");
            // 避免协作关系分录为空指针
            Optional.ofNullable(cooprelentryentity).ifPresent(coopEntryEntity -> coopEntryEntity.forEach(coopEntity -> {
                DynamicObject dynO = coopService.generateEmptyDynamicObject();
                dynO.set("coopreltyp", coopEntity.getDynamicObject("coopreltyp"));
                dynO.set("cooporgteam", coopEntity.get("cooporgteam.sourcevid"));
                dynO.set("cooprelid", coopEntity.get("cooprelid"));
                dynO.set("entryid", entry.getValue());
                needSaveCoopEntry.add(dynO);
            }));
        }
    }

    /**
     * Needs enableAndDisableBeforeSave to have run past its early return first; otherwise
     * adminChgDetailService is null.
     */
    public void saveAdminOrgChgDetail() {
        adminChgDetailService.saveAdminOrgChgDetail(billDyn, dataEntities);
    }

    /**
     * These getters return null until enableAndDisableBeforeSave has stored the fields.
     */
    public BatchEffectController getEffectController() {
        return effectController;
    }

    public Map<Long, List<Long>> getSceneSubMap() {
        return sceneSubMap;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
