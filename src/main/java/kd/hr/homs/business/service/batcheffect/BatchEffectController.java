/*
 * Writes a new dated version of each organisation named by the change entries, then repoints the
 * organisation's current data at the version in effect today. A caller creates an instance through
 * a factory method and calls effectBill or saveAdminOrgAndBillEntry. saveAdminOrg fills
 * newVersionMap and companyChangeOrgList as it goes. The afterEffect methods and
 * getCompanyChangeOrgList read that state, so they give results only on the same instance and only
 * after saveAdminOrg has run. Alongside each version, saveOrgRelateInfo upserts the organisation's
 * department, company, group, collaboration and structure records from the same entry.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 组织变更生效：按分录写组织的新版本，生效后同步组织当前数据
 *
 * 组织数据（haos_adminorgdetail）：当前数据一条（id 为 boid，iscurrentversion 为 1，sourcevid 指向生效中的版本），
 * 历史版本多条（iscurrentversion 为 0，datastatus 按日期为待生效 0、生效中 1 或已失效 2，按 bsed、bsled 首尾相接）。
 */
public class BatchEffectController {

    private static final Log LOG = LogFactory.getLog(BatchEffectController.class);

    /**
     * Shares the detail-table helper with OrgBatchValidateHelper, so both read and write the same
     * entity.
     */
    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;

    private final DynamicObject bill;

    /**
     * 变更分录（homs_batchorgentity），每条一个组织
     */
    private final DynamicObject[] dataEntities;

    /**
     * Written only to the log line in saveAdminOrg; it changes no behaviour.
     */
    private final String openApiFlag;

    /**
     * 本次生效写入的新版本，按 boid
     */
    private final Map<Long, DynamicObject> newVersionMap = new LinkedHashMap<>();

    /**
     * 所属公司变化的组织分录
     */
    private final List<DynamicObject> companyChangeOrgList = new ArrayList<>();

    private BatchEffectController(DynamicObject bill, DynamicObject[] dataEntities, String openApiFlag) {
        this.bill = bill;
        this.dataEntities = dataEntities;
        this.openApiFlag = openApiFlag;
    }

    public static BatchEffectController createBatchEffectController(DynamicObject bill, DynamicObject[] dataEntities) {
        return new BatchEffectController(bill, dataEntities, null);
    }

    public static BatchEffectController createBatchEffectController(DynamicObject bill, DynamicObject[] dataEntities, String openApiFlag) {
        return new BatchEffectController(bill, dataEntities, openApiFlag);
    }

    /**
     * 写组织新版本并保存变更分录
     */
    public void saveAdminOrgAndBillEntry() {
        saveAdminOrg();
        // Runs after the versions are written so that changes made to the entries beforehand are
        // persisted with them, such as the enable flag and the staged adminorg reference set by
        // effectBill.
        OrgBatchValidateHelper.BATCHORGENTITY_HELPER.save(dataEntities);
    }

