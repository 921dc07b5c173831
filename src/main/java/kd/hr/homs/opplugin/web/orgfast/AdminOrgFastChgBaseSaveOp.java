/*
 * Saves a single-organization change bill inside the operation transaction. It builds one new
 * organization version row from the stored admin org overlaid with the bill's fields, and lets a
 * subclass adjust that row through beforeEffect. It then caches old and new structure data for the
 * change detail, and either hands the work to a thread-pool task or saves synchronously through
 * BatchEffectController and records a transaction model. Fields filled in
 * beginOperationTransaction are read later by endOperationTransaction and
 * afterExecuteOperationTransaction, so begin must run first on the same instance. Both later hooks
 * return early when async_save is "true", and subclasses pick the effect message via
 * sendEffectMsg.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingTask;

/**
 * 单次创建组织变更基类 保存op
 *
 */
public class AdminOrgFastChgBaseSaveOp extends HRCoreBaseBillOp {

    /**
     * Set only on the synchronous path of beginOperationTransaction; it stays null when async_save
     * is "true".
     */
    private BatchEffectController effectController;
    /**
     * 变更单分录数据
     */
    private static final HRBaseServiceHelper BILL_ENTRY = OrgBatchValidateHelper.BATCHORGENTITY_HELPER;
    /**
     * Loads the stored admin org whose data seeds the new version row.
     */
    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;
    // 组织新版本数据
    private DynamicObject dataEntity;

    /**
     * Computed by ChangeSceneSubService from the single version row, then passed to the
     * transaction save and to sendEffectMsg.
     */
    private Map<Long, List<Long>> sceneSubMap;
    /**
     * Kept with thisBill so endOperationTransaction can save the change detail for the same
     * objects that were saved.
     */
    private DynamicObject[] thisDataEntities;
    private DynamicObject thisBill;
    /**
     * Built in beginOperationTransaction with old and new structure caches and consumed in
     * endOperationTransaction.
     */
    private AdminChgDetailService adminChgDetailService;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is handled, so each call processes one bill.
        DynamicObject bill = e.getDataEntities()[0];
        String entityName = bill.getDataEntityType().getName();
        // 统一生成单据ID
        if (bill.getLong("id") == 0) {
            // The id is fixed here because it is written into the row's billid and sent to the
            // transaction model before the bill is saved.
            bill.set("id", ORM.create().genLongId(entityName));
        }

        String openApiFlag = null;
        // Only the info-change and parent-change entities carry this flag; for other entities the
        // controller receives null.
        if ("homs_orgfastchginfo".equals(entityName) || "homs_orgfastchgparent".equals(entityName)) {
            openApiFlag = bill.getString("openapiflag");
        }

