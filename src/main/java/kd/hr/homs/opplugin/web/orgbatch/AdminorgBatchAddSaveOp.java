/*
 * Saves a batch "add organisation" entry and creates or updates the matching org as a temporary
 * record. Outside imports, a save validator is registered with the add change type.
 * beginOperationTransaction skips work when the first entry's mergesplitstatus is "0" and its org
 * detail already exists. Otherwise it copies the entries into org objects, logs their dates, and
 * saves them temporarily, in one batch for imports or through saveTemporary otherwise. Imports
 * also save structure data back to the entries. endOperationTransaction then writes the stored
 * org's boid onto the entry.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

/**
 * 批量新增组织保存操作
 */
public class AdminorgBatchAddSaveOp extends HRCoreBaseBillOp {

    private static final Log LOGGER = LogFactory.getLog(AdminorgBatchAddSaveOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // mergesplitstatus is read in beginOperationTransaction, so it must be loaded here.
        fieldKeys.add("mergesplitstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        Map<String, String> variables = getOption().getVariables();
        if (!Boolean.valueOf(variables.get("isImport"))) {
            // changeType is put into the variables map before that map is handed to the validator.
            variables.put("changeType", EntryEntityEnum.addEntry.getChangeType());
            e.addValidator(new AdminorgBatchSaveValidator(variables));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity's status is checked, and the early return skips the whole array.
        String status = dataEntities[0].getString("mergesplitstatus");
        // 合并拆分状态为0且组织已存在时不再处理
        if (HRStringUtils.equals("0", status)) {
            long orgId = dataEntities[0].getLong("adminorg.id");
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
            boolean exists = helper.isExists(orgId);
            if (exists) {
                return;
            }
        }
        // 复制分录数据到组织对象
        int dataEntitiesLength = dataEntities.length;
        // dynArr and orgIdList are passed in empty; dynArr is then used as the copied org data for
        // logging and saving.
        DynamicObject[] dynArr = new DynamicObject[dataEntitiesLength];
        List<Long> orgIdList = new ArrayList<>(dataEntitiesLength);
        AdminOrgChgBillSaveService billSaveService = AdminOrgChgBillSaveService.getInstance();
        billSaveService.infoCopyBoid(dataEntities, billEntityType.getName(), dynArr, orgIdList);
        logAddEstablishmentDate(Arrays.asList(dynArr));
        Map<String, String> variables = getOption().getVariables();
        // 导入时批量暂存,否则逐个暂存
        if (Boolean.valueOf(variables.get("isImport"))) {
            AdminOrgOpService.getInstance().batchSaveTemp(dynArr);
        } else {
            AdminOrgOpService.getInstance().saveTemporary(dynArr, 0L);
        }
        // 导入时将结构信息保存到分录
        if (Boolean.valueOf(variables.get("isImport"))) {
            AdminOrgBatchChgHelper.saveStructToEntry(dataEntities);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject dynamicObject = dataEntities[0];
        long orgid = 0L;
        // adminorg may arrive as a loaded object or as a raw Long id; any other value leaves orgid
        // at 0 and skips the update.
        Object obj = dynamicObject.get("adminorg");
        if (obj instanceof DynamicObject) {
            orgid = ((DynamicObject)obj).getLong("id");
        } else if (obj instanceof Long) {
            orgid = (long)obj;
        }
        if (orgid != 0L) {
            HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            DynamicObject adminOrg = adminOrgHelper.queryOne("id,boid,parentorg",orgid);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            // The entry is looked up in homs_batchorgentity by the saved data entity's id, and
            // only adminorgboid is loaded.
            DynamicObject orgEntry = serviceHelper.queryOne("adminorgboid",dynamicObject.getLong("id"));
            // The entry's adminorgboid receives the stored org's own boid.
            orgEntry.set("adminorgboid",adminOrg.getLong("boid"));
            serviceHelper.updateOne(orgEntry);
        }

    }

    /**
     * 输出本次操作新增组织的生效日期与成立日期,用于排查夏令时问题
     * @param dynamicObjectList 组织数据集合
     */
    private void logAddEstablishmentDate(List<DynamicObject> dynamicObjectList) {
        // Builds text such as check_save_daylight_saving_time {[bsed:..., establishment date:
        // ...], [...]}; Date.toString prints in the JVM's default time zone, which shows
        // daylight-saving shifts.
        String message = dynamicObjectList.stream().map(dy -> "[bsed:" + dy.getDate("bsed") + ", establishment date: " + dy.getDate("establishmentdate") + "]")
                .collect(Collectors.joining(", ", "check_save_daylight_saving_time {", "}"));
        LOGGER.info(message);
    }
}
