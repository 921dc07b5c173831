/*
 * Immutable value for one link of a collaboration cycle, built while checking cycles and printed
 * by toString as its source, owner, relation type and checked row.
 */
package kd.hr.homs.business.service.helper.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 协作循环中的一环：组织（parent）的一条协作关系，及其来源与被校验的组织
 */
public class CycleCheckBean {

    /**
     * 来源：inProgress 在途单据，currentBill 本单，effective 已生效
     */
    private final String dataSource;

    /**
     * 协作关系类型
     */
    private final DynamicObject coopType;

    /**
     * 拥有该协作关系的组织
     */
    private final DynamicObject parent;

    /**
     * 被校验的变更数据
     */
    private final DynamicObject checkTarget;

    public CycleCheckBean(String dataSource, DynamicObject coopType, DynamicObject parent, DynamicObject checkTarget) {
        this.dataSource = dataSource;
        this.coopType = coopType;
        this.parent = parent;
        this.checkTarget = checkTarget;
    }

    public String getDataSource() {
        return dataSource;
    }

    public DynamicObject getCoopType() {
        return coopType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject getCheckTarget() {
        return checkTarget;
    }

    @Override
    public String toString() {
        // Formats the link as source, then owner, then the relation type in brackets, then the
        // checked row in parentheses, reading each object's name field. For example: effective: A
        // -[T]-> (B).
        return dataSource + ": " + parent.getString("name") + " -[" + coopType.getString("name") + "]-> ("
                + checkTarget.getString("name") + ")";
    }
}
