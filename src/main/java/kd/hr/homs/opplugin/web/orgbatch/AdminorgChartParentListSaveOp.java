/*
 * Saves the rows edited on the subordinate administrative organization list page back into the
 * batch change bill, then stages the newly added organizations as temporary administrative
 * organizations. onAddValidators attaches a save validator built from a JSON check model passed in
 * the operation variables. beginOperationTransaction copies the page values onto the bill's stored
 * rows whose change type is add and updates them. endOperationTransaction reloads the added rows
 * for the page's organizations and hands them to saveAddToMaster, which turns them into
 * administrative organization objects through infoCopyBoid and saves them temporarily.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * hr-homs-opplugin
 * 下级行政组织/下级行政组织列表保存插件
 */
public class AdminorgChartParentListSaveOp extends HRCoreBaseBillOp {


    /**
     * 子管理处理页面添加校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The caller must pass both the entry key and the serialized check model as option
        // variables; the model is rebuilt from JSON on each call, so setting its change type and
        // check type here affects only this validator.
        Map<String, String> variables = this.getOption().getVariables();
        String entryKey = variables.get("entryKey");
        OrgBatchCheckCacheModel cacheModel = SerializationUtils.fromJsonString(variables.get("cacheModel"), OrgBatchCheckCacheModel.class);
        cacheModel.setChangeType(EntryEntityEnum.parentEntry.getChangeType());
        cacheModel.setCheckType("billChartParent");
        e.addValidator(new AdminorgChartSaveValidator(entryKey, cacheModel));
    }


    /**
     * Runs inside the transaction, so the stored rows are updated together with the save; each
     * entity needs at least one entry row, since its bill id is read from the first row.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject parentChartDy : dataEntities) {
            // 子管理处理页单据id
            DynamicObjectCollection dynamicObjects = parentChartDy.getDynamicObjectCollection("entryentity");
            Long billId = dynamicObjects.get(0).getLong("billid");

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            QFilter qFilter = new QFilter("billid", "=", billId);
            qFilter.and(new QFilter("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_ADD));
            // The queried objects carry only these columns, so any field copied in the loop below
            // must also be listed here.
            String queryCol = "id,adminorg,number,name,parentorg,simplename,adminorgtype,establishmentdate,corporateorg,tobedisableflag,changescene,changereason,changedescription,adminorglayer,adminorgfunction,companyarea,city,workplace,index,safelevel,safetype";
            DynamicObject[] oldDys = serviceHelper.query(queryCol, qFilter.toArray());

            // The page rows are indexed by id in the map below; a duplicate id makes
            // Collectors.toMap throw an IllegalStateException.
            DynamicObjectCollection entityCollection = new DynamicObjectCollection();
            // 下级行政组织/下级行政组织列表
            Map<Long, DynamicObject> map = dynamicObjects.stream()
                    .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
            // Only stored added rows that also appear on the page are changed; stored rows missing
            // from the page keep their values, and page rows with no stored added row are ignored.
            for (DynamicObject oldDy : oldDys) {
                if (map.containsKey(oldDy.getLong("id"))) {
                    // 获取到上面界面传回的最新的数据
                    DynamicObject newDy = map.get(oldDy.getLong("id"));
                    // oldDy是实体中的数据，在下方保存，newDy值是页面传回的数据。
                    oldDy.set("adminorg", newDy.get("adminorg"));
                    // Page values overwrite the stored values field by field, nulls included, so a
                    // field cleared on the page is cleared in the store as well.
                    oldDy.set("number", newDy.get("number"));
                    oldDy.set("name", newDy.get("name"));
                    oldDy.set("parentorg", newDy.get("parentorg"));
                    oldDy.set("simplename", newDy.get("simplename"));
                    oldDy.set("adminorgtype", newDy.get("adminorgtype"));
                    oldDy.set("establishmentdate", newDy.get("establishmentdate"));
                    oldDy.set("corporateorg", newDy.get("corporateorg"));
                    oldDy.set("tobedisableflag", newDy.get("tobedisableflag"));
                    oldDy.set("changescene", newDy.get("changescene"));
                    oldDy.set("changereason", newDy.get("changereason"));
                    oldDy.set("changedescription", newDy.get("changedescription"));
                    oldDy.set("adminorglayer", newDy.get("adminorglayer"));
                    oldDy.set("adminorgfunction", newDy.get("adminorgfunction"));
                    oldDy.set("companyarea", newDy.get("companyarea"));
                    oldDy.set("city", newDy.get("city"));
                    oldDy.set("workplace", newDy.get("workplace"));
                    oldDy.set("index", newDy.get("index"));
                    oldDy.set("safelevel", newDy.get("safelevel"));
                    oldDy.set("safetype", newDy.get("safetype"));
                    entityCollection.add(oldDy);
                }
            }
            // The update runs only when at least one row matched, and the collection is first
            // turned into the array form that update takes.
            if (entityCollection.size() > 0) {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
                DynamicObject[] dyArr = new DynamicObject[entityCollection.size()];
                for (int i = 0; i < entityCollection.size(); i++) {
                    dyArr[i] = entityCollection.get(i);
                }
                hrBaseServiceHelper.update(dyArr);
            }
        }
    }


    /**
     * 新增数据暂存到行政组织
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the transaction, once beginOperationTransaction has written the page values,
        // so the rows loaded for staging carry the latest data.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject parentChartDy : dataEntities) {
            // 子管理处理页单据id
            DynamicObjectCollection dynamicObjects = parentChartDy.getDynamicObjectCollection("entryentity");
            Long billId = dynamicObjects.get(0).getLong("billid");

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            QFilter qFilter = new QFilter("billid", "=", billId);
            qFilter.and(new QFilter("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_ADD));

            List<Long> orgIds = new ArrayList<>();
            // Only entry rows whose change type id equals the add constant contribute organization
            // ids; the filter is then narrowed to those organizations among the bill's stored
            // added rows.
            dynamicObjects.stream().filter(entryDy -> entryDy.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_ADD)
                    .forEach(entryDy -> {
                        // 组织id
                        orgIds.add(entryDy.getLong("adminorg.id"));
                    });
            // With no added rows, this entity stages nothing and the next one is taken.
            if (CollectionUtils.isEmpty(orgIds)) {
                continue;
            }
            qFilter.and(new QFilter("adminorg", "in", orgIds));
            // The entity's effective date is shared by every row it stages; when it is empty, the
            // current time is used.
            Date bsed = parentChartDy.getDate("bsed");
            if (bsed == null) {
                bsed = new Date();
            }
            saveAddToMaster(qFilter.toArray(), bsed);
        }
    }


    /**
     * 新增的数据保存
     */
    private void saveAddToMaster(QFilter[] filters, Date bsed) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        DynamicObject[] dynAddArr = hrBaseServiceHelper.loadDynamicObjectArray(filters);
        int addCount = dynAddArr.length;
        // The master array has one slot per loaded row, and infoCopyBoid fills it in the same
        // order.
        DynamicObject[] dynMasterArr = new DynamicObject[addCount];

