/*
 * Turns each imported split row into change-entry records and saves them inside the operation
 * transaction. Each row yields one entry for the org being split and one entry for each resulting
 * org. Every entry carries the split change type, the row's scene, reason and description, the
 * bill id and the import batch. Existing entity data is looked up by org id, and the row's own org
 * object is used when there is no match. Entry ids are generated up front in one call. The row ids
 * are stored for onReturnOperation, so the transaction step must run before it.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminorgBatchImportSplitSaveOp extends HRCoreBaseBillOp {

    /**
     * Set at the end of beginOperationTransaction and used by onReturnOperation to report the rows
     * as succeeded.
     */
    private List<Long> rowIds;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

       //获取需查询用到的行政组织id列表,生成变更数据的分录行id
        int dataEntitiesLength = dataEntities.length;
        // One id for the split org plus one for each resulting org. For example, rows with 2 and 3
        // resulting orgs need (2+1)+(3+1)=7 ids. This must equal the number of entries built
        // below, since each entry takes the next id.
        int entryNumber = 0;
        List<Long> orgIdList = new ArrayList<>(dataEntitiesLength);
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection afterSplitOrgS = dynamicObject.getDynamicObjectCollection("aftersplit_org");
            DynamicObject beforeSplitOrg = dynamicObject.getDynamicObject("beforesplit_org");
            afterSplitOrgS.stream().forEach(afterSplitOrgItem -> orgIdList.add(afterSplitOrgItem.getLong("id")));
            orgIdList.add(beforeSplitOrg.getLong("id"));
            entryNumber += afterSplitOrgS.size() + 1;
        }

        //变更区间内最新版本的行政组织实体数据
        Long billId = dataEntities[0].getLong("billid");
        // Bill, business-unit org and import batch come from the first entity only, so at least
        // one entity is required and all rows share these values.
        Long buOrgId = dataEntities[0].getLong("org");
        Long importbatchId = dataEntities[0].getLong("importbatch");
        // The returned map is keyed by org id and covers both the split orgs and the resulting
        // orgs.
        Map<Long, DynamicObject> orgChgEntityMap = AdminOrgBatchChgHelper.getEntityByOrgIds(orgIdList, billId, buOrgId);
        DynamicObjectCollection orgChgEntityCollection = new DynamicObjectCollection();
        // entryIndex hands these ids out in build order: for each row, the split org entry first,
        // then its resulting orgs.
        long[] entryIdArr = ORM.create().genLongIds("homs_batchorgentity", entryNumber);
        int entryIndex = 0;

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dynamicObject = dataEntities[i];
            DynamicObjectCollection afterSplitOrgS = dynamicObject.getDynamicObjectCollection("aftersplit_org");
            //被拆分的组织
            DynamicObject beforeSplitOrg = dynamicObject.getDynamicObject("beforesplit_org");
            // If the lookup has no data for the org being split, a new entry is built from the
            // row's org and its adminorg is set explicitly.
            DynamicObject orgChgEntity = orgChgEntityMap.get(beforeSplitOrg.getLong("id"));
            if (orgChgEntity == null) {
                orgChgEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
                HRDynamicObjectUtils.copy(beforeSplitOrg, orgChgEntity);
                orgChgEntity.set("adminorg", beforeSplitOrg.getLong("id"));
            }

            //拆分前的组织
            DynamicObject beforeSplitOrgEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
            HRDynamicObjectUtils.copy(orgChgEntity, beforeSplitOrgEntity);
            // The copy receives a newly generated id, so the looked-up entity's own id is not
            // reused.
            beforeSplitOrgEntity.set("id", entryIdArr[entryIndex]);
            entryIndex++;
            beforeSplitOrgEntity.set("billid", billId);
            // The split org's own adminorg becomes its beforesplitorgid. The resulting entries
            // below point back to this same value.
            beforeSplitOrgEntity.set("beforesplitorgid", beforeSplitOrgEntity.get("adminorg"));
            beforeSplitOrgEntity.set("changetype",  OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
            beforeSplitOrgEntity.set("changescene", dynamicObject.get("changescene"));
            beforeSplitOrgEntity.set("changereason", dynamicObject.get("changereason"));
            beforeSplitOrgEntity.set("changedescription", dynamicObject.get("changedescription"));
            beforeSplitOrgEntity.set("importbatch", importbatchId);
            beforeSplitOrgEntity.set("mergesplitstatus", "2");//拆分前组织的分录行
            orgChgEntityCollection.add(beforeSplitOrgEntity);

            //拆分后的组织
            for (DynamicObject afterSplitOrg : afterSplitOrgS) {
                Long afterOrgId = afterSplitOrg.getLong("id");
                // A looked-up resulting org entity is copied, so an org named by two rows gives an
                // entry for each.
                DynamicObject orgChgAfterEntity = orgChgEntityMap.get(afterOrgId);
                DynamicObject afterSplitOrgEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
                // Both branches fill a new object. The fallback branch also sets adminorg, which
                // the lookup result already carries.
                if (orgChgAfterEntity == null) {
                    HRDynamicObjectUtils.copy(afterSplitOrg, afterSplitOrgEntity);
                    afterSplitOrgEntity.set("adminorg", afterSplitOrg.getLong("id"));
                } else {
                    HRDynamicObjectUtils.copy(orgChgAfterEntity, afterSplitOrgEntity);
                }

                afterSplitOrgEntity.set("id", entryIdArr[entryIndex]);
                entryIndex++;
                afterSplitOrgEntity.set("billid", billId);
                afterSplitOrgEntity.set("beforesplitorgid", beforeSplitOrgEntity.get("adminorg"));
                // Each resulting entry records the split org as its source and its own adminorg as
                // the split-to org. This links all entries of one row together.
                afterSplitOrgEntity.set("aftersplitorgid", afterSplitOrgEntity.get("adminorg"));
                afterSplitOrgEntity.set("changetype",  OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
                afterSplitOrgEntity.set("changescene", dynamicObject.get("changescene"));
                afterSplitOrgEntity.set("changereason", dynamicObject.get("changereason"));
                afterSplitOrgEntity.set("changedescription", dynamicObject.get("changedescription"));
                afterSplitOrgEntity.set("importbatch", importbatchId);
                afterSplitOrgEntity.set("mergesplitstatus", "2");// 拆分后组织的分录行

                orgChgEntityCollection.add(afterSplitOrgEntity);
            }
        }

        // 保存行政组织变更分录
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // Every entry for every row is saved together in one call inside the operation
        // transaction.
        hrBaseServiceHelper.save(orgChgEntityCollection);

        rowIds = new ArrayList<>(dataEntities.length);
        Arrays.asList(dataEntities).stream().forEach(dataEntity -> rowIds.add(dataEntity.getLong("id")));
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        super.onReturnOperation(args);
        IOperationResult operationResult = args.getOperationResult();
        // The row ids are added only when the result has a success list to add to.
        if (operationResult.getSuccessPkIds() != null) {
            operationResult.getSuccessPkIds().addAll(rowIds);
        }
    }

    private static final Log LOGGER = LogFactory.getLog(AdminorgBatchImportSplitSaveOp.class);
}