    /**
     * 每条分录：生效日期所在的版本截止到前一天（同一天开始的版本作废，datastatus 为 -2），
     * 新版本从生效日期开始、到该版本原截止日期结束，取该版本（没有时取组织当前数据）并以分录填写的组织字段覆盖
     */
    public void saveAdminOrg() {
        LOG.info("BatchEffectController bill {} openApiFlag {}: {} orgs", bill.getLong("id"), openApiFlag, dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // For an added organisation this resolves through the reference set by stageAddOrgs,
            // whose boid equals the entry's orgid.
            long boid = dataEntity.getLong("adminorg.boid");
            Date bsed = dataEntity.getDate("bsed");
            DynamicObject current = ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", boid));
            DynamicObject beforeVersion = OrgBatchValidateHelper.getVersionAt(boid, bsed);
            // With a covering version, the new version inherits its end, so it fills the rest of
            // that range. Example: an old version runs day 1 to day 100 and bsed is day 40. The
            // old version becomes day 1 to day 39 and the new one day 40 to day 100. Without a
            // covering version, the entry's own bsled is used.
            Date bsled = beforeVersion == null ? dataEntity.getDate("bsled") : beforeVersion.getDate("bsled");
            if (beforeVersion != null) {
                // A strictly earlier start can be shortened. A version starting on bsed itself
                // would be left with no days, so the else branch marks it "-2" instead.
                if (beforeVersion.getDate("bsed").before(bsed)) {
                    beforeVersion.set("bsled", addDays(bsed, -1));
                    // The range has changed, so the status is passed back through the helper to
                    // match the new bsled.
                    OrgBatchValidateHelper.setDataStatus(beforeVersion);
                } else {
                    beforeVersion.set("datastatus", "-2");
                }
                // Persisted in both branches, before the new version is saved.
                ADMIN_ORG.updateOne(beforeVersion);
            }
            DynamicObject version = ADMIN_ORG.generateEmptyDynamicObject();
            // The new version starts as a full copy, so fields the entry leaves empty keep their
            // previous values.
            HRDynamicObjectUtils.copy(beforeVersion != null ? beforeVersion : current, version);
            // Only non-null entry fields overwrite. A value therefore cannot be cleared through
            // this path, except tobedisabledate on the next line.
            AdminOrgChgBillSaveService.copyOrgFields(dataEntity, version);
            // 分录总是给出待撤销日期，未预设时为空
            version.set("tobedisabledate", dataEntity.get("tobedisabledate"));
            // Runs after the field copy so that the parent reference and the enable flag derived
            // from the change type win over copied values.
            setParentAndEnable(dataEntity, version);
            version.set("id", ORM.create().genLongId("haos_adminorgdetail"));
            version.set("boid", boid);
            version.set("bsed", bsed);
            version.set("bsled", bsled);
            // New versions are never current. Only afterEffectBill promotes a version, through
            // saveAsCurrent.
            version.set("iscurrentversion", "0");
            OrgBatchValidateHelper.setDataStatus(version);
            version.set("initstatus", "2");
            // A copy taken from current data would carry current's sourcevid pointer, so it is
            // cleared here.
            version.set("sourcevid", null);
            // Defaults to enabled only when neither the base data nor the entry supplied a flag.
            if (version.getString("enable") == null) {
                version.set("enable", "1");
            }
            ADMIN_ORG.saveOne(version);
            saveOrgRelateInfo(boid, dataEntity);
            // Keyed by boid. A second entry for the same organisation replaces the earlier version
            // in the map but keeps its first insertion position.
            newVersionMap.put(boid, version);
            // Only organisations that had a covering version are compared, so a newly added
            // organisation is never listed here.
            if (beforeVersion != null && beforeVersion.getLong("belongcompany.id") != version.getLong("belongcompany.id")) {
                companyChangeOrgList.add(dataEntity);
            }
        }
    }

    /**
     * 生效后处理：组织当前数据取今天生效中的版本（生效日期在今天之后的，到期前不变）
     */
    public void afterEffectBill() {
        Date today = HRDateTimeUtils.getNowDate();
        for (Long boid : newVersionMap.keySet()) {
            // When the new version starts after today, the lookup finds the older version, so
            // current data stays as it was until the start date.
            DynamicObject versionInEffect = OrgBatchValidateHelper.getVersionAt(boid, today);
            if (versionInEffect != null) {
                OrgBatchValidateHelper.saveAsCurrent(versionInEffect);
            }
        }
    }

    /**
     * 变更未停用组织：新版本停用后再做生效后处理
     */
    public void afterEffectChangeDisableBill() {
        afterEffectWithEnable("0");
    }

    /**
     * 变更已停用组织：新版本启用后再做生效后处理
     */
    public void afterEffectChangeEnableBill() {
        afterEffectWithEnable("1");
    }

    /**
     * 停用新增：新组织的版本停用后再做生效后处理
     */
    public void afterEffectAddDisableBill() {
        afterEffectWithEnable("0");
    }

    /**
     * The versions were already saved by saveAdminOrg. This overwrites the enable flag on every
     * one of them before promoting the version in effect today.
     */
    private void afterEffectWithEnable(String enable) {
        for (DynamicObject version : newVersionMap.values()) {
            version.set("enable", enable);
            ADMIN_ORG.updateOne(version);
        }
        afterEffectBill();
    }

