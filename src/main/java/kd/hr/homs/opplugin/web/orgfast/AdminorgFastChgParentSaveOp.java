/*
 * Saves a bill that moves an organization to a different parent through the base save flow. It
 * adds a validator for the parent-entry change type and sends a parent change message after the
 * save.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgParentChangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.homs.business.service.enums.EntryEntityEnum;

/**
 * 组织调整
 *
 */
public class AdminorgFastChgParentSaveOp extends AdminOrgFastChgBaseSaveOp {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the inherited validators and adds the parent-change one.
        super.onAddValidators(e);
        // 构建变更类型校验器，指定组织调整
        e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.parentEntry.getChangeType()));
    }

    @Override
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        // Parent changes are reported through OrgParentChangeMsgService with the base class's
        // scene map.
        ChangeMsgService changeMsgService = new OrgParentChangeMsgService();
        changeMsgService.handleChangeMsg(Collections.singletonList(dataEntity), sceneSubMap, "C");
    }
}
