/*
 * Save operation for revising an org. Inside the transaction, a reentrant distributed lock keyed
 * by the org id guards the revise. The lock holder's user name is kept in the homs app cache, so a
 * caller whose tryLock fails sees who is editing. State reaches afterExecuteOperationTransaction
 * through the operateOption variables locked and newOrgIdStr, and through the orgReviseService
 * field, which revise must have populated before afterRevise runs.
 */
package kd.hr.homs.opplugin.web.orgfast;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.orgfast.revise.OrgReviseService;

/**
 * @Description 修订组织保存操作OP
 */
public class AdminorgReviceSaveOp extends HRCoreBaseBillOp {

    /**处理器*/
    private OrgReviseService orgReviseService;

    /**修订组织锁前缀*/
    private static final String REVISE_LOCK_PREFIX = "revise:lock:";

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AdminorgReviceSaveValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);


        // Example: org id 1001 gives lock key "revise:lock:1001" and cache key
        // "operatorUser:1001", so different orgs never contend.
        DLock dLock = DLock.createReentrant(REVISE_LOCK_PREFIX + e.getDataEntities()[0].getLong("id"));
        IAppCache cache = AppCache.get("homs");
        // Becomes true only after tryLock succeeds, so the finally block unlocks and clears the
        // cache entry only for the caller holding the lock. A failed attempt leaves the other
        // user's lock and name in place.
        boolean locked = false;
        String cacheKey = "operatorUser:" + e.getDataEntities()[0].getLong("id");

        try {
            // Set before the lock attempt so the option carries the id even when locking fails.
            // The setVariableValue after revise overwrites it with the revised id.
            this.operateOption.setVariableValue("newOrgIdStr", e.getDataEntities()[0].getLong("id") + "");
            if (!dLock.tryLock()) {
                // Flag read after the transaction to skip afterRevise. The exception thrown next
                // names the holder from the cache, or an empty name when no entry exists.
                this.operateOption.setVariableValue("locked", "true");
                throw new KDBizException(new ErrorCode("kd.hr.homs.opplugin.web.orgfast.AdminorgReviceSaveOp", String.format(ResManager.loadKDString("%s正在PC端编辑该组织，请稍后再试。", "AdminorgReviceSaveOp_01", "odc-homs-opplugin"), cache.get(cacheKey, String.class) == null ? "" : cache.get(cacheKey, String.class))));
            }
            locked = true;
            // 正常处理
            cache.put(cacheKey, RequestContext.get().getUserName());

            // Kept in a field because afterExecuteOperationTransaction calls afterRevise on this
            // same instance.
            this.orgReviseService = new OrgReviseService(e.getDataEntities()[0]);
            // 修订
            this.orgReviseService.revise();
            this.operateOption.setVariableValue("newOrgIdStr", this.orgReviseService.getNewOrgIdStr());
            this.operateOption.setVariableValue("locked", "false");
        } finally {
            if (locked) {
                dLock.unlock();
                cache.remove(cacheKey);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs operationArgs) {

        // 锁住的情况不后续处理
        if ("true".equals(this.operateOption.getVariableValue("locked")))
            return;

        this.orgReviseService.afterRevise();
    }

}
