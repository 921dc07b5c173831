/*
 * Turns a batch of imported administrative organisations into one batch change bill and then
 * applies it. Inside the transaction, beginOperationTransaction sets each organisation's start
 * date, sort index and business id, and wraps each one in a bill entry marked as an add. It then
 * saves the organisations temporarily, followed by the organisations and entries, the bill, the
 * change records and the change details. The bill, entry array, effect controller, scene map and
 * id list are kept in fields, because afterExecuteOperationTransaction and onReturnOperation run
 * later on the same instance and reuse them to trigger the effect, send messages and extend the
 * success ids.
 */
package kd.hr.homs.opplugin.web.impo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.service.impl.orgmsg.CommonOrgMsgService;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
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
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 行政组织新增的导入保存
 */
public class AdminorgFastNewImportSaveOp extends HRCoreBaseBillOp {
    private static final Log LOG = LogFactory.getLog(AdminorgFastNewImportSaveOp.class);
    /**
     * Entity type for the team copies; replaceTeamFid loads it on first use and reuses it for
     * every later entry.
     */
    private MainEntityType teamEntityType;
    private BatchEffectController effectController;

    /**
     * Bill entries built in beginOperationTransaction, one per imported organisation and in import
     * order; the later steps take this array, not the raw organisations.
     */
    private DynamicObject[] thisDataEntities;
    private DynamicObject thisBill;
    private AdminChgDetailService adminChgDetailService;
    /**
     * Ids of the imported organisations; each id also becomes that organisation's own boid and is
     * added to the success ids on return.
     */
    private List<Long> allBoids;
    private Map<Long, List<Long>> sceneSubMap;
    /**
     * For each parent organisation id, the last sort index that setOrgIndex assigned in this
     * batch.
     */
    private Map<Long, Integer> indexMap;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //导入设置开始日期默认值
            dataEntity.set("bsed", dataEntity.getDate("establishmentdate"));
        }
        // Three validators are registered, after the start-date default has been set on every
        // record.
        e.addValidator(new AdmingorgNewImportValidator());
        e.addValidator(new AdmingorgImportValidator());
        e.addValidator(new CoopOrgInfoImportValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        LOG.info(String.format(Locale.ROOT, "AdminorgFastNewImportSaveOp beginOperationTransaction start time is: %s", System.currentTimeMillis()));
        DynamicObject[] dataEntities = e.getDataEntities();

        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType("homs_orgbatchchgbill");
        DynamicObject billDy = new DynamicObject(billEntityType);
        // The bill id is generated first because each entry's billid is set from it in the loop
        // below.
        long billId = ORM.create().genLongId("homs_orgbatchchgbill");
        billDy.set("id",billId);
        // The new bill starts with these status codes and billtype "4"; billtype becomes "1" only
        // after the effect controller has saved the organisations and entries, just before the
        // bill row itself is saved.
        billDy.set("auditstatus", "H");
        billDy.set("billstatus", "C");
        billDy.set("effdt", new Date());//生效日期
        billDy.set("billtype", "4");
        this.thisBill = billDy;
        // One entry id per organisation, taken in a single call; entry i gets entryIds[i].
        long[] entryIds = ORM.create().genLongIds("homs_batchorgentity",dataEntities.length);
        DynamicObjectCollection entryDys = new DynamicObjectCollection(); //批量变更单分录
        this.allBoids = new ArrayList<>(dataEntities.length);
        // indexMap has to exist before the loop, since setOrgIndex reads and writes it.
        this.indexMap = new HashMap<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject orgDy = dataEntities[i]; //行政组织数据
            setOrgIndex(orgDy);
            orgDy.set("bsed",orgDy.get("establishmentdate")); //开始日期
            orgDy.set("iscurrentversion","1");
            allBoids.add(orgDy.getLong("id"));
            orgDy.set("boid",orgDy.getLong("id")); //业务组织主id
            MainEntityType addEntityType = MetadataServiceHelper.getDataEntityType("homs_batchorgentity");
            DynamicObject addEntityDy = new DynamicObject(addEntityType);
            // The entry starts as a field copy of the organisation. It then gets its own id, an
            // open-ended end date, the bill link, the organisation id and the organisation itself
            // as the post-change value.
            HRDynamicObjectUtils.copy(orgDy, addEntityDy);
            addEntityDy.set("id", entryIds[i]);
            addEntityDy.set("bsled", OrgDateTimeUtil.BSLED);// 结束日期
            addEntityDy.set("billid", billId);
            addEntityDy.set("orgid", orgDy.getLong("id")); //组织id
            addEntityDy.set("adminorg",orgDy); //变更后的组织
            MainEntityType changeType = MetadataServiceHelper.getDataEntityType("haos_orgchangetype");
            // The change type is a reference object that only carries the add type id; it is not a
            // loaded record.
            DynamicObject changeTypeDy = new DynamicObject(changeType);
            changeTypeDy.set("id", OrgBatchChgBillConstants.CHANGE_TYPE_ADD);//导入新增的变动类型
            addEntityDy.set("changetype", changeTypeDy);
            // Team references in the copied cooperation entries are replaced before the entry is
            // collected.
            replaceTeamFid(addEntityDy);
            entryDys.add(addEntityDy);
        }
        // Copies the entries into the array that the version lookup, scene lookup, effect
        // controller and detail service all take.
        thisDataEntities = new DynamicObject[entryDys.size()];
        for (int i = 0; i < entryDys.size(); i++) {
            thisDataEntities[i] = entryDys.get(i);
        }
        //临时保存行政组织
        AdminOrgOpService.getInstance().saveTemporary(dataEntities, 0L, false);
        // The detail service is built from company, group, department and cooperation maps fetched
        // for all imported ids, and is used at the end to save the change details.
        adminChgDetailService = new AdminChgDetailService(AdminOrgFastChgHelper.getCompanyMap(this.allBoids, "1"),
                AdminOrgFastChgHelper.getGroupMap(this.allBoids, "1"),
                AdminOrgFastChgHelper.getDepartmentMap(this.allBoids, "1"),
                AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(this.allBoids),
                this.allBoids);
        // 变更前版本FID
        AdminOrgChgBillSaveService service = AdminOrgChgBillSaveService.getInstance();
        Map<Long, Map<String, Long>> oldVersionMap = service.getOrgRelateVersion(this.allBoids);
        // 获取全部变更前的BO与基础信息
        Map<Long, DynamicObject> oldOrgBasicInfo = service.getOrgBeforeChangeVersionBasicInfo(this.allBoids);

        // Fills the entries with pre-change version data, using the two maps queried for the same
        // ids.
        service.setBeforeBillEntryVersionId(thisDataEntities, oldVersionMap, oldOrgBasicInfo);
        //获取变更业务场景数据
        sceneSubMap = new ChangeSceneSubService().getSceneSubId(Arrays.asList(thisDataEntities));
        //修改、新增变更单数据
        this.effectController = BatchEffectController.createBatchEffectController(billDy, thisDataEntities);
        // The controller was created while billtype was still "4"; this call saves the
        // organisations and entries before the bill row is saved.
        this.effectController.saveAdminOrgAndBillEntry();
        HRBaseServiceHelper billServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        billDy.set("billtype", "1"); //导入新增普通类型
        billServiceHelper.saveOne(billDy);
        //保存变动记录
        IOpService transactionService = new TransactionModelService();
        // The change records are tied to the saved bill id and use the same scene map that is
        // later passed to the message handler.
        transactionService.changeTransactionSave(1010L, billDy.getLong("id"), false, thisDataEntities, sceneSubMap);
        //保存classfy和detail
        this.adminChgDetailService.saveAdminOrgChgDetail(thisBill, thisDataEntities);
        LOG.info(String.format(Locale.ROOT, "AdminorgFastNewImportSaveOp beginOperationTransaction end time is: %s", System.currentTimeMillis()));
    }

    /**
     * 团队的sourcevid赋值给cooporgteam的id
     */
    private void replaceTeamFid(DynamicObject addEntityDy) {
        DynamicObjectCollection entryCol = addEntityDy.getDynamicObjectCollection("cooprelentryentity");
        // Entries without cooperation rows are left unchanged.
        if (CollectionUtils.isEmpty(entryCol)) {
            return;
        }
        if (teamEntityType == null) {
            teamEntityType = MetadataServiceHelper.getDataEntityType("haos_adminorgteam");
        }
        for (DynamicObject dy : entryCol) {
            DynamicObject newTeamDy = new DynamicObject(teamEntityType);
            // A fresh team object receives the copied fields, its id is overwritten with the
            // copied sourcevid, and it replaces the entry's team reference.
            HRDynamicObjectUtils.copy(dy.getDynamicObject("cooporgteam"), newTeamDy);
            newTeamDy.set("id", newTeamDy.get("sourcevid"));
            dy.set("cooporgteam",newTeamDy);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        LOG.info(String.format(Locale.ROOT, "AdminorgFastNewImportSaveOp afterExecuteOperationTransaction start time is: %s", System.currentTimeMillis()));
        super.afterExecuteOperationTransaction(e);
        //触发生效
        this.effectController.afterEffectBill();
        // Messages are built from the bill entries, not the raw organisations, with the scene map
        // from the transaction step and the code "C".
        CommonOrgMsgService.handleBatchOrgMsg(thisDataEntities, sceneSubMap, "C");
        LOG.info(String.format(Locale.ROOT, "AdminorgFastNewImportSaveOp afterExecuteOperationTransaction end time is: %s", System.currentTimeMillis()));
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        super.onReturnOperation(args);
        IOperationResult operationResult = args.getOperationResult();
        // Imported ids are appended only when some ids already succeeded, so an operation with no
        // successes returns no extra ids.
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
            operationResult.getSuccessPkIds().addAll(this.allBoids);
        }
    }

    /**
     * 为没填写index的组织设置
     *
     * @param orgDy 行政组织动态对象
     */
    private void setOrgIndex(DynamicObject orgDy) {
        // Only records whose index is 0 get a value; an index that was filled in is neither
        // changed nor counted in indexMap.
        if (orgDy.getInt("index") == 0) {
            long parentId = orgDy.getDynamicObject("parentorg").getLong("id");
            // Each parent's counter starts at 0 and counts only the records of this batch. For
            // example, three unfilled children of parent 10 get 1, 2 and 3. A counter that has
            // reached 99999 stays at 99999, so later siblings share that index.
            Integer index = indexMap.getOrDefault(parentId, 0);
            if (index.equals(99999)) {
                index = 99999;
            } else {
                index = index + 1;
            }
            orgDy.set("index", index);
            indexMap.put(parentId, index);
        }
    }
}
