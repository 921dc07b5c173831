/*
 * Validates merge change bills on save, but only for saves that are not imports. The operation
 * writes the change type into its own option variables. AdminorgBatchSaveValidator reads that
 * value in its constructor, so it has to be written before the validator is created.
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

/**
 * Turns each imported merge row into change-entry records and saves them inside the operation
 * transaction. Each row yields one entry for the target org and one entry for each source org.
 * Every entry is tagged with the merge change type, the row's scene, reason and description, the
 * bill id and the import batch. Org data comes from a lookup keyed by org id; when the lookup has
 * no match, the entry is built from the row's own org object. Entry ids are generated in one call
 * before the entries are built. The row ids are kept for onReturnOperation, so
 * beginOperationTransaction must run first.
 */
public class AdminorgBatchImportMergeSaveOp extends HRCoreBaseBillOp {

    private static final Log LOGGER = LogFactory.getLog(AdminorgBatchImportMergeSaveOp.class);

    /**
     * Filled at the end of beginOperationTransaction and read by onReturnOperation. It stays null
     * if the transaction step does not reach its last lines.
     */
    private List<Long> rowIds;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();

        //获取需查询用到的行政组织id列表,生成变更数据的分录行id
        int dataEntitiesLength = dataEntities.length;
        // Each row needs one entry per source org plus one for the target. For example, rows with
        // 3 and 1 source orgs need (3+1)+(1+1)=6 ids. This count must match the number of entries
        // the second loop builds, because that loop takes one id from entryIdArr for each entry.
        int entryNumber = 0;
        List<Long> orgIdList = new ArrayList<>(dataEntitiesLength);
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection beforeMergeOrgS = dynamicObject.getDynamicObjectCollection("beforemerge_org");
            DynamicObject afterMergeOrg = dynamicObject.getDynamicObject("aftermerge_org");
            beforeMergeOrgS.stream().forEach(beforeMergeOrgItem -> orgIdList.add(beforeMergeOrgItem.getLong("id")));
            orgIdList.add(afterMergeOrg.getLong("id"));
            entryNumber += beforeMergeOrgS.size() + 1;
        }

        //变更区间内最新版本的行政组织实体数据
        Long billId = dataEntities[0].getLong("billid");
        // Bill, business-unit org and import batch are read from the first data entity only and
        // applied to every entry. The array must therefore hold at least one entity, and all rows
        // are treated as belonging to that one bill and batch.
        Long buOrgId = dataEntities[0].getLong("org");
        Long importbatchId = dataEntities[0].getLong("importbatch");
        // Looks up every gathered org id in one call. Any id missing from the map falls back to
        // the row's own org object in the loop below.
        Map<Long, DynamicObject> orgChgEntityMap = AdminOrgBatchChgHelper.getEntityByOrgIds(orgIdList, billId, buOrgId);

        DynamicObjectCollection orgChgEntityCollection = new DynamicObjectCollection();
        // Ids are handed out by entryIndex in build order: for each row, the target entry first,
        // then its sources.
        long[] entryIdArr = ORM.create().genLongIds("homs_batchorgentity", entryNumber);//生成分录id列表
        int entryIndex = 0;
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dynamicObject = dataEntities[i];
            DynamicObjectCollection beforeMergeOrgS = dynamicObject.getDynamicObjectCollection("beforemerge_org");
            DynamicObject afterMergeOrg = dynamicObject.getDynamicObject("aftermerge_org");
            //合并的目标组织
            Long afterMergeOrgId = afterMergeOrg.getLong("id");
            DynamicObject orgChgEntity = orgChgEntityMap.get(afterMergeOrgId);
            if (orgChgEntity == null) {//未能根据组织id查询出组织数据时，新建实体类型的动态对象
                orgChgEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
                HRDynamicObjectUtils.copy(afterMergeOrg, orgChgEntity);//将dataEntities中传入的行政组织数据复制到orgChgEntity中
                orgChgEntity.set("adminorg", afterMergeOrg.getLong("id"));
            }


            //合并后的组织
            DynamicObject afterMergeOrgEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
            HRDynamicObjectUtils.copy(orgChgEntity, afterMergeOrgEntity);//后复制orgChgEntity
            // The target entry is a new object copied from the looked-up or fallback entity. The
            // copied id is replaced with a generated one, so the saved entry does not take the id
            // of its source data.
            afterMergeOrgEntity.set("id", entryIdArr[entryIndex]);
            entryIndex++;
            afterMergeOrgEntity.set("billid", billId);
            // adminorg comes either from the lookup result or from the fallback branch above, so
            // the target's merged-to id is its own org.
            afterMergeOrgEntity.set("aftermergeorgid", afterMergeOrgEntity.get("adminorg"));
            afterMergeOrgEntity.set("changetype",  OrgBatchChgBillConstants.CHANGE_TYPE_MERGE);
            afterMergeOrgEntity.set("changescene", dynamicObject.get("changescene"));
            afterMergeOrgEntity.set("changereason", dynamicObject.get("changereason"));
            afterMergeOrgEntity.set("changedescription", dynamicObject.get("changedescription"));
            afterMergeOrgEntity.set("importbatch", importbatchId);
            afterMergeOrgEntity.set("mergesplitstatus", "2");// 合并后组织的分录行
            orgChgEntityCollection.add(afterMergeOrgEntity);

            //合并前的组织
            for (DynamicObject beforeMergeOrg : beforeMergeOrgS) {
                Long orgId = beforeMergeOrg.getLong("id");
                DynamicObject beforeMergeOrgEntity = orgChgEntityMap.get(orgId);
                if (beforeMergeOrgEntity == null) {
                    beforeMergeOrgEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
                    HRDynamicObjectUtils.copy(beforeMergeOrg, beforeMergeOrgEntity);
                    beforeMergeOrgEntity.set("adminorg", beforeMergeOrg.getLong("id"));
                }
                beforeMergeOrgEntity.set("id", entryIdArr[entryIndex]);
                entryIndex++;
                beforeMergeOrgEntity.set("billid", billId);
                beforeMergeOrgEntity.set("beforemergeorgid", beforeMergeOrgEntity.get("adminorg"));
                // Each source entry points at the target org of the entry built just before this
                // loop. Entries of one row are linked through aftermergeorgid.
                beforeMergeOrgEntity.set("aftermergeorgid", afterMergeOrgEntity.get("adminorg"));
                beforeMergeOrgEntity.set("changetype",  OrgBatchChgBillConstants.CHANGE_TYPE_MERGE);
                beforeMergeOrgEntity.set("changescene", dynamicObject.get("changescene"));
                beforeMergeOrgEntity.set("changereason", dynamicObject.get("changereason"));
                beforeMergeOrgEntity.set("changedescription", dynamicObject.get("changedescription"));
                beforeMergeOrgEntity.set("importbatch", importbatchId);
                beforeMergeOrgEntity.set("mergesplitstatus", "2");// 合并前组织的分录行

                orgChgEntityCollection.add(beforeMergeOrgEntity);
            }
        }

        // 保存行政组织变更分录
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // Entries for every row are saved together in one call, inside the operation transaction.
        hrBaseServiceHelper.save(orgChgEntityCollection);

        // Row ids are kept in the same order as dataEntities.
        rowIds = new ArrayList<>(dataEntities.length);
        Arrays.asList(dataEntities).stream().forEach(dataEntity -> rowIds.add(dataEntity.getLong("id")));
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        super.onReturnOperation(args);
        IOperationResult operationResult = args.getOperationResult();
        // The row ids are added only when the result has a success list. When that list is null,
        // nothing is reported.
        if (operationResult.getSuccessPkIds() != null) {
            operationResult.getSuccessPkIds().addAll(rowIds);
        }
    }
}
