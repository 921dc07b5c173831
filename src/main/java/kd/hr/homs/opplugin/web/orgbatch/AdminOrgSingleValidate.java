/*
 * Validates one batch organisation entry. validate runs the common checks, then stops for imports
 * or when there are no data entities. Otherwise it reads billId, effdt and disableOrgIds from the
 * operation options and runs a collaboration cycle check against the batch bill. checkData checks
 * for disabled orgs, repeated same-type collaborations and collaboration cycles, and reports each
 * problem on the first data entity. showCycleErrMessage turns each cycle path into a message keyed
 * by where its first link came from, and logs the path.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.helper.bean.CycleCheckBean;
import kd.hr.homs.business.service.orgbatch.OrgValidateParametersBean;

public class AdminOrgSingleValidate extends AdminOrgBatchBillCommonValidator {

    private static final Log LOG = LogFactory.getLog(AdminOrgSingleValidate.class);

    @Override
    public void validate() {
        super.validate();
        // Boolean.valueOf returns false for a missing option, so an absent isImport is treated as
        // a normal save.
        if (Boolean.valueOf(this.getOption().getVariableValue("isImport")))
            return;
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (extendedDataEntities.length == 0)
            return;
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        DynamicObject entity = dataEntity.getDataEntity();
        // The value is later passed to Long.parseLong, so a missing or non-numeric billId throws
        // NumberFormatException.
        String billId = this.getOption().getVariableValue("billId");
        if ("0".equals(billId)) {}
        String effdt = this.getOption().getVariableValue("effdt");
        Date effectdate;
        try {
            // effdt must match the pattern exactly; if it cannot be parsed, today's date is used
            // so validation still runs.
            effectdate = HRDateTimeUtils.parseDate(effdt, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            LOGGER.error(e);
            // 生效日期解析失败时按当前日期校验
            effectdate = new Date();
        }

        String disableOrgIdsString = this.getOption().getVariableValue("disableOrgIds");
        LOG.info(String.format("==AdminOrgSingleValidate==disableOrgIdsString:%s", disableOrgIdsString));
        // A JSON array such as [1,2] becomes a list of the Long values 1 and 2.
        List<Long> disableOrgIds = JSONObject.parseArray(disableOrgIdsString, Long.class);
        checkCollaborationCycleByBatchBill(entity, Long.parseLong(billId), effectdate, disableOrgIds);
    }

    @Override
    public void checkData(OrgValidateParametersBean orgValidateParametersBean) {
        DynamicObject entity = orgValidateParametersBean.getEntity();
        List<DynamicObject> allEntity = orgValidateParametersBean.getAllEntity();
        DynamicObject[] effctiveData = orgValidateParametersBean.getEffctiveData();
        Date effectdate = orgValidateParametersBean.getEffectdate();
        List<Long> entryentityDisable = orgValidateParametersBean.getEntryentityDisable();
        List<DynamicObject> inProgressData = orgValidateParametersBean.getInProgressData();
        List<DynamicObject> inProgressDeleteData = orgValidateParametersBean.getInProgressDeleteData();
        Map<Long, String> orgBoidToBillNo = orgValidateParametersBean.getOrgBoidToBillNo();
        // 校验组织停用
        Map<String, Map<String, List<DynamicObject>>> disabledListMap =
                OrgBatchValidateHelper.checkOrgDisabled(Collections.singletonList(entity), entryentityDisable, inProgressDeleteData);
        // Every error from this method is attached to the first data entity only.
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        // The outer key is not used; each inner map is reported separately.
        for (Map.Entry<String, Map<String, List<DynamicObject>>> entry : disabledListMap.entrySet()) {
            showDisableErrMessage(entry.getValue(), dataEntity, "", orgBoidToBillNo);
        }
        // 同类型协作关系是否重复
        Set<DynamicObject> dynamicObjects = OrgBatchValidateHelper.checkSameTypeCollaborationUnique(entity);
        showUniqueErrMessage(dynamicObjects, dataEntity);
        // 校验不能构成协作循环
        if (!"homs_batchorgentityadd".equals(this.getEntityKey())) {
            // The current entity is the only row checked, and it is checked against allEntity and
            // the effective and in-progress data.
            List<DynamicObject> check = new ArrayList<>(2);
            check.add(entity);
            List<Deque<CycleCheckBean>> addStacks =
                    OrgBatchValidateHelper.checkCollaborationCycle(check, allEntity, effectdate, entryentityDisable, false, effctiveData, inProgressData,
                            orgValidateParametersBean.getEffdtMap());
            showCycleErrMessage(addStacks, dataEntity, "", orgBoidToBillNo);
        }
    }

    public void showCycleErrMessage(List<Deque<CycleCheckBean>> addStacks, ExtendedDataEntity dataEntity, String prefix, Map<Long, String> orgBoidToBillNo) {
        String disable;
        for (Deque<CycleCheckBean> addStack : addStacks) {
            // The message is chosen by the source of the first link, so each stack is expected to
            // be non-empty.
            CycleCheckBean first = addStack.peekFirst();
            disable = first.getDataSource();
            switch (disable) {
                case "inProgress":
                    // The in-progress message also names the bill number, found in orgBoidToBillNo
                    // by the first link's parent id.
                    disable = ResManager.loadKDString("[%1$s]协作关系和在途单据[%2$s]的协作关系构成协作循环，请修改",
                            "AdminOrgSingleValidate_06", "odc-homs-opplugin");
                    // The prefix is joined to the pattern before formatting, so it is read as
                    // format text too; callers here pass "".
                    addErrorMessage(dataEntity,
                            String.format(Locale.ROOT, prefix + disable,
                                    first.getCoopType().getString("name"), orgBoidToBillNo.get(first.getParent().getLong("id"))));
                    break;
                case "currentBill":
                    disable = ResManager.loadKDString("[%s]协作关系和本单的协作关系构成协作循环，请修改", "AdminOrgSingleValidate_07", "odc-homs-opplugin");
                    addErrorMessage(dataEntity,
                            String.format(Locale.ROOT, prefix + disable, first.getCoopType().getString("name")));
                    break;
                // Any source other than the two above is reported as a cycle with
                // already-effective relations.
                default:
                    disable = ResManager.loadKDString("[%s]协作关系和已生效的协作关系构成协作循环，请修改", "AdminOrgSingleValidate_08", "odc-homs-opplugin");
                    addErrorMessage(dataEntity,
                            String.format(Locale.ROOT, prefix + disable, first.getCoopType().getString("name")));
                    break;
            }
            StringBuilder printResult = new StringBuilder();
            // Popping drains the deque, so each stack is empty after its message has been logged.
            while (!addStack.isEmpty()) {
                CycleCheckBean pop = addStack.pop();
                printResult.append(pop.toString()).append(System.lineSeparator());
            }
            // {0} puts a line break before the path, so each link is logged on its own line.
            LOGGER.info(MessageFormat.format("==Cycle validate showCycleErrMessage:{0}{1}", System.lineSeparator(), printResult));
        }
    }
}
