/*
 * Wraps PositionBillServiceApplication and follows each path with a maintainDarkPositionRelation
 * call on the resulting positions. The two flags on that call follow the path: the first is true
 * for change and modify, the second for import, so save passes (false, false) and import modify
 * passes (true, true).
 */
package kd.hr.homs.opplugin.web.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.application.impl.position.DarkPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;

public class PositionBillServiceApplicationAdapt {
    private PositionBillServiceApplication positionBillServiceApplication = new PositionBillServiceApplication();
    private IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();

    public void batchSavePositionBill(DynamicObject[] positionBills) {
        List<DynamicObject> positions = positionBillServiceApplication.batchSavePositionBill(positionBills);
        // Receives null when the bill array was empty, since batchSavePositionBill returns null
        // then.
        darkPositionApplication.maintainDarkPositionRelation(positions, false, false);
    }

    public void batchChangePosition(DynamicObject[] positionBills) {
        List<DynamicObject> positions = positionBillServiceApplication.batchChangePosition(positionBills);
        darkPositionApplication.maintainDarkPositionRelation(positions, true, false);
    }

    public void batchSaveImportPosition(List<DynamicObject> positions) {
        // Only the dark-position step runs here; no bills are saved.
        darkPositionApplication.maintainDarkPositionRelation(positions, false, true);
    }

    public void batchModifyImptPosition(List<DynamicObject> positions) {
        positionBillServiceApplication.batchModifyImptPosition(positions);
        darkPositionApplication.maintainDarkPositionRelation(positions, true, true);
    }
}
