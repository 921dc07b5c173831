/*
 * Classifies a position revision by comparing the revision row with the stored version it revises.
 * The result is a set of change type codes and can hold several codes at once. Dates compare by
 * day through sameDay. Reference ids, number, name and the leader flag together decide the event
 * code.
 */
package kd.hr.homs.business.service.position;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/**
 * 岗位修订服务：比较修订单与被修订的岗位版本，得出修订的变动类型
 */
public class PositionReviseService {

    /**
     * 事件类字段：任一变化即为事件类调整
     */
    private static final List<String> EVENT_REF_FIELDS = Arrays.asList("parent", "adminorg", "org", "positiontype");

    /**
     * These compare with Objects.equals, so null and an empty string count as different.
     */
    private static final List<String> EVENT_TEXT_FIELDS = Arrays.asList("number", "name");

    /**
     * true: 修订行自身即岗位版本（按 id 取原版本）；false: 修订单按 hisnewversion 取原版本
     */
    private final boolean isVersionRow;

    public PositionReviseService(boolean isVersionRow) {
        this.isVersionRow = isVersionRow;
    }

    /**
     * 变动类型："1" 成立日期变更，"2" 最早生效日期变更，"3" 事件类调整（其他字段变更）
     */
    public Set<String> getChangeType(DynamicObject reviseBill) {
        // The looked-up version must exist; a null result fails on the first date comparison.
        DynamicObject oldVersion = PositionQueryRepository.getInstance()
                .queryDataById(reviseBill.getLong(isVersionRow ? "id" : "hisnewversion"));
        Set<String> changeType = new HashSet<>(4);
        if (!sameDay(reviseBill.getDate("establishmentdate"), oldVersion.getDate("establishmentdate"))) {
            changeType.add("1");
        }
        if (!sameDay(reviseBill.getDate("firstbsed"), oldVersion.getDate("firstbsed"))) {
            changeType.add("2");
        }
        // A change in the parent, admin org, org or position type id, in number or name, or in the
        // leader flag adds "3". Example: equal dates and a name changed from A to B give {"3"}.
        boolean eventChanged = EVENT_REF_FIELDS.stream()
                .anyMatch(field -> reviseBill.getLong(field + ".id") != oldVersion.getLong(field + ".id"))
                || EVENT_TEXT_FIELDS.stream()
                .anyMatch(field -> !Objects.equals(reviseBill.getString(field), oldVersion.getString(field)))
                || reviseBill.getBoolean("isleader") != oldVersion.getBoolean("isleader");
        if (eventChanged) {
            changeType.add("3");
        }
        return changeType;
    }

    /**
     * Two nulls count as the same day, while one null and one date do not. Otherwise the dates
     * match when HRDateTimeUtils reports neither dayBefore nor dayAfter.
     */
    private static boolean sameDay(Date date, Date other) {
        if (date == null || other == null) {
            return date == other;
        }
        return !HRDateTimeUtils.dayBefore(date, other) && !HRDateTimeUtils.dayAfter(date, other);
    }
}
