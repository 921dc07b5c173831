/*
 * Turns imported administrative-organization rows into one batch change bill and saves the changes
 * through the batch-effect services. The platform calls the hooks in order: validators are added,
 * the save-history option is switched off, and then beginOperationTransaction does the work. That
 * method loads the current organization, parent, collaboration and group, company and department
 * data, and builds one bill entry per imported row. It records the versions from before the
 * change, then saves the organizations, transaction records, change details and the bill. The
 * fields it fills (entryentities, sceneSubMap, effectController) are read again by the after- and
 * end-transaction hooks, so those hooks depend on it having run.
 */
package kd.hr.homs.opplugin.web.impo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.service.impl.orgmsg.CommonOrgMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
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

public class AdminorgFastUpdateImportOp extends HRCoreBaseBillOp {
   private static final Log LOG = LogFactory.getLog(AdminorgFastUpdateImportOp.class);
    /**
     * Created in beginOperationTransaction from the bill and its entries, then reused after the
     * transaction for afterEffectBill and the company-change list.
     */
    private BatchEffectController effectController;
    /**
     * Scene sub-ids worked out from the built entries, kept so the end-transaction message step
     * gets the same mapping as the transaction save.
     */
    private Map<Long, List<Long>> sceneSubMap;
    /**
     * One entry per imported row, in the same order as the data entities, filled by a running
     * index.
     */
    private DynamicObject[] entryentities;
    private DynamicObject bill;

