/*
 * Validates a batch administrative-organization bill before its operation proceeds. validate reads
 * the first bill's effective date (the current moment when empty) and the boids of the
 * organizations it disables, then the inherited entry method builds the validation bean and calls
 * checkData. checkData sorts the new, re-parent and change-info entry lists by sequence and copies
 * the names shown on the bill into them; it stops if any bill entry collection is shorter than its
 * list. Otherwise it runs the disable checks and then the collaboration-cycle checks on each of
 * the three lists. Each failure becomes an error message prefixed by its tab name, and each cycle
 * path is also logged.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.helper.bean.CycleCheckBean;
import kd.hr.homs.business.service.orgbatch.OrgValidateParametersBean;

public class AdminOrgBatchBillValidator extends AdminOrgBatchBillCommonValidator {
    /**
     * Same value as the parent's field of this name, which it hides; the cycle templates below
     * load from this group.
     */
    public static final String SYSTEMTYPE = "odc-homs-opplugin";
    /**
     * Entry property used to order each entry list before names are paired by position.
     */
    private static final String SEQUENCE = "sequence";
    private static final Log LOG = LogFactory.getLog(AdminOrgBatchBillValidator.class);

    @Override
    public void validate() {
        // Start time for the cost in milliseconds that is logged at the end.
        long start = System.currentTimeMillis();
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (extendedDataEntities.length == 0) {
            return;
        }
        // Only the first data entity is validated; later entities in the array are not read by
        // this method.
        ExtendedDataEntity dataEntity = getDataEntities()[0];
        DynamicObject entity = dataEntity.getDataEntity();
        Date effectdate = entity.getDate("effdt");
        // A bill with no effective date is checked as of the current moment.
        if (null == effectdate) {
            effectdate = new Date();
        }
        DynamicObjectCollection disable = entity.getDynamicObjectCollection("entryentity_disable");
        List<Long> disableIds = Lists.newArrayListWithCapacity(disable.size());
        // Collects the boid of each organization this bill disables; an empty disable entry gives
        // an empty list.
        for (DynamicObject dynamicObject : disable) {
            disableIds.add(dynamicObject.getLong("disable_adminorg.boid"));
        }

        // The parent's entry method queries the data and then calls checkData below.
        this.checkCollaborationCycleByBatchBill(entity, entity.getLong("id"), effectdate, disableIds);

        // The logged cost covers the data query and every check, since both run inside the call
        // above.
        LOG.info(String.format("==AdminOrgBatchBillValidator==cost:%s", System.currentTimeMillis() - start));
    }


    /**
     * 按新增组织、调整上级、变更信息三个分录分别进行停用校验和协作循环校验，
     * 校验前将当前分录选择的名称回写到校验数据中，方便展示在校验信息上。
     *
     * @param orgValidateParametersBean 用户参数bean
     */
    @Override
    public void checkData(OrgValidateParametersBean orgValidateParametersBean) {
        // Messages attach to the same first entity that validate read.
        ExtendedDataEntity dataEntity = getDataEntities()[0];
        List<DynamicObject> allEntity = orgValidateParametersBean.getAllEntity();
        List<DynamicObject> entryentityParent = orgValidateParametersBean.getEntryentityParent();
        List<DynamicObject> entryentityInfo = orgValidateParametersBean.getEntryentityInfo();
        List<DynamicObject> entryentityAdd = orgValidateParametersBean.getEntryentityAdd();
        List<DynamicObject> inProgressDeleteData = orgValidateParametersBean.getInProgressDeleteData();
        // Sorting makes list position follow the sequence field, which updateOrgNameByEntryentity
        // relies on when it copies row i of each bill entry collection onto element i; for
        // example, sequences 3, 1, 2 become 1, 2, 3.
        entryentityAdd.sort(Comparator.comparingInt(o -> o.getInt(SEQUENCE)));
        entryentityParent.sort(Comparator.comparingInt(o -> o.getInt(SEQUENCE)));
        entryentityInfo.sort(Comparator.comparingInt(o -> o.getInt(SEQUENCE)));
        //如果分录数据已被修改，则直接返回
        if (updateOrgNameByEntryentity(entryentityParent, entryentityInfo, entryentityAdd, dataEntity)) return;
        //主表停用组织数据
        List<Long> entryentityDisable = orgValidateParametersBean.getEntryentityDisable();
        Map<Long, String> orgBoidToBillNo = orgValidateParametersBean.getOrgBoidToBillNo();
        //1.停用校验
        disableCheck(dataEntity, entryentityParent, entryentityInfo, entryentityAdd, inProgressDeleteData, entryentityDisable, orgBoidToBillNo);

        //2.校验协作循环
        cycleCheck(orgValidateParametersBean, dataEntity, allEntity, entryentityParent, entryentityInfo, entryentityAdd);
    }

    /**
     * 停用校验
     *
     * @param dataEntity          实体参数
     * @param entryentityParent   调整上级
     * @param entryentityInfo     变更信息
     * @param entryentityAdd      新增信息
     * @param inProgressDeleteData 在途删除数据
     * @param entryentityDisable  停用组织
     * @param orgBoidToBillNo     单据编号
     */
    private void disableCheck(ExtendedDataEntity dataEntity, List<DynamicObject> entryentityParent, List<DynamicObject> entryentityInfo, List<DynamicObject> entryentityAdd, List<DynamicObject> inProgressDeleteData, List<Long> entryentityDisable, Map<Long, String> orgBoidToBillNo) {
        String preMessage;
        // Each of the three lists is checked against the same disabled boids and in-progress
        // delete data. The outer map key is shown in brackets after the tab name; for example, key
        // X on the new-organization tab gives the prefix "[新增组织]页签下[X]: ". The inner map, keyed by
        // disable type, selects the templates in showDisableErrMessage.
        Map<String, Map<String, List<DynamicObject>>> addDisabled = OrgBatchValidateHelper.checkOrgDisabled(entryentityAdd, entryentityDisable, inProgressDeleteData);
        if (addDisabled.size() > 0) {
            for (Map.Entry<String, Map<String, List<DynamicObject>>> mapEntry : addDisabled.entrySet()) {
                preMessage = ResManager.loadKDString("[新增组织]页签下", "AdminOrgBatchBillValidator_04", "odc-homs-opplugin");
                showDisableErrMessage(mapEntry.getValue(), dataEntity, preMessage + "[" + mapEntry.getKey() + "]: ", orgBoidToBillNo);
            }
        }
        Map<String, Map<String, List<DynamicObject>>> parentDisabled = OrgBatchValidateHelper.checkOrgDisabled(entryentityParent, entryentityDisable, inProgressDeleteData);
        if (parentDisabled.size() > 0) {
            for (Map.Entry<String, Map<String, List<DynamicObject>>> mapEntry : parentDisabled.entrySet()) {
                preMessage = ResManager.loadKDString("[调整上级]页签下", "AdminOrgBatchBillValidator_05", "odc-homs-opplugin");
                showDisableErrMessage(mapEntry.getValue(), dataEntity, preMessage + "[" + mapEntry.getKey() + "]: ", orgBoidToBillNo);
            }
        }
        Map<String, Map<String, List<DynamicObject>>> infoDisabled = OrgBatchValidateHelper.checkOrgDisabled(entryentityInfo, entryentityDisable, inProgressDeleteData);
        if (infoDisabled.size() > 0) {
            for (Map.Entry<String, Map<String, List<DynamicObject>>> mapEntry : infoDisabled.entrySet()) {
                preMessage = ResManager.loadKDString("[变更信息]页签下", "AdminOrgBatchBillValidator_06", "odc-homs-opplugin");
                showDisableErrMessage(mapEntry.getValue(), dataEntity, preMessage + "[" + mapEntry.getKey() + "]: ", orgBoidToBillNo);
            }
        }
    }

    /**
     * 更新校验参数中的名称
     *
     * @param entryentityParent 调整上级
     * @param entryentityInfo   变更信息
     * @param entryentityAdd    新增信息
     * @param dataEntity        实体参数
     * @return 分录数据与校验数据不一致时返回true
     */
    private boolean updateOrgNameByEntryentity(List<DynamicObject> entryentityParent, List<DynamicObject> entryentityInfo, List<DynamicObject> entryentityAdd, ExtendedDataEntity dataEntity) {
        DynamicObjectCollection add = dataEntity.getDataEntity()
                .getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection parent = dataEntity.getDataEntity()
                .getDynamicObjectCollection("entryentity_parent");
        DynamicObjectCollection info = dataEntity.getDataEntity()
                .getDynamicObjectCollection("entryentity_info");
        // Each bill entry collection must be at least as long as its validation list. With 3 bill
        // rows and 2 list items, rows 0 and 1 supply names and row 2 is unused; with 2 rows and 3
        // items the check fails.
        if (add.size() >= entryentityAdd.size() && parent.size() >= entryentityParent.size() && info.size() >= entryentityInfo.size()) {
            // i is the position index shared by the three loops and reset before each later
            // collection.
            int i = 0;
            if (add.size() > 0) {
                for (DynamicObject dynamicObject : entryentityAdd) {
                    // Overwrites the list object's name with the name on the bill, so that
                    // messages quote what the bill currently shows.
                    dynamicObject.set("name", add.get(i++).getString("add_name"));
                }
            }
            if (parent.size() > 0) {
                i = 0;
                for (DynamicObject dynamicObject : entryentityParent) {
                    dynamicObject.set("name", parent.get(i++).getString("parent_name"));
                }
            }
            if (info.size() > 0) {
                i = 0;
                for (DynamicObject dynamicObject : entryentityInfo) {
                    dynamicObject.set("name", info.get(i++).getString("info_name"));
                }
            }
        } else {
            //分录数量少于校验数据时，提示分录可能已在其他页面修改
            addErrorMessage(dataEntity, ResManager.loadKDString("操作异常,本单分录数据可能已在其他页面进行了修改。", "AdminOrgBatchBillValidator_03", "odc-homs-opplugin"));
            return true;
        }
        return false;
    }

    /**
     * 协作循环校验
     *
     * @param orgValidateParametersBean 实体参数Bean
     * @param dataEntity                实体参数
     * @param allEntity                 全部数据集合
     * @param entryentityParent         调整上级
     * @param entryentityInfo           变更信息
     * @param entryentityAdd            新增信息
     */
    private void cycleCheck(OrgValidateParametersBean orgValidateParametersBean, ExtendedDataEntity dataEntity, List<DynamicObject> allEntity, List<DynamicObject> entryentityParent, List<DynamicObject> entryentityInfo, List<DynamicObject> entryentityAdd) {
        DynamicObject[] effctiveData = orgValidateParametersBean.getEffctiveData();
        Date effectdate = orgValidateParametersBean.getEffectdate();
        List<Long> entryentityDisable = orgValidateParametersBean.getEntryentityDisable();
        List<DynamicObject> inProgressData = orgValidateParametersBean.getInProgressData();
        Map<Long, String> orgBoidToBillNo = orgValidateParametersBean.getOrgBoidToBillNo();
        // allEntity is the bean's own list and is cleared and refilled before each pass, so each
        // entry list is checked against the other two; afterwards the bean's list holds the new
        // and re-parent entries.
        allEntity.clear();
        allEntity.addAll(entryentityParent);
        allEntity.addAll(entryentityInfo);
        String preMessage;
        List<Deque<CycleCheckBean>> addStacks;
        Map<Long, Date> effdtMap = orgValidateParametersBean.getEffdtMap();
        // Only the new-organization pass passes true as the fifth argument. All three passes share
        // the effective date, the disabled boids, the effective data, the in-progress data and the
        // effective-date map.
        addStacks = OrgBatchValidateHelper.checkCollaborationCycle(entryentityAdd, allEntity, effectdate, entryentityDisable, true, effctiveData, inProgressData, effdtMap);
        if (!addStacks.isEmpty()) {
            preMessage = ResManager.loadKDString("[新增组织]页签下", "AdminOrgBatchBillValidator_04", "odc-homs-opplugin");
            // Each returned deque becomes one message; an empty result adds nothing.
            showCycleErrMessage(addStacks, dataEntity, preMessage, orgBoidToBillNo);
        }
        allEntity.clear();
        allEntity.addAll(entryentityAdd);
        allEntity.addAll(entryentityInfo);
        List<Deque<CycleCheckBean>> parentsStacks = OrgBatchValidateHelper.checkCollaborationCycle(entryentityParent, allEntity, effectdate, entryentityDisable, false, effctiveData, inProgressData, effdtMap);
        if (!parentsStacks.isEmpty()) {
            preMessage = ResManager.loadKDString("[调整上级]页签下", "AdminOrgBatchBillValidator_05", "odc-homs-opplugin");
            showCycleErrMessage(parentsStacks, dataEntity, preMessage, orgBoidToBillNo);
        }
        allEntity.clear();
        allEntity.addAll(entryentityAdd);
        allEntity.addAll(entryentityParent);
        List<Deque<CycleCheckBean>> infoStacks = OrgBatchValidateHelper.checkCollaborationCycle(entryentityInfo, allEntity, effectdate, entryentityDisable, false, effctiveData, inProgressData, effdtMap);
        if (!infoStacks.isEmpty()) {
            preMessage = ResManager.loadKDString("[变更信息]页签下", "AdminOrgBatchBillValidator_06", "odc-homs-opplugin");
            showCycleErrMessage(infoStacks, dataEntity, preMessage, orgBoidToBillNo);
        }
    }

    /**
     * 组合协作关系循环校验错误信息
     *
     * @param addStacks       协作循环源数据
     * @param dataEntity      异常传递对象，包含 单据数据的dynamicObject
     * @param preMessage      业务前缀
     * @param orgBoidToBillNo 根据组织的BOID举出所在的单据编号〈key：组织BOID，value：单据编号〉
     */
    public void showCycleErrMessage(List<Deque<CycleCheckBean>> addStacks, ExtendedDataEntity dataEntity, String preMessage, Map<Long, String> orgBoidToBillNo) {
        String template;
        for (Deque<CycleCheckBean> addStack : addStacks) {
            // The first bean decides where the cycle came from. The last bean supplies the names
            // and, for in-progress cycles, the parent boid used to look up the bill number.
            CycleCheckBean lastBean = addStack.peekLast();
            CycleCheckBean first = addStack.peekFirst();
            String source = first.getDataSource();
            // The prefix's slot takes the check target's name; the in-progress template numbers its
            // own slots, so it is formatted apart from the prefix.
            String messagePrefix = preMessage + "[%s]:";
            // Any source other than inProgress or currentBill is reported as a cycle with
            // already-effective relations.
            switch (source) {
                case "inProgress":
                    template = ResManager.loadKDString("[%1$s]协作关系和在途单据[%2$s]的协作关系构成协作循环，请修改",
                            "AdminOrgSingleValidate_06", SYSTEMTYPE
                            );
                    // A parent boid absent from orgBoidToBillNo formats as the text null in the
                    // second slot.
                    addErrorMessage(dataEntity, String.format(Locale.ROOT, messagePrefix, lastBean.getCheckTarget().getString("name"))
                            + String.format(Locale.ROOT, template, lastBean.getCoopType().getString("name"),
                            orgBoidToBillNo.get(lastBean.getParent().getLong("boid"))));
                    break;
                case "currentBill":
                    template = ResManager.loadKDString("“%s”协作关系和本单的协作关系构成协作循环，请修改。",
                            "AdminOrgSingleValidate_07", SYSTEMTYPE
                            );
                    // Here the prefix and the template form one format string: the first %s takes
                    // the check target's name and the second takes the relation type name. For
                    // example, target A and type B give the tab text, then [A]:, then “B” inside
                    // the sentence.
                    addErrorMessage(dataEntity, String.format(Locale.ROOT, messagePrefix + template,
                            lastBean.getCheckTarget().getString("name"),
                            lastBean.getCoopType().getString("name")));
                    break;
                default:
                    template = ResManager.loadKDString("“%s”协作关系和已生效的协作关系构成协作循环，请修改。",
                            "AdminOrgSingleValidate_08", SYSTEMTYPE
                            );
                    addErrorMessage(dataEntity, String.format(Locale.ROOT, messagePrefix + template,
                            lastBean.getCheckTarget().getString("name"),
                            lastBean.getCoopType().getString("name")));
                    break;
            }
            StringBuilder printResult = new StringBuilder();
            // pop removes from the head, so the log lists the beans from first to last and leaves
            // the deque empty in the caller's list.
            while (!addStack.isEmpty()) {
                CycleCheckBean pop = addStack.pop();
                printResult.append(pop.toString()).append(System.lineSeparator());
            }
            LOGGER.info(MessageFormat.format("==Cycle validate showCycleErrMessage:{0}{1}", System.lineSeparator(), printResult));
        }
    }

}
