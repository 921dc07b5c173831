/*
 * Checks that base data referenced on rows may be used by one business unit. A builder gathers the
 * rows, the unit id and name, and per-property maps of entity type, description and resource id.
 * check walks every row and every property in the entity-type map, loads the referenced record,
 * and adds a message when that record is missing, disabled or created by another unit. Messages
 * collect in one list read through getResult, so calling check twice on the same object adds them
 * again.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 基础资料与业务单元校验：行上填写的基础资料须存在、未禁用，且由该业务单元创建（未记创建组织的不限）
 */
public class BaseDataWithBusinessUnitCheck {

    private final BaseDataWithBusinessUnitCheckBuilder builder;

    private final List<CalibratorBean> result = new ArrayList<>();

    private BaseDataWithBusinessUnitCheck(BaseDataWithBusinessUnitCheckBuilder builder) {
        this.builder = builder;
    }

    /**
     * 每个属性的同一个值只提示一次
     */
    public BaseDataWithBusinessUnitCheck check() {
        // Keys take the form property:id, so each value is checked once per property across all
        // rows, but the same id under two properties is checked twice.
        Set<String> checked = new LinkedHashSet<>();
        for (DynamicObject row : builder.rows) {
            builder.metaPropToEntityType.forEach((prop, entityType) -> {
                long id = row.getLong(prop + ".id");
                // Rows with no value for the property (id 0) are skipped.
                if (id == 0L || !checked.add(prop + ":" + id)) {
                    return;
                }
                // Runs one load per distinct property and id, from the entity type mapped to that
                // property.
                DynamicObject baseData = new HRBaseServiceHelper(entityType).loadDynamicObject(new QFilter("id", "=", id));
                long createOrg = baseData == null ? 0L : baseData.getLong("createorg.id");
                // A record with no creating org (id 0) passes the ownership test. Example: orgId
                // 100 with createorg 200 fails, while createorg 0 passes. Enable "0" also fails.
                if (baseData == null || "0".equals(baseData.getString("enable")) || createOrg != 0L && createOrg != builder.orgId) {
                    // The property's description is localized under systemType, using the
                    // description and resource-id maps keyed by the same property.
                    String description = ResManager.loadKDString(builder.metaPropToDescription.get(prop),
                            builder.metaPropToResourceId.get(prop), builder.systemType);
                    result.add(new CalibratorBean("业务单元“%1$s”中不可使用%2$s“%3$s”：不存在、已禁用或不属于该业务单元，请修改。",
                            "BaseDataWithBusinessUnitCheck_0", builder.orgName, description,
                            baseData == null ? String.valueOf(id) : baseData.getString("name")));
                }
            });
        }
        return this;
    }

    public List<CalibratorBean> getResult() {
        return result;
    }

    public static class BaseDataWithBusinessUnitCheckBuilder {

        private String orgName;

        private long orgId;

        private String systemType;

        private final List<DynamicObject> rows = new ArrayList<>();

        /**
         * The maps default to empty, so without an entity-type map check inspects nothing.
         */
        private Map<String, String> metaPropToDescription = Collections.emptyMap();

        private Map<String, String> metaPropToEntityType = Collections.emptyMap();

        private Map<String, String> metaPropToResourceId = Collections.emptyMap();

        public BaseDataWithBusinessUnitCheckBuilder orgName(String orgName) {
            this.orgName = orgName;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder orgId(long orgId) {
            this.orgId = orgId;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder systemType(String systemType) {
            this.systemType = systemType;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder addAllCheckDynamicObject(DynamicObjectCollection rows) {
            // Rows are appended, so repeated calls accumulate rows; a null collection throws
            // NullPointerException.
            this.rows.addAll(rows);
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToDescription(Map<String, String> metaPropToDescription) {
            this.metaPropToDescription = metaPropToDescription;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToEntityType(Map<String, String> metaPropToEntityType) {
            this.metaPropToEntityType = metaPropToEntityType;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToResourceId(Map<String, String> metaPropToResourceId) {
            this.metaPropToResourceId = metaPropToResourceId;
            return this;
        }

        public BaseDataWithBusinessUnitCheck build() {
            return new BaseDataWithBusinessUnitCheck(this);
        }
    }
}
