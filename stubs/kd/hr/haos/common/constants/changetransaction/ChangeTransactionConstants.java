// Stand-in for the org module's change-transaction constants (kd.hr.haos): change type ids (haos_orgchangetype).
package kd.hr.haos.common.constants.changetransaction;

public interface ChangeTransactionConstants {

    /** 新增 */
    Long ADD = 1010L;
}
