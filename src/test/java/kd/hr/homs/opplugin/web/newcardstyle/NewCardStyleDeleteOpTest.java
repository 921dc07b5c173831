/*
 * Runs the card style delete operation against a store with two card styles, where two chart
 * styles both reference style 1. A referenced style is expected to be refused with a message
 * naming the chart styles and to stay in the store; an unreferenced style is expected to be
 * deleted.
 */
package kd.hr.homs.opplugin.web.newcardstyle;

import static kd.hr.homs.opplugin.web.OperationRun.messages;
import static kd.hr.homs.opplugin.web.OperationRun.run;
import static kd.hr.homs.opplugin.web.OperationRun.storedById;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class NewCardStyleDeleteOpTest {

    private static JSONObject delete(long id) {
        // Each call builds a fresh store, so the second delete does not see what the first call
        // did.
        return run("""
                { "plugin": "kd.hr.homs.opplugin.web.newcardstyle.NewCardStyleDeleteOp",
                  "entity": "homs_cardstyle", "operation": "delete",
                  "store": {
                    "homs_cardstyle": [ { "id": 1, "number": "CS01", "name": "Blue", "enable": "1" },
                                        { "id": 2, "number": "CS02", "name": "Red", "enable": "1" } ],
                    "homs_chartstyle": [
                      { "id": 10, "number": "a01", "chartstyleentry": [ { "cardstyle": { "id": 1 } } ] },
                      { "id": 11, "number": "a02", "chartstyleentry": [ { "cardstyle": { "id": 1 } } ] } ] },
                  "data": [ { "id": %d } ] }
                """.formatted(id));
    }

    @Test
    void deleteNamesTheChartStylesThatUseTheStyle() {
        JSONObject result = delete(1);
        // The expected message lists the referencing chart styles a01 and a02 upper-cased, joined
        // by a comma and wrapped in double quotes inside the brackets.
        assertEquals(List.of("数据已被结构图样式“\"A01,A02\"”引用，不可删除。"), messages(result));
        assertNotNull(storedById(result, "homs_cardstyle", 1));
        // No chart style entry refers to style 2, so its delete succeeds and the row disappears
        // from the store.
        result = delete(2);
        assertTrue(result.getBooleanValue("success"));
        assertNull(storedById(result, "homs_cardstyle", 2));
    }
}
