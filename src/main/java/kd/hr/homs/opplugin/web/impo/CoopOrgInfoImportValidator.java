/*
 * Validates the imported cooperative-relation entries of each bill row. It adds an error to a row
 * for every rule that row breaks, instead of stopping at the first one. validate first gathers
 * business-org ids and referenced team boids across all rows. It then loads the all-org parameter
 * per business org and the current-version team records, before checking every entry row by row.
 * Permission results and the pending-disable map are fetched on first use and cached in fields, so
 * later rows and later validate calls on the same instance reuse them.
 */
package kd.hr.homs.opplugin.web.impo;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class CoopOrgInfoImportValidator extends HRCoreBaseBillValidator {
    private static final Log LOG = LogFactory.getLog(CoopOrgInfoImportValidator.class);
    private static final String CHOOSE_ALL_ORG = "chooseallorg";
    /**
     * Cached authorized-team result; while the helper returns null it stays null and is fetched
     * again on the next call.
     */
    private AuthorizedOrgTeamResult authorizedOrgResult;
    /**
     * All-org parameter per business-org id; null means "not loaded yet".
     */
    private Map<Long, Boolean> chooseAllOrgMap;
    /**
     * Admin-org boid to pending disable-bill check data, built lazily by getDisableMap.
     */
    private Map<Long, OrgBatchCheckDto> disableMap;
    /**
     * Rebuilt on every validate: team id to its current-version record with id, enable and
     * initstatus, read by validateOrgTeam.
     */
    private Map<Long, DynamicObject> boIdCoopOrgMap = null;

    @Override
    public void validate() {
        LOG.info(String.format(Locale.ROOT, "CoopOrgInfoImportValidator validate start time is: %s",
            System.currentTimeMillis()));

        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Sized to the row count as an estimate. buildData must fill both sets before the two
        // lookups below, because they query by these ids.
        Set<Long> teamBoIdSet = new HashSet<>(dataEntities.length);
        Set<Long> buOrgIdSet = new HashSet<>(dataEntities.length);
        buildData(teamBoIdSet, buOrgIdSet);

        if (chooseAllOrgMap == null) {
            // Loaded only on the first validate of this instance; later runs reuse the map even if
            // their business orgs differ.
            chooseAllOrgMap = SystemParamHelper.getBatchOrgParameter(buOrgIdSet, CHOOSE_ALL_ORG);
        }
        boIdCoopOrgMap = getBoIdCoopOrgMap(teamBoIdSet);

        // Each row is checked against the maps loaded above, and its errors are attached to that
        // row only.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObjectCollection entryCol =
                extendedDataEntity.getDataEntity().getDynamicObjectCollection("cooprelentryentity");
            checkCoopRelType(extendedDataEntity, entryCol);
        }

        LOG.info(String.format(Locale.ROOT, "CoopOrgInfoImportValidator validate end time is: %s",
            System.currentTimeMillis()));
    }

    private Map<Long, DynamicObject> getBoIdCoopOrgMap(Set<Long> teamBoIdSet) {
        QFilter filter = new QFilter("iscurrentversion", "=", "1").and("id", "in", teamBoIdSet);
        DynamicObjectCollection col = new HRBaseServiceHelper("haos_adminorgteam")
            .queryOriginalCollection("id,enable,initstatus", new QFilter[] {filter});
        // Collectors.toMap rejects duplicate keys, so this relies on at most one current-version
        // row per id.
        return col.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }

    /**
     * Fills both caller-supplied sets from every row: the business-org id when org is set, and
     * each entry's cooporgteam.boid.
     */
    private void buildData(Set<Long> coopOrgTeamBoId, Set<Long> buOrgIdSet) {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            DynamicObject buOrgDy = dy.getDynamicObject("org");
            if (buOrgDy != null) {
                buOrgIdSet.add(buOrgDy.getLong("id"));
            }
            DynamicObjectCollection entryCol = dy.getDynamicObjectCollection("cooprelentryentity");
            if (!CollectionUtils.isEmpty(entryCol)) {
                entryCol.forEach(entry -> coopOrgTeamBoId.add(entry.getLong("cooporgteam.boid")));
            }
        }
        // 0 is removed so it is never used as a team id in the query.
        coopOrgTeamBoId.remove(0L);
    }

    /**
     * Rows with no entries pass. Each entry's relation type and team are checked independently, so
     * one entry can add several errors, and a missing team skips only the team checks. Example:
     * three entries all of type A add two duplicate messages, one for the second entry and one for
     * the third.
     */
    private void checkCoopRelType(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection entryCol) {
        if (CollectionUtils.isEmpty(entryCol)) {
            return;
        }
        Set<Long> typeIdSet = Sets.newHashSetWithExpectedSize(entryCol.size());
        for (DynamicObject dy : entryCol) {
            DynamicObject coopRelTypeDy = dy.getDynamicObject("coopreltyp");
            if (coopRelTypeDy == null) {
                addErrorMessage(extendedDataEntity, ResManager
                        .loadKDString("请填写协作关系。", "CoopOrgInfoImportValidator_0", "odc-homs-opplugin", new Object[] {}));
            } else {
                validateRelType(extendedDataEntity, coopRelTypeDy);
                if (!typeIdSet.add(coopRelTypeDy.getLong("id"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“%s”协作关系出现重复，请修改。",
                        "CoopOrgInfoImportValidator_1", "odc-homs-opplugin",
                        new Object[] {coopRelTypeDy.getString("name")}));
                }
            }
            DynamicObject coopOrgTeamDy = dy.getDynamicObject("cooporgteam");
            if (coopOrgTeamDy == null) {
                addErrorMessage(extendedDataEntity, ResManager
                        .loadKDString("请填写协作组织。", "CoopOrgInfoImportValidator_2", "odc-homs-opplugin", new Object[] {}));
                continue;
            }
            validateOrgTeam(extendedDataEntity, coopOrgTeamDy);
        }
    }

    /**
     * Runs two independent checks that can both fire. The type's orgteamtype list must hold an
     * entry whose fbasedataid.id is 1010, and the type must not be
     * OrgBatchValidateHelper.AFFILIATION_COOP_REL_TYPE.
     */
    private void validateRelType(ExtendedDataEntity extendedDataEntity, DynamicObject coopRelTypeDy) {
        DynamicObjectCollection dyCol = coopRelTypeDy.getDynamicObjectCollection("orgteamtype");
        if (dyCol.stream().noneMatch(dy -> dy.getLong("fbasedataid.id") == 1010L)) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("请填写所属组织团队包含“行政组织”的协作类型。",
                    "CoopOrgInfoImportValidator_7", "odc-homs-opplugin", new Object[] {}));
        }
        if (coopRelTypeDy.getLong("id") == OrgBatchValidateHelper.AFFILIATION_COOP_REL_TYPE) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString(
                    "“协作类型”不能填写“隶属关系”，“隶属关系”是由系统根据上级行政组织自动产生的。",
                    "CoopOrgInfoImportValidator_8", "odc-homs-opplugin", new Object[] {}));
        }
    }

    /**
     * Runs four checks in turn, each adding its own message: permission, state of the current
     * record, team type, and presence in a pending disable bill. Example: a current-version entry
     * whose record has enable "1" and initstatus "2" passes the second check, while initstatus "1"
     * fails it.
     */
    private void validateOrgTeam(ExtendedDataEntity extendedDataEntity, DynamicObject coopOrgTeamDy) {
        // 权限
        if (!validatePerm(extendedDataEntity, coopOrgTeamDy.getLong("boid"))) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作组织“%1$s”和“%2$s”不在用户权限范围内，请修改。",
                "CoopOrgInfoImportValidator_3", "odc-homs-opplugin",
                new Object[] {coopOrgTeamDy.getString("number"), coopOrgTeamDy.getString("name")}));
        }
        // 启用组织团队
        DynamicObject currentOrgTeam = boIdCoopOrgMap.get(coopOrgTeamDy.getLong("boid"));
        // Any of four conditions reports the team as disabled or missing: no current record,
        // enable "0", initstatus other than "2", or the entry's team not being the current
        // version.
        if (currentOrgTeam == null || "0".equals(currentOrgTeam.getString("enable"))
            || !"2".equals(currentOrgTeam.getString("initstatus"))
            || !coopOrgTeamDy.getBoolean("iscurrentversion")) {
            // 已停用或不存在
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作组织“%s”已停用或不存在。",
                "CoopOrgInfoImportValidator_4", "odc-homs-opplugin", new Object[] {coopOrgTeamDy.getString("name")}));
        }
        // 行政/项目组织团队类型
        if (coopOrgTeamDy.getLong("teamtype.id") != 1010L) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("协作组织只能为行政组织或项目团队。",
                    "CoopOrgInfoImportValidator_6", "odc-homs-opplugin", new Object[] {}));
        }
        // 停用
        if (getDisableMap().get(coopOrgTeamDy.getLong("boid")) != null) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("协作组织“%s”在在途单据中已被停用，请修改。",
                    "CoopOrgInfoImportValidator_5", "odc-homs-opplugin", new Object[] {coopOrgTeamDy.getString("name")}));
        }
    }

    /***
     * 业务组织未设置或其全业务组织范围参数为是时不做权限判断；
     * 否则校验协作组织是否在用户有权限的组织团队范围内。
     */
    private boolean validatePerm(ExtendedDataEntity extendedDataEntity, Long boId) {

        // Shortcuts are tried in order: no business org, then the all-org parameter being true,
        // then the user's authorization result.
        DynamicObject buOrgDy = extendedDataEntity.getDataEntity().getDynamicObject("org");
        if (buOrgDy == null) {
            return true;
        }
        // A missing map entry counts as false, so permission is then checked.
        Boolean flag = chooseAllOrgMap.get(buOrgDy.getLong("id"));
        // 全业务组织范围为是时无需校验权限
        if (flag != null && flag) {
            return true;
        }

        AuthorizedOrgTeamResult result = getAuthorizedOrgTeams();
        // A null authorization result denies permission.
        if (result == null) {
            return false;
        }
        if (result.isHasAllOrgPerm()) {
            return true;
        }

        Map<Long, List<Long>> map = result.getHasPermOrgTeamMap();
        if (CollectionUtils.isEmpty(map)) {
            return false;
        }
        // Grants permission when any list contains the boid and skips empty lists. Example: with
        // map {1:[5,7], 2:[]}, boid 7 returns true and boid 9 returns false.
        for (List<Long> list : map.values()) {
            if (CollectionUtils.isEmpty(list) || !list.contains(boId)) {
                continue;
            }
            return true;
        }

        return false;
    }

    private AuthorizedOrgTeamResult getAuthorizedOrgTeams() {
        // Queries only while the cached value is null.
        authorizedOrgResult = authorizedOrgResult == null
            ? AdminOrgFastChgHelper.getAuthorizedOrgTeams("homs_orgfastchgadd", "detailcooporgteam")
            : authorizedOrgResult;
        return authorizedOrgResult;
    }

    private Map<Long, OrgBatchCheckDto> getDisableMap() {
        // Built once from bills of the disable change type and keyed by admin-org boid. When two
        // entries share a boid, the merge function keeps the later one.
        disableMap = disableMap == null
            ? OrgBatchBillCheckHelper.queryBillOrgList(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE).stream()
                .collect(Collectors.toMap(OrgBatchCheckDto::getAdminOrgBoid, checkDto -> checkDto, (v1, v2) -> {
                    return v2;
                }))
            : disableMap;
        return disableMap;
    }

}