    public List<DynamicObject> getCompanyChangeOrgList() {
        // Returns the live list, so callers see and can change the controller's own state.
        return companyChangeOrgList;
    }

    /**
     * 分录填写的部门、公司、集团信息，协作团队（隶属关系除外，按协作类型与协作组织 boid）与结构上级，写入组织的相应记录（变更详情读取旧值之处），信息记录没有时新建
     */
    private static void saveOrgRelateInfo(long boid, DynamicObject dataEntity) {
        // Each row holds the info entity name first, then the entry fields stored on it.
        String[][] infoFields = { { "haos_adminorgdepartment", "departmenttype" }, { "haos_adminorgcompany", "companytype", "industrytype" },
                { "haos_adminorggroup", "groupvision", "groupmission" } };
        for (String[] entityAndFields : infoFields) {
            List<String> fields = Arrays.asList(entityAndFields).subList(1, entityAndFields.length);
            // Skips the whole record when the entry fills none of its fields, so an empty record
            // is never created.
            if (fields.stream().allMatch(field -> dataEntity.get(field) == null)) {
                continue;
            }
            HRBaseServiceHelper infoHelper = new HRBaseServiceHelper(entityAndFields[0]);
            // Updates the organisation's enabled record when one exists. Otherwise it builds a new
            // enabled one, and only filled fields are written into it.
            DynamicObject info = infoHelper.loadDynamicObject(new QFilter("adminorg", "=", boid).and("enable", "=", "1"));
            if (info == null) {
                info = infoHelper.generateEmptyDynamicObject();
                info.set("adminorg", boid);
                info.set("enable", "1");
            }
            for (String field : fields) {
                if (dataEntity.get(field) != null) {
                    info.set(field, dataEntity.get(field));
                }
            }
            infoHelper.saveOne(info);
        }
        // Collaborations are reconciled only when the entry carries the collection at all.
        if (dataEntity.get("cooprelentryentity") != null) {
            HRBaseServiceHelper coopHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
            Map<String, DynamicObject> newCoops = new LinkedHashMap<>();
            dataEntity.getDynamicObjectCollection("cooprelentryentity")
                    .forEach(coop -> newCoops.put(coop.getLong("coopreltyp.id") + ":" + OrgBatchValidateHelper.coopTeamBoid(coop), coop));
            QFilter coopFilter = new QFilter("org", "=", boid).and("enable", "=", "1")
                    .and("coopreltype.id", "!=", OrgBatchValidateHelper.AFFILIATION_COOP_REL_TYPE);
            for (DynamicObject oldCoop : coopHelper.query("id", coopFilter.toArray())) {
                // Matched keys are removed and their records left untouched, while unmatched old
                // records are disabled. Example: old keys {1:10, 2:20} and entry keys {1:10,
                // 3:30}. 2:20 is disabled, 3:30 is created below, and 1:10 is unchanged.
                if (newCoops.remove(oldCoop.getLong("coopreltype.id") + ":" + OrgBatchValidateHelper.coopTeamBoid(oldCoop)) == null) {
                    oldCoop.set("enable", "0");
                    coopHelper.updateOne(oldCoop);
                }
            }
            for (DynamicObject coop : newCoops.values()) {
                DynamicObject newCoop = coopHelper.generateEmptyDynamicObject();
                newCoop.set("org", boid);
                newCoop.set("coopreltype", coop.get("coopreltyp"));
                // The team is referenced through a stub object that carries only its id, set to
                // the team's boid.
                DynamicObject team = ADMIN_ORG.generateEmptyDynamicObject();
                team.set("id", OrgBatchValidateHelper.coopTeamBoid(coop));
                newCoop.set("cooporgteam", team);
                newCoop.set("enable", "1");
                newCoop.set("iscurrentversion", "1");
                newCoop.set("datastatus", "1");
                newCoop.set("initstatus", "2");
                coopHelper.saveOne(newCoop);
            }
        }
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        // Upserts by organisation and structure project. Projects missing from the entry are not
        // touched.
        for (DynamicObject structRow : dataEntity.getDynamicObjectCollection("struct_project_entry")) {
            QFilter filter = new QFilter("adminorg", "=", boid).and("struct_project", "=", structRow.getLong("struct_project.id"));
            DynamicObject struct = structHelper.loadDynamicObject(filter);
            if (struct == null) {
                struct = structHelper.generateEmptyDynamicObject();
                struct.set("adminorg", boid);
                struct.set("struct_project", structRow.get("struct_project"));
            }
            struct.set("parentorg", structRow.get("parentorg"));
            structHelper.saveOne(struct);
        }
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Moving by -1 gives the previous calendar day, including across month and year
        // boundaries, in the default time zone.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 整单生效（组织变更单，分录为各类变动）：新增的组织先暂存；停用的组织、合并前与拆分前的组织，新版本停用；
     * 信息变更、调整上级及合并、拆分后的组织按分录写新版本。最后保存分录
     */
    public void effectBill() {
        List<DynamicObject> addEntities = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            long changeType = dataEntity.getLong("changetype.id");
            if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                addEntities.add(dataEntity);
            } else if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE
                    || changeType == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE && dataEntity.getLong("beforemergeorgid") != 0L
                    || changeType == OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT && dataEntity.getLong("aftersplitorgid") == 0L) {
                // The flag is non-null, so copyOrgFields carries it into the new version.
                // setParentAndEnable may still override it by change type.
                dataEntity.set("enable", "0");
            }
        }
        // Staging must come first so that adminorg.boid resolves for added organisations when
        // saveAdminOrg reads it.
        stageAddOrgs(addEntities);
        saveAdminOrgAndBillEntry();
    }

    /**
     * 新增组织：组织 id 取分录的 orgid，其次分录所选组织，都没有时新生成；以分录的数据暂存，分录指向暂存的组织
     */
    private void stageAddOrgs(List<DynamicObject> addEntities) {
        if (addEntities.isEmpty()) {
            return;
        }
        for (DynamicObject addEntity : addEntities) {
            // Keeps an orgid already present. Otherwise it takes the selected organisation's id
            // and generates a fresh id only when both are 0.
            if (addEntity.getLong("orgid") == 0L) {
                long orgId = addEntity.getLong("adminorg.id");
                addEntity.set("orgid", orgId != 0L ? orgId : ORM.create().genLongId("haos_adminorgdetail"));
            }
        }
        AdminOrgChgBillSaveService.getInstance().stageAddOrgs(addEntities.toArray(new DynamicObject[0]), "homs_batchorgentity");
    }

    /**
     * 上级组织按组织（boid）引用，分录引用的是上级的版本时也一样。
     * 停用、启用类的变动：新版本停用或启用；变动类型取分录的，未填时取变动场景（haos_changescene）所属的
     */
    private static void setParentAndEnable(DynamicObject dataEntity, DynamicObject version) {
        long parentBoid = dataEntity.getLong("parentorg.boid");
        // Zero means no parent was given. The version then keeps the parent copied from its base.
        if (parentBoid != 0L) {
            // The reference is a stub holding only the boid, so it points at the organisation
            // rather than at the version chosen on the entry.
            DynamicObject parent = ADMIN_ORG.generateEmptyDynamicObject();
            parent.set("id", parentBoid);
            version.set("parentorg", parent);
        }
        long changeType = dataEntity.getLong("changetype.id");
        if (changeType == 0L) {
            DynamicObject scene = new HRBaseServiceHelper("haos_changescene").loadDynamicObject(new QFilter("id", "=", dataEntity.getLong("changescene.id")));
            // A missing scene yields 0, which matches neither disable nor enable, so the flag is
            // left as copied.
            changeType = scene == null ? 0L : scene.getLong("orgchangetype.id");
        }
        if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE == changeType || OrgBatchChgBillConstants.CHANGE_TYPE_ENABLE == changeType) {
            version.set("enable", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE == changeType ? "0" : "1");
        }
    }
}
