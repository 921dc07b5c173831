// Stand-in for the host platform's code rules (kd.bos): each entity's rule hands out the next number,
// six digits, skipping numbers its records hold; the last number handed out is kept in the store.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    private static final String RULE_ENTITY = "bos_coderule";

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        QFilter[] ruleFilter = new QFilter[] { new QFilter("entity", "=", entityName) };
        DynamicObject rule = DataStore.query(RULE_ENTITY, ruleFilter).stream().findFirst().orElse(null);
        if (rule == null) {
            rule = new DynamicObject(new DynamicObjectType(RULE_ENTITY));
            rule.set("entity", entityName);
        }
        long next = rule.getLong("lastnumber");
        String number;
        do {
            number = String.format("%06d", ++next);
        } while (!DataStore.query(entityName, new QFilter[] { new QFilter("number", "=", number) }).isEmpty());
        rule.set("lastnumber", next);
        DataStore.save(RULE_ENTITY, rule);
        return number;
    }

    /** An entity's rule is there unless the store holds it disabled (enable "0"). */
    public static boolean isExist(String entityName, DynamicObject dataEntity, String orgId) {
        QFilter[] ruleFilter = new QFilter[] { new QFilter("entity", "=", entityName), new QFilter("enable", "=", "0") };
        return DataStore.query(RULE_ENTITY, ruleFilter).isEmpty();
    }
}
