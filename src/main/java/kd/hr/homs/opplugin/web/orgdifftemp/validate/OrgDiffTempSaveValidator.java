/*
 * Validates a batch of administrative-organization rows on save. It first builds batch-wide
 * lookups once: parent names and master-data records, type standards, cycle nodes, disabled org
 * ids and two permission results. Each row then passes through permission, usage-range, status and
 * field checks, and each check records its own errors. A row that fails either permission check
 * skips every later per-row check. After the loop, orgLevel4ModelCheck reads the errors recorded
 * so far to prune successPkIds, and checks parent-type rules level by level. It must therefore run
 * last.
 */
package kd.hr.homs.opplugin.web.orgdifftemp.validate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.util.tree.Tree;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.orgdifftemp.OrgDiffTempHelper;
import kd.hr.homs.business.service.utils.OrgDiffPermHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;

/**
 * BASE_DATA_MAP and the ADMINORG_TYPE_* constants are used unqualified here but are not declared
 * in this class; they are inherited.
 */
public class OrgDiffTempSaveValidator extends AbstractValidator implements OrgDiffTempConstants {
	/**
	 * Holds the ids of the current batch. validate fills it with every row id, and
	 * orgLevel4ModelCheck later removes the ids of rows that already carry errors, so only those
	 * two methods share it.
	 */
	Set<Long> successPkIds;
	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = getDataEntities();

		// Starts with every row id; rows are dropped only after the loop, once all per-row errors
		// are known.
		successPkIds = Arrays.stream(extendedDataEntities).map(ex -> ex.getDataEntity().getLong("id")).collect(Collectors.toSet());

