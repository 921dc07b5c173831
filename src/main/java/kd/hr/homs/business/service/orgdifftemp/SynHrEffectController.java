/*
 * Runs the effect step for organizations created from difference temp rows. Construction gives the
 * bill an id and stamps it as billid on every change row, then builds a BatchEffectController from
 * the bill and rows. syn saves the organizations through that controller. afterSyn finishes the
 * effect and sends add messages for the same rows. The bill id doubles as the event id.
 */
package kd.hr.homs.business.service.orgdifftemp;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgAddMsgService;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;

/**
 * 组织差异临时数据同步生效：经组织变更生效写新增组织的版本，事务后组织当前数据取生效中的版本
 */
public class SynHrEffectController {

    private final DynamicObject bill;

    private final DynamicObject[] entities;

    private final BatchEffectController effectController;

    private SynHrEffectController(DynamicObject bill, DynamicObject[] entities) {
        this.bill = bill;
        this.entities = entities;
        // 变更单不落库，其 id 即本次同步的事件 id
        if (bill.getLong("id") == 0L) {
            bill.set("id", ORM.create().genLongId(bill.getDataEntityType().getName()));
        }
        // Rows get their billid before the controller is created from them, so the controller sees
        // them already linked to this bill.
        Arrays.stream(entities).forEach(entity -> entity.set("billid", bill.getLong("id")));
        this.effectController = BatchEffectController.createBatchEffectController(bill, entities);
    }

    public static SynHrEffectController createSynHrEffectController(DynamicObject bill, DynamicObject[] entities) {
        return new SynHrEffectController(bill, entities);
    }

    /**
     * 写新增组织的版本
     */
    public void syn() {
        effectController.saveAdminOrg();
    }

    public long getEventId() {
        return bill.getLong("id");
    }

    /**
     * 事务后：组织当前数据取生效中的版本，发送新增组织消息
     */
    public void afterSyn() {
        effectController.afterEffectBill();
        new OrgAddMsgService().handleChangeMsg(Arrays.asList(entities), null, "C");
    }
}
