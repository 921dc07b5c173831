/*
 * Enables organization-difference temp records by turning them into administrative organization
 * data and applying that data straight away. A validator and extra field keys are registered
 * before the transaction. Inside the transaction the temp rows are loaded and a change bill is
 * built in memory. The admin orgs are then built and inserted, synced by a controller, and
 * recorded as change details. Finally the temp rows are updated and the sub-scene ids are saved
 * under the controller's event id. The controller is kept in a field so the after-transaction
 * callback can run its follow-up step on the same instance.
 */
package kd.hr.homs.opplugin.web.orgdifftemp;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.orgdifftemp.SynHrEffectController;
import kd.hr.homs.business.service.orgdifftemp.SynPlatform2HrHelper;
import kd.hr.homs.opplugin.web.orgdifftemp.validate.OrgDiffTempEnableValidator;

/**
 * @Description 启用操作插件：将组织差异临时数据生成行政组织并同步生效
 */
public class OrgDiffTempEnableOp extends HRCoreBaseBillOp {
    /**
     * Set in beginOperationTransaction and read in afterExecuteOperationTransaction, so the
     * transaction callback must run first on this plugin instance.
     */
    private SynHrEffectController synHrEffectController;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgDiffTempEnableValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(
            Arrays.asList("enable", "establishmentdate", "adminorgtype", "parentorg",
                "tobedisableflag", "tobedisabledate", "org"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> idSet = Arrays.stream(dataEntities).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        // 临时表记录
        DynamicObject[] tOrgDys = SynPlatform2HrHelper.loadTempOrgById(idSet);
        // 构造变更单据
        DynamicObject userDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // The creator is a bos_user object that carries only the current user's id.
        userDy.set("id", RequestContext.get().getCurrUserId());
        DynamicObject billDy = BusinessDataServiceHelper.newDynamicObject("homs_orgbatchchgbill");
        billDy.set("billtype", "3");
        billDy.set("creator", userDy);
        // The effective date is the start of today in the default time zone, so a run at 14:30
        // gets 00:00 of the same day.
        billDy.set("effdt", Date.from(ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant()));
        // 行政组织数据临时转换
        DynamicObject[] entityDys = SynPlatform2HrHelper.buildEntityAndInsertAdminOrg(idSet, tOrgDys);
        // The controller is built from the in-memory bill and the inserted entities; its event id
        // is needed by the final transaction save.
        synHrEffectController =
            SynHrEffectController.createSynHrEffectController(billDy, entityDys);
        // 情景子场景获取
        Map<Long, List<Long>> sceneSubMap =
            new ChangeSceneSubService().getSceneSubId(Arrays.asList(entityDys));
        // 直接同步
        synHrEffectController.syn();
        // 更新行政组织变更明细
        AdminChgDetailService adminChgDetailService = new AdminChgDetailService();
        // Runs after syn(), so the change details are written for entities that have already been
        // synced.
        adminChgDetailService.saveAdminOrgChgDetail(billDy, entityDys);
        // 更新临时表
        SynPlatform2HrHelper.updateTmp(idSet, tOrgDys);
        // 情景子场景落库
        IOpService transactionService = new TransactionModelService();
        // Runs last because it needs both the event id produced by the controller and the
        // sub-scene map that was collected before syncing.
        transactionService.changeTransactionSave(1010L,
            synHrEffectController.getEventId(), false, entityDys, sceneSubMap);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Uses the controller stored during the transaction, so it depends on
        // beginOperationTransaction having set the field.
        synHrEffectController.afterSyn();
    }
}
