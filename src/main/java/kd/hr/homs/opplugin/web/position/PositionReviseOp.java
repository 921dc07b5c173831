/*
 * Saves a position adjustment bill. Only the first data entity is used: it is converted to a
 * position and compared against the history version named by its hisnewversion field. The change
 * type codes "1", "2" and "3" returned by PositionReviseService decide the path. They control
 * whether the creation date and first effective date are rewritten on every version, whether a new
 * version is saved and how its end date is set, and whether a revise log and change message are
 * written. Enabled positions also get dark position maintenance and a BOS sync log entry. Queued
 * messages and syncs are sent after the transaction.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.position.PositionReviseService;
import kd.hr.homs.opplugin.web.validate.position.BosPositionBillValidator;
import kd.hr.homs.opplugin.web.validate.position.PositionReviseSaveValidator;
import kd.hrmp.hbpm.business.application.impl.position.DarkPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.DutyWorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.ReportingRelationServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.WorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.application.workrole.IDutyWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.application.workrole.IReportingRelationServiceApplication;
import kd.hrmp.hbpm.business.application.workrole.IWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionChangeEventQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.PositionServiceImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.ReviseLogServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;
import kd.hrmp.hbpm.business.domain.service.position.IReviseLogService;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.business.utils.model.ChangeDetailEntity;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionFutureVersionExistValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;

/**
 * PositionReviseOp  岗位调整
 */
public class PositionReviseOp extends HRCoreBaseBillOp {

    private static final Log LOG = LogFactory.getLog(PositionReviseOp.class);

    /**
     * Service collaborators are created once for each plugin instance and used by revisePosition
     * and handleLeaderPosition.
     */
    private IDutyWorkRoleServiceApplication dutyWorkRoleServiceApplication =
            new DutyWorkRoleServiceApplicationImpl();

    private IWorkRoleServiceApplication workRoleServiceApplication =
            new WorkRoleServiceApplicationImpl();

