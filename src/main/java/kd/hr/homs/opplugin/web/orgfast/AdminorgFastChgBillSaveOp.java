/*
 * Saves a bill that creates a new organization. It reuses the base save flow and adds a validator
 * for the add-entry change type. Before effect it assigns an org id, fills in a number from the
 * coding rule when none was entered, builds a new boid version that replaces adminorg on the row,
 * and stores the basic info temporarily. After the save it sends an organization-added message.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgAddMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.enums.EntryEntityEnum;

/**
 * 新增组织
 *
 */
public class AdminorgFastChgBillSaveOp extends AdminOrgFastChgBaseSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the inherited validators and adds the one for new organizations.
        super.onAddValidators(e);
        // 构建变更类型校验器，指定新增组织
        e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.addEntry.getChangeType()));
    }

    @Override
    protected void beforeEffect(DynamicObject dataEntity) {

        // 新增组织需要生成组织ID
        if (dataEntity.getLong("orgid") == 0) {
            // Only a row with orgid 0 gets a new id; an id already present is kept.
            dataEntity.set("orgid", ORM.create().genLongId("haos_adminorgdetail"));
        }

        // A haos_adminorghr object is built only for the coding rule, with parentorg, adminorgtype
        // and belongcompany mapped to parent, orgtype and company.
        if (HRStringUtils.isEmpty(dataEntity.getString("number"))) {
            DynamicObject adminorgHrDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorghr"));
            HRDynamicObjectUtils.copy(dataEntity, adminorgHrDy);
            adminorgHrDy.set("parent", dataEntity.get("parentorg"));
            adminorgHrDy.set("orgtype", dataEntity.get("adminorgtype"));
            adminorgHrDy.set("company", dataEntity.get("belongcompany"));
            this.setOrgNumber(dataEntity, adminorgHrDy);
        }

        // Wraps the single row because the save service works on arrays and fills dynArr and
        // orgIdList at matching positions.
        DynamicObject[] dataEntities = new DynamicObject[]{dataEntity};
        DynamicObject[] dynArr = new DynamicObject[dataEntities.length];
        List<Long> orgIdList = new ArrayList<>(dataEntities.length);
        AdminOrgChgBillSaveService billSaveService = AdminOrgChgBillSaveService.getInstance();
        // 初始化组织新版本boid
        billSaveService.infoCopyBoid(dataEntities, "homs_batchorgentityadd", dynArr, orgIdList);
        // Replacing adminorg here means the base class later reads adminorg.boid from the new
        // version, not from the record loaded at the start.
        dataEntity.set("adminorg", dynArr[0]);

        // 暂存组织基本信息
        AdminOrgOpService.getInstance().saveTemporary(dynArr, 0L, false);
    }

    @Override
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        // New organizations are announced with OrgAddMsgService, using the scene map computed by
        // the base class.
        ChangeMsgService changeMsgService = new OrgAddMsgService();
        changeMsgService.handleChangeMsg(Collections.singletonList(dataEntity), sceneSubMap, "C");

    }

    /**
     * 设置编码
     *
     * @param chgOrgDy     单据数据包
     * @param adminorgHrDy 组织新版本数据包
     */
    private void setOrgNumber(DynamicObject chgOrgDy, DynamicObject adminorgHrDy) {
        //按编码规则生成编码，已存在时重新生成
        String orgNumber = CodeRuleServiceHelper.getNumber("haos_adminorghr", adminorgHrDy, String.valueOf(chgOrgDy.getLong("org.id")));
        // When the coding rule returns an empty number, the row's number is left unset.
        if (!HRStringUtils.isEmpty(orgNumber)) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // A number already used in haos_adminorgdetail triggers another call, which repeats
            // until an unused number is returned.
            if (hrBaseServiceHelper.isExists(new QFilter("number", "=", orgNumber))) {
                this.setOrgNumber(chgOrgDy, adminorgHrDy);
            } else {
                chgOrgDy.set("number", orgNumber);
            }
        }
    }

}
