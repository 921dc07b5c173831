// Stand-in for the position module's reporting loop validator (kd.hrmp.hbpm): a position may not report,
// through its parent positions (checkHis) or through team-up relations (checkTeamUpRel), to itself.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionHisLoopValidator extends AbstractValidator {

    private final List<ExtendedDataEntity> falseDataEntities;

    private final String keyName;

    private boolean checkHis;

    private boolean checkTeamUpRel;

    /** keyName names the field holding the row's position version; rows in the shared list are skipped and failures added. */
    public PositionHisLoopValidator(List<ExtendedDataEntity> falseDataEntities, String keyName) {
        this.falseDataEntities = falseDataEntities;
        this.keyName = keyName;
    }

    public PositionHisLoopValidator checkHis() {
        this.checkHis = true;
        return this;
    }

    public PositionHisLoopValidator checkTeamUpRel() {
        this.checkTeamUpRel = true;
        return this;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            if (falseDataEntities != null && falseDataEntities.contains(data)) {
                continue;
            }
            DynamicObject row = data.getDataEntity();
            DynamicObject version = PositionQueryRepository.getInstance().queryDataById(row.getLong(keyName));
            long boid = version == null ? row.getLong(keyName) : version.getLong("boid");
            String msg = null;
            if (checkHis && parentChainReaches(row.getLong("parent.id"), boid)) {
                msg = String.format("岗位“%s”的上级岗位汇报链形成了循环，请修改。", row.getString("name"));
            }
            long workRoleId = version == null ? row.getLong("workrole.id") : version.getLong("workrole.id");
            if (checkTeamUpRel && msg == null) {
                for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                    if (relationChainReaches(entry.getLong("targetworkrole.id"), entry.getLong("reporttype.id"), workRoleId)) {
                        msg = String.format("岗位“%s”协作类型“%s”的汇报关系形成了循环，请修改。", row.getString("name"),
                                entry.getString("reporttype.name"));
                    }
                }
            }
            if (msg != null) {
                addFatalErrorMessage(data, msg);
                if (falseDataEntities != null) {
                    falseDataEntities.add(data);
                }
            }
        }
    }

    /** Whether going up from the parent (by the current records) reaches the position. */
    private static boolean parentChainReaches(long parentId, long boid) {
        Set<Long> seen = new HashSet<>();
        for (long id = parentId; id != 0L && seen.add(id); ) {
            if (id == boid) {
                return true;
            }
            DynamicObject parent = PositionQueryRepository.getInstance().queryDataById(id);
            id = parent == null ? 0L : parent.getLong("parent.id");
        }
        return false;
    }

    /** Whether following the relations of one report type from the target work role reaches the work role. */
    private static boolean relationChainReaches(long targetWorkRoleId, long reportTypeId, long workRoleId) {
        Set<Long> seen = new HashSet<>();
        for (long id = targetWorkRoleId; id != 0L && seen.add(id); ) {
            if (id == workRoleId) {
                return true;
            }
            id = DataStore.query(PositionServiceApplicationImpl.REPORT_RELATION, new QFilter("workrole", "=", id)
                    .and("reporttype", "=", reportTypeId).and("issys", "=", "0").toArray()).stream()
                    .mapToLong(relation -> relation.getLong("targetworkrole")).findFirst().orElse(0L);
        }
        return false;
    }
}
