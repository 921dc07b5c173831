/*
 * Saves a bill that changes an organization's information through the base save flow. It adds a
 * validator for the info-entry change type and sends an organization change message after the
 * save.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgChangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.homs.business.service.enums.EntryEntityEnum;

/**
 * 组织信息变更
 *
 */
public class AdminorgFastChgInfoSaveOp extends AdminOrgFastChgBaseSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the inherited validators and adds the info-change one.
        super.onAddValidators(e);
        // 构建变更类型校验器，指定组织信息的变更
        e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.infoEntry.getChangeType()));
    }

    @Override
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        // Information changes are reported through OrgChangeMsgService with the base class's scene
        // map.
        ChangeMsgService changeMsgService = new OrgChangeMsgService();
        changeMsgService.handleChangeMsg(Collections.singletonList(dataEntity), sceneSubMap, "C");
    }
}
