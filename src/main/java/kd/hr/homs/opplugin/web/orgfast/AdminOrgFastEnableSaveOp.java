/*
 * Handles saving a quick "enable organization" bill by delegating the save work to
 * AdminFastChgSaveHelper in "enabled" mode. It adds the inherited validators plus an enable
 * validator. After the transaction, the helper's effect controller completes the effect and the
 * change detail is saved. At the end of the transaction, company change messages are sent, then
 * organization change messages ordered by administrative structure long number. The helper created
 * in beginOperationTransaction carries the state the other hooks read.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgChangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.util.AdminStructLongNumberUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.help.AdminFastChgSaveHelper;

public class AdminOrgFastEnableSaveOp extends HRCoreBaseBillOp {

    /**
     * Replaced on each beginOperationTransaction; the later hooks read its controller, saved rows
     * and scene map.
     */
    private AdminFastChgSaveHelper helper;

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Added after the inherited validators.
        args.addValidator(new AdminOrgEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        helper = new AdminFastChgSaveHelper();
        // The "enabled" argument tells the shared helper to build enable changes for the bill.
        helper.enableAndDisableBeforeSave(args, "enabled");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        //生效控制器存在时，执行生效后处理并保存组织变更详情
        if (Objects.nonNull(helper.getEffectController())) {
            helper.getEffectController().afterEffectBill();
            helper.saveAdminOrgChgDetail();
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        List<DynamicObject> companyChangeOrgList = helper.getEffectController().getCompanyChangeOrgList();
        //发送公司变更消息
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        // Company changes use a null scene map and the "C" argument.
        companychangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");

        DynamicObject billDyn = args.getDataEntities()[0];
        DynamicObjectCollection entryEntity = billDyn.getDynamicObjectCollection("entryentity");
        // Capacity is sized from the entry rows; the contents come from the helper's saved rows.
        List<DynamicObject> orgList = Lists.newArrayListWithExpectedSize(entryEntity.size());
        orgList.addAll(Arrays.stream(helper.getDataEntities()).collect(Collectors.toList()));
        //按行政结构长编码排序后发送组织变更消息
        ChangeMsgService changeMsgService = new OrgChangeMsgService();
        // Sorting passes false here, unlike the disable op, which passes true.
        AdminStructLongNumberUtils.sortBatchEntityByAdminStructLongNumber(orgList, false);
        changeMsgService.handleChangeMsg(orgList, helper.getSceneSubMap(), "C");
    }

}
