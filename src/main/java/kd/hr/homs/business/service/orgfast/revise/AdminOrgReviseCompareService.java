/*
 * Finds which organization fields a revision changes by comparing the page version with the stored
 * version, field by field. Candidates are AdminOrgChgBillSaveService.ORG_FIELDS minus the excluded
 * list. toText turns each value into text before comparing, so references, multilingual text and
 * dates compare by id, current-locale value and day.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;

/**
 * 组织修订比较：页面上的组织版本与库中的版本，得出修订了的组织字段
 */
public class AdminOrgReviseCompareService {

    /**
     * 不比较：四层模型字段（组织类型、层级、职能、所属公司）与启用状态
     */
    private static final List<String> EXCEPT_FIELDS = Arrays.asList("adminorgtype", "adminorglayer", "adminorgfunction",
            "belongcompany", "enable");

    private final DynamicObject page;

    private final DynamicObject db;

    public AdminOrgReviseCompareService(DynamicObject page, DynamicObject db) {
        this.page = page;
        this.db = db;
    }

    /**
     * @return 页面填写了且与库中不同的字段（分录除外）；库中没有该版本时为 null
     */
    public List<String> compareExceptFourLayer() {
        // With no stored version there is nothing to diff, so callers get null rather than an
        // empty list.
        if (db == null) {
            return null;
        }
        // Fields left empty on the page and entry collections are skipped, so clearing a field is
        // never reported. Example: page parentorg id 5 against db parentorg id 7 gives texts "5"
        // and "7", so parentorg is listed.
        return AdminOrgChgBillSaveService.ORG_FIELDS.stream().filter(field -> !EXCEPT_FIELDS.contains(field))
                .filter(field -> page.get(field) != null && !(page.get(field) instanceof DynamicObjectCollection))
                .filter(field -> !Objects.equals(toText(page.get(field)), toText(db.get(field))))
                .collect(Collectors.toList());
    }

    /**
     * 引用取 id，多语言取当前语言，日期取 yyyy-MM-dd
     */
    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            // A new formatter is built per call, and only the day is kept, so two times on the
            // same day compare equal.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? null : value.toString();
    }
}
