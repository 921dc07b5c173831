/*
 * Imports new positions. Required fields get defaults before the validators are added. In the
 * transaction each row gets change type 1010 and fallback org and creation date values, and rows
 * are then split by iscurrentversion. Current rows are converted to bills and saved together with
 * the history rows. The returned work roles, keyed by boid, are set on every row, and the full
 * array is then saved again through the adapter. After the transaction, messages are sent and BOS
 * positions are added or updated once per distinct boid.
 */
package kd.hr.homs.opplugin.web.position;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.homs.opplugin.web.validate.position.PositioImportWithTplValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeImportSaveCheck;
import kd.hrmp.hbpm.opplugin.web.position.validate.BosPositionValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.JobLevelGradeRangeImportValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionImptRuleNumberValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionSaveImptValidator;

/**
 * 岗位保存导入操作
 *
 */
public class PositionSaveImportOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(PositionSaveImportOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        //设置必填项默认值
        PositionServiceApplicationImpl positionServiceApplication = new PositionServiceApplicationImpl();
        positionServiceApplication.setMustInputFieldDefaultValue(args.getDataEntities());
        args.addValidator(new PositioImportWithTplValidator());
        args.addValidator(new PositionSaveImptValidator());
        // 职级职等范围校验
        args.addValidator(new JobLevelGradeRangeImportValidator(new JobLevelGradeRangeImportSaveCheck()));
        // Bos岗位校验
        args.addValidator(new BosPositionValidator());
        args.addValidator(new PositionImptRuleNumberValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOGGER.info("--PositionSaveImportOp beginOperationTransaction start--");
        List<DynamicObject> positions = Lists.newArrayListWithExpectedSize(16);
        List<DynamicObject> hisVersionPositions = Lists.newArrayListWithExpectedSize(16);
        DynamicObject[] positionList = args.getDataEntities();
        for (DynamicObject position : positionList) {
            // Runs before the split, so both current and history rows get the change type and
            // fallbacks.
            handleOriginPosition(position);
            // Only the exact string "true" counts as current; null or any other value sends the
            // row to the history list.
            if ("true".equals(position.getString("iscurrentversion"))) {
                positions.add(position);
            } else {
                hisVersionPositions.add(position);
            }
        }
        // Without at least one current row the method returns and nothing is saved, including any
        // history rows.
        if (CollectionUtils.isEmpty(positions)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        List<DynamicObject> positionBills = PositionServiceHelper.transferToPositionBill(positions);
        LOGGER.info(String.format("--PositionSaveImportOp transferToPositionBill time : %s", System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        PositionBillServiceApplication positionBillServiceApplication = new PositionBillServiceApplication();
        // The returned map is keyed by boid, which handlePosition uses to attach each row's work
        // role.
        Map<Long, DynamicObject> workRoles = positionBillServiceApplication.batchSaveImportPosition(positionBills.toArray(new DynamicObject[0]), hisVersionPositions.toArray(new DynamicObject[0]));
        LOGGER.info(String.format("--PositionSaveImportOp batchSaveImportPosition time : %s", System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        // Covers every imported row, history rows included; a boid with no map entry gets a null
        // workrole.
        handlePosition(positionList, workRoles);
        PositionBillServiceApplicationAdapt positionBillServiceApplicationAdapt = new PositionBillServiceApplicationAdapt();
        // Receives the full array, after work roles have been attached.
        positionBillServiceApplicationAdapt.batchSaveImportPosition(Arrays.asList(positionList));
        LOGGER.info(String.format("--PositionSaveImportOp handlePosition time : %s", System.currentTimeMillis() - startTime));
        LOGGER.info("--PositionSaveImportOp beginOperationTransaction end--");

    }

    /**
     * Looks up each row's work role by its boid in the map from batchSaveImportPosition.
     */
    private void handlePosition(DynamicObject[] positions, Map<Long, DynamicObject> workRoleMap) {
        for (DynamicObject position : positions) {
            position.set("workrole", workRoleMap.get(position.getLong("boid")));
        }
    }

    /**
     * 处理原始岗位数据
     *
     * @param position 岗位
     */
    private void handleOriginPosition(DynamicObject position) {
        //设置变动类型为1010-岗位新增
        position.set("changetype", 1010L);
        // Takes the org from the admin org only when org is empty and an admin org is present;
        // otherwise the row's org is left as is.
        if(HRObjectUtils.isEmpty(position.getDynamicObject("org")) && !HRObjectUtils.isEmpty(position.getDynamicObject("adminorg"))){
            position.set("org", position.getDynamicObject("adminorg").getDynamicObject("org"));
        }
        // 判断岗位创建日期是否为空，为空给生效日期的值
        if(position.getDate("establishmentdate") == null){
            // For example, a row with no creation date and a start date on the 5th gets a creation
            // date on the 5th.
            position.set("establishmentdate", position.getDate("bsed"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 发送消息
        ChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
        changeMsgServiceImpl.sendMsg();

        // Collecting into a set removes duplicates, so three rows for two positions produce two
        // ids.
        Set<Long> positionIds = Arrays.stream(e.getDataEntities()).map(position -> position.getLong("boid")).collect(Collectors.toSet());
        IBosPositionService.getInstance().addOrUpdatePositions(new ArrayList<>(positionIds));
    }
}
