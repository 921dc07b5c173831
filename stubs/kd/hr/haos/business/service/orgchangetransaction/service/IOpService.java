// Stand-in for the org module's change-transaction service interface (kd.hr.haos).
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOpService {

    void changeTransactionSave(Long transactionType, long billId, boolean flag, DynamicObject[] entries,
            Map<Long, List<Long>> sceneSubMap);

    void changeTransactionSave(Long transactionType, long billId, DynamicObject[] entries, Map<Long, List<Long>> sceneSubMap);
}
