/*
 * On enable, rejects card styles that are not yet enabled when their name is either already used
 * by another enabled record of the same entity or repeated within the batch. Stored records are
 * narrowed by carddimension: the position card style entity matches only id 1110, and other
 * entities exclude it.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgChartCardStyleEnableValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        String operateKey = getOperateKey();
        if(HRStringUtils.equals("enable", operateKey)) {
            enableValidate();
        }
    }
    private void enableValidate(){
        List<String> nameList = Arrays.<ExtendedDataEntity>asList(this.dataEntities).stream().map(item -> item.getDataEntity().getString("name")).collect(Collectors.toList());
        // Counts names within the batch. A name that appears twice fails for every not-yet-enabled
        // record carrying it, even with no stored match.
        Map<String, List<String>> nameMapList = nameList.stream().collect(Collectors.groupingBy(item -> item));

        QFilter fieldFilter = new QFilter("enable", "=", "1").and(new QFilter("name", "in", nameList));
        if(HRStringUtils.equals("homs_position_cardstyle", this.entityKey)){
            fieldFilter.and("carddimension", "=", Long.parseLong("1110"));
        } else {
            fieldFilter.and("carddimension", "!=", Long.parseLong("1110"));
        }
        // Only enabled records are fetched, so a disabled stored record with the same name never
        // blocks enabling.
        DynamicObjectCollection objColl = QueryServiceHelper.query(this.entityKey, "id,name", new QFilter[] { fieldFilter });
        Map<String, DynamicObject> nameMap;
        if(objColl != null && objColl.size() > 0){
            // When stored records share a name, the first one returned is kept.
            nameMap = objColl.stream().collect(Collectors.toMap(item -> item.getString("name"), item -> item, (v1, v2) -> v1));
        } else {
            nameMap = new HashMap<>();
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String enable = obj.getString("enable");
            // Records already enabled are neither checked nor reported.
            if(!HRStringUtils.equals(enable, "1")){
                String name = obj.getString("name");
                long id = obj.getLong("id");
                DynamicObject dynamicObject = nameMap.get(name);
                // A stored match with the record's own id is ignored, so re-enabling a record that
                // matches only itself passes.
                if((dynamicObject != null && (id != dynamicObject.getLong("id"))) || nameMapList.get(name).size() > 1){
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("数据与已启用的卡片样式名称重复，不能启用。", "OrgChartCardStyleEnableValidator_0", "odc-homs-opplugin"));
                }
            }
        }
    }
}
