/*
 * Validates imported administrative organization rows, both for new imports (operation key save)
 * and for change imports. An instance wraps the imported rows and collects messages in errorMap,
 * keyed by each row's import index. Every check appends and never stops, so one row can collect
 * several messages, and the caller reads them all through getErrorMap afterwards. Batch checks
 * work over the wrapped rows, or over a passed row array plus data the caller queried beforehand;
 * per-row checks take one data entity and its index. Several checks query the organization master
 * or base data once per row.
 */
package kd.hr.homs.business.service.orgfast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 行政组织导入校验：新增导入（save）与变更导入（confirmchangenoaudit），错误按导入行号收集
 */
public class FastchgImportValidateHelper {

    private static final String RESOURCE = "odc-homs-business";

    /**
     * Operation key that marks a new import; any other key is handled as a change import.
     */
    private static final String OP_SAVE = "save";

    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;

    /**
     * 文本字段的最大长度与名称
     */
    private static final Map<String, Integer> TEXT_MAX_LENGTH = new LinkedHashMap<>();

    /**
     * Display names for field keys, used to fill messages in the text-length and base-data checks.
     */
    private static final Map<String, String> FIELD_NAMES = new HashMap<>();

    /**
     * 按业务单元使用的基础资料字段及其实体
     */
    private static final Map<String, String> BU_BASEDATA = new LinkedHashMap<>();

    static {
        // Limits count characters in each language value: number 30, name and simplename 100.
        TEXT_MAX_LENGTH.put("number", 30);
        TEXT_MAX_LENGTH.put("name", 100);
        TEXT_MAX_LENGTH.put("simplename", 100);
        FIELD_NAMES.put("number", ResManager.loadKDString("编码", "FastchgImportValidateHelper_30", RESOURCE));
        FIELD_NAMES.put("name", ResManager.loadKDString("名称", "FastchgImportValidateHelper_31", RESOURCE));
        FIELD_NAMES.put("simplename", ResManager.loadKDString("简称", "FastchgImportValidateHelper_32", RESOURCE));
        FIELD_NAMES.put("changescene", ResManager.loadKDString("变动场景", "FastchgImportValidateHelper_33", RESOURCE));
        FIELD_NAMES.put("changereason", ResManager.loadKDString("变动原因", "FastchgImportValidateHelper_34", RESOURCE));
        // Each field's value is looked up by its .id in the mapped entity.
        BU_BASEDATA.put("changescene", "haos_changescene");
        BU_BASEDATA.put("changereason", "haos_orgchangereason");
    }

    private final ExtendedDataEntity[] dataEntities;

    /**
     * Keys are import row indexes from getDataEntityIndex, or the rowIndex passed to per-row
     * checks; getErrorMap hands out this live map.
     */
    private final Map<Integer, List<String>> errorMap = new HashMap<>();

