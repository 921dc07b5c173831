/*
 * Gives one shared, eagerly created reader for the organisation change task table,
 * homs_orgoperatetask. Its single query returns only the adminorgid column of tasks whose
 * savestatus is "0" or "1".
 */
package kd.hr.homs.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织变动异步处理任务（homs_orgoperatetask）：savestatus 为 "0" 待处理、"1" 处理中，其余为已结束（"6" 已终止）
 */
public class OrgOperateTaskRepository {

    private static final OrgOperateTaskRepository INSTANCE = new OrgOperateTaskRepository();

    private static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("homs_orgoperatetask");

    public static OrgOperateTaskRepository getInstance() {
        return INSTANCE;
    }

    /**
     * @return 待处理与处理中的任务，adminorgid 为组织 boid
     */
    public DynamicObject[] getAllOrgTaskByIng() {
        // Only adminorgid is selected, so the returned objects cannot be used to read other task
        // fields.
        return TASK.query("adminorgid", new QFilter("savestatus", "in", new String[]{"0", "1"}).toArray());
    }
}
