package kd.hr.homs.common.constants.batchchg;

/**
 * 组织变更单常量：分录的组织变动类型（haos_orgchangetype 的 id）
 */
public interface OrgBatchChgBillConstants {

    /** 新增 */
    Long CHANGE_TYPE_ADD = 1010L;

    /** 停用 */
    Long CHANGE_TYPE_DISABLE = 1040L;

    /** 合并 */
    Long CHANGE_TYPE_MERGE = 1050L;

    /** 拆分 */
    Long CHANGE_TYPE_SPLIT = 1060L;

    /** 启用 */
    Long CHANGE_TYPE_ENABLE = 1070L;
}
