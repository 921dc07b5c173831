/*
 * Makes one batch organisation change bill take effect, across the three transaction hooks.
 * beginOperationTransaction loads the bill's entry rows and stamps them with the bill's effective
 * date, open end date and creator. It sorts them, snapshots the pre-change company, group,
 * department, collaboration and structure data, and fills missing numbers for added orgs. It then
 * runs the effect controller and records a change transaction. The controller, detail service,
 * scene map, bill and rows are kept in fields, and the after and end hooks read them, so those
 * hooks expect begin to have found at least one entry row.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.service.impl.orgmsg.CommonOrgMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.business.servicehelper.OrgChangeMsgServiceHelper;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillSaveHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 批量变更单生效操作
 */
public class AdminOrgBatchChgBillEffectiveOp extends HRCoreBaseBillOp {

    /**
     * Read only by the cost log in afterExecuteOperationTransaction.
     */
    private final static Log LOG = LogFactory.getLog(AdminOrgBatchChgBillEffectiveOp.class);

    BatchEffectController batchEffectController;
    AdminChgDetailService adminChgDetailService;
    /**
     * Computed once from the sorted entry rows, then reused for the transaction record and for the
     * end-of-transaction messages.
     */
    private Map<Long, List<Long>> sceneSubMap;
    DynamicObject bill;
    DynamicObject[] billEntries;
    /**
     * Set when the plugin instance is created, so the logged cost covers everything from
     * construction to the after hook.
     */
    private long startTime = System.currentTimeMillis();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes sure effdt and creator, read in beginOperationTransaction, plus modifier and
        // billtype are loaded on the bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("effdt");
        fieldKeys.add("creator");
        fieldKeys.add("modifier");
        fieldKeys.add("billtype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first data entity is read; the hook treats the operation as acting on one bill.
        DynamicObject bill = dataEntities[0];
        long billId = bill.getLong("id");
        Date effdt = bill.getDate("effdt");
        Object creator = bill.get("creator");
        // The effective date is published before any effect logic below runs.
        AdminOrgHisDynamicUtils.EFFECT_DATE.set(effdt);
        // Entry rows are loaded fresh by bill id rather than taken from the bill object; an empty
        // or null result skips all work in the if block.
        DynamicObject[] datas = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("billid", "=", billId)});
        // Capacity falls back to 10 when the query returned null.
        List<Long> allBoids = Lists.newArrayListWithCapacity(null != datas ? datas.length : 10);
        /**
         * 组织发展项目id（结构项目）去重集合
         */
        Set<Long> structProjectIdSet = Sets.newHashSetWithExpectedSize(null != datas ? datas.length : 10);
        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
                // allBoids is filled in load order, before the sort below, and is what the
                // snapshot queries use.
                allBoids.add(data.getLong("adminorg.boid"));
                // 获取去重条件
                data.getDynamicObjectCollection("struct_project_entry").stream()
                        .map(structRow -> structRow.getLong("struct_project.id")).forEach(structProjectIdSet::add);
                // Every row is given the bill's effdt as its start, the shared open end value as
                // its end, and the bill's creator.
                data.set("bsed", effdt);
                data.set("bsled", OrgDateTimeUtil.BSLED);
                data.set("creator", creator);
            }
            // 按照sequence字段排序
            Arrays.sort(datas, Comparator.comparing(dyn -> dyn.getInt("sequence")));
            // 获取变更前的公司、集团、部门信息
            Map<Long, DynamicObject> oldCompanyMap = AdminOrgFastChgHelper.getCompanyMap(allBoids, "1");
            Map<Long, DynamicObject> oldGroupMap = AdminOrgFastChgHelper.getGroupMap(allBoids, "1");
            Map<Long, DynamicObject> oldDepartmentMap = AdminOrgFastChgHelper.getDepartmentMap(allBoids, "1");
            /**
             * 协作关系映射
             */
            Map<Long, List<DynamicObject>> orgId2CoopDynsMap = AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(allBoids);

            // The detail service keeps the old-state maps; the new structure map comes from the
            // rows, and the old one from stored data filtered by the collected struct project ids.
            adminChgDetailService = new AdminChgDetailService(oldCompanyMap, oldGroupMap, oldDepartmentMap, orgId2CoopDynsMap, allBoids);
            adminChgDetailService.setNewOrgId2structDynMap(AdminOrgFastChgHelper.getStructEntryMapFromOrgEntry(datas));
            adminChgDetailService.setOldOrgId2structDynMap(AdminOrgFastChgHelper.getStructMap(allBoids, structProjectIdSet));
            //设置增加的编码
            setAddOrgNumber(datas);
            // 获取场景
            sceneSubMap = new ChangeSceneSubService().getSceneSubId(Arrays.asList(datas));
            // 创建生效控制类
            batchEffectController = BatchEffectController.createBatchEffectController(bill, datas);
            // 执行批量生效的核心业务操作
            batchEffectController.effectBill();
            // Kept for the after and end hooks, which receive no bill of their own.
            this.bill = bill;
            this.billEntries = datas;
            // 保存变更事务记录
            IOpService transactionService = new TransactionModelService();
            transactionService.changeTransactionSave(1010L, billId, datas, sceneSubMap);
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The controller's follow-up work runs first, then the change detail is saved against the
        // same bill and rows.
        batchEffectController.afterEffectBill();
        adminChgDetailService.saveAdminOrgChgDetail(bill, billEntries);
        LOG.info("AdminOrgBatchChgBillEffectiveOp transaction cost:" + (System.currentTimeMillis() - startTime) + "ms");
    }

    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // 发送消息
        List<DynamicObject> companyChangeOrgList = batchEffectController.getCompanyChangeOrgList();
        ChangeMsgService companyChangeMsgService = new CompanychangeMsgService();
        companyChangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");
        CommonOrgMsgService.handleBatchOrgMsg(billEntries, sceneSubMap, "C");
        // 获取所有的新增业务项
        List<Long> adminOrgIds = Arrays.stream(billEntries)
                .filter(dyn -> ChangeTransactionConstants.ADD.equals(dyn.getLong("changetype.id")))
                .map(dyn -> dyn.getLong("adminorg.boid")).collect(Collectors.toList());
        // 查询新增组织对应的变更消息记录
        DynamicObject[] dynamicObjects = OrgChangeMsgServiceHelper.queryByAdminOrgId(adminOrgIds);
        // No message records for the added orgs means nothing to update.
        if (null == dynamicObjects || dynamicObjects.length == 0)
            return;
        for (DynamicObject dyn : dynamicObjects) {
            // Each record's adminorg reference is copied into adminorgbo, and all records are then
            // written in one update.
            dyn.set("adminorgbo", dyn.get("adminorg"));
        }
        OrgChangeMsgServiceHelper.update(dynamicObjects);
    }

    /**
     * Gives added rows that have no number a generated one, and writes it back to the stored entry
     * rows. For each such row it builds a haos_adminorghr object from the row, with its parent,
     * type, company and id, and keeps it only when a coding rule exists for its org. Any empty
     * selection returns early.
     */
    private void setAddOrgNumber(DynamicObject[] datas) {
        List<DynamicObject> addDys = Arrays.stream(datas).filter(dynamicObject -> dynamicObject.getLong("changetype.id")
                        == OrgBatchChgBillConstants.CHANGE_TYPE_ADD && StringUtils.isEmpty(dynamicObject.getString("number")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(addDys)) {
            return;
        }
        Map<Long, DynamicObject> idVsBelongCompany = AdminOrgBatchChgHelper.findBelongCompanyMap(datas);
        List<DynamicObject> adminorgHrDys = new ArrayList<>(addDys.size());
        for (DynamicObject addDy : addDys) {
            DynamicObject adminorgHrDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorghr"));
            HRDynamicObjectUtils.copy(addDy, adminorgHrDy);
            // This must run before company is copied below, because it fills belongcompany on the
            // row.
            setBelongCompany(addDy, idVsBelongCompany);
            adminorgHrDy.set("parent", addDy.get("parentorg"));
            adminorgHrDy.set("orgtype", addDy.get("adminorgtype"));
            adminorgHrDy.set("company", addDy.get("belongcompany"));
            adminorgHrDy.set("id", addDy.get("id"));
            IDataEntityType dataEntityType = adminorgHrDy.getDataEntityType();
            ((BasedataEntityType) dataEntityType).setMainOrg("org");
            boolean codeRuleExistFlag = AdminOrgBatchChgHelper.codeRuleExistFlag("haos_adminorghr", adminorgHrDy.getLong("org.id"), adminorgHrDy);
            if (codeRuleExistFlag)
                adminorgHrDys.add(adminorgHrDy);
        }
        if (CollectionUtils.isEmpty(adminorgHrDys)) {
            return;
        }
        List<String> numberList = new ArrayList<>(addDys.size());
        OrgBatchBillSaveHelper.setOrgNumber(addDys, adminorgHrDys, numberList);

        // Numbers are read from addDys after setOrgNumber, so whatever that call left on the rows
        // is saved; toMap requires distinct entry ids.
        Map<Long, String> map = addDys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                dynamicObject -> dynamicObject.getString("number")));
        List<Long> addEntryIds = new ArrayList<>();
        addDys.forEach(addDy -> addEntryIds.add(addDy.getLong("id")));
        HRBaseServiceHelper addEntryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // Only the number field is loaded, so the update changes only that field on the matching
        // entry rows.
        DynamicObject[] entryDyArr = addEntryHelper.query("number", new QFilter("id", "in", addEntryIds).toArray());
        for (DynamicObject dynamicObject : entryDyArr) {
            dynamicObject.set("number", map.get(dynamicObject.getLong("id")));
        }
        addEntryHelper.update(entryDyArr);

    }

    private void setBelongCompany(DynamicObject addDy, Map<Long, DynamicObject> idVsBelongCompany) {
        // Looked up by adminorg.id; an org missing from the map gets a null belongcompany.
        addDy.set("belongcompany", idVsBelongCompany.get(addDy.getLong("adminorg.id")));
    }
}
