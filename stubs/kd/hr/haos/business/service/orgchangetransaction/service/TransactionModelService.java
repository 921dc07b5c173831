// Stand-in for the org module's change-transaction model (kd.hr.haos): one change-transaction record per
// bill entry, written to the store (haos_orgchangetransaction).
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

public class TransactionModelService implements IOpService {

    /** The flag's meaning is not shown by any caller (all pass false); it is not read here. */
    @Override
    public void changeTransactionSave(Long transactionType, long billId, boolean flag, DynamicObject[] entries,
            Map<Long, List<Long>> sceneSubMap) {
        for (DynamicObject entry : entries) {
            DynamicObject record = new DynamicObject(new DynamicObjectType("haos_orgchangetransaction"));
            record.set("transactiontype", transactionType);
            record.set("billid", billId);
            record.set("entryid", entry.getLong("id"));
            record.set("adminorg", entry.getLong("adminorg.boid"));
            record.set("changescene", entry.getLong("changescene.id"));
            record.set("changetype", entry.getLong("changetype.id"));
            record.set("bsed", entry.getDate("bsed"));
            record.set("scenesubids", sceneSubMap == null ? Collections.emptyList()
                    : new ArrayList<>(sceneSubMap.getOrDefault(entry.getLong("id"), Collections.emptyList())));
            DataStore.save("haos_orgchangetransaction", record);
        }
    }

    @Override
    public void changeTransactionSave(Long transactionType, long billId, DynamicObject[] entries, Map<Long, List<Long>> sceneSubMap) {
        changeTransactionSave(transactionType, billId, false, entries, sceneSubMap);
    }
}
