/*
 * Records one detail row per changed field in homs_adminorgchgdetail, comparing an organisation
 * before and after a change bill. Old values are captured when the object is built, because the
 * constructor reads current data then. It must therefore be built before the bill takes effect.
 * saveAdminOrgChgDetail then runs after the new versions exist. Organisation fields are compared
 * against the version found at the entry's bsed. Company, group, department, collaboration and
 * structure values are compared against the values filled on the entry. Every comparison passes
 * through toText, so two values count as equal when their text forms match.
 */
package kd.hr.homs.business.service.chgbill;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

/**
 * 组织变更详情：比较变更前后的组织信息、公司、集团、部门、协作关系（隶属关系除外，按协作类型与协作组织 boid）与结构，
 * 每个变化的字段保存一条详情（homs_adminorgchgdetail，classify 为分类）
 */
public class AdminChgDetailService {

    private static final HRBaseServiceHelper CHG_DETAIL = new HRBaseServiceHelper("homs_adminorgchgdetail");

    private static final List<String> COMPANY_FIELDS = Arrays.asList("companytype", "industrytype");

    private static final List<String> GROUP_FIELDS = Arrays.asList("groupvision", "groupmission");

    private static final List<String> DEPARTMENT_FIELDS = Collections.singletonList("departmenttype");

    private final Map<Long, DynamicObject> oldCompanyMap;

    private final Map<Long, DynamicObject> oldGroupMap;

    private final Map<Long, DynamicObject> oldDepartmentMap;

    private final Map<Long, List<DynamicObject>> oldOrgId2CoopDynsMap;

    /**
     * 变更前组织当前数据（暂存的新组织除外），按 boid
     */
    private final Map<Long, DynamicObject> oldOrgMap;

    private Map<Long, List<DynamicObject>> newOrgId2structDynMap = Collections.emptyMap();

    private Map<Long, List<DynamicObject>> oldOrgId2structDynMap = Collections.emptyMap();

    public AdminChgDetailService(Map<Long, DynamicObject> oldCompanyMap, Map<Long, DynamicObject> oldGroupMap,
            Map<Long, DynamicObject> oldDepartmentMap, Map<Long, List<DynamicObject>> oldOrgId2CoopDynsMap, List<Long> boids) {
        this.oldCompanyMap = oldCompanyMap;
        this.oldGroupMap = oldGroupMap;
        this.oldDepartmentMap = oldDepartmentMap;
        this.oldOrgId2CoopDynsMap = oldOrgId2CoopDynsMap;
        // Current data restricted to initstatus "2". The field note says staged new organisations
        // are left out this way, so their old values read as null.
        QFilter filter = new QFilter("id", "in", boids).and("iscurrentversion", "=", "1").and("initstatus", "=", "2");
        this.oldOrgMap = Arrays.stream(OrgBatchValidateHelper.ADMIN_ORG.query("id", filter.toArray()))
                .collect(Collectors.toMap(org -> org.getLong("id"), Function.identity()));
    }

    /**
     * 新增的组织：没有变更前的数据
     */
    public AdminChgDetailService() {
        // With every old map empty, every non-empty new value is saved as a change from null.
        this(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptyList());
    }

    public void setNewOrgId2structDynMap(Map<Long, List<DynamicObject>> newOrgId2structDynMap) {
        this.newOrgId2structDynMap = newOrgId2structDynMap;
    }

    public void setOldOrgId2structDynMap(Map<Long, List<DynamicObject>> oldOrgId2structDynMap) {
        this.oldOrgId2structDynMap = oldOrgId2structDynMap;
    }