		//父级组织上级主键SET集合
		Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities)
			.filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
			.map(ex -> ex.getDataEntity().getLong("parentorg.id"))
			.collect(Collectors.toSet());

		//主键id：单据行政组织数据
		Map<Long, ExtendedDataEntity> id4ExMap = Arrays.stream(extendedDataEntities)
			.collect(Collectors.toMap(ex -> ex.getDataEntity().getLong("id"), ex -> ex));

		//父级组织存在于主数据申请中的主键集合 父级组织=申请中的行政组织
		Set<Long> parentOrgExistFromMasterIdSet = OrgDiffTempHelper.getParentOrgExistFromMasterIdSet(parentOrgIdSet);
		//来源申请单，父级组织存在于候补申请中的行政组织名称集合
		Map<Long, List<String>> parentId4NameListFromApplyingMap = OrgDiffTempHelper.getParentId4NameListFromApplyingMap(parentOrgExistFromMasterIdSet);
		//来源申请单，父级组织存在于申请中的行政组织
		Map<Long, List<DynamicObject>> parentBoId4AdminOrgFromMasterListMap = OrgDiffTempHelper.getParentBoId4AdminOrgFromMasterListMap(extendedDataEntities, parentOrgIdSet);

		//同一上级下，与当前单据相同的组织名称集合
		Map<Long, List<String>> parentId4NameFromCurListMap = OrgDiffTempHelper.getParentId4NameListFromCurMap(extendedDataEntities, parentOrgIdSet);
		//同一上级下，导入单据相同的组织名称集合
		Map<Long, List<String>> parentId4NameListFromTempMap = OrgDiffTempHelper.getParentId4NameListFromTempMap(extendedDataEntities);

		//主键id：行政组织类型标准id
		Map<Long, Long> id4AdminOrgTypeStdIdMap = OrgDiffTempHelper.getId4AdminOrgTypeStdIdMap(extendedDataEntities);

		// Node lists for the batch; cycleCheck tests each row's new parent link against them.
		Map<Long, List<CycleOrgBean>> orgIdNodesMap = OrgDiffTempHelper.getOrgId4NodesMap(extendedDataEntities);
		//行政组织类型主键维护id：标准版id
		Map<Long, Long> adminOrgId4StdIdMap = getAdminOrgId4StdIdMap(extendedDataEntities);
		//停用行政组织主键集合
		List<Long> disableOrgIdList = getDisableOrgIdList();

		//批量校验行政组织权限
		HasPermOrgResult hasPermOrg = OrgDiffPermHelper.getHasPermOrg();
		//批量校验主数据行政组织权限
		HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), "homs", "homs_orgdifftemp", "47150e89000000ac");

		// Errors accumulate per row through addErrorMessage, so one row can collect several
		// messages from the checks below.
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();

			//校验当前单据状态，如果为已生效状态，则提示无法操作
			String status = dataEntity.getString("status");
			//当前单据情况
			String enable = dataEntity.getString("enable");

			// 权限校验：组织体系权限,当前用户可用的行政组织
			if (!isHasPermOrg(hasPermOrg, extendedDataEntity)) {
				// isHasPermOrg has already added a message, so the row also drops out of
				// successPkIds and is skipped by the final level check.
				continue;
			}
			//权限校验：主数据权限控制，即主数据视图权限点查看
			if(!isHasPermHrOrg(hasHrOrgResult, extendedDataEntity, dataEntity)){
				// Same as above: the error recorded here excludes the row from orgLevel4ModelCheck
				// as well.
				continue;
			}

			//校验字段有效范围
			BASE_DATA_MAP.forEach((k, v) -> baseDataUseRange(extendedDataEntity, k, v));

			// The usage-range check above runs for every permitted row. The name, parent and field
			// checks run only when the row is neither status "E" nor enable "1", and each of those
			// two cases yields exactly one message.
			if ("E".equals(status)) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用的行政组织不允许修改，请检查", "OrgDiffTempSaveValidator_01", "odc-homs-opplugin"));
			} else if ("1".equals(enable)) {
				// The message is formatted with Locale.ROOT and shows the row's number and name as
				// "number/name".
				addErrorMessage(extendedDataEntity, String.format(
						Locale.ROOT, ResManager.loadKDString("%1$s/%2$s，在行政组织中已存在，请检查。", "OrgDiffTempSaveValidator_02", "odc-homs-opplugin"),
						extendedDataEntity.getDataEntity().getString("number"),
						extendedDataEntity.getDataEntity().getString("name")));
			} else {
				//重名校验：初次导入+差异修订中的申请单
				repeatNameCheck(extendedDataEntity, parentOrgExistFromMasterIdSet, parentId4NameListFromApplyingMap, parentBoId4AdminOrgFromMasterListMap, parentId4NameFromCurListMap, parentId4NameListFromTempMap);
				//是否待停用有效性检验：是否待停用为true
				toBeDisableCheck(extendedDataEntity);
				//父级组织有效性校验
				parentOrgCheck(extendedDataEntity, disableOrgIdList);
				//字段填写控制：根据组织类型对字段进行填写校验
				fieldFillInByOrgTypeCheck(extendedDataEntity);
				//所在城市和所在地区对应性校验
				countryToCityCheck(extendedDataEntity);
				//成立日期校验
				establishmentDateCheck(extendedDataEntity);
				//排序号校验
				indexCheck(extendedDataEntity);
				//循环关系校验
				cycleCheck(extendedDataEntity, orgIdNodesMap);

			}

		}

		//行政组织类型关系与层级校验
		orgLevel4ModelCheck(extendedDataEntities, id4ExMap, id4AdminOrgTypeStdIdMap, adminOrgId4StdIdMap);
	}

	/**
	 * Passes when the user holds permission on all organizations. Otherwise the row's org.id must
	 * be in the permitted list; on failure it adds one message naming org.name and returns false.
	 */
	private boolean isHasPermHrOrg(HasPermOrgResult hasHrOrgResult, ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		long orgId = dataEntity.getLong("org.id");
		if(!hasHrOrgResult.hasAllOrgPerm()){
			List<Long> permOrgs = hasHrOrgResult.getHasPermOrgs();
			if (!permOrgs.contains(orgId)) {
				addErrorMessage(extendedDataEntity, String.format(
						Locale.ROOT,
						ResManager.loadKDString("组织体系管理组织“%s”不在用户权限范围内，请修改。",
								"OrgDiffTempSaveValidator_23", "odc-homs-opplugin"),
						dataEntity.getString("org.name")));
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验当前使用范围
	 * @param extendedDataEntity
	 * @param entityName
	 * @param fieldName
	 */
	private void baseDataUseRange(ExtendedDataEntity extendedDataEntity, String entityName, String fieldName){
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();

		// Checks one basedata field, named by a BASE_DATA_MAP value, against the usage range of
		// the row's managing org for the entity named by the key.
		DynamicObject baseData = dataEntity.getDynamicObject(fieldName);
		// An empty field, or one whose id is 0, has nothing to check and passes.
		if(baseData == null){
			return;
		}
		long id = baseData.getLong("id");
		if(id == 0){
			return ;
		}

		DynamicObject org = dataEntity.getDynamicObject("org");

		// The filter is built from the entity name and the row's org id. When it is null, the
		// query below runs without conditions and every record of the entity counts as in range.
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityName, org.getLong("id"));
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
		// This query runs once for each filled field of each permitted row; results are not cached
		// between rows.
		DynamicObject[] objects = helper.queryOriginalArray("id", filter == null ? new QFilter[0] : filter.toArray());

		Set<Long> idSet =  Arrays.stream(objects).map(obj ->
				obj.getLong("id")
		).collect(Collectors.toSet());

		// The value passes only if its id is among the ids the filtered query returned.
		if(!idSet.contains(id)){
			// The entity's display name labels the field in the message, followed by the value's
			// name and the org's name.
			String baseDataName = baseData.getDynamicObjectType().getDisplayName().getLocaleValue();
			// The message passes its three arguments to loadKDString rather than through
			// String.format.
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("%1$s：%2$s，不在组织体系管理组织“%3$s”的使用范围，请检查。"
					, "OrgDiffTempSaveValidator_24", "odc-homs-opplugin",
					baseDataName, baseData.getString("name"), org.getString("name")));
		}
	}

	/**
	 * 获取主数据已废除行政组织id集合
	 */
	private List<Long> getDisableOrgIdList() {
		//已废除主数据行政组织
		HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
		// Rows with enable "0" are the ones returned here; parentOrgCheck rejects any parent whose
		// id is in this list.
		QFilter enableFilter = new QFilter("enable", "=", "0");
		// Only the current version of each org detail is considered, so older versions with a
		// different enable value do not count.
		QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
		DynamicObject[] adminOrgDetailDyns = adminOrgDetailHelper.query("id", new QFilter[]{enableFilter, isCurrentVersionFilter});
		// Returned as a List, so each parentOrgCheck lookup is a linear contains scan.
		return Arrays.stream(adminOrgDetailDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
	}


	/**
	 * 校验通过则返回true，否则返回false
	 *
	 * @param hasPermOrg
	 * @param extendedDataEntity
	 */
	private boolean isHasPermOrg(HasPermOrgResult hasPermOrg, ExtendedDataEntity extendedDataEntity) {
		// Full permission skips both checks, so neither the row id nor the parent id is examined.
		if (hasPermOrg.hasAllOrgPerm()) {
			return true;
		}

		boolean flag = true;
		long id = extendedDataEntity.getDataEntity().getLong("id");
		long parentOrgId = extendedDataEntity.getDataEntity().getLong("parentorg.id");

		// Both the row and its parent are checked, with no early return, so a row can get both
		// messages.
		List<Long> hasPermOrgs = hasPermOrg.getHasPermOrgs();
		if (!hasPermOrgs.contains(id)) {
			addErrorMessage(extendedDataEntity, String.format(
					Locale.ROOT,
					ResManager.loadKDString("行政组织“%s”不在用户权限范围内，请修改。",
							"OrgDiffTempSaveValidator_03", "odc-homs-opplugin"),
					extendedDataEntity.getDataEntity().getString("name")));
			flag = false;
		}
		// The parent id is read through the "parentorg.id" path regardless of whether a parent is
		// set.
		if (!hasPermOrgs.contains(parentOrgId)) {
			addErrorMessage(extendedDataEntity, String.format(
					Locale.ROOT,
					ResManager.loadKDString("上级行政组织“%s”不在用户权限范围内，请修改。",
							"OrgDiffTempSaveValidator_04", "odc-homs-opplugin"),
					extendedDataEntity.getDataEntity().getString("parentorg.name")));
			flag = false;
		}

		return flag;
	}

	/**
	 * 获取组织类型 <code>stdId</code>与主数据<code>id</code>的映射
	 *
	 * @param extendedDataEntities
	 */
	private Map<Long, Long> getAdminOrgId4StdIdMap(ExtendedDataEntity[] extendedDataEntities) {
		// The keys are the parents' adminorgtype ids, as stored on the parentorg references.
		Set<Long> adminOrgTypeIdSet = Arrays.stream(extendedDataEntities)
			.filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg.adminorgtype")))
			.map(ex -> ex.getDataEntity().getLong("parentorg.adminorgtype.id"))
			.collect(Collectors.toSet());
		// The set holds the adminorgtype ids taken from the parentorg references, not from the
		// rows' own types.
		QFilter idFilter = new QFilter("id", "in", adminOrgTypeIdSet);
		HRBaseServiceHelper adminOrgTypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
		DynamicObject[] adminOrgTypeDyns = adminOrgTypeHelper.query("id, adminorgtypestd", new QFilter[]{idFilter});
		return Arrays.stream(adminOrgTypeDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("adminorgtypestd.id")));
	}

	/**
	 * Accepts any integer from 0 to 99999 inclusive; for example, -1 or 100000 adds the message.
	 */
	private void indexCheck(ExtendedDataEntity extendedDataEntity) {
		int index = extendedDataEntity.getDataEntity().getInt("index");
		if (index < 0 || index > 99999) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("排序号只能填写1-99999之间的整数， 请修改。", "OrgDiffTempSaveValidator_05", "odc-homs-opplugin"));
		}
	}

	/**
	 * 按层级顺序对行政组织类型与主数据对应关系校验
	 *
	 * @param extendedDataEntities
	 * @param id4ExMap
	 * @param id4AdminOrgTypeStdIdMap
	 * @param adminOrgId4StdIdMap
	 */
	private void orgLevel4ModelCheck(ExtendedDataEntity[] extendedDataEntities, Map<Long, ExtendedDataEntity> id4ExMap, Map<Long, Long> id4AdminOrgTypeStdIdMap, Map<Long, Long> adminOrgId4StdIdMap) {
		// Every row with any error so far, from permissions, status or field checks, leaves
		// successPkIds, so only rows without errors enter the tree.
		getValidateResult().getAllErrorInfo().forEach(error -> successPkIds.remove(error.getPkValue()));
		// Each remaining row maps its own id to its parent id, giving the child→parent edges the
		// tree is built from.
		Map<Long, Long> idParentIdMap = Arrays.stream(extendedDataEntities).filter(ex -> successPkIds.contains(ex.getDataEntity().getLong("id"))).collect(Collectors.toMap(ex -> ex.getDataEntity().getLong("id"), ex -> ex.getDataEntity().getLong("parentorg.id")));
		Tree tree = new Tree(idParentIdMap);
		// The loop relies on this level order: a parent from this batch is visited, and possibly
		// removed, before its children.
		List<Long> levelTraverseIdList = tree.levelTraverse();
		Iterator<Long> idIterator = levelTraverseIdList.iterator();
		while (idIterator.hasNext()) {
			Long id = idIterator.next();
			ExtendedDataEntity extendedDataEntity = id4ExMap.get(id);
			// The row's own type standard, read through its adminorgtype reference.
			long curAdminOrgTypeStdId = extendedDataEntity.getDataEntity().getLong("adminorgtype.adminorgtypestd.id");
			DynamicObject parentOrgDyn = extendedDataEntity.getDataEntity().getDynamicObject("parentorg");
			// A row without a parent has no parent type to check.
			if (Objects.isNull(parentOrgDyn)) {
				continue;
			}
			long parentOrgId = parentOrgDyn.getLong("id");
			String enable = parentOrgDyn.getString("enable");
			String status = parentOrgDyn.getString("status");
			Long parentOrgTypeStdId;
			// An enabled or effective parent takes its standard from id4AdminOrgTypeStdIdMap,
			// keyed by the parent's id.
			if ("1".equals(enable) || "E".equals(status)) {
				parentOrgTypeStdId = id4AdminOrgTypeStdIdMap.get(parentOrgId);
			} else {
				// A parent that is neither enabled ("1") nor effective ("E") takes its type standard
				// from this batch while it is still in the traversal list. A parent dropped earlier by
				// idIterator.remove() is no longer in the list, so the child falls back to the
				// type stored on the parentorg reference.
				if (levelTraverseIdList.contains(parentOrgId)) {
					ExtendedDataEntity parentExtendedDataEntity = id4ExMap.get(parentOrgId);
					parentOrgTypeStdId = parentExtendedDataEntity.getDataEntity().getLong("adminorgtype.adminorgtypestd.id");
				} else {
					Long adminOrgTypeId = parentOrgDyn.getLong("adminorgtype.id");
					parentOrgTypeStdId = adminOrgId4StdIdMap.get(adminOrgTypeId);
				}
			}

			// A "group" row needs a parent standard of group or area. A null standard never
			// matches, so an unresolved parent type also yields the error.
			if (ADMINORG_TYPE_GROUP == curAdminOrgTypeStdId && !Arrays.asList(ADMINORG_TYPE_GROUP, ADMINORG_TYPE_AREA).contains(parentOrgTypeStdId)) {
				idIterator.remove();
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("行政组织类型为“集团”的上级行政组织类型只能为“集团”、“区域”， 请修改。", "OrgDiffTempSaveValidator_06", "odc-homs-opplugin"));
			} else if (ADMINORG_TYPE_COMPANY == curAdminOrgTypeStdId && !Arrays.asList(ADMINORG_TYPE_GROUP, ADMINORG_TYPE_AREA, ADMINORG_TYPE_COMPANY).contains(parentOrgTypeStdId)) {
				// Example: a "company" row whose parent resolves to the department standard fails
				// here. Rows of other types are never checked in this method.
				idIterator.remove();
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("行政组织类型为“公司”的上级行政组织类型只能为“集团”、“区域”、“公司”， 请修改。", "OrgDiffTempSaveValidator_07", "odc-homs-opplugin"));
			}

		}
	}

	/**
	 * 上级组织非封存、非停用、非本身校验
	 *
	 * @param extendedDataEntity
	 * @param disableOrgIdList
	 */
	private void parentOrgCheck(ExtendedDataEntity extendedDataEntity, List<Long> disableOrgIdList) {
		long id = extendedDataEntity.getDataEntity().getLong("id");

		//父级组织
		DynamicObject parentOrgDyn = extendedDataEntity.getDataEntity().getDynamicObject("parentorg");
		// Rows without a parent skip every parent check.
		if (Objects.isNull(parentOrgDyn)) {
			return;
		}
		//父级组织是否冻结
		boolean parentOrgIsFreeze = extendedDataEntity.getDataEntity().getBoolean("parentorg.isfreeze");
		long parentOrgId = parentOrgDyn.getLong("id");
		// The checks run in a fixed order: frozen, then disabled in master data. Each of these
		// returns at once, so only its message is added.
		if (parentOrgIsFreeze) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级行政组织已封存，请修改。", "OrgDiffTempSaveValidator_25", "odc-homs-opplugin"));
			return;
		}

		if (disableOrgIdList.contains(parentOrgId)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级行政组织在主数据中已经被禁用，请修改。", "OrgDiffTempSaveValidator_08", "odc-homs-opplugin"));
			return;
		}

		// A row pointing at itself gets this message, but the check does not return, so the type
		// check below can add a second message.
		if (id == parentOrgId) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级组织不能填写当前组织，请修改。", "OrgDiffTempSaveValidator_09", "odc-homs-opplugin"));
		}

		String status = parentOrgDyn.getString("status");
		DynamicObject adminOrgTypeDyn = parentOrgDyn.getDynamicObject("adminorgtype");
		// Applies only when the parent has status "C" and no adminorgtype filled in.
		if ("C".equals(status) && Objects.isNull(adminOrgTypeDyn)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先填写上级组织的行政组织类型。", "OrgDiffTempSaveValidator_10", "odc-homs-opplugin"));
		}

	}

	/**
	 * 循环依赖校验
	 *
	 * @param extendedDataEntity
	 * @param orgIdNodesMap
	 */
	private void cycleCheck(ExtendedDataEntity extendedDataEntity, Map<Long, List<CycleOrgBean>> orgIdNodesMap) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		//主键ID
		long id = dataEntity.getLong("id");
		DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
		if (Objects.isNull(parentOrgDyn)) {
			return;
		}
		long parentId = parentOrgDyn.getLong("id");
		// Describes this row's proposed id→parent link as a node, so it can be tested against the
		// batch's existing nodes.
		CycleOrgBean cycleOrgBean = OrgDiffTempHelper.assembleCurrentCycleOrg(id, parentId);
		Deque<CycleOrgBean> cycleOrgBeans = OrgBatchBillCheckHelper.containsCycle(cycleOrgBean, orgIdNodesMap, false);
		// containsCycle returns the nodes of a cycle through the new link; any non-empty result
		// means the parent is a descendant of this row.
		if (!CollectionUtils.isEmpty(cycleOrgBeans)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能选择自己的下级行政组织为上级行政组织，请修改。", "OrgDiffTempSaveValidator_11", "odc-homs-opplugin"));
		}
	}

	/**
	 * 成立日期校验
	 *
	 * @param extendedDataEntity
	 */
	private void establishmentDateCheck(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		Date establishmentdate = dataEntity.getDate("establishmentdate");
		// An empty establishment date skips the check.
		if (!HRObjectUtils.isEmpty(establishmentdate)) {
			// The error is raised when HRDateTimeUtils.dayBefore(today, establishment date) holds.
			if (HRDateTimeUtils.dayBefore(new Date(), establishmentdate)) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("成立日期必须早于或等于当前日期，请修改。", "OrgDiffTempSaveValidator_12", "odc-homs-opplugin"));
			}
		}
	}

	/**
	 * Rows without an adminorgtype are not checked. Otherwise the type standard selects a list of
	 * fields that must stay empty.
	 */
	private void fieldFillInByOrgTypeCheck(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		DynamicObject adminOrgTypeDyn = dataEntity.getDynamicObject("adminorgtype");
		if (Objects.nonNull(adminOrgTypeDyn)) {
			long adminOrgTypeStdId = adminOrgTypeDyn.getLong("adminorgtypestd.id");
			// The standard id is resolved to an AdminOrgType; any type without a case below falls
			// to default and has no restrictions.
			AdminOrgType orgType = AdminOrgType.getById(adminOrgTypeStdId);
			switch (orgType) {
				case GROUP:
					shouldNotFillPropCheck(extendedDataEntity, adminOrgTypeDyn, Lists.newArrayList("departmenttype"));
					break;
				case COMPANY:
					shouldNotFillPropCheck(extendedDataEntity, adminOrgTypeDyn, Lists.newArrayList("groupvision", "groupmission", "departmenttype"));
					break;
				case REGION:
					shouldNotFillPropCheck(extendedDataEntity, adminOrgTypeDyn, Lists.newArrayList("companytype", "industrytype", "groupvision", "groupmission", "departmenttype"));
					break;
				// Example: a department row with companytype filled in gets one message for that
				// field.
				case DEPARTMENT:
					shouldNotFillPropCheck(extendedDataEntity, adminOrgTypeDyn, Lists.newArrayList("companytype", "industrytype", "groupvision", "groupmission"));
					break;
				default:
					break;
			}
		}

	}

	/**
	 * 如果集合中的属性填写过，则提示
	 *
	 * @param propNames 属性集合
	 */
	private void shouldNotFillPropCheck(ExtendedDataEntity extendedDataEntity, DynamicObject adminOrgTypeDyn, List<String> propNames) {
		// Only BasedataProp and MuliLangTextProp fields are checked; a name that resolves to any
		// other property type, or to no property, is skipped.
		for (String propName : propNames) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			IDataEntityProperty property = dataEntity.getDataEntityType().getProperties().get(propName);
			if (property instanceof BasedataProp) {
				DynamicObject basedataDyn = dataEntity.getDynamicObject(propName);
				if (Objects.nonNull(basedataDyn)) {
					// One message is added per filled field, naming the type and the field's
					// display name.
					addErrorMessage(extendedDataEntity, String.format(
							Locale.ROOT,
							ResManager.loadKDString("行政组织类型“%1$s”，“%2$s”不可填，请修改。", "OrgDiffTempSaveValidator_13", "odc-homs-opplugin"),
							adminOrgTypeDyn.getString("name"), property.getDisplayName().getLocaleValue()));
				}
			} else if (property instanceof MuliLangTextProp) {
				String value = dataEntity.getString(propName);
				// The text value is compared as a string, so a filled multilingual text in the
				// current value triggers the message.
				if (HRStringUtils.isNotEmpty(value)) {
					addErrorMessage(extendedDataEntity, String.format(
							Locale.ROOT,
							ResManager.loadKDString("行政组织类型“%1$s”，“%2$s”不可填，请修改。", "OrgDiffTempSaveValidator_13", "odc-homs-opplugin"),
							adminOrgTypeDyn.getString("name"), property.getDisplayName().getLocaleValue()));
				}
			}
		}

	}

	/**
	 * Covers three of the four flag/date combinations; a false flag with no date passes.
	 */
	private void toBeDisableCheck(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		boolean toBeDisableFlag = dataEntity.getBoolean("tobedisableflag");
		Date toBeDisableDate = dataEntity.getDate("tobedisabledate");
		if (toBeDisableFlag && Objects.isNull(toBeDisableDate)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("当“是否待停用“为“是”时，待停用日期为必填字段，请修改。", "OrgDiffTempSaveValidator_14", "odc-homs-opplugin"));
		} else if (toBeDisableFlag && Objects.nonNull(toBeDisableDate)) {
			Date establishmentdate = dataEntity.getDate("establishmentdate");
			// With the flag set and a date present, the disable date is compared against the
			// establishment date.
			if (HRDateTimeUtils.dayBefore(toBeDisableDate, establishmentdate)) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("待停用日期应晚于成立日期，请修改。", "OrgDiffTempSaveValidator_15", "odc-homs-opplugin"));
			}
		} else if (!toBeDisableFlag && Objects.nonNull(toBeDisableDate)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("是否待停用为“否”时，无需填写待停用日期，请修改。", "OrgDiffTempSaveValidator_16", "odc-homs-opplugin"));
		}

	}

	/**
	 * 所在城市和所在地区对应性校验
	 *
	 * @param extendedDataEntity
	 */
	private void countryToCityCheck(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		//所在地区
		DynamicObject companyArea = dataEntity.getDynamicObject("companyarea");
		DynamicObject city = dataEntity.getDynamicObject("city");
		// Runs only when both the area and the city are filled.
		if (Objects.nonNull(companyArea) && Objects.nonNull(city)) {
			long countryId = city.getLong("country.id");
			// The city's country id must equal the area id; for example, a city under country 1
			// with area 2 fails.
			if (companyArea.getLong("id") != countryId) {
				addErrorMessage(extendedDataEntity, String.format(
						Locale.ROOT,
						ResManager.loadKDString("所在城市“%1$s”不属于国家/地区“%2$s”，请修改。", "OrgDiffTempSaveValidator_17", "odc-homs-opplugin"),
						city.getString("name"), companyArea.getString("name")));
			}
		}

	}

	/**
	 * 重名校验：初次导入+差异修订中的申请单
	 *
	 * @param extendedDataEntity
	 * @param parentOrgExistFromMasterIdSet
	 * @param parentId4NameListFromApplyingMap
	 * @param parentBoId4AdminOrgFromMasterListMap
	 * @param parentId4NameFromCurListMap
	 * @param parentId4NameFromTempListMap
	 */
	private void repeatNameCheck(ExtendedDataEntity extendedDataEntity, Set<Long> parentOrgExistFromMasterIdSet, Map<Long, List<String>> parentId4NameListFromApplyingMap, Map<Long, List<DynamicObject>> parentBoId4AdminOrgFromMasterListMap, Map<Long, List<String>> parentId4NameFromCurListMap, Map<Long, List<String>> parentId4NameFromTempListMap) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
		Date establishmentDate = dataEntity.getDate("establishmentdate");

		// 上级组织、成立日期非空校验
		if (Objects.isNull(parentOrgDyn) || Objects.isNull(establishmentDate)) {
			// Without a parent or an establishment date, none of the name checks below run,
			// including the name-pattern check.
			return;
		}

		long parentOrgId = parentOrgDyn.getLong("id");
		String name = dataEntity.getString("name");
		// 名称校验
		if (PatternUtil.valideName(name)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("名称不允许有特殊的分隔符（!_/\\），请修改。", "OrgDiffTempSaveValidator_18", "odc-homs-opplugin"));
		}

		// The checks against applications in progress and against master data apply only to
		// parents found in parentOrgExistFromMasterIdSet.
		if (parentOrgExistFromMasterIdSet.contains(parentOrgId)) {
			List<String> nameList = parentId4NameListFromApplyingMap.get(parentOrgId);
			if (!CollectionUtils.isEmpty(nameList) && nameList.contains(name)) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("在途单据中，同一上级行政组织下存在同名行政组织，请修改。", "OrgDiffTempSaveValidator_19", "odc-homs-opplugin"));
			}

			List<DynamicObject> adminOrgList = parentBoId4AdminOrgFromMasterListMap.get(parentOrgId);
			if (!CollectionUtils.isEmpty(adminOrgList)) {
				// Each listed record whose bsled is after the establishment date adds its own
				// message, so several matches give several messages.
				for (DynamicObject adminOrg : adminOrgList) {
					Date bsled = adminOrg.getDate("bsled");
					if (bsled.after(establishmentDate)) {
						addErrorMessage(extendedDataEntity, ResManager.loadKDString("在行政组织主数据中，同一上级行政组织下存在同名的行政组织，请修改。", "OrgDiffTempSaveValidator_20", "odc-homs-opplugin"));
					}
				}

			}

		}

		// Compares against names already under the same parent; any match adds one message.
		List<String> nameList = parentId4NameFromCurListMap.get(parentOrgId);
		boolean isRepeat = !CollectionUtils.isEmpty(nameList) && nameList.contains(name);
		if (isRepeat) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("在上级组织中已存在同名组织，请修改。", "OrgDiffTempSaveValidator_21", "odc-homs-opplugin"));
		}

		// 去掉自身一次后仍包含同名，说明导入模板中存在重名
		List<String> nameListFromTemp = new ArrayList<>(parentId4NameFromTempListMap.get(parentOrgId));
		// This removes one occurrence of this row's own name from a copy, so a name listed twice
		// under the same parent still matches for each row. For example, ["A","A"] becomes ["A"],
		// which still contains "A".
		nameListFromTemp.remove(name);
		// A unique name leaves the copy without it: for example, ["A","B"] minus "A" gives ["B"],
		// so no error is raised.
		if (!CollectionUtils.isEmpty(nameListFromTemp) && nameListFromTemp.contains(name)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("在导入模板中，同一上级存在同名组织，请修改。", "OrgDiffTempSaveValidator_22", "odc-homs-opplugin"));
		}

	}

}
