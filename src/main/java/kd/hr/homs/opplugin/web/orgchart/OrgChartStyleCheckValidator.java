/*
 * Validates chart-style records during the save and enable operations and ignores every other
 * operation. Names are compared in two ways: with enabled stored records of the current entity,
 * and with one another inside the batch. Conflicts are fatal, while a separator character in an
 * otherwise unique name raises a plain error. Numbers are then checked against enabled
 * homs_chartstyle records outside the batch. On enable only, numbers shared inside the batch are
 * also rejected.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 组织结构图样式检验
 *
 */
public class OrgChartStyleCheckValidator extends HRDataBaseValidator {

	/**
	 * Character class of ASCII "!", "_", "/", backslash (the four Java backslashes become one
	 * escaped regex backslash) and the full-width exclamation mark.
	 */
	private static final String SPECIAL_REGEX = "[!_/\\\\！]";

	@Override
	public void validate() {
		super.validate();
		String operateKey = getOperateKey();
		/*
		 * 保存和启用校验
		 */
		if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("enable", operateKey)) {
			// 保存校验
			saveAndEnableValidate(operateKey);
            // Runs after the name checks, so a record can receive both name and number messages in
            // one pass.
            checkNumber();
		}
	}

    /**
     * 组织结构图样式编码字段校验
     */
    private void checkNumber() {
        // Ids of the batch records are collected so that their stored copies are not counted as
        // conflicts with themselves.
        List<Long> ids = Arrays.stream(dataEntities)
                .map(dy -> dy.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        // The "not in" condition is only added when the batch yields ids.
        if (!ids.isEmpty()) {
            enableQFilter.and(new QFilter("id", "not in", ids));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_chartstyle");
        DynamicObject[] numbers = helper.query("number", enableQFilter.toArray());
        // The merge function keeps the first record when stored numbers repeat, where a plain
        // toMap would throw IllegalStateException.
        Map<String, DynamicObject> numberMap = Arrays.stream(numbers)
                .collect(Collectors.toMap(dy -> dy.getString("number"),
                        Function.identity(), (oldVal, newVal) -> oldVal));
        /*
          存相同样式编码的对象列表
         */
        Map<String, List<ExtendedDataEntity>> map = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            String number = extendedDataEntity.getDataEntity().getString("number");
            // Rejects a batch record whose number is already held by an enabled stored record
            // outside the batch.
            if (numberMap.containsKey(number)) {
                String errorMsg = ResManager.loadKDString("卡片样式编码“%s”已存在，请修改。", "OrgChartCardStyleValidator_4",
                        "odc-homs-opplugin", new Object[0]);
                addFatalErrorMessage(extendedDataEntity, String.format(Locale.ROOT, errorMsg, number));
            }
            // Batch records are grouped by number only during enable, so in-batch duplicates are
            // not rejected on save.
            if ("enable".equals(this.getOperateKey())) {
                List<ExtendedDataEntity> list = map.getOrDefault(number, new ArrayList<>(8));
                list.add(extendedDataEntity);
                map.put(number, list);
            }
        }
        if ("enable".equals(this.getOperateKey())) {
            map.forEach((duplicateNumber, sameNumberEntities) -> {
                // Every member of a group is flagged. For example, two records both numbered A
                // each receive the message.
                if (sameNumberEntities.size() > 1) {
                    sameNumberEntities.forEach(ex -> {
                        String duplicateMsg = ResManager.loadKDString("卡片样式编码“%s”已存在，请修改。",
                                "OrgChartCardStyleValidator_4",
                                "odc-homs-opplugin", new Object[0]);
                        addFatalErrorMessage
                                (ex, String.format(Locale.ROOT, duplicateMsg, duplicateNumber));
                    });
                }

            });
        }
    }

    private void saveAndEnableValidate(String operateKey) {
		// Only non-empty names take part in the name checks.
		List<String> nameList = Arrays.asList(dataEntities).stream().filter(
				dy -> HRStringUtils.isNotEmpty(dy.getDataEntity().getString("name")))
				.map(item -> item.getDataEntity().getString("name")).collect(Collectors.toList());
		// Groups identical names so that each list's size counts occurrences in the batch;
		// ["X","X","Y"] gives X→[X,X] and Y→[Y].
		Map<String, List<String>> nameMapList = nameList.stream().collect(Collectors.groupingBy(item -> item));
		QFilter fieldFilter = new QFilter("enable", "=", "1")
				.and(new QFilter("name", "in", nameList));
		// The position chart-style entity compares only with records of card dimension id 1110,
		// while other entities compare with all other dimensions.
		if (HRStringUtils.equals("homs_position_chartstyle", entityKey)) {
			fieldFilter.and(new QFilter("carddimensionid", "=", Long
					.parseLong("1110")));
		} else {
			fieldFilter.and(new QFilter("carddimensionid", "!=", Long
					.parseLong("1110")));
		}
		// Queries the entity being validated rather than a fixed form.
		DynamicObjectCollection objColl = QueryServiceHelper.query(entityKey,
				"id,name,carddimensionid",
				new QFilter[] { fieldFilter });
		String errorMsg;
		// Only the message wording depends on the operation; the same conflict rules apply to
		// both.
		if (HRStringUtils.equals("enable", operateKey)) {
			errorMsg = ResManager.loadKDString("启用失败，名称与现有数据重复。", "OrgChartStyleCheckValidator_0",
					"odc-homs-opplugin", new Object[0]);
		} else {
			errorMsg = ResManager.loadKDString("该名称已存在，请修改。", "OrgChartStyleCheckValidator_1",
					"odc-homs-opplugin", new Object[0]);
		}
		Map<String, DynamicObject> nameMap;
		// If several stored records share a name, the first one is kept.
		if (objColl != null && objColl.size() > 0) {
			nameMap = objColl.stream()
					.collect(Collectors.toMap(item -> item.getString("name"), item -> item,
							(v1, v2) -> v1));
		} else {
			nameMap = new HashMap<>();
		}
		checkName(operateKey, nameMapList, nameMap, errorMsg);
	}

	/**
	 * 名称校验
	 */
	private void checkName(String operateKey, Map<String, List<String>> nameMapList,
			Map<String, DynamicObject> nameMap, String errorMsg) {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject obj = dataEntity.getDataEntity();
			String enable = obj.getString("enable");
			// During enable, records already marked enabled are skipped entirely.
			if (HRStringUtils.equals("enable", operateKey)
					&& HRStringUtils.equals(enable, "1")) {
				continue;
			}
			String name = obj.getString("name");
			if (HRStringUtils.isNotEmpty(name)) {
				long id = obj.getLong("id");
				DynamicObject dynamicObject = nameMap.get(name);
				// nameMapList always has an entry for a non-empty name, since it was built from
				// every non-empty name in the batch. A size above 1 means the name repeats within
				// the batch.
				if ((dynamicObject != null && id != dynamicObject.getLong("id"))
						|| nameMapList.get(name).size() > 1) {
					addFatalErrorMessage(dataEntity, errorMsg);
				} else {
					Pattern pattern = Pattern
							.compile(SPECIAL_REGEX);
					Matcher matcher = pattern.matcher(name);
					if (matcher.find()) {
						String message = ResManager.loadKDString("结构图样式名称不允许有特殊的分隔符(!_/\\)，请修改。",
								"OrgChartStyleCheckValidator_2", "odc-homs-opplugin", new Object[0]);
						addErrorMessage(dataEntity, message);
					}
				}
			}
		}
	}
}
