/*
 * Blocks deletion of card styles that chart styles still reference. It collects the ids of the
 * rows being validated and queries chart styles whose entries point at any of them. The numbers of
 * those chart styles are grouped by card-style id. Every row found in that grouping gets a fatal
 * error that lists the referencing chart-style numbers.
 */
package kd.hr.homs.opplugin.web.newcardstyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class NewCardStyleDeleteValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Stays empty unless the operation key is delete.
        String operationName = "";
        if ("delete".equals(getOperateKey())) {
            operationName = ResManager.loadKDString("删除", "NewCardStyleDeleteValidator_1", "odc-homs-opplugin");
        }
        validateCardStyleDelete(dataEntities, operationName);
    }

    private void validateCardStyleDelete(ExtendedDataEntity[] dataEntities, String operationName) {

        // One id per row, in row order, with duplicates kept.
        List<Long> cardids = Arrays.stream(dataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        // 拼接查询 t_homs_chartstyleentry 中这些 cardstyleid 的 SQL
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fid,fcardstyleid from t_homs_chartstyleentry where fcardstyleid in (");
        cardids.forEach(cardstyleid -> selectSql.append('?').append(','));
        selectSql.deleteCharAt(selectSql.length()-1);
        selectSql.append(')');

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_chartstyle");
        // Entries of the returned chart styles are grouped below. An entry whose card style is not
        // being deleted only adds a map key that no row looks up.
        QFilter qFilter = new QFilter("chartstyleentry.cardstyle","in",cardids);
        DynamicObject[] chartStyles = hrBaseServiceHelper.query(
                "id,number,chartstyleentry.cardstyle", qFilter.toArray());
        // 任何一条查询到数据就表示被结构图样式引用了，需要把这些结构图样式的批量显示出来
        // 存储结果：key:cardstyleid -> value:chartstyle...number...

        Map<Long, List<String>> map = new HashMap<>(16);
        // 收集操作
        Stream.of(chartStyles).forEach(chartStyle -> {
            // A chart style that references the same card style in two entries adds its number
            // twice to that card style's list.
            DynamicObjectCollection chartstyleentry = chartStyle.getDynamicObjectCollection("chartstyleentry");
            if (chartstyleentry != null) {
                chartstyleentry.forEach(entry -> {
                    Long cardstyleId = entry.getLong("cardstyle.id");
                    List<String> list = map.get(cardstyleId);
                    if (list == null) {
                        list = new ArrayList<>();
                        map.put(cardstyleId,list);
                    }
                    list.add(chartStyle.getString("number"));
                });
            }
        });

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cardStyle = dataEntity.getDataEntity();
            Long cardStyleId = cardStyle.getLong("id");
            List<String> list = map.get(cardStyleId);
            // Rows with no list pass. Example: chart styles CS1 and CS2 both referencing card
            // style 10 give the list [CS1, CS2] and the param "CS1,CS2", with the quotes included.
            if (list != null && list.size() > 0) {
                String param = "\"" + String.join(",", list) + "\"";
                // The localized text is formatted with the quoted numbers through %S, which
                // upper-cases them.
                String message = String.format(ResManager.loadKDString("数据已被结构图样式“%S”引用，不可删除。",
                                "NewCardStyleDeleteValidator_2", "odc-homs-opplugin",new Object[0]),
                        param);
                // Fatal error on this row only, while the remaining rows are still checked.
                addFatalErrorMessage(dataEntity, message);
            }
        }
    }
}
