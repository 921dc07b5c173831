/*
 * Checks, on enable, that a card style's number is unique within its card dimension. Records in
 * the batch that are not yet enabled are grouped by dimension and number. Groups of two or more
 * fail at once. A lone record is compared with stored homs_cardstyle rows that have the same
 * number, and it fails when another enabled row exists in its own stored dimension.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 启用操作的卡片样式编码唯一性校验
 */
public class OrgChartCardStyleNumberValidator extends HRDataBaseValidator {

    public OrgChartCardStyleNumberValidator(){
    }

    @Override
    public void validate(){
        String operateKey = getOperateKey();
        if(HRStringUtils.equals("enable", operateKey)){
            // Only records not yet enabled are grouped by card dimension and number; already enabled
            // ones are neither checked nor counted.
            Map<String, List<ExtendedDataEntity>> map = new HashMap<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                if(!"1".equals(dataEntity.getDataEntity().getString("enable"))) {
                    String number = dataEntity.getDataEntity().getString("number");
                    // The key joins the dimension id and the number. For example, dimension 1001
                    // and number CS01 give "1001/CS01", so the same number in different dimensions
                    // does not collide.
                    String key = dataEntity.getDataEntity().getLong("carddimension.id") + "/" + number;
                    List<ExtendedDataEntity> list = map.getOrDefault(key, new ArrayList<>());
                    list.add(dataEntity);
                    map.put(key, list);
                }
            }
            map.forEach((key, list) -> {
                // Two or more records in the batch with the same number in one dimension all fail
                // without a database lookup; a single one is checked against stored rows.
                if (list.size() > 1)
                    list.forEach(dataEntity -> {
                        String errorMsg = ResManager.loadKDString("卡片样式编码“%s”已存在，请修改。",
                                "OrgChartCardStyleValidator_4", "odc-homs-opplugin");
                        addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, dataEntity.getDataEntity().getString("number")));
                    });
                else
                    validateNumberUnique(list.get(0));
            });
        }
    }


    /**
     * Loads every stored card with this number across all dimensions, then groups them by
     * carddimension.id. Only the group that contains this record's id is examined, so the
     * dimension used is the stored one rather than an edited one. A record whose id is not among
     * the stored rows gets no error here.
     */
    private void validateNumberUnique(ExtendedDataEntity dataEntity){
        DynamicObject dy = dataEntity.getDataEntity();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle");
        QFilter numberFilter = new QFilter("number", "=", dy.getString("number"));
        long id = dy.getLong("id");
        DynamicObject[] querys = helper.query("number,id, carddimension.id, enable", numberFilter.toArray());

        // No stored card with this number means the number is free.
        if(querys == null || querys.length <= 0){
            return;
        }

        // key是卡片维度，value是该维度下同编码的卡片样式
        Map<Long, List<DynamicObject>> cardMap = Arrays
                .stream(querys)
                .collect(Collectors.groupingBy(card -> card.getLong("carddimension.id")));
        // 只报一次错
        for (Map.Entry<Long, List<DynamicObject>> entry : cardMap.entrySet()) {
            List<DynamicObject> cards = entry.getValue();
            Optional<DynamicObject> current = cards.stream()
                    .filter(card -> card.getLong("id") == id)
                    .findAny();
            // 1.只处理包含当前校验记录的维度分组
            if (current.isPresent()) {
                // The record itself is excluded, and disabled cards with the same number are
                // allowed.
                Optional<DynamicObject> otherEnabled = cards
                        .stream().filter(card -> "1".equals(card.getString("enable")) && card.getLong("id") != id)
                        .findAny();
                // 2.同维度下存在其他已启用的同编码卡片样式，则报错
                if (otherEnabled.isPresent()) {
                    String errorMsg = ResManager.loadKDString("卡片样式编码“%s”已存在，请修改。",
                            "OrgChartCardStyleValidator_4", "odc-homs-opplugin");
                    addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, dy.getString("number")));
                    // Returning here ensures the record gets at most one duplicate-number error.
                    return;
                }
            }
        }
    }

}
