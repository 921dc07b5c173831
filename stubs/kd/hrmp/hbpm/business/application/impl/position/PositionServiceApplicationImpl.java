// Stand-in for the position module's position application service (kd.hrmp.hbpm): positions, their versions,
// work roles (hbpm_workrole) and reporting relations (hbpm_reportrelation) in the store.
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionServiceApplicationImpl implements IPositionServiceApplication {

    public static final String WORK_ROLE = "hbpm_workrole";

    public static final String REPORT_RELATION = "hbpm_reportrelation";

    /**
     * Required fields left empty take their defaults: the dates of the position from the version the bill
     * changes (hisnewversion) or the position of a row (boid), else from bsed; the end date runs on; the org of
     * the admin org. A position record (an import row) is also enabled, gets its data status by its dates and an
     * empty range text.
     */
    public void setMustInputFieldDefaultValue(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject version = PositionQueryRepository.getInstance()
                    .queryDataById(bill.getLong(bill.getLong("hisnewversion") != 0L ? "hisnewversion" : "boid"));
            if (bill.get("establishmentdate") == null) {
                bill.set("establishmentdate", version == null ? bill.getDate("bsed") : version.getDate("establishmentdate"));
            }
            if (bill.get("firstbsed") == null) {
                bill.set("firstbsed", version == null ? bill.getDate("bsed") : version.getDate("firstbsed"));
            }
            if (bill.get("bsled") == null) {
                bill.set("bsled", OrgDateTimeUtil.BSLED);
            }
            if (bill.get("org") == null && bill.getDynamicObject("adminorg") != null) {
                bill.set("org", bill.getDynamicObject("adminorg").get("org"));
            }
            if (PositionQueryRepository.ENTITY.equals(bill.getDataEntityType().getName())) {
                defaultPositionFields(bill);
            }
        }
    }

    /**
     * Saves each new position: its first version, its current record, a work role, the system reporting
     * relation to the parent's work role and the relations of its bill (by number). Returns the current
     * records and versions ("hisVersions") and the work roles by boid ("workRoleMap").
     */
    @Override
    public Map<String, Object> savePosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations) {
        List<DynamicObject> hisVersions = new ArrayList<>();
        Map<Long, DynamicObject> workRoleMap = new HashMap<>();
        for (DynamicObject position : positions) {
            long boid = position.getLong("boid");
            DynamicObject workRole = newObject(WORK_ROLE);
            workRole.set("number", position.getString("number"));
            workRole.set("name", position.get("name"));
            workRole.set("position", boid);
            workRole.set("adminorg", position.get("adminorg"));
            workRole.set("isleader", position.getBoolean("isleader"));
            workRole.set("enable", "1");
            DataStore.save(WORK_ROLE, workRole);
            workRoleMap.put(boid, workRole);
            position.set("workrole", workRole);
            if (position.get("bsled") == null) {
                position.set("bsled", OrgDateTimeUtil.BSLED);
            }
            hisVersions.add(saveVersion(position));
            hisVersions.add(position);
            saveSysReportRelation(position);
            saveReportRelations(position, reportRelations.get(position.getString("number")));
        }
        new ChangeMsgServiceImpl().handleChangeMsg(positions);
        Map<String, Object> result = new HashMap<>();
        result.put("hisVersions", hisVersions);
        result.put("workRoleMap", workRoleMap);
        return result;
    }

    /**
     * Each position becomes a new version from its bsed: the version it starts in ends the day before (or
     * gives way, when it starts the same day) and the new one runs to that version's end. A version with no
     * change type is a change (1020).
     */
    @Override
    public DynamicObject[] changePosition(List<DynamicObject> positions, boolean sendMsg) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject position : positions) {
            Date bsed = position.getDate("bsed");
            DynamicObject target = versionAt(liveVersions(position.getLong("boid")).stream(), bsed)
                    .orElseThrow(() -> new KDBizException(new ErrorCode("position.noversion",
                            String.format("岗位“%s”在生效日期没有版本。", position.getString("name")))));
            position.set("bsled", target.getDate("bsled"));
            splitBefore(target, bsed);
            position.set("id", 0L);
            position.set("sourcevid", target.getLong("id"));
            if (position.get("changetype") == null) {
                position.set("changetype", 1020L);
            }
            saveVersion(position);
            changed.add(position);
        }
        if (sendMsg) {
            new ChangeMsgServiceImpl().handleChangeMsg(changed);
        }
        return changed.toArray(new DynamicObject[0]);
    }

    /** The relations of each position's work role are replaced by those of its bill; the event is a change message. */
    @Override
    public void changePositionRelation(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelations,
            boolean saveEvent) {
        for (DynamicObject position : positions) {
            DataStore.query(REPORT_RELATION, new QFilter("workrole", "=", position.getLong("workrole.id"))
                    .and("issys", "=", "0").toArray())
                    .forEach(relation -> DataStore.delete(REPORT_RELATION, relation.getLong("id")));
            saveReportRelations(position, reportRelations.get(position.getString("number")));
        }
        if (saveEvent) {
            new ChangeMsgServiceImpl().handleChangeMsg(positions);
        }
    }

    /** The pending versions of the positions are revoked (datastatus -1); the version before takes back their end. */
    @Override
    public void positionFutureRevoke(List<Long> boids, boolean restorePrevious) {
        for (Long boid : boids) {
            List<DynamicObject> versions = liveVersions(boid);
            for (int i = versions.size() - 1; i >= 0 && "0".equals(versions.get(i).getString("datastatus")); i--) {
                DynamicObject pending = versions.get(i);
                pending.set("datastatus", "-1");
                DataStore.save(PositionQueryRepository.ENTITY, pending);
                if (restorePrevious && i > 0) {
                    versions.get(i - 1).set("bsled", pending.getDate("bsled"));
                    DataStore.save(PositionQueryRepository.ENTITY, versions.get(i - 1));
                }
            }
            refreshCurrent(boid);
        }
    }

    /** A bill of a revoked version now changes the live version its position ends with, with the revoked change type. */
    @Override
    public void setFutureEffectChangeProp(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject revoked = PositionQueryRepository.getInstance().queryDataById(bill.getLong("hisnewversion"));
            List<DynamicObject> versions = liveVersions(revoked.getLong("boid"));
            bill.set("hisnewversion", versions.get(versions.size() - 1).getLong("id"));
            if (bill.get("changetype") == null) {
                bill.set("changetype", revoked.get("changetype"));
            }
        }
    }

    /** 0 pending, 1 in effect, 2 ended, by the version's dates and today. */
    protected static String dataStatus(DynamicObject version) {
        Date today = PositionUtils.getCurrentDate();
        if (HRDateTimeUtils.dayAfter(version.getDate("bsed"), today)) {
            return "0";
        }
        return HRDateTimeUtils.dayBefore(version.getDate("bsled"), today) ? "2" : "1";
    }

    /** The versions of a position that are not revoked, by bsed. */
    protected static List<DynamicObject> liveVersions(long boid) {
        return DataStore.query(PositionQueryRepository.ENTITY, new QFilter("boid", "=", boid)
                .and("iscurrentversion", "=", "0").and("datastatus", "!=", "-1").toArray()).stream()
                .sorted(Comparator.comparing(v -> v.getDate("bsed"))).collect(Collectors.toList());
    }

    /** The first of the versions that the date falls in. */
    protected static Optional<DynamicObject> versionAt(Stream<DynamicObject> versions, Date date) {
        return versions.filter(v -> !v.getDate("bsed").after(date) && !v.getDate("bsled").before(date)).findFirst();
    }

    /** The version ends the day before the date, or gives way (datastatus -1) when it starts that day; it is saved. */
    protected static void splitBefore(DynamicObject version, Date date) {
        if (HRDateTimeUtils.dayBefore(version.getDate("bsed"), date)) {
            version.set("bsled", HRDateTimeUtils.addDay(date, -1L));
        } else {
            version.set("datastatus", "-1");
        }
        DataStore.save(PositionQueryRepository.ENTITY, version);
    }

    /** Saves the version with its status by its dates; returns the position's current record, written anew. */
    protected static DynamicObject saveVersion(DynamicObject version) {
        version.set("iscurrentversion", Boolean.FALSE);
        version.set("datastatus", dataStatus(version));
        DataStore.save(PositionQueryRepository.ENTITY, version);
        return refreshCurrent(version.getLong("boid"));
    }

    /**
     * Sets each live version's status by its dates and writes the current record (id = boid) from the
     * version in effect, else from the last one ended, else from the first one.
     */
    public static DynamicObject refreshCurrent(long boid) {
        List<DynamicObject> versions = liveVersions(boid);
        DynamicObject effective = versions.get(0);
        for (DynamicObject version : versions) {
            version.set("datastatus", dataStatus(version));
            DataStore.save(PositionQueryRepository.ENTITY, version);
            String status = version.getString("datastatus");
            if ("1".equals(status) || "2".equals(status) && !"1".equals(effective.getString("datastatus"))) {
                effective = version;
            }
        }
        DynamicObject current = effective.copy();
        current.set("id", boid);
        current.set("iscurrentversion", Boolean.TRUE);
        current.set("sourcevid", effective.getLong("id"));
        DataStore.save(PositionQueryRepository.ENTITY, current);
        return current;
    }

    /** The position's work role reports to the work role of its parent position. */
    private static void saveSysReportRelation(DynamicObject position) {
        long parentWorkRoleId = position.getLong("parent.workrole.id");
        if (parentWorkRoleId == 0L) {
            return;
        }
        saveSysReportRelation(newObject(REPORT_RELATION), position, parentWorkRoleId);
    }

    /** The system relation, new or found, has the position's work role report to the parent work role; it is saved. */
    public static void saveSysReportRelation(DynamicObject relation, DynamicObject position, long parentWorkRoleId) {
        relation.set("workrole", position.getLong("workrole.id"));
        relation.set("targetworkrole", parentWorkRoleId);
        relation.set("issys", "1");
        relation.set("bsed", position.getDate("bsed"));
        DataStore.save(REPORT_RELATION, relation);
    }

    private static void saveReportRelations(DynamicObject position, DynamicObjectCollection rows) {
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject relation = newObject(REPORT_RELATION);
            relation.set("workrole", position.getLong("workrole.id"));
            relation.set("reporttype", row.getLong("reporttype.id"));
            relation.set("targetworkrole", row.getLong("targetworkrole.id"));
            relation.set("issys", "0");
            relation.set("bsed", position.getDate("bsed"));
            DataStore.save(REPORT_RELATION, relation);
        }
    }

    private static DynamicObject newObject(String entity) {
        return new DynamicObject(new MainEntityType(entity));
    }

    private static void defaultPositionFields(DynamicObject position) {
        if (position.get("enable") == null) {
            position.set("enable", "1");
        }
        if (position.get("datastatus") == null && position.get("bsed") != null) {
            position.set("datastatus", dataStatus(position));
        }
        if (position.get("levelgradetext") == null) {
            position.set("levelgradetext", "");
        }
    }

    /**
     * Each row revises in place the live version of its position that ends on the row's end date, keeping the
     * version's id; the row then holds the saved version.
     */
    @Override
    public void revisePosition(DynamicObject[] positions) {
        for (DynamicObject row : positions) {
            Date bsled = row.getDate("bsled");
            DynamicObject version = liveVersions(row.getLong("boid")).stream()
                    .filter(v -> !HRDateTimeUtils.dayBefore(v.getDate("bsled"), bsled)
                            && !HRDateTimeUtils.dayAfter(v.getDate("bsled"), bsled))
                    .findFirst().orElseThrow(() -> new KDBizException(new ErrorCode("position.noversion",
                            String.format("岗位“%s”没有要校准的版本。", row.getString("name")))));
            long versionId = version.getLong("id");
            row.getValues().forEach(version::set);
            version.set("id", versionId);
            saveVersion(version);
            version.getValues().forEach(row::set);
        }
    }
}
