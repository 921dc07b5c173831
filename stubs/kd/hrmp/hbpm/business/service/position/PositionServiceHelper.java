// Stand-in for the position module's bill and position conversions (kd.hrmp.hbpm): bills of homs_positionbill
// to position records of hbpm_position and back.
package kd.hrmp.hbpm.business.service.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionServiceHelper {

    /** The fields a bill and a position share. */
    private static final List<String> FIELDS = Arrays.asList("number", "name", "bsed", "bsled", "firstbsed",
            "establishmentdate", "parent", "adminorg", "org", "isleader", "positiontype", "workrole", "changedesc",
            "changeexplain", "positiontpl", "description", "jobgradescm", "lowjobgrade", "highjobgrade", "joblevelscm",
            "lowjoblevel", "highjoblevel");

    /** A new position for each bill; the bill's id is the position's boid, and a bill with none is given one. */
    public static List<DynamicObject> transferPositionBillToPosition(DynamicObject[] bills, long changeType) {
        List<DynamicObject> positions = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill.getLong("id") == 0L) {
                bill.set("id", ORM.create().genLongId(PositionQueryRepository.ENTITY));
            }
            DynamicObject position = copyFields(bill, newObject(PositionQueryRepository.ENTITY));
            position.set("boid", bill.getLong("id"));
            position.set("changetype", changeType);
            position.set("enable", "1");
            positions.add(position);
        }
        return positions;
    }

    /**
     * For each bill, the version it names (hisnewversion) with the bill's fields set over it, as a new version;
     * its change type is the bill's, none when the bill names none.
     */
    public static List<DynamicObject> transferPositionBillToPositionForModify(DynamicObject[] bills) {
        List<DynamicObject> positions = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject position = PositionQueryRepository.getInstance().queryDataById(bill.getLong("hisnewversion"));
            position.set("sourcevid", position.getLong("id"));
            position.set("id", 0L);
            position.set("iscurrentversion", Boolean.FALSE);
            copyFields(bill, position);
            position.set("changetype", bill.get("changetype"));
            positions.add(position);
        }
        return positions;
    }

    /** A new bill for each position version, naming the version in hisnewversion. */
    public static List<DynamicObject> transferPositionToPositionBill(List<DynamicObject> positions) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject position : positions) {
            DynamicObject bill = copyFields(position, newObject("homs_positionbill"));
            bill.set("hisnewversion", position.getLong("id"));
            bills.add(bill);
        }
        return bills;
    }

    /** A new bill for each current row of a new-position import; the bill's id is the row's boid. */
    public static List<DynamicObject> transferToPositionBill(List<DynamicObject> rows) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject bill = copyFields(row, newObject("homs_positionbill"));
            bill.set("id", row.getLong("boid"));
            bills.add(bill);
        }
        return bills;
    }

    private static DynamicObject copyFields(DynamicObject from, DynamicObject to) {
        FIELDS.stream().filter(field -> from.get(field) != null).forEach(field -> to.set(field, from.get(field)));
        return to;
    }

    private static DynamicObject newObject(String entity) {
        return new DynamicObject(new MainEntityType(entity));
    }
}
