// Stand-in for the position module's platform position service (kd.hrmp.hbpm): the platform's positions are
// records of bos_position with the position's boid as id, synced from the current position records; changes
// wait as records of hbpm_bossynclog until synced.
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;

public class BosPositionServiceImpl implements IBosPositionService {

    private static final String BOS_POSITION = "bos_position";

    private static final String SYNC_LOG = "hbpm_bossynclog";

    private static final String SYS_PARAM = "hbpm_sysparam";

    /** Writes each position's current record to the platform, unless syncing is off. */
    @Override
    public void addOrUpdatePositions(List<Long> positionIds) {
        if (isDisableSyncPlatformPosition()) {
            return;
        }
        for (Long positionId : positionIds) {
            DynamicObject current = PositionQueryRepository.getInstance().queryDataById(positionId);
            if (current == null) {
                continue;
            }
            DynamicObject bosPosition = new DynamicObject(new MainEntityType(BOS_POSITION));
            bosPosition.set("id", positionId);
            bosPosition.set("number", current.getString("number"));
            bosPosition.set("name", current.get("name"));
            bosPosition.set("org", current.getLong("adminorg.id"));
            bosPosition.set("enable", current.getString("enable"));
            DataStore.save(BOS_POSITION, bosPosition);
        }
    }

    @Override
    public void addWaitSyncLogs(DynamicObject[] oldVersions, DynamicObject[] newVersions) {
        for (int i = 0; i < newVersions.length; i++) {
            DynamicObject log = new DynamicObject(new MainEntityType(SYNC_LOG));
            log.set("position", newVersions[i].getLong("boid"));
            log.set("oldversion", oldVersions[i].getLong("id"));
            log.set("newversion", newVersions[i].getLong("id"));
            log.set("status", "0");
            DataStore.save(SYNC_LOG, log);
        }
    }

    /** Syncs the positions of the waiting logs and marks the logs done. */
    @Override
    public void commonSyncPositions() {
        List<DynamicObject> logs = DataStore.query(SYNC_LOG, new QFilter("status", "=", "0").toArray());
        addOrUpdatePositions(logs.stream().map(log -> log.getLong("position")).distinct().collect(Collectors.toList()));
        logs.forEach(log -> {
            log.set("status", "1");
            DataStore.save(SYNC_LOG, log);
        });
    }

    /** Syncing is off when a record of the position module's parameters (hbpm_sysparam) says so; on when none does. */
    @Override
    public boolean isDisableSyncPlatformPosition() {
        return DataStore.query(SYS_PARAM, null).stream().anyMatch(param -> param.getBoolean("disablesyncplatformposition"));
    }

    /**
     * A platform position needs a number that no other platform position holds and an org. The result of a
     * request without a position id carries the id the new platform position will have.
     */
    @Override
    public List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqs) {
        List<BosPositionValidateResult> results = new ArrayList<>();
        for (BosPositionValidateReq req : reqs) {
            String name = req.getPositionName() == null ? "" : req.getPositionName().getLocaleValue();
            // A request without a position id but with a record of a position (boid) is that position's.
            long positionId = req.getPositionId() != 0L || req.getPosition() == null ? req.getPositionId()
                    : req.getPosition().getLong("boid");
            boolean numberUsed = DataStore.query(BOS_POSITION, new QFilter("number", "=", req.getPositionNumber())
                    .and("id", "!=", positionId).toArray()).size() > 0;
            if (numberUsed) {
                results.add(new BosPositionValidateResult(false,
                        String.format("平台岗位编码“%s”已被其他岗位使用，请修改。", req.getPositionNumber()), 0L));
            } else if (req.getPositionOrgId() == 0L) {
                results.add(new BosPositionValidateResult(false, String.format("岗位“%s”没有行政组织，不能同步到平台。", name), 0L));
            } else {
                long bosPositionId = positionId != 0L ? positionId : DataStore.genId();
                results.add(new BosPositionValidateResult(true, null, bosPositionId));
            }
        }
        return results;
    }
}