    private IPositionService positionService =
            new PositionServiceImpl();
    private IReportingRelationServiceApplication reportingRelationServiceApplication =
            new ReportingRelationServiceApplicationImpl();
    private IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();


    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {

        LOG.info("PositionReviseOp-validator-start");
        long startTime = System.currentTimeMillis();
        // The falseDataentity list below is shared between PositionReviseSaveValidator and
        // PositionHisLoopValidator. Required fields get defaults before any validator is added, so
        // validators see the defaulted values.
        super.onAddValidators(addValidatorsEventArgs);
        // 违规历史版本记录
        List<ExtendedDataEntity> falseDataentity = new ArrayList<>(8);

        // 岗位调整设置必填项默认值，校准args中的DataEntities
        new PositionServiceApplicationImpl().setMustInputFieldDefaultValue(addValidatorsEventArgs.getDataEntities());

        // 岗位调整保存校验器
        addValidatorsEventArgs.addValidator(new PositionReviseSaveValidator(falseDataentity));
        // 岗位未来版本不允许调整
        addValidatorsEventArgs.addValidator(new PositionFutureVersionExistValidator("hisnewversion"));
        // 流程中的历史版本校验
        addValidatorsEventArgs.addValidator(new PositionHisLoopValidator(falseDataentity, "hisnewversion").checkHis());
        addValidatorsEventArgs.addValidator(new BosPositionBillValidator());

        // Applies to every validator registered so far, including any added by the superclass call
        // above.
        addValidatorsEventArgs.getValidators().forEach(validator -> validator.setAddBillNoForContent(false));
        LOG.info("PositionReviseOp-validator-end, cost time {} ms", System.currentTimeMillis() - startTime);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOG.info("PositionReviseOp-op-start");
        long startTime = System.currentTimeMillis();

        // 调整单转化岗位数据
        List<DynamicObject> revisePositionList =
                PositionServiceHelper.transferPositionBillToPositionForModify(args.getDataEntities());
        // Only index 0 of both the bill array and the converted list is processed; an empty array
        // would throw here.
        DynamicObject reviseBill = args.getDataEntities()[0];
        DynamicObject revisePosition = revisePositionList.get(0);
        // oldHis is loaded before anything is saved, so it holds the stored state of the adjusted
        // version and is later passed on as the "before" side.
        Long hisId = reviseBill.getLong("hisnewversion");
        DynamicObject oldHis = PositionQueryRepository.getInstance().queryDataById(hisId);

        // 变动类型
        Set<String> changeType = new PositionReviseService(false).getChangeType(reviseBill);
        // The change fields must be set before revisePosition saves the new version, so they are
        // stored with it.
        setChangeFieldValue(revisePosition);

        // 岗位生效版本
        DynamicObject newVersion = revisePosition(revisePosition, oldHis, changeType);

        // 启用中的岗位负责人标识变化时维护深色岗位关系
        this.handleLeaderPosition(newVersion, oldHis);

        // 记录校准日志
        DynamicObject reviseLog = saveReviseLog(newVersion, oldHis, changeType);

        // 记录消息
        saveReviseMsg(newVersion, reviseLog, isPositionTypeChanged(reviseBill));

        // 启用中的岗位记录待同步BOS日志
        if (HRStringUtils.equals("1", oldHis.getString("datastatus")) ) {
            // Pairs the old and new version so the sync log can record the transition; non-enabled
            // positions are not queued.
            IBosPositionService.getInstance().addWaitSyncLogs(new DynamicObject[]{oldHis}, new DynamicObject[]{newVersion});
        }

        // Writes the resulting id back to the bill; when changeType is exactly {"1"}, newVersion
        // is oldHis, so this is the old version's id.
        args.getDataEntities()[0].set("id", newVersion.getString("id"));

        // For example {"2"} sets isadd, while {"2","3"} does not.
        if(changeType.contains("2") && !changeType.contains("3")){
            // 仅首次生效日期变更时标记为新增
            args.getDataEntities()[0].set("isadd", Boolean.TRUE);
        }

        LOG.info("PositionReviseOp-op-end, cost time {} ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Loads the change operation, scene and type records by the fixed ids 1040, 1080 and 1060, the
     * same ids that saveReviseLog passes to ChangeDetailEntity.
     */
    private void setChangeFieldValue(DynamicObject revisePosition) {
        PositionChangeEventQueryRepository instance = PositionChangeEventQueryRepository.getInstance();
        DynamicObject changeOperationDy = instance.queryChangeOperation(1040L);
        DynamicObject changeSceneDy = instance.queryChangeScene(1080L);
        DynamicObject changeTypeDy = instance.queryChangeType(1060L);
        revisePosition.set("changeoperate", changeOperationDy);
        revisePosition.set("changescene", changeSceneDy);
        revisePosition.set("changetype", changeTypeDy);
    }

    /**
     * Rewrites dates on all versions first, then sets the end date and sourcevid. It then updates
     * the work role, duty role and system reporting relation, and saves the new version, returning
     * what positionService returns.
     */
    private DynamicObject revisePosition(DynamicObject revisePosition,
                                         DynamicObject oldHis, Set<String> changeType) {

        // 同步更新岗位所有版本的创建日期和首次生效日期
        this.updateAllVersionEstdAndFirstBsed(revisePosition, changeType);
        // 岗位调整仅有岗位创建日期变更时返回历史版本
        if ((changeType.contains("1") && changeType.size() == 1)) {
            // With changeType {"1"} nothing else changes, so no new version is saved; {"1","3"}
            // continues below.
            return oldHis;
        }
        // Example: if oldHis starts on the 10th, the new version ends on the 9th. When "3" is also
        // present, the next block runs afterwards and overwrites this bsled.
        if (changeType.contains("2")){   // 现版本的失效日期为原生效日期的前一天
            Date bsled = HRDateTimeUtils.addDay(oldHis.getDate("bsed"), -1L);
            revisePosition.set("bsled", bsled);
        }
        if (changeType.contains("3")){  // 事件类调整，失效日期与现版本一致
            Date bsled = oldHis.getDate("bsled");
            revisePosition.set("bsled", bsled);
        }
        // Links the new version to the history version it was derived from.
        revisePosition.set("sourcevid",oldHis.getLong("id"));
        // 修改工作角色
        workRoleServiceApplication.updateWorkRole(Collections.singletonList(revisePosition));

        // 修改岗位职务角色对应信息
        dutyWorkRoleServiceApplication.updateDutyRole(Collections.singletonList(revisePosition));

        // 修改内置的汇报关系数据
        reportingRelationServiceApplication.reviseSysReportRel(revisePosition, oldHis.getLong("parent.workrole.id"));

        // 保存岗位下一个版本
        return positionService.revisePositionVersion(revisePosition);
    }

    /**
     * Runs only for codes "1" or "2". It loads every stored version of the boid and copies
     * establishmentdate and/or firstbsed from the revised position onto each one.
     */
    private void updateAllVersionEstdAndFirstBsed(DynamicObject revisePosition, Set<String> changeType) {
        if(changeType.contains("1") || changeType.contains("2")){
            // 获取岗位下所有版本
            Long boId = revisePosition.getLong("boid");
            DynamicObject[] positions = PositionQueryRepository.getInstance()
                    .queryAllHisData(boId);
            for (DynamicObject pos : positions) {
                if(changeType.contains("1"))
                    pos.set("establishmentdate", revisePosition.getDate("establishmentdate"));
                if(changeType.contains("2"))
                    pos.set("firstbsed", revisePosition.getDate("firstbsed"));
            }
            // Saves all loaded versions in one call, before the new version itself is saved in
            // revisePosition.
            PositionQueryRepository.getInstance().saveData(positions);
        }
    }


    /**
     * Returns null unless code "3" is present; saveReviseMsg treats null as "send nothing".
     */
    private DynamicObject saveReviseLog(DynamicObject newVersion, DynamicObject oldHis, Set<String> changeType) {
        if (!changeType.contains("3"))
            return null;
        // 记录业务事件
        long modifier = RequestContext.get().getCurrUserId();
        long boid = newVersion.getLong("boid");
        long changeReasonId = newVersion.getLong("changedesc.id");
        String changeExplain = newVersion.getString("changeexplain");
        // The change date recorded is the new version's start date.
        Date changeDate = newVersion.getDate("bsed");

        // The log uses the current time and the same operation, type and scene ids as
        // setChangeFieldValue.
        ChangeDetailEntity changeDetailEntity = new ChangeDetailEntity(boid, oldHis, newVersion, 0L, new Date(),
                modifier, 1040L, 1060L, 1080L,
                changeReasonId, changeDate, changeExplain);
        // 记录变更记录
        IReviseLogService reviseLogService = new ReviseLogServiceImpl();
        return reviseLogService.saveReviseLog(changeDetailEntity);
    }

    /**
     * Runs only when the old version is enabled (datastatus "1") and the isleader value differs
     * between the old and new version.
     */
    private void handleLeaderPosition(DynamicObject newVersion, DynamicObject oldHis) {
        if(HRStringUtils.equals(oldHis.getString("datastatus"), "1")
                && !HRStringUtils.equals(oldHis.getString("isleader"), newVersion.getString("isleader"))){
            darkPositionApplication.maintainDarkPositionRelation(Collections.singletonList(newVersion), true, false);
        }
    }

    /**
     * Passes the boid list to the message service only when the position type changed, otherwise
     * null.
     */
    private void saveReviseMsg(DynamicObject newVersion, DynamicObject reviseLog, boolean isPositionTypeChanged) {
        if (reviseLog == null)
            return;
        // Sets the change fields on newVersion, the object returned by the save, before it reaches
        // the message service.
        setChangeFieldValue(newVersion);
        // 处理变更消息
        ChangeMsgServiceImpl changeMsgServiceImpl = new ChangeMsgServiceImpl(newVersion, reviseLog,
                isPositionTypeChanged ? Collections.singletonList(newVersion.getLong("boid")) : null);
        changeMsgServiceImpl.handleChangeMsg(Collections.singletonList(newVersion));
    }

    /**
     * Runs after the transaction. It calls sendMsg on a new ChangeMsgServiceImpl, then
     * commonSyncPositions; neither call is given the data entities.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 发送消息
        ChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
        changeMsgServiceImpl.sendMsg();
        IBosPositionService.getInstance().commonSyncPositions();
    }

    /**
     * Returns true as soon as positiontype_id appears among the bill's business-changed
     * properties.
     */
    private boolean isPositionTypeChanged(DynamicObject reviseBill){
        for (IDataEntityProperty property : reviseBill.getDataEntityState().getBizChangedProperties()) {
            String propName = property.getName();
            if (propName.equals("positiontype_id"))
                return true;
        }
        return false;
    }

}