    /**
     * 添加导入校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The import validator is added alongside the base validators, so rows are checked before
        // beginOperationTransaction builds anything from them.
        e.addValidator(new AdmingorgImportValidator());
    }

    /**
     * 关闭保存历史记录标识
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            //execute before transaction
            this.getOption().setVariableValue("saveHisFlag", "false");
            LOG.info("set saveHisFlag false");
    }

    /**
     * 数据保存到数据库
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        LOG.info(String.format(Locale.ROOT,"AdminorgFastUpdateImportOp beforeExecuteOperationTransaction start time is: %s",System.currentTimeMillis()));

        //1.数据准备：构造变更数据
        DynamicObject[] dataEntities = e.getDataEntities();  //导入的数据
        // Sized to the row count, which matches the block of entry ids made below, so index runs
        // from 0 to length-1.
        entryentities = new DynamicObject[dataEntities.length];
        List<Long> orgIdList = new ArrayList<>(dataEntities.length);

        //批量处理单据时，默认填充字段，构造单据分录BatchOrgEntity，后续保存到"homs_orgbatchchgbill"中
        int index = 0;
        // Only the id is set, giving a reference to the current user for the creator field.
        DynamicObject userDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        userDy.set("id", RequestContext.get().getCurrUserId());
        //收集导入组织及其上级组织的boid
        List<Long> orgboids = new ArrayList<>();
        // peek fills orgboids as a side effect while the map collects parent boids; distinct
        // applies only to the parents. For rows A (parent P) and B (parent A) the combined list
        // becomes [P, A, A, B]; the duplicate is harmless inside an "in" filter.
        List<Long> parentboids = Arrays.stream(dataEntities).peek(dy->orgboids.add(dy.getLong("boid")))
                .map(dy->dy.getLong("parentorg.boid")).distinct().collect(Collectors.toList());
        parentboids.addAll(orgboids);
        // Both imported and parent organizations are loaded in one query, limited to rows whose
        // bsed..bsled range contains today and that match the status flags.
        QFilter filter = new QFilter("boid","in",parentboids);
        Date today = new Date();
        filter.and(new QFilter("bsed","<=",today));
        filter.and(new QFilter("bsled",">=", today));
        filter.and(new QFilter("iscurrentversion","=","0"));
        filter.and(new QFilter("datastatus","=","1"));
        filter.and(new QFilter("initstatus","=","2"));
        filter.and(new QFilter("enable","=","1"));

        HRBaseServiceHelper adminorgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] dynamicObjects = adminorgHelper.loadDynamicObjectArray(filter.toArray());
        // Collectors.toMap throws IllegalStateException on a repeated boid, so this depends on the
        // filter returning at most one row per boid.
        Map<Long,DynamicObject> orgMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy->dy.getLong("boid"), Function.identity()));

        bill = OrgBatchValidateHelper.ORGBATCHCHGBILL_HELPER.generateEmptyDynamicObject();  //"homs_orgbatchchgbill"
        // The id is made up front so each entry can carry billid before anything is saved.
        bill.set("id", ORM.create().genLongId("homs_orgbatchchgbill"));
        bill.set("billstatus", "C");
        bill.set("auditstatus", "C");
        bill.set("billtype", "4"); //这里先设置为导入保存，等全部数据保存成功之后再设置为创建

        // 默认填充字段
        bill.set("creator", userDy);
        bill.set("createtime", new Date());

        //查询行政组织当前版本的协作关系
        HRBaseServiceHelper cooprelhelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter orgfilter = new QFilter("org", "in", orgboids);
        orgfilter.and(new QFilter("enable", "=", "1"));
        orgfilter.and(new QFilter("iscurrentversion", "=", "1"));
        orgfilter.and(new QFilter("datastatus", "=", "1"));
        orgfilter.and(new QFilter("initstatus", "=", "2"));
        DynamicObject[] cooprelEntities = cooprelhelper.loadDynamicObjectArray(orgfilter.toArray());
        // Relations are grouped by org id and looked up later with each row's boid; an
        // organization with no relations has no key.
        Map<Long, List<DynamicObject>> cooprelMap = Arrays.stream(cooprelEntities).collect(Collectors.groupingBy(dy->dy.getLong("org.id")));

        //2.组织信息变更
        Map<Long,DynamicObject> groups = getOtherInfos(orgboids,"haos_adminorggroup","adminorg,groupvision,groupmission");
        Map<Long,DynamicObject> companys = getOtherInfos(orgboids,"haos_adminorgcompany","adminorg,companytype,industrytype");
        Map<Long,DynamicObject> departments = getOtherInfos(orgboids,"haos_adminorgdepartment","adminorg,departmenttype");

        //构造单据分录
        long[] billEntryIds = ORM.create().genLongIds("homs_batchorgentity",dataEntities.length);
        for (DynamicObject target : dataEntities) {
            //homs_orgbatchchgbill的字段值
            bill.set("effdt", target.getDate("bsed"));

            //homs_orgbatchchgbill的分录homs_batchorgentity
            DynamicObject entryentity = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
            // The row's fields are copied first, so the sets below override the copied values.
            HRDynamicObjectUtils.copy(target, entryentity);
            entryentity.set("bsled", OrgDateTimeUtil.BSLED);
            entryentity.set("bsed", bill.get("effdt"));
            entryentity.set("billid", bill.getLong("id"));
            entryentity.set("id", billEntryIds[index]);
            // If the parent or organization was not found by the dated query, the map returns null
            // and the reference is left empty.
            entryentity.set("parentorg", orgMap.get(target.getLong("parentorg.boid")));
            entryentity.set("adminorg", orgMap.get(target.getLong("boid")));

            //设置协作关系分录
            setCooprel(entryentity,cooprelMap,target.getLong("boid"));

            setOtherInfos(entryentity, target,groups,companys,departments);
            // With the flag set, a missing disable date falls back to the bill's effective date.
            // With the flag clear, the date is forced to null even if the row gave one.
            Date tobeDisableDate = null;
            if (entryentity.getBoolean("tobedisableflag")) {
                tobeDisableDate = entryentity.getDate("tobedisabledate");
                if (tobeDisableDate == null) {
                    tobeDisableDate = bill.getDate("effdt");
                }
            }
            entryentity.set("tobedisabledate", tobeDisableDate);
            entryentity.set("changetype", entryentity.getDynamicObject("changescene.orgchangetype"));
            entryentities[index++] = entryentity;
            orgIdList.add(entryentity.getLong("adminorg.boid"));
        }
        List<DynamicObject> entryentityList = Arrays.stream(entryentities).collect(Collectors.toList());
        // The detail service is built with data loaded here, before any of the saves below.
        AdminChgDetailService adminChgDetailService = new AdminChgDetailService(
            AdminOrgFastChgHelper.getCompanyMap(orgIdList, "1"),
            AdminOrgFastChgHelper.getGroupMap(orgIdList, "1"),
            AdminOrgFastChgHelper.getDepartmentMap(orgIdList, "1"),
            AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(orgIdList),
            orgIdList);
        //3.记录变更前版本信息
        AdminOrgChgBillSaveService service = AdminOrgChgBillSaveService.getInstance();
        // The old versions and basic info are read before saveAdminOrgAndBillEntry, so the entries
        // record the state from before this import.
        Map<Long,Map<String,Long>> oldVersionMap = service.getOrgRelateVersion(orgIdList);
        Map<Long,DynamicObject> oldOrgBasicInfo = service.getOrgBeforeChangeVersionBasicInfo(orgIdList);
        service.setBeforeBillEntryVersionId(entryentities, oldVersionMap, oldOrgBasicInfo);

        sceneSubMap = new ChangeSceneSubService().getSceneSubId(entryentityList);
        effectController = BatchEffectController.createBatchEffectController(bill,entryentities);
        effectController.saveAdminOrgAndBillEntry(); //保存后台组织信息
        IOpService transactionService = new TransactionModelService();
        // The call receives the bill id, the entries and the scene map from above; the map must be
        // computed before this call.
        transactionService.changeTransactionSave(1010L,bill.getLong("id"), false, entryentities, sceneSubMap);
        adminChgDetailService.saveAdminOrgChgDetail(bill, entryentities);
        //保存生效单据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // This line is reached only if every save above succeeded; an exception leaves the bill
        // with the import value "4".
        bill.set("billtype", "1"); //都保存完毕之后，设置成创建
        helper.updateOne(bill);
        LOG.info(String.format(Locale.ROOT,"AdminorgFastUpdateImportOp beforeExecuteOperationTransaction end time is: %s",System.currentTimeMillis()));
    }



    /**
     * Queries only the listed fields for current, enabled, initialized rows of the given entity
     * whose adminorg is in the list. It keys them by adminorg id, and a second row for the same
     * organization makes toMap throw.
     */
    private Map<Long,DynamicObject> getOtherInfos(List<Long> orgboids,String entity,String selectFields){
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        QFilter orgfilter = new QFilter("adminorg","in",orgboids);
        orgfilter.and(new QFilter("enable","=","1"));
        orgfilter.and(new QFilter("iscurrentversion", "=", "1"));
        orgfilter.and(new QFilter("datastatus", "=", "1"));
        orgfilter.and(new QFilter("initstatus", "=", "2"));
        DynamicObject[] infoDys = helper.query(selectFields, orgfilter.toArray());
        return Arrays.stream(infoDys).collect(Collectors.toMap(dy->dy.getLong("adminorg.id"),Function.identity()));
    }

