/*
 * Carries the data that one organization change bill validation works on. The bill, its effective
 * date and the disabled organization ids are given at construction. The other lists and maps start
 * empty and are filled by callers through the references the getters return. Each getter hands out
 * the live collection, so additions made by one check are seen by later ones. Only the effective
 * relation array can be replaced as a whole.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织变更单校验数据：本单各类变更数据、已生效的协作关系、在途单据的变更数据
 */
public class OrgValidateParametersBean {

    /**
     * 单据
     */
    private final DynamicObject entity;

    private final Date effectdate;

    /**
     * 本单停用的组织 boid
     */
    private final List<Long> entryentityDisable;

    /**
     * 本单全部变更数据
     */
    private final List<DynamicObject> allEntity = new ArrayList<>();

    /**
     * Change rows of this bill split by kind; like allEntity, these lists start empty and are
     * filled through their getters.
     */
    private final List<DynamicObject> entryentityAdd = new ArrayList<>();

    private final List<DynamicObject> entryentityParent = new ArrayList<>();

    private final List<DynamicObject> entryentityInfo = new ArrayList<>();

    /**
     * 已生效的协作关系
     */
    private DynamicObject[] effctiveData = new DynamicObject[0];

    /**
     * 在途单据的变更数据，及其中停用组织的
     */
    private final List<DynamicObject> inProgressData = new ArrayList<>();

    private final List<DynamicObject> inProgressDeleteData = new ArrayList<>();

    /**
     * 在途变更的组织 boid：单据编号、生效日期
     */
    private final Map<Long, String> orgBoidToBillNo = new HashMap<>();

    private final Map<Long, Date> effdtMap = new HashMap<>();

    /**
     * The disabled-id list is stored as passed, not copied, so later changes the caller makes to
     * it show through getEntryentityDisable.
     */
    public OrgValidateParametersBean(DynamicObject entity, Date effectdate, List<Long> entryentityDisable) {
        this.entity = entity;
        this.effectdate = effectdate;
        this.entryentityDisable = entryentityDisable;
    }

    public DynamicObject getEntity() {
        return entity;
    }

    public Date getEffectdate() {
        return effectdate;
    }

    public List<Long> getEntryentityDisable() {
        return entryentityDisable;
    }

    /**
     * Returns the internal list, so callers add rows to it directly.
     */
    public List<DynamicObject> getAllEntity() {
        return allEntity;
    }

    public List<DynamicObject> getEntryentityAdd() {
        return entryentityAdd;
    }

    public List<DynamicObject> getEntryentityParent() {
        return entryentityParent;
    }

    public List<DynamicObject> getEntryentityInfo() {
        return entryentityInfo;
    }

    public DynamicObject[] getEffctiveData() {
        return effctiveData;
    }

    /**
     * The field starts as an empty array rather than null, so it can be read before it is set;
     * passing null here replaces that array.
     */
    public void setEffctiveData(DynamicObject[] effctiveData) {
        this.effctiveData = effctiveData;
    }

    public List<DynamicObject> getInProgressData() {
        return inProgressData;
    }

    public List<DynamicObject> getInProgressDeleteData() {
        return inProgressDeleteData;
    }

    public Map<Long, String> getOrgBoidToBillNo() {
        return orgBoidToBillNo;
    }

    public Map<Long, Date> getEffdtMap() {
        return effdtMap;
    }
}