        List<Long> orgIdList = new ArrayList<>(addCount);
        //明细信息拷贝到主表实体对象;
        infoCopyBoid(dynAddArr, orgIdList, dynMasterArr, bsed);

        // All converted objects are saved in one call as temporary administrative organizations.
        AdminOrgOpService.getInstance().saveTemporary(dynMasterArr, 0L);
    }


    /**
     * dynAddArr 数据拷贝到 dynMasterArr 中
     */
    public void infoCopyBoid(DynamicObject[] dynAddArr, List<Long> orgIdList, DynamicObject[] dynMasterArr, Date bsed) {
        // 行政组织实体
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // Maps each organization id to its parent's boid so that all parents can be fetched in one
        // lookup after the loop; the map is sized at twice the row count.
        Map<Long, Long> parentIdMap = new HashMap<>((dynAddArr.length) * 2);
        for (int i = 0; i < dynAddArr.length; i++) {
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            DynamicObject dyn = dynAddArr[i];
            //存一个相同的生效日期
            dyn.set("bsed", bsed);
            // The copy runs after bsed is set, so the date reaches the new object, while later
            // changes to dyn no longer affect that object.
            HRDynamicObjectUtils.copy(dyn, emptyDynamicObject);
            long orgId = dyn.getLong("orgid");
            // An orgid of 0 counts as unset, and the id falls back to the boid of the linked
            // administrative organization; for example, orgid 0 with adminorg.boid 1001 gives an
            // id and boid of 1001.
            if (orgId == 0) {
                orgId = dyn.getLong("adminorg.boid");
            }
            orgIdList.add(orgId);
            // id and boid are both set to the organization id after the copy, replacing the copied
            // values, so the parent lookup below can find each object by id.
            emptyDynamicObject.set("id", orgId);
            emptyDynamicObject.set("boid", orgId);
            dynMasterArr[i] = emptyDynamicObject;
            dyn.set("adminorg", orgId);
            // If two rows resolve to the same organization id, the later row's parent overwrites
            // the earlier one.
            parentIdMap.put(orgId, dyn.getLong("parentorg.boid"));
        }
        // 上级行政组织
        Map<Long, DynamicObject> parents = AdminOrgHisServiceHelper.getEntityInfoByOrgId(Lists.newArrayList(parentIdMap.values()), AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), "boid");
        for (DynamicObject dyn : dynMasterArr) {
            long id = dyn.getLong("id");
            Long parentId = parentIdMap.get(id);
            if (parents.containsKey(parentId)) {
                dyn.set("parentorg", parents.get(parentId));
            }
        }
    }
}
