/*
 * Saves an organization change bill together with its change rows in homs_batchorgentity, which
 * are matched to bill entries by shared id. The bill gets an id if it has none. Its stored rows
 * are loaded and renumbered in entry order. Rows for new organizations take a number copied from
 * the entry or generated by code rule, and the final numbers are written back to the entries. The
 * rows are then saved, and the bill after them.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

/**
 * 组织变更单保存：单据与其变更数据（homs_batchorgentity，分录 id 即变更数据 id）。
 * 变更数据的顺序（sequence）按单据各分录的顺序；新增组织的编码取分录填写的，未填写且有编码规则时按规则生成，并回写分录。
 */
public class OrgBatchBillSaveHelper {

    /**
     * A shared instance; the class has no instance fields, so one object serves every caller.
     */
    private static final OrgBatchBillSaveHelper INSTANCE = new OrgBatchBillSaveHelper();

    private static final String ADMINORG_HR = "haos_adminorghr";

    public static OrgBatchBillSaveHelper getInstance() {
        return INSTANCE;
    }

    public void orgBatchBillSave(DynamicObject bill) {
        // The id is assigned first because the billid filter below is built from it.
        if (bill.getLong("id") == 0L) {
            bill.set("id", ORM.create().genLongId(bill.getDataEntityType().getName()));
        }
        QFilter filter = new QFilter("billid", "=", bill.getLong("id"));
        Map<Long, DynamicObject> rowMap = Arrays.stream(OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query("", filter.toArray()))
                .collect(Collectors.toMap(row -> row.getLong("id"), Function.identity()));
        // The sequence runs across all entry keys in the order getEntryKeysWithExt returns them.
        // For example, two matched entries under the first key and one under the second get 1, 2
        // and 3. An entry with no stored row uses up no number.
        int sequence = 0;
        for (String entryKey : EntryEntityEnum.getEntryKeysWithExt()) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject row = rowMap.get(entry.getLong("id"));
                if (row != null) {
                    row.set("sequence", ++sequence);
                }
            }
        }
        List<DynamicObject> addRows = new ArrayList<>();
        List<DynamicObject> adminorgHrDys = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity_add")) {
            DynamicObject row = rowMap.get(entry.getLong("id"));
            if (row == null) {
                continue;
            }
            // A number typed on the entry wins over any existing or generated number.
            if (!HRStringUtils.isEmpty(entry.getString("add_number"))) {
                row.set("number", entry.getString("add_number"));
                continue;
            }
            DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(row);
            // Only rows that still have no number, and whose HR organization codeRuleExistFlag
            // reports true for, go to generation; all others keep their current number.
            if (HRStringUtils.isEmpty(row.getString("number"))
                    && AdminOrgBatchChgHelper.codeRuleExistFlag(ADMINORG_HR, adminorgHrDy.getLong("org.id"), adminorgHrDy)) {
                addRows.add(row);
                adminorgHrDys.add(adminorgHrDy);
            }
        }
        // A fresh list means a generated number is only checked against numbers issued in this
        // call and against existing organizations.
        setOrgNumber(addRows, adminorgHrDys, new ArrayList<>());
        // Each row's final number is copied back so the entry shows the generated value; an entry
        // whose row has no number receives that empty value.
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity_add")) {
            DynamicObject row = rowMap.get(entry.getLong("id"));
            if (row != null) {
                entry.set("add_number", row.getString("number"));
            }
        }
        // Every loaded row is saved, including rows matched to no entry, and the rows are saved
        // before the bill.
        OrgBatchValidateHelper.BATCHORGENTITY_HELPER.save(rowMap.values().toArray(new DynamicObject[0]));
        OrgBatchValidateHelper.ORGBATCHCHGBILL_HELPER.saveOne(bill);
    }

    /**
     * 按编码规则给新增组织生成编码，已被组织或本次使用的重新生成
     *
     * @param addDys        新增组织的变更数据，编码写入 number
     * @param adminorgHrDys 对应的 HR 行政组织（id 为变更数据 id），编码规则按它生成
     * @param numberList    输出：生成的编码
     */
    public static void setOrgNumber(List<DynamicObject> addDys, List<DynamicObject> adminorgHrDys, List<String> numberList) {
        // Collectors.toMap without a merge function throws IllegalStateException if two HR objects
        // share an id. A change row whose id matches no HR object is skipped below.
        Map<Long, DynamicObject> hrDyMap = adminorgHrDys.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        for (DynamicObject addDy : addDys) {
            DynamicObject adminorgHrDy = hrDyMap.get(addDy.getLong("id"));
            if (adminorgHrDy == null) {
                continue;
            }
            String number;
            // Numbers are regenerated until the rule returns an empty number, or one that is
            // neither in numberList nor present in ADMIN_ORG. An empty result is accepted as it is
            // and is also appended to numberList.
            do {
                number = CodeRuleServiceHelper.getNumber(ADMINORG_HR, adminorgHrDy, String.valueOf(adminorgHrDy.getLong("org.id")));
            } while (!HRStringUtils.isEmpty(number) && (numberList.contains(number)
                    || OrgBatchValidateHelper.ADMIN_ORG.isExists(new QFilter("number", "=", number))));
            addDy.set("number", number);
            numberList.add(number);
        }
    }
}
