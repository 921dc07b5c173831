/*
 * Runs the full effecting sequence for one organization change, for use on an executor thread. The
 * builder fills the four fields on a single task instance, and run then reads them in a fixed
 * order. First it resolves scene sub-ids from the entries and builds a batch effect controller
 * that saves the admin org and bill entries. Then it records the change transaction, saves the
 * change details, sends company change messages from that controller's org list, and finally runs
 * the controller's after-effect handling.
 */
package kd.hr.homs.business.service.orgfast.async;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;

/**
 * 单次组织变更异步生效：在线程池中执行同步生效的全部步骤（生效、变更事务、变更详情、公司变更消息、生效后处理）
 */
public class AsyncEffectingTask implements Runnable {

    private static final Log LOG = LogFactory.getLog(AsyncEffectingTask.class);

    private AdminChgDetailService adminChgDetailService;

    private DynamicObject[] thisDataEntities;

    private DynamicObject thisBill;

    private DynamicObject dataEntity;

    @Override
    public void run() {
        // Every field must be set before run; a null thisBill or dataEntity fails here with a
        // NullPointerException.
        LOG.info("AsyncEffectingTask bill {} org {} start", thisBill.getLong("id"), dataEntity.getLong("adminorg.boid"));
        // Scene sub-ids are computed from the entries as passed in, before any saving, and are
        // handed to the transaction save below.
        Map<Long, List<Long>> sceneSubMap = new ChangeSceneSubService().getSceneSubId(Arrays.asList(thisDataEntities));
        BatchEffectController effectController = BatchEffectController.createBatchEffectController(thisBill, thisDataEntities, null);
        effectController.saveAdminOrgAndBillEntry();
        // 1010L is the change type id passed for the transaction; BillEntryHelperEnum.ADD uses the
        // same id for the add-organization tab.
        new TransactionModelService().changeTransactionSave(1010L, thisBill.getLong("id"), false, thisDataEntities, sceneSubMap);
        adminChgDetailService.saveAdminOrgChgDetail(thisBill, thisDataEntities);
        // The org list comes from the same controller instance that saved the entries above, so
        // this step must follow that save.
        new CompanychangeMsgService().handleChangeMsg(effectController.getCompanyChangeOrgList(), null, "C");
        effectController.afterEffectBill();
    }

    public static class AsyncEffectingTaskBuilder {

        /**
         * The builder mutates one shared task, so build returns that same object each time, and
         * later setter calls still change it.
         */
        private final AsyncEffectingTask task = new AsyncEffectingTask();

        public AsyncEffectingTaskBuilder adminChgDetailService(AdminChgDetailService adminChgDetailService) {
            task.adminChgDetailService = adminChgDetailService;
            return this;
        }

        public AsyncEffectingTaskBuilder thisDataEntities(DynamicObject[] thisDataEntities) {
            task.thisDataEntities = thisDataEntities;
            return this;
        }

        public AsyncEffectingTaskBuilder thisBill(DynamicObject thisBill) {
            task.thisBill = thisBill;
            return this;
        }

        public AsyncEffectingTaskBuilder dataEntity(DynamicObject dataEntity) {
            task.dataEntity = dataEntity;
            return this;
        }

        public AsyncEffectingTask build() {
            return task;
        }
    }
}
