/*
 * Blocks deleting or disabling card styles that are referenced by a chart style entry or flagged
 * as preset. The operation key only selects the localised operation name shown in the messages.
 * Both checks run on the whole batch and add fatal errors per card. A card that fails both checks
 * therefore receives two errors.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgChartCardStyleDisableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Stays empty for any key other than delete or disable, so the %s in the messages is
        // filled with an empty name.
        String operationName = "";
        if("delete".equals(getOperateKey())) {
            operationName = ResManager.loadKDString("删除", "OrgChartCardStyleDisableValidator_2",
                    "odc-homs-opplugin");
        } else if("disable".equals(getOperateKey())) {
            operationName = ResManager.loadKDString("禁用", "OrgChartCardStyleDisableValidator_3",
                    "odc-homs-opplugin");
        }
        // Both checks always run in this order. The reference check does not stop the preset
        // check.
        validateCardStyleDisable(dataEntities, operationName);
        validateIssyspreset(dataEntities, operationName);
    }

    /**
     * Makes a single query for batch ids flagged issyspreset '1' in homs_cardstyle. Each matching
     * card in the batch gets the preset error.
     */
    private void validateIssyspreset(ExtendedDataEntity[] dataEntities, String operationName) {
        List<Long> cardids = Arrays.stream(dataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle");
        QFilter idFilter = new QFilter("id", "in", cardids);
        QFilter issyspresetFilter = new QFilter("issyspreset", "=", '1');
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("issyspreset, number, id", idFilter.and(issyspresetFilter).toArray());
        // No preset rows in the batch means there is nothing to flag.
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return;
        }
        List<Long> presetIds = Arrays.stream(dynamicObjects).map(preset -> preset.getLong("id")).collect(Collectors.toList());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            long id = dy.getLong("id");
            if(presetIds.contains(id)){
                String message = ResManager.loadKDString("该卡片样式为预置数据，不能“%s”。",
                        "OrgChartCardStyleDisableValidator_1",
                        "odc-homs-opplugin", operationName);
                addFatalErrorMessage(dataEntity, message);
            }
        }
    }

    /**
     * Makes one raw SQL query on the haos route for batch ids that appear in
     * t_homs_chartstyleentry. Any card found there is treated as in use by a chart style.
     */
    private void validateCardStyleDisable(ExtendedDataEntity[] dataEntities, String operationName) {
        List<Long> cardids = Arrays.stream(dataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fcardstyleid from t_homs_chartstyleentry where fcardstyleid in (");
        // Adds one bind placeholder per id. For three ids the SQL ends "in (?,?,?,".
        cardids.forEach(cardstyleid -> selectSql
                .append('?')
                .append(','));
        // Drops the trailing comma before the bracket is closed. The ids are then bound in the
        // same order.
        selectSql.deleteCharAt(selectSql.length() - 1);
        selectSql.append(')');
        DataSet rs = HRDBUtil.queryDataSet("t_homs_chartstyleentry", new DBRoute("haos"), selectSql.toString(), cardids.toArray(new Long[]{}));
        Iterator<Row> iterator = rs.iterator();
        // 查询到使用的卡片样式
        List<Long> usingCards = new ArrayList<>();
        while (iterator.hasNext()){
            Row row = iterator.next();
            Long cardstyleid = row.getLong("fcardstyleid");
            // The same id may be added once per referencing entry, and contains() still matches
            // it.
            usingCards.add(cardstyleid);
        }
        // The DataSet is closed after it has been fully read.
        rs.close();
        // 校验禁用、删除，结构图是否有使用
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cardStyle = dataEntity.getDataEntity();
            if(usingCards.contains(cardStyle.getLong("id"))){
                String message = ResManager.loadKDString("该卡片样式已被结构图样式引用，不能“%s”。",
                        "OrgChartCardStyleDisableValidator_0",
                        "odc-homs-opplugin", operationName);
                addFatalErrorMessage(dataEntity, message);
            }
        }
    }
}
