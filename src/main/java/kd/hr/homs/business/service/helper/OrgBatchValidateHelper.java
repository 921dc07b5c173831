package kd.hr.homs.business.service.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织变更共用的实体服务
 */
public class OrgBatchValidateHelper {

    /**
     * 变更单分录（组织变更数据）
     */
    public static final HRBaseServiceHelper BATCHORGENTITY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");

    /**
     * 行政组织（当前版本与历史版本）
     */
    public static final HRBaseServiceHelper ADMIN_ORG = new HRBaseServiceHelper("haos_adminorgdetail");

    /**
     * 组织变更单
     */
    public static final HRBaseServiceHelper ORGBATCHCHGBILL_HELPER = new HRBaseServiceHelper("homs_orgbatchchgbill");
}
