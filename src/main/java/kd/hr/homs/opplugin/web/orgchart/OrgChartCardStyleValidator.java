/*
 * Validates card-style records before an operation and reports every failure as a fatal error on
 * the offending entity. For each entity it requires at least one org-scope row and one card row,
 * and rejects names that contain a separator character. It also queries enabled homs_cardstyle
 * records in the same card dimension. Such a record conflicts when it shares the entity's name or
 * number but has a different id. The checks run one after another without stopping, so a single
 * record can collect several messages.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgChartCardStyleValidator extends HRDataBaseValidator {

	/**
	 * Characters that may not appear in a card-style name; the static block builds the matching
	 * regex from this array.
	 */
	private final static char[] SPECIAL_SEPARATORS = new char[] { '!', '_', '/', '\\' };

	private final static Pattern SPECIAL_SEPARATORS_REGEX;
	static {
		// Each character is escaped and given a "+" quantifier, and the parts are joined with "|".
		// For the four characters this yields \!+|\_+|\/+|\\+, so backslash and other regex
		// metacharacters are matched literally.
		StringBuilder regexBuilder = new StringBuilder();
		for (int i = 0; i < SPECIAL_SEPARATORS.length; i++) {
			regexBuilder.append('\\').append(SPECIAL_SEPARATORS[i]).append('+');
			if (i < SPECIAL_SEPARATORS.length - 1) {
				regexBuilder.append('|');
			}
		}
		SPECIAL_SEPARATORS_REGEX = Pattern.compile(regexBuilder.toString());
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = super.getDataEntities();
		validateCardStyle(dataEntities);
	}

	private void validateCardStyle(ExtendedDataEntity[] dataEntities) {

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObjectCollection orgentryentity = dataEntity.getDataEntity()
                    .getDynamicObjectCollection("orgentryentity");
			DynamicObjectCollection cardentryentity = dataEntity.getDataEntity()
                    .getDynamicObjectCollection("cardentryentity");
			validateOrgentryentity(orgentryentity, dataEntity);
			validateCardentryentity(cardentryentity, dataEntity);
			// Name and number checks run even when the entry checks above have already failed.
			validateCardNameEffective(dataEntity);
			validateNumberUnique(dataEntity);
		}

	}

	private void validateNumberUnique(ExtendedDataEntity dataEntity) {
		DynamicObject dy = dataEntity.getDataEntity();
        // Uniqueness is scoped to the card dimension, so the same number may exist under another
        // dimension.
        long carddimension = dy.getLong("carddimension.id");
		HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle");
        QFilter carddimensionFilter = new QFilter("carddimension", "=",
				carddimension);
		QFilter numberFilter = new QFilter("number", "=", dy.getString("number"));
		// Excludes the record being validated, so re-saving an unchanged record does not conflict
		// with its own stored copy.
		QFilter idFilter = new QFilter("id", "!=", dy.getLong("id"));
		QFilter enableFilter = new QFilter("enable", "=", "1");
		DynamicObject[] querys = helper.query("number,id",
				new QFilter[] { carddimensionFilter, enableFilter, numberFilter, idFilter });
		// Any single enabled match in the same dimension is enough to reject the number.
		if (Objects.nonNull(querys) && querys.length > 0) {
			String errorMsg = ResManager.loadKDString("卡片样式编码“%s”已存在，请修改。", "OrgChartCardStyleValidator_4",
					"odc-homs-opplugin", new Object[0]);
			addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, dy.getString("number")));
		}

	}

	private void validateCardNameEffective(ExtendedDataEntity dataEntity) {
		DynamicObject dy = dataEntity.getDataEntity();
		String localeValue = dy.getString("name");
		// An empty name skips both the separator check and the duplicate-name check.
		if (HRStringUtils.isNotEmpty(localeValue)) {
			// 卡片样式名称，不可带有特殊的分割符号
			Matcher matcher = SPECIAL_SEPARATORS_REGEX.matcher(localeValue);
			// find() matches anywhere in the name, so "Sales_A" is rejected through the \_+
			// alternative.
			if (matcher.find()) {
				String message = ResManager.loadKDString("卡片样式名称不允许有特殊的分隔符（!_/\\），请修改。",
						"OrgChartCardStyleValidator_2", "odc-homs-opplugin", new Object[] {});
				addFatalErrorMessage(dataEntity, message);
			}

			// 同一卡片维度下，卡片样式名称不能重复。
			String name = dy.getString("name");
			QFilter fieldFilter = new QFilter("enable", "=", "1").and(new QFilter("name", "=", name));
            fieldFilter.and(new QFilter("carddimension", "=",
                    dy.getLong("carddimension.id")));
			HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle");
			DynamicObject sameNameStyle = helper.queryOne("id,name", new QFilter[] { fieldFilter });

			// A stored match with the record's own id is the record itself and is not treated as a
			// duplicate.
			if (null != sameNameStyle && dy.getLong("id") != sameNameStyle.getLong("id")) {
				addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("同一卡片维度下，卡片样式名称不能重复。", "OrgChartCardStyleValidator_3",
								"odc-homs-opplugin", new Object[0]));
			}
		}

	}

	private void validateCardentryentity(DynamicObjectCollection cardentryentity, ExtendedDataEntity dataEntity) {
		// An empty card entry collection means no card layout was configured, so the record is
		// rejected.
		if (cardentryentity.isEmpty()) {
			String message = ResManager.loadKDString("请设置卡片样式。", "OrgChartCardStyleValidator_0",
					"odc-homs-opplugin", new Object[0]);
			this.addFatalErrorMessage(dataEntity, message);
		}
	}

	private void validateOrgentryentity(DynamicObjectCollection orgentryentity, ExtendedDataEntity dataEntity) {
		// At least one applicable organisation row is required.
		if (orgentryentity.isEmpty()) {
			String message = ResManager.loadKDString("请添加适用组织范围。", "OrgChartCardStyleValidator_1",
					"odc-homs-opplugin", new Object[0]);
			this.addFatalErrorMessage(dataEntity, message);
		}
	}

}