    /**
     * The imported value wins when present; otherwise the stored value is kept. When no stored row
     * exists, an empty object of the entity type stands in and yields null. Group types also get
     * the company fields, company types get only those, department types get only departmenttype,
     * and other types keep what the copy gave.
     */
    private void setOtherInfos(DynamicObject entryentity,DynamicObject target,Map<Long,DynamicObject> groups,Map<Long,DynamicObject> companys,Map<Long,DynamicObject> departments) {
        long boid = target.getLong("boid");
        long adminorgtypestd = target.getLong("adminorgtype.adminorgtypestd.id");

        DynamicObject group = groups.getOrDefault(boid,new DynamicObject(EntityMetadataCache.getDataEntityType("haos_adminorggroup")));
        DynamicObject company = companys.getOrDefault(boid,new DynamicObject(EntityMetadataCache.getDataEntityType("haos_adminorgcompany")));
        DynamicObject department = departments.getOrDefault(boid,new DynamicObject(EntityMetadataCache.getDataEntityType("haos_adminorgdepartment")));


        if (adminorgtypestd == AdminOrgType.GROUP.getId()) {//集团
            // A localized text counts as empty only when every language value is empty. For
            // example, {zh_CN: "", en: ""} keeps the stored vision, while one filled language
            // takes the whole imported value.
            boolean groupvisionIsEmpty = target.getLocaleString("groupvision").values().stream().filter(name -> !StringUtils.isEmpty(name)).collect(Collectors.toList()).isEmpty();
            boolean groupmissionIsEmpty = target.getLocaleString("groupmission").values().stream().filter(name -> !StringUtils.isEmpty(name)).collect(Collectors.toList()).isEmpty();
            entryentity.set("groupvision", groupvisionIsEmpty ? group.get("groupvision") : target.get("groupvision"));
            entryentity.set("groupmission", groupmissionIsEmpty ? group.get("groupmission") : target.get("groupmission"));
            entryentity.set("companytype", target.get("companytype") == null ? company.get("companytype") : target.get("companytype"));
            entryentity.set("industrytype", target.get("industrytype") == null ? company.get("industrytype") : target.get("industrytype"));
        } else if (AdminOrgType.COMPANY.getId() == adminorgtypestd) {//公司
            entryentity.set("companytype", target.get("companytype") == null ? company.get("companytype") : target.get("companytype"));
            entryentity.set("industrytype", target.get("industrytype") == null ? company.get("industrytype") : target.get("industrytype"));
        } else if (AdminOrgType.DEPARTMENT.getId() == adminorgtypestd) {//部门
            entryentity.set("departmenttype", target.get("departmenttype") == null ? department.get("departmenttype") : target.get("departmenttype"));
        }
    }

