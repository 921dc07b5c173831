/*
 * Turns position bills into position records and persists both sides. Bills are converted through
 * PositionServiceHelper, their "entryentity" rows become a reporting-relation map keyed by bill
 * number, and an IPositionServiceApplication implementation saves or changes the positions. After
 * a save, each bill receives its work role and the id of its non-current history version, then the
 * bills are stored in the "homs_positionbill" entity. Changes are split by effective date, and
 * each group goes to its own service implementation.
 */
package kd.hr.homs.opplugin.web.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.impl.position.PositionImptServiceApplication;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.position.PreviousPositionServiceApplication;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * hr-homs
 *
 * @Description 岗位业务单据服务应用接口
 */
public class PositionBillServiceApplication {

    /**
     * Returns null for a null or empty array, otherwise the "hisVersions" list from the save
     * result.
     */
    public List<DynamicObject> batchSavePositionBill(DynamicObject[] positionBills) {
        if (ArrayUtils.isEmpty(positionBills)) {
            return null;
        }
        //获取岗位类的数据
        List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPosition(positionBills, 1010L);
        //构造汇报关系参数
        Map<String, DynamicObjectCollection> reportRelationEntryEntity = reportRelationEntryEntity(positionBills);
        //岗位，历史版本，岗位汇报关系
        Map<String, Object> result = doSavePositions(new PositionServiceApplicationImpl(), positions, reportRelationEntryEntity);
        //设置岗位单据的工作角色、历史版本
        handlePositionBill(positionBills, buildBoIdAndHisVersionIdMap((List<DynamicObject>) result.get("hisVersions")), (Map<Long, DynamicObject>) result.get("workRoleMap"));
        //保存数据
        savePositionBill(positionBills);
        //返回数据信息
        return (List<DynamicObject>) result.get("hisVersions");
    }

    /**
     * Import variant of the save: empty input gives an empty map rather than null, and the caller
     * supplies the history versions, which both feed PositionImptServiceApplication and build the
     * "hisnewversion" map in place of the save result.
     */
    public Map<Long, DynamicObject> batchSaveImportPosition(DynamicObject[] positionBills, DynamicObject[] hisVersion) {
        if (ArrayUtils.isEmpty(positionBills))
            return Maps.newHashMapWithExpectedSize(1);
        //获取岗位类的数据
        List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPosition(positionBills, 1010L);
        //构造汇报关系参数
        Map<String, DynamicObjectCollection> reportRelationEntryEntity = reportRelationEntryEntity(positionBills);
        Map<String, Object> result = doSavePositions(new PositionImptServiceApplication(hisVersion), positions, reportRelationEntryEntity);
        Map<Long, DynamicObject> workRoleMap = (Map<Long, DynamicObject>) result.get("workRoleMap");
        handlePositionBill(positionBills, buildBoIdAndHisVersionIdMap(Arrays.asList(hisVersion)), workRoleMap);
        //保存数据
        savePositionBill(positionBills);
        // Returns the same work-role map that handlePositionBill read by bill id.
        return workRoleMap;
    }

    /**
     * Null or empty input returns at once; otherwise the versions are modified as imported
     * positions, converted back to bills and saved.
     */
    public void batchModifyImptPosition(List<DynamicObject> hisVersion) {
        if (CollectionUtils.isEmpty(hisVersion))
            return;
        PositionImptServiceApplication positionImptServiceApplication = new PositionImptServiceApplication(hisVersion.toArray(new DynamicObject[]{}));
        positionImptServiceApplication.modifyPosition(hisVersion);
        List<DynamicObject> newPositionBills = PositionServiceHelper.transferPositionToPositionBill(hisVersion);
        savePositionBill(newPositionBills.toArray(new DynamicObject[]{}));
    }

    /**
     * Returns null for empty input; otherwise the changed positions, in changePosition's order,
     * after their converted bills are saved.
     */
    public List<DynamicObject> batchChangePosition(DynamicObject[] positionBills) {
        if (ArrayUtils.isEmpty(positionBills)) {
            return null;
        }
        List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPositionForModify(positionBills);
        //调整岗位
        List<DynamicObject> newDynamicObjects = changePosition(positions);
        //结果保存
        List<DynamicObject> newPositionBills = PositionServiceHelper.transferPositionToPositionBill(newDynamicObjects);
        savePositionBill(newPositionBills.toArray(new DynamicObject[]{}));
        return newDynamicObjects;
    }