    public FastchgImportValidateHelper(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * @return 各行的错误信息，按导入行号
     */
    public Map<Integer, List<String>> getErrorMap() {
        return errorMap;
    }

    private void addError(int rowIndex, String message) {
        // Creates a row's list on its first error and appends after that, keeping the message
        // order for each row.
        errorMap.computeIfAbsent(rowIndex, key -> new ArrayList<>()).add(message);
    }

    /**
     * Loads a localized message from this class's resource project and fills in the arguments.
     */
    private static String msg(String text, String key, Object... args) {
        return ResManager.loadKDString(text, key, RESOURCE, args);
    }

    /**
     * 变更导入：编码须为已生效的行政组织，且导入数据中不重复
     *
     * @param dysInDB 按编码查到的当前生效组织
     */
    public void checkOrgNumberEffectiveness(ExtendedDataEntity[] rows, DynamicObject[] dysInDB, String operateKey) {
        // Only numbers found among the effective organizations passed in are valid.
        Set<String> dbNumbers = Arrays.stream(dysInDB).map(dy -> dy.getString("number")).collect(Collectors.toSet());
        Set<String> seen = new HashSet<>();
        for (ExtendedDataEntity row : rows) {
            String number = row.getDataEntity().getString("number");
            // Checks run in order and only the first failure is reported: empty, then unknown,
            // then repeated. A repeat is flagged only from its second appearance, so the first row
            // with a number passes.
            if (StringUtils.isEmpty(number)) {
                addError(row.getDataEntityIndex(), msg("请填写行政组织编码。", "FastchgImportValidateHelper_0"));
            } else if (!dbNumbers.contains(number)) {
                addError(row.getDataEntityIndex(), msg("行政组织编码“%s”不存在或未生效，请修改。", "FastchgImportValidateHelper_1", number));
            } else if (!seen.add(number)) {
                addError(row.getDataEntityIndex(), msg("导入数据中行政组织编码“%s”重复，请修改。", "FastchgImportValidateHelper_2", number));
            }
        }
    }

    /**
     * 同一上级下名称唯一：不与已有组织重名（变更导入时除组织自身），导入数据间也不重名
     */
    public void checkOrgNameEffectiveness(String operateKey) {
        // Empty names are left out of the query, and only current-version rows with datastatus 1
        // can clash.
        List<String> names = Arrays.stream(dataEntities).map(row -> row.getDataEntity().getString("name"))
                .filter(name -> !StringUtils.isEmpty(name)).collect(Collectors.toList());
        QFilter filter = new QFilter("name", "in", names).and("iscurrentversion", "=", "1").and("datastatus", "=", "1");
        DynamicObject[] sameNames = ADMIN_ORG.query("boid,name,parentorg", filter.toArray());
        Set<String> seen = new HashSet<>();
        for (ExtendedDataEntity row : dataEntities) {
            DynamicObject dataEntity = row.getDataEntity();
            String name = dataEntity.getString("name");
            long parentBoid = dataEntity.getLong("parentorg.boid");
            // Rows with no name or no parent are not checked.
            if (StringUtils.isEmpty(name) || parentBoid == 0L) {
                continue;
            }
            // For a new import self is 0, so any same-named sibling counts. For a change import
            // the organization's own record is skipped, so it may keep its name.
            long self = OP_SAVE.equals(operateKey) ? 0L : dataEntity.getLong("boid");
            String parentName = dataEntity.getString("parentorg.name");
            // A clash needs an equal name and an equal parent boid: Sales under parent 100 clashes
            // with an existing Sales under 100 but not with one under 200.
            boolean used = Arrays.stream(sameNames).anyMatch(org -> name.equals(org.getString("name"))
                    && org.getLong("parentorg.boid") == parentBoid && org.getLong("boid") != self);
            if (used) {
                addError(row.getDataEntityIndex(), msg("上级行政组织“%1$s”下已存在名称为“%2$s”的行政组织，请修改。",
                        "FastchgImportValidateHelper_3", parentName, name));
            } else if (!seen.add(parentBoid + "/" + name)) {
                addError(row.getDataEntityIndex(), msg("导入数据中上级行政组织“%1$s”下的名称“%2$s”重复，请修改。",
                        "FastchgImportValidateHelper_4", parentName, name));
            }
        }
    }

    /**
     * 上级行政组织须为已生效且启用的组织
     *
     * @param dysInDB 按编码查到的当前生效组织
     */
    public void checkParentOrgEffectiveness(DynamicObject[] dysInDB, String operateKey) {
        // Only enabled organizations among those passed in can serve as parent, matched by number.
        Set<String> enabledNumbers = Arrays.stream(dysInDB).filter(dy -> "1".equals(dy.getString("enable")))
                .map(dy -> dy.getString("number")).collect(Collectors.toSet());
        for (ExtendedDataEntity row : dataEntities) {
            String parentNumber = row.getDataEntity().getString("parentorg.number");
            // An empty parent number is not checked here.
            if (!StringUtils.isEmpty(parentNumber) && !enabledNumbers.contains(parentNumber)) {
                addError(row.getDataEntityIndex(), msg("上级行政组织“%s”不存在或已停用，请修改。", "FastchgImportValidateHelper_5", parentNumber));
            }
        }
    }

    /**
     * 隶属关系：上级行政组织不能是组织自身或其下级
     */
    public void checkAffiliation() {
        for (ExtendedDataEntity row : dataEntities) {
            DynamicObject dataEntity = row.getDataEntity();
            // Walks up from the row's parent through stored data; reaching the row's own boid
            // means the new parent is the row itself or one of its descendants.
            long boid = dataEntity.getLong("boid");
            Set<Long> visited = new HashSet<>();
            // The walk ends at parent 0, and the visited set stops it if the stored chain returns
            // to a boid already seen.
            for (long parentBoid = dataEntity.getLong("parentorg.boid"); parentBoid != 0L && visited.add(parentBoid); ) {
                if (parentBoid == boid) {
                    addError(row.getDataEntityIndex(), msg("“%1$s”不能调整到自身或其下级行政组织“%2$s”之下，请修改。",
                            "FastchgImportValidateHelper_6", dataEntity.getString("name"), dataEntity.getString("parentorg.name")));
                    break;
                }
                // Each step makes one master lookup, loading the record whose id equals the
                // current boid; a missing record ends the walk.
                DynamicObject parent = ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", parentBoid));
                parentBoid = parent == null ? 0L : parent.getLong("parentorg.boid");
            }
        }
    }

    /**
     * 四层模型：集团的上级只能是集团，公司的上级只能是集团或公司；变更导入时组织的架构类别（集团、公司、部门）不能改变
     */
    public void check4Model(String operateKey) {
        for (ExtendedDataEntity row : dataEntities) {
            DynamicObject dataEntity = row.getDataEntity();
            long typeStd = dataEntity.getLong("adminorgtype.adminorgtypestd.id");
            long parentTypeStd = dataEntity.getLong("parentorg.adminorgtype.adminorgtypestd.id");
            // A group type needs the parent's standard type to be in LEVEL4_ABOVE_GROUP, and a
            // company type needs it in LEVEL4_ABOVE_COMPANY; any other type always fits.
            boolean fits = typeStd == AdminOrgType.GROUP.getId() ? OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentTypeStd)
                    : typeStd != AdminOrgType.COMPANY.getId() || OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentTypeStd);
            // Rows without a parent skip the structure rule.
            if (dataEntity.getDynamicObject("parentorg") != null && !fits) {
                addError(row.getDataEntityIndex(), msg("“%1$s”：类型为“%2$s”的行政组织不能设在类型为“%3$s”的上级行政组织之下，请修改。",
                        "FastchgImportValidateHelper_7", dataEntity.getString("name"), dataEntity.getString("adminorgtype.name"),
                        dataEntity.getString("parentorg.adminorgtype.name")));
            }
            // Change imports also compare against the stored organization loaded by boid. A
            // different standard type is rejected, and a missing stored record means no check is
            // made.
            if (!OP_SAVE.equals(operateKey)) {
                DynamicObject current = ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", dataEntity.getLong("boid")));
                if (current != null && current.getLong("adminorgtype.adminorgtypestd.id") != typeStd) {
                    addError(row.getDataEntityIndex(), msg("“%s”：行政组织类型不能变更为其他架构类别，请修改。",
                            "FastchgImportValidateHelper_8", dataEntity.getString("name")));
                }
            }
        }
    }

    /**
     * 变更导入的生效日期：须填写，已有的组织须启用，且不早于当前版本的生效日期
     *
     * @param orgbaseinfoBsedMap 启用的当前组织，按 boid
     */
    public void checkEffdt(ExtendedDataEntity[] rows, Map<Long, DynamicObject> orgbaseinfoBsedMap) {
        for (ExtendedDataEntity row : rows) {
            DynamicObject dataEntity = row.getDataEntity();
            Date bsed = dataEntity.getDate("bsed");
            long boid = dataEntity.getLong("boid");
            DynamicObject current = orgbaseinfoBsedMap.get(boid);
            String name = dataEntity.getString("name");
            // Only the first failing rule is reported. A row with boid 0 and a date passes. A
            // nonzero boid missing from the map counts as disabled. A date equal to the current
            // version's passes, because before is strict.
            if (bsed == null) {
                addError(row.getDataEntityIndex(), msg("“%s”：请填写生效日期。", "FastchgImportValidateHelper_9", name));
            } else if (current == null && boid != 0L) {
                addError(row.getDataEntityIndex(), msg("“%s”：行政组织已停用，不能变更。", "FastchgImportValidateHelper_10", name));
            } else if (current != null && bsed.before(current.getDate("bsed"))) {
                addError(row.getDataEntityIndex(), msg("“%1$s”：生效日期应晚于或等于当前版本的生效日期“%2$s”，请修改。",
                        "FastchgImportValidateHelper_11", name, format(current.getDate("bsed"))));
            }
        }
    }

    /**
     * @param entityName 基础资料实体
     * @param idPath     导入行上的基础资料 id
     * @param fields     查询字段
     * @return 导入行引用的基础资料
     */
    public DynamicObject[] getCompanyareasAndCityAndworkPlace(ExtendedDataEntity[] rows, String entityName, String idPath, String fields) {
        // Zero ids mean no reference and are dropped; if none are left, no query is made and an
        // empty array is returned.
        Set<Long> ids = Arrays.stream(rows).map(row -> row.getDataEntity().getLong(idPath)).filter(id -> id != 0L)
                .collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper(entityName).query(fields, new QFilter("id", "in", ids).toArray());
    }

    /**
     * 新增导入：编码不能已被组织使用，导入数据中也不重复
     */
    public void checkNewImportOrgNumber() {
        List<String> numbers = Arrays.stream(dataEntities).map(row -> row.getDataEntity().getString("number"))
                .filter(number -> !StringUtils.isEmpty(number)).collect(Collectors.toList());
        // Any existing organization record with the number counts, with no version or status
        // filter.
        Set<String> used = Arrays.stream(ADMIN_ORG.query("number", new QFilter("number", "in", numbers).toArray()))
                .map(dy -> dy.getString("number")).collect(Collectors.toSet());
        Set<String> seen = new HashSet<>();
        for (ExtendedDataEntity row : dataEntities) {
            String number = row.getDataEntity().getString("number");
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            // An existing number is reported before an in-batch repeat, and a repeat is flagged
            // from its second occurrence.
            if (used.contains(number)) {
                addError(row.getDataEntityIndex(), msg("行政组织编码“%s”已存在，请修改。", "FastchgImportValidateHelper_12", number));
            } else if (!seen.add(number)) {
                addError(row.getDataEntityIndex(), msg("导入数据中行政组织编码“%s”重复，请修改。", "FastchgImportValidateHelper_2", number));
            }
        }
    }

    /**
     * 基础资料须启用，且属于某业务单元（createorg）时只能在该业务单元使用；新增导入的变动场景须为新设类
     */
    public void checkBasedataInBU(DynamicObject dataEntity, int rowIndex, String operateKey) {
        // The business unit of the imported row, compared with each base data record's createorg.
        long buOrgId = dataEntity.getLong("org.id");
        BU_BASEDATA.forEach((field, entityName) -> {
            long id = dataEntity.getLong(field + ".id");
            if (id == 0L) {
                return;
            }
            // Makes one query per field and row.
            DynamicObject basedata = new HRBaseServiceHelper(entityName).queryOne("enable,createorg,orgchangetype", id);
            long createOrgId = basedata == null ? 0L : basedata.getLong("createorg.id");
            // Fails when the record is missing, when enable is 0, or when createorg is set and
            // differs from the row's unit; a createorg of 0 means the record can be used in any
            // unit. For example, createorg 300 passes for a row in unit 300 and fails for one in
            // unit 400.
            if (basedata == null || "0".equals(basedata.getString("enable")) || createOrgId != 0L && createOrgId != buOrgId) {
                addError(rowIndex, msg("%1$s“%2$s”在业务单元“%3$s”中不可用，请修改。", "FastchgImportValidateHelper_13",
                        FIELD_NAMES.get(field), dataEntity.getString(field + ".name"), dataEntity.getString("org.name")));
            } else if (OP_SAVE.equals(operateKey) && "changescene".equals(field)
                    && !OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(basedata.getLong("orgchangetype.id"))) {
                // Reached only for a new import's change scene that passed the availability test
                // but whose change type is not CHANGE_TYPE_ADD.
                addError(rowIndex, msg("变动场景“%s”不是新设类的变动场景，请修改。", "FastchgImportValidateHelper_14",
                        basedata.getString("name")));
            }
        });
    }

    /**
     * 文本不能超过最大长度，多语言文本按每种语言
     */
    public void checkTextOverLength(DynamicObject dataEntity, int rowIndex) {
        TEXT_MAX_LENGTH.forEach((field, maxLength) -> {
            // Each language value is measured on its own; a single over-long value, such as a
            // 101-character name in one language, reports the field once.
            boolean over = dataEntity.get(field) != null && dataEntity.getLocaleString(field).values().stream()
                    .anyMatch(text -> text != null && text.length() > maxLength);
            if (over) {
                addError(rowIndex, msg("%1$s超过最大长度%2$s，请修改。", "FastchgImportValidateHelper_15", FIELD_NAMES.get(field), maxLength));
            }
        });
    }

    /**
     * 行政组织类型须存在且启用
     */
    public void checkAdminorgtype(DynamicObject dataEntity, int rowIndex) {
        long typeId = dataEntity.getLong("adminorgtype.id");
        // An empty type is not checked here.
        if (typeId == 0L) {
            return;
        }
        DynamicObject type = new HRBaseServiceHelper("haos_adminorgtype").queryOne("enable", typeId);
        if (type == null || "0".equals(type.getString("enable"))) {
            addError(rowIndex, msg("行政组织类型“%s”不存在或已停用，请修改。", "FastchgImportValidateHelper_16",
                    dataEntity.getString("adminorgtype.name")));
        }
    }

    /**
     * 上级行政组织在成立日期须已生效且启用
     */
    public void checkOrgAndBsed(DynamicObject dataEntity, int rowIndex) {
        Date establishmentDate = dataEntity.getDate("establishmentdate");
        long parentBoid = dataEntity.getLong("parentorg.boid");
        // Needs both an establishment date and a parent; otherwise nothing is checked.
        if (establishmentDate == null || parentBoid == 0L) {
            return;
        }
        // The parent's version valid on the establishment date must exist and be enabled.
        DynamicObject parentVersion = OrgBatchValidateHelper.getVersionAt(parentBoid, establishmentDate);
        if (parentVersion == null || !"1".equals(parentVersion.getString("enable"))) {
            addError(rowIndex, msg("“%1$s”：上级行政组织“%2$s”在成立日期“%3$s”尚未生效或已停用，请修改。", "FastchgImportValidateHelper_17",
                    dataEntity.getString("name"), dataEntity.getString("parentorg.name"), format(establishmentDate)));
        }
    }

    /**
     * 国家/地区、城市、工作地须存在，城市须属于所填的国家/地区
     *
     * @param companyareaIds 国家/地区，按 id
     * @param cityMap        城市所属国家/地区，按城市 id
     * @param workplaceIds   工作地
     */
    public void checkCompanyarea(DynamicObject dataEntity, int rowIndex, Map<Long, DynamicObject> companyareaIds,
            Map<Long, Long> cityMap, List<Long> workplaceIds) {
        long areaId = dataEntity.getLong("companyarea.id");
        long cityId = dataEntity.getLong("city.id");
        long workplaceId = dataEntity.getLong("workplace.id");
        // Each id is checked only when filled.
        if (areaId != 0L && !companyareaIds.containsKey(areaId)) {
            addError(rowIndex, msg("所在国家/地区不存在，请修改。", "FastchgImportValidateHelper_18"));
        }
        // The country match is checked only for a city that exists and only when a country is also
        // filled; Objects.equals compares the boxed country id with areaId.
        if (cityId != 0L && !cityMap.containsKey(cityId)) {
            addError(rowIndex, msg("城市不存在，请修改。", "FastchgImportValidateHelper_19"));
        } else if (cityId != 0L && areaId != 0L && !Objects.equals(cityMap.get(cityId), areaId)) {
            addError(rowIndex, msg("城市“%1$s”不属于所在国家/地区“%2$s”，请修改。", "FastchgImportValidateHelper_20",
                    dataEntity.getString("city.name"), dataEntity.getString("companyarea.name")));
        }
        if (workplaceId != 0L && !workplaceIds.contains(workplaceId)) {
            addError(rowIndex, msg("工作地不存在，请修改。", "FastchgImportValidateHelper_21"));
        }
    }

    private static String format(Date date) {
        // Formats as zero-padded year-month-day, using a new SimpleDateFormat on each call and the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