    /**
     * Adds each current collaboration relation of the organization to the entry's relation
     * collection, except the affiliation type. When the organization has no relations, the
     * collection is left as copied.
     */
    private void setCooprel(DynamicObject entryentity,Map<Long, List<DynamicObject>> cooprelMap,Long boid) {
        DynamicObjectCollection cooprelentryentity = entryentity.getDynamicObjectCollection("cooprelentryentity");
        List<DynamicObject> cooprels = cooprelMap.get(boid);
        if (cooprels != null && !cooprels.isEmpty()) {
            DynamicObjectType dynamicObjectType = cooprelentryentity.getDynamicObjectType();
            for (DynamicObject cooprel : cooprels) {
                // The new row is created before the type check, so skipped relations just discard
                // it.
                DynamicObject coopre = new DynamicObject(dynamicObjectType);
                if (cooprel.getLong("coopreltype.id") == OrgBatchValidateHelper.AFFILIATION_COOP_REL_TYPE ) {
                    continue;
                }
                // The loaded team reference itself is changed: its id becomes its sourcevid, and
                // sourcevid becomes 0. For example, a team with id 200 and sourcevid 100 is stored
                // as id 100 with sourcevid 0.
                long sourcevid = cooprel.getLong("cooporgteam.sourcevid");
                DynamicObject cooporgteam = cooprel.getDynamicObject("cooporgteam");
                cooporgteam.set("id", sourcevid);
                cooporgteam.set("sourcevid", 0L);

                coopre.set("coopreltyp", cooprel.getDynamicObject("coopreltype"));
                coopre.set("cooporgteam", cooporgteam);
                // cooprelid keeps the id of the relation row the entry was built from.
                coopre.set("cooprelid", cooprel.getLong("id"));

                cooprelentryentity.add(coopre);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        // Runs after the transaction and uses the controller built in beginOperationTransaction.
        effectController.afterEffectBill();
    }

    /**
     * 发送公司变更及组织变更消息
     */
    public void endOperationTransaction(EndOperationTransactionArgs args){
        // The list comes from the controller, so it reflects the organizations it handled during
        // the effect steps.
        List<DynamicObject> companyChangeOrgList = effectController.getCompanyChangeOrgList();
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        // The company message is sent first, with a null second argument and the "C" code,
        // followed by the general organization message for all entries.
        companychangeMsgService.handleChangeMsg(companyChangeOrgList,null,"C");
        //组织变更消息
        CommonOrgMsgService.handleBatchOrgMsg(entryentities, sceneSubMap, "C");
    }

}
