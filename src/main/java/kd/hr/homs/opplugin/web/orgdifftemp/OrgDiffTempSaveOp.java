/*
 * Saves organization-difference temp records and keeps the related organization-structure
 * difference rows in step. Before the loop it reads each record's parent org as currently stored,
 * which gives the value from before this save. It then fills the company area from the city's
 * country for each entity, marks the entity changed, and pairs the old and new parent ids into
 * OrgTempBean items. The helper turns these items into structure rows, and they are updated only
 * when some come back.
 */
package kd.hr.homs.opplugin.web.orgdifftemp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.orgdifftemp.SynPlatform2HrHelper;
import kd.hr.homs.business.service.orgdifftemp.bean.OrgTempBean;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;
import kd.hr.homs.opplugin.web.orgdifftemp.validate.OrgDiffTempSaveValidator;

/**
 * @Description 组织差异临时数据保存操作，保存时更新组织结构差异表。
 */
public class OrgDiffTempSaveOp extends HRCoreBaseBillOp implements OrgDiffTempConstants {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgDiffTempSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(
            Arrays.asList("status", "enable", "parent", "ischange", "org",
                "adminorgtype", "corporateorg", "adminorglayer", "adminorgfunction", "companytype",
                "departmenttype", "safelevel", "safetype", "workplace"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<OrgTempBean> orgTempList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // Queried before any entity is touched, so the map holds the stored parents and not the
        // values being saved.
        Map<Long, Long> id4OldParentIdMap = getId4OldParentIdMap(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            setCompanyArea(dataEntity);
            // Every saved record is flagged "1", whether or not any of its fields actually differ.
            dataEntity.set("ischange", "1");
            assembleOrgTempList(orgTempList, id4OldParentIdMap, dataEntity);
        }
        // 更新组织结构差异表
        DynamicObject[] structArrays = SynPlatform2HrHelper.getChangedStructs(orgTempList);
        // Skips the update call when the helper returns null or an empty array.
        if (structArrays != null && structArrays.length > 0) {
            SaveServiceHelper.update(structArrays);
        }
    }

    /** 组装“组织结构差异表”结构 */
    private void assembleOrgTempList(List<OrgTempBean> orgTempList,
        Map<Long, Long> id4OldParentIdMap, DynamicObject dataEntity) {
        long id = dataEntity.getLong("id");
        // Null when no stored row has this id, so the bean then carries a null old parent.
        Long oldParentOrgId = id4OldParentIdMap.get(id);
        // The current parent comes from the entity being saved; with the stored value it lets the
        // helper detect a parent move, for example from 7 to 9.
        long curParentOrgId = dataEntity.getLong("parentorg.id");
        OrgTempBean orgTempBean = new OrgTempBean(id, oldParentOrgId, curParentOrgId);
        orgTempList.add(orgTempBean);
    }

    /** 先找出对应“组织差异临时表”中的原有上级组织，后面需要往“组织结构差异表”中赋值。 */
    private Map<Long, Long> getId4OldParentIdMap(DynamicObject[] dataEntities) {
        Set<Long> idSet =
            Arrays.stream(dataEntities).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper orgDiffTempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
        QFilter idFilter = new QFilter("id", "in", idSet);
        // Only the id and parentorg columns are loaded, which is all the map needs.
        DynamicObject[] orgDiffTempDyns = orgDiffTempHelper.query("id, parentorg", new QFilter[] {idFilter});
        // Each stored row becomes one entry mapping its id to its parent id; the ids are unique,
        // so the toMap call sees no duplicate keys.
        return Arrays.stream(orgDiffTempDyns)
            .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("parentorg.id")));
    }

    /** 根据城市回填区域 */
    private void setCompanyArea(DynamicObject dataEntity) {
        DynamicObject cityDyn = dataEntity.getDynamicObject("city");
        // With no city, companyarea keeps whatever value it already had.
        if (Objects.nonNull(cityDyn)) {
            long countryId = cityDyn.getLong("country.id");
            // The country id of the city is written as the company area, for example city X in
            // country 86 gives companyarea 86.
            dataEntity.set("companyarea", countryId);
        }
    }
}