        // 生成新版本数据
        dataEntity = BILL_ENTRY.generateEmptyDynamicObject();
        // 操作状态
        bill.set("billstatus", "C");
        // 原始组织数据
        DynamicObject dynamicObjectFromDB = ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", bill.getLong("adminorg.id")));
        // 复制组织数据到新版本数据
        HRDynamicObjectUtils.copy(dynamicObjectFromDB, dataEntity);
        // 单据属性复制到数据链上
        HRDynamicObjectUtils.copy(bill, dataEntity);
        // 生效区间：结束日期为无限，开始日期为生效日期
        dataEntity.set("bsled", OrgDateTimeUtil.BSLED);
        // The row is valid from the bill's effective date with no end, e.g. effdt 2024-05-01 gives
        // bsed 2024-05-01 and bsled OrgDateTimeUtil.BSLED.
        dataEntity.set("bsed", bill.get("effdt"));
        // 变更记录
        dataEntity.set("billid", bill.getLong("id"));
        // An existing entryid is reused; when it is 0, a new id is generated for
        // homs_batchorgentity, so a re-save keeps the same row id.
        long entryId = bill.getLong("entryid") == 0 ? ORM.create().genLongId("homs_batchorgentity") : bill.getLong("entryid");
        dataEntity.set("id", entryId);
        Date tobeDisableDate = null;
        // With the flag set and no date, the effective date is used. Without the flag, the date is
        // written as null even if one was copied in.
        if (dataEntity.getBoolean("tobedisableflag")) {
            // 预设“待撤销日期”，未填写时取生效日期
            tobeDisableDate = dataEntity.getDate("tobedisabledate");
            if (tobeDisableDate == null) {
                tobeDisableDate = bill.getDate("effdt");
            }
        }
        dataEntity.set("tobedisabledate", tobeDisableDate);
        // Reset after both copies so adminorg holds the full stored object rather than whatever
        // the bill copy put there.
        dataEntity.set("adminorg", dynamicObjectFromDB);
        // 生效前处理，由子类实现
        this.beforeEffect(dataEntity);
        DynamicObject[] dataEntities = new DynamicObject[]{dataEntity};
        AdminOrgChgBillSaveService service = AdminOrgChgBillSaveService.getInstance();
        // 构建变更行政组织数据缓存
        List<Long> allBoids = Lists.newArrayListWithExpectedSize(1);
        Set<Long> structProjectIdSet = Sets.newHashSetWithExpectedSize(1);
        // Collects the structure project ids on the row; they limit which old structure records
        // are loaded.
        dataEntity.getDynamicObjectCollection("struct_project_entry").stream().map(structRow -> structRow.getLong("struct_project.id")).forEach(structProjectIdSet::add);
        allBoids.add(dataEntity.getLong("adminorg.boid"));
        adminChgDetailService = new AdminChgDetailService(AdminOrgFastChgHelper.getCompanyMap(allBoids, "1"), AdminOrgFastChgHelper.getGroupMap(allBoids, "1"),
                AdminOrgFastChgHelper.getDepartmentMap(allBoids, "1"), AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(allBoids), allBoids);
        //赋值新版本
        adminChgDetailService.setNewOrgId2structDynMap(AdminOrgFastChgHelper.getStructEntryMapFromOrgEntry(dataEntities));
        //旧版本结构数据
        adminChgDetailService.setOldOrgId2structDynMap(AdminOrgFastChgHelper.getStructMap(allBoids, structProjectIdSet));
        /**
         * 保存单据分录前拿到 组织关联版本ID、组织变更前版本ID
         */
        List<Long> orgIdList = Collections.singletonList(dataEntity.getLong("adminorg.boid"));
        // 组织关联版本ID
        Map<Long, Map<String, Long>> oldVersionMap = service.getOrgRelateVersion(orgIdList);
        // 组织变更前版本Map
        Map<Long, DynamicObject> oldOrgBasicInfo = service.getOrgBeforeChangeVersionBasicInfo(orgIdList);
        // Writes the previous version ids onto the row, which must happen before the entry is
        // saved.
        service.setBeforeBillEntryVersionId(dataEntities, oldVersionMap, oldOrgBasicInfo);
        // The async task receives the same objects, but sceneSubMap, effectController, thisBill
        // and thisDataEntities are left unset, so the later hooks must skip.
        if (operateOption.containsVariable("async_save") && "true".equals(operateOption.getVariableValue("async_save"))) {
            AsyncEffectingTask task = new AsyncEffectingTask.AsyncEffectingTaskBuilder().adminChgDetailService(adminChgDetailService)
                    .thisDataEntities(dataEntities)
                    .thisBill(bill)
                    .dataEntity(dataEntity)
                    .build();
            AsyncEffectingReformHelper.SUBMIT_TASK_THREAD_POOL.execute(task);
        } else {
            sceneSubMap = new ChangeSceneSubService().getSceneSubId(Collections.singletonList(dataEntity));
            effectController = BatchEffectController.createBatchEffectController(bill, dataEntities, openApiFlag);
            // Saves the admin org and the bill entry within the current transaction.
            effectController.saveAdminOrgAndBillEntry();
            //提交后发异步事务消息
            thisBill = bill;
            thisDataEntities = dataEntities;
            IOpService transactionService = new TransactionModelService();
            // Records the change in the transaction model using the bill id, the row array and the
            // scene map just computed.
            transactionService.changeTransactionSave(1010L, bill.getLong("id"), false, dataEntities, sceneSubMap);
        }
    }

    /**
     * No-op hook; subclasses override it to alter the version row before effect.
     */
    protected void beforeEffect(DynamicObject dataEntity) {
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Mirrors the async check in begin, because the fields used below are only filled on the
        // synchronous path.
        if (operateOption.containsVariable("async_save") && "true".equals(operateOption.getVariableValue("async_save"))) {
            return;
        }
        // The company change list is taken from the controller that performed the save.
        List<DynamicObject> companyChangeOrgList = effectController.getCompanyChangeOrgList();
        this.sendEffectMsg(dataEntity, sceneSubMap);
        //保存组织变更详情
        adminChgDetailService.saveAdminOrgChgDetail(thisBill, thisDataEntities);
        // Company changes use a null scene map and the "C" argument.
        sendCompanyChangeMsg(companyChangeOrgList);
    }

    private void sendCompanyChangeMsg(List<DynamicObject> companyChangeOrgList) {
        //发送公司变更消息
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        companychangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");
    }

    /**
     * 发送变更后消息
     *
     * @param dataEntity 数据实体
     */
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        if (operateOption.containsVariable("async_save") && "true".equals(operateOption.getVariableValue("async_save"))) {
            return;
        }
        // Post-effect work runs only after the transaction, and only on the synchronous path.
        effectController.afterEffectBill();
    }

    /**
     * Returns null when the save ran asynchronously or before beginOperationTransaction.
     */
    public BatchEffectController getEffectController() {
        return effectController;
    }
}