    /**
     * 保存变更详情：组织信息比较生效的新版本，其余比较分录上填写的值
     */
    public void saveAdminOrgChgDetail(DynamicObject bill, DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            long boid = dataEntity.getLong("adminorg.boid");
            // If no version is found at bsed, every new value is null. Each field that had an old
            // value is then recorded as cleared.
            DynamicObject newVersion = OrgBatchValidateHelper.getVersionAt(boid, dataEntity.getDate("bsed"));
            DynamicObject oldOrg = oldOrgMap.get(boid);
            for (String field : AdminOrgChgBillSaveService.ORG_FIELDS) {
                Object newValue = newVersion == null ? null : newVersion.get(field);
                // 协作关系与结构另行比较
                if (!(newValue instanceof DynamicObjectCollection)) {
                    // The old value comes from current data captured in the constructor, not from
                    // the version that preceded bsed.
                    saveIfChanged(bill, dataEntity, "adminorg", field, oldOrg == null ? null : oldOrg.get(field), newValue);
                }
            }
            compareFilled(bill, dataEntity, "company", COMPANY_FIELDS, oldCompanyMap.get(boid));
            compareFilled(bill, dataEntity, "group", GROUP_FIELDS, oldGroupMap.get(boid));
            compareFilled(bill, dataEntity, "department", DEPARTMENT_FIELDS, oldDepartmentMap.get(boid));
            if (dataEntity.get("cooprelentryentity") != null) {
                // Both sides become sorted "type:team" keys, so row order does not matter. The
                // lists compare through List.toString, for example "[1:10, 2:20]". Affiliation
                // rows are filtered only on the old side.
                List<String> oldTeams = oldOrgId2CoopDynsMap.getOrDefault(boid, Collections.emptyList()).stream()
                        .filter(coop -> coop.getLong("coopreltype.id") != OrgBatchValidateHelper.AFFILIATION_COOP_REL_TYPE)
                        .map(coop -> coop.getLong("coopreltype.id") + ":" + OrgBatchValidateHelper.coopTeamBoid(coop)).sorted()
                        .collect(Collectors.toList());
                List<String> newTeams = dataEntity.getDynamicObjectCollection("cooprelentryentity").stream()
                        .map(coop -> coop.getLong("coopreltyp.id") + ":" + OrgBatchValidateHelper.coopTeamBoid(coop)).sorted()
                        .collect(Collectors.toList());
                saveIfChanged(bill, dataEntity, "cooperation", "cooporgteam", oldTeams, newTeams);
            }
            Map<Long, Long> oldStructParents = structParents(oldOrgId2structDynMap.get(boid));
            // Only projects present in the new map are compared, named "struct_project_" plus the
            // project id. A project missing on the new side produces no detail.
            structParents(newOrgId2structDynMap.get(boid)).forEach((project, parent) -> saveIfChanged(bill, dataEntity,
                    "structure", "struct_project_" + project, oldStructParents.get(project), parent));
        }
    }

    /**
     * 分录上填写了的字段才比较
     */
    private void compareFilled(DynamicObject bill, DynamicObject dataEntity, String classify, List<String> fields, DynamicObject oldRow) {
        for (String field : fields) {
            // Unfilled fields on the entry are skipped, so they are never reported as cleared.
            if (dataEntity.get(field) != null) {
                saveIfChanged(bill, dataEntity, classify, field, oldRow == null ? null : oldRow.get(field), dataEntity.get(field));
            }
        }
    }

    private static Map<Long, Long> structParents(List<DynamicObject> structRows) {
        return structRows == null ? Collections.emptyMap() : structRows.stream()
                .collect(Collectors.toMap(row -> row.getLong("struct_project.id"), row -> row.getLong("parentorg.id"), (first, second) -> first));
    }

    private void saveIfChanged(DynamicObject bill, DynamicObject dataEntity, String classify, String field, Object oldValue, Object newValue) {
        String oldText = toText(oldValue);
        String newText = toText(newValue);
        // Compares text forms, so null and an empty string count as the same and produce no
        // detail.
        if (Objects.equals(oldText, newText)) {
            return;
        }
        DynamicObject detail = CHG_DETAIL.generateEmptyDynamicObject();
        detail.set("billid", bill.getLong("id"));
        detail.set("entryid", dataEntity.getLong("id"));
        detail.set("adminorg", dataEntity.getLong("adminorg.boid"));
        detail.set("bsed", dataEntity.getDate("bsed"));
        detail.set("classify", classify);
        detail.set("field", field);
        detail.set("oldvalue", oldText);
        detail.set("newvalue", newText);
        CHG_DETAIL.saveOne(detail);
    }

    /**
     * 引用取 id，多语言取当前语言，日期取 yyyy-MM-dd，是否取 1/0
     */
    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            // References compare by id only. Changes inside the referenced object are not seen.
            value = ((DynamicObject) value).getLong("id");
        } else if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        } else if (value instanceof Date) {
            // Only the day part is kept, so time-of-day differences are ignored.
            value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        } else if (value instanceof Boolean) {
            value = (Boolean) value ? "1" : "0";
        }
        return value == null || "".equals(value.toString()) ? null : value.toString();
    }
}