    /**
     * Positions whose "bsed" is before the current date go to PreviousPositionServiceApplication,
     * the rest to PositionServiceApplicationImpl, each group in one call. Results list the earlier
     * group first, so order can differ from input: [P1 starting tomorrow, P2 starting last month]
     * comes back as [P2', P1'].
     */
    private List<DynamicObject> changePosition(List<DynamicObject> positions) {
        List<DynamicObject> previousPositions = new ArrayList<>(16);
        List<DynamicObject> currentPositions = new ArrayList<>(16);
        resolvePositionGroup(positions, previousPositions, currentPositions);
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(previousPositions)) {
            DynamicObject[] previousResult = doChangePosition(new PreviousPositionServiceApplication(), previousPositions);
            result.addAll(Arrays.asList(previousResult));
        }
        if (!CollectionUtils.isEmpty(currentPositions)) {
            DynamicObject[] currentResult = doChangePosition(new PositionServiceApplicationImpl(), currentPositions);
            result.addAll(Arrays.asList(currentResult));
        }
        return result;
    }

    /**
     * Stamps every position with change type 1030 before the relation save; saveEvent is true from
     * the change operation and false from relationImport.
     */
    public void batchChangePositionRelation(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelationEntryEntity,
                                            boolean saveEvent) {
        IPositionServiceApplication serviceApplication = new PositionServiceApplicationImpl();
        for (DynamicObject position : positions) {
            position.set("changetype", 1030l);
        }
        //保存汇报关系
        serviceApplication.changePositionRelation(positions, reportRelationEntryEntity, saveEvent);
    }

    private Map<String, Object> doSavePositions(IPositionServiceApplication positionServiceApplication, List<DynamicObject> positions,
                                                Map<String, DynamicObjectCollection> reportRelationEntryEntity) {
        return positionServiceApplication.savePosition(positions, reportRelationEntryEntity);
    }

    private DynamicObject[] doChangePosition(IPositionServiceApplication positionServiceApplication, List<DynamicObject> positions) {
        return positionServiceApplication.changePosition(positions, true);
    }

    /**
     * Keyed by the bill's "number". Bills with a null or empty "entryentity" get no key, and a
     * repeated number keeps the later bill's rows; e.g. bill A with two rows and bill B with none
     * give {A: two rows}.
     */
    public Map<String, DynamicObjectCollection> reportRelationEntryEntity(DynamicObject[] positionBills) {
        Map<String, DynamicObjectCollection> reportRelationEntryEntity = Maps.newHashMapWithExpectedSize(positionBills.length);
        Arrays.stream(positionBills).forEach(positionBill -> {
            DynamicObjectCollection entryEntity = positionBill.getDynamicObjectCollection("entryentity");
            if (entryEntity != null && entryEntity.size() > 0) {
                reportRelationEntryEntity.put(positionBill.getString("number"), entryEntity);
            }
        });
        return reportRelationEntryEntity;
    }

    /**
     * Looks up each bill's own "id" in both maps; a bill with no entry gets null in that field, so
     * the history map's boid keys have to equal bill ids.
     */
    private void handlePositionBill(DynamicObject[] positionBills, Map<Long, Long> hisVersionResponse, Map<Long, DynamicObject> workRoleMap) {
        Arrays.stream(positionBills).forEach(positionBill -> {
            positionBill.set("workrole", workRoleMap.get(positionBill.getLong("id")));
            positionBill.set("hisnewversion", hisVersionResponse.get(positionBill.getLong("id")));
        });
    }

    /**
     * Keeps non-current versions only, and a repeated boid keeps the last one: (boid 100, id 501,
     * not current) and (boid 100, id 502, current) give {100: 501}.
     */
    private Map<Long, Long> buildBoIdAndHisVersionIdMap(List<DynamicObject> hisVersions) {
        Map<Long, Long> boIdAndHisVersionIdMap = Maps.newHashMapWithExpectedSize(hisVersions.size());
        for (DynamicObject hisVersion : hisVersions) {
            if (!hisVersion.getBoolean("iscurrentversion")) {
                boIdAndHisVersionIdMap.put(hisVersion.getLong("boid"), hisVersion.getLong("id"));
            }
        }
        return boIdAndHisVersionIdMap;
    }

    private void savePositionBill(DynamicObject[] positionBills) {
        // The save, import and change methods all end here; the relation methods do not.
        HRBaseServiceHelper positionBillServiceHelper = new HRBaseServiceHelper("homs_positionbill");
        positionBillServiceHelper.save(positionBills);
    }

    private void resolvePositionGroup(List<DynamicObject> positions, List<DynamicObject> previousPositions,
                                      List<DynamicObject> currentPositions) {
        Date currentDate = PositionUtils.getCurrentDate();
        for (DynamicObject position : positions) {
            // Date.after is strict, so a position starting exactly at the current date falls into
            // the current group.
            if (currentDate.after(position.getDate("bsed"))) {
                previousPositions.add(position);
            } else {
                currentPositions.add(position);
            }
        }
    }

    /**
     * Builds the relation map from the positions' own "entryentity" rows and applies it with
     * saveEvent false, so it does not go through a bill save.
     */
    public void relationImport(DynamicObject[] positions) {
        for (DynamicObject pos : positions) {
            pos.set("bsed", pos.getDate("bsed"));
        }
        //构造汇报关系参数
        Map<String, DynamicObjectCollection> reportRelationEntryEntityMap = reportRelationEntryEntity(positions);
        batchChangePositionRelation(Arrays.asList(positions), reportRelationEntryEntityMap, false);
    }
}
