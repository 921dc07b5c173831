/*
 * Returns the admin orgs that the current user may operate on, asking OrgPermHelper with the homs
 * app, the haos_adminorghr entity and a fixed id string.
 */
package kd.hr.homs.business.service.utils;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;

/**
 * 组织差异临时数据的组织体系权限
 */
public class OrgDiffPermHelper {

    /**
     * @return 当前用户在组织体系中可操作的行政组织
     */
    public static HasPermOrgResult getHasPermOrg() {
        return OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), "homs", "haos_adminorghr", "47150e89000000ac");
    }
}
