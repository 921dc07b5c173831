/*
 * Tests the card style and chart style operation plugins by running them through OperationRun
 * against a fixture of three card styles in dimension 7. Style 1 is enabled, style 2 is disabled,
 * and style 3 is enabled and preset. storeWithChartStyle first saves a chart style that uses card
 * style 1, then feeds the resulting store into later runs, so the disable and delete checks see
 * that reference. Assertions check the success flag, the messages in order and the stored records.
 */
package kd.hr.homs.opplugin.web.orgchart;

import static kd.hr.homs.opplugin.web.OperationRun.messages;
import static kd.hr.homs.opplugin.web.OperationRun.run;
import static kd.hr.homs.opplugin.web.OperationRun.stored;
import static kd.hr.homs.opplugin.web.OperationRun.storedById;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class OrgChartJobsTest {

    /**
     * The array's closing "]" is the only one in the text. Tests therefore add records by
     * replacing "]" with the new records and a new closing bracket.
     */
    private static final String CARD_STYLES = """
            "homs_cardstyle": [
              { "id": 1, "number": "CS01", "name": "Blue", "enable": "1", "carddimension": { "id": 7 } },
              { "id": 2, "number": "CS02", "name": "Red", "enable": "0", "carddimension": { "id": 7 } },
              { "id": 3, "number": "CS03", "name": "Gray", "enable": "1", "issyspreset": "1", "carddimension": { "id": 7 } } ]
            """;

    /**
     * Runs the card style save against the fixed fixture, with no variables.
     */
    private static JSONObject save(String row) {
        return run("""
                { "plugin": "kd.hr.homs.opplugin.web.orgchart.OrgChartCardStyleSaveOp",
                  "entity": "homs_cardstyle", "operation": "save",
                  "store": { %s },
                  "data": [ %s ] }
                """.formatted(CARD_STYLES, row));
    }

    /**
     * ids holds the data rows, each carrying only an id.
     */
    private static JSONObject cardStyleOp(String plugin, String operation, String store, String ids) {
        return run("""
                { "plugin": "kd.hr.homs.opplugin.web.orgchart.%s",
                  "entity": "homs_cardstyle", "operation": "%s",
                  "store": { %s },
                  "data": [ %s ] }
                """.formatted(plugin, operation, store, ids));
    }

    /** Saves chart style A01 whose entry uses card style 1, and gives the store afterwards. */
    private static String storeWithChartStyle() {
        JSONObject saved = run("""
                { "plugin": "kd.hr.homs.opplugin.web.orgchart.OrgChartStyleSaveOp",
                  "entity": "homs_chartstyle", "operation": "save",
                  "store": { %s },
                  "data": [ { "number": "A01", "name": "Chart", "enable": "1", "carddimensionid": 7,
                              "chartstyleentry": [ { "cardstyle": { "id": 1 } } ] } ] }
                """.formatted(CARD_STYLES));
        // Fails the calling test if the setup save fails.
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
        // The store comes back as a JSON object, and removing its outer braces lets it be placed
        // inside "store": { %s } like CARD_STYLES.
        String store = saved.getJSONObject("store").toJSONString();
        return store.substring(1, store.length() - 1);
    }

    @Test
    void saveStoresTheCardStyle() {
        JSONObject result = save("""
                { "number": "CS04", "name": "Green", "enable": "1", "carddimension": { "id": 7 },
                  "orgentryentity": [ { "org": { "id": 100 } } ], "cardentryentity": [ { "seq": 1 } ] }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The three fixture styles plus the new one make four, with the new one at index 3.
        assertEquals(4, stored(result, "homs_cardstyle").size());
        assertEquals("Green", stored(result, "homs_cardstyle").getJSONObject(3).getString("name"));
    }

    @Test
    void saveRefusesATakenNumberAndMissingRows() {
        JSONObject result = save("""
                { "number": "CS01", "name": "Green", "enable": "1", "carddimension": { "id": 7 } }""");
        assertFalse(result.getBooleanValue("success"));
        // Messages come in this order: missing org range, missing card rows, then the taken
        // number. The store keeps its three records.
        assertEquals(List.of("请添加适用组织范围。", "请设置卡片样式。", "卡片样式编码“CS01”已存在，请修改。"), messages(result));
        assertEquals(3, stored(result, "homs_cardstyle").size());
    }

    @Test
    void saveRefusesSeparatorsAndNamesOfEnabledStylesOnly() {
        String rows = """
                "orgentryentity": [ { "org": { "id": 100 } } ], "cardentryentity": [ { "seq": 1 } ] }""";
        // Java's "\\" becomes a single backslash in the expected message.
        assertEquals(List.of("卡片样式名称不允许有特殊的分隔符（!_/\\），请修改。"), messages(save("""
                { "number": "CS09", "name": "A/B", "carddimension": { "id": 7 }, %s""".formatted(rows))));
        // Blue is the enabled style 1 in dimension 7.
        assertEquals(List.of("同一卡片维度下，卡片样式名称不能重复。"), messages(save("""
                { "number": "CS09", "name": "Blue", "carddimension": { "id": 7 }, %s""".formatted(rows))));
        // A disabled style with the same name and number, or an enabled one in another dimension,
        // doesn't block.
        assertTrue(save("""
                { "number": "CS02", "name": "Red", "carddimension": { "id": 7 }, %s""".formatted(rows))
                .getBooleanValue("success"));
        // CS01 and Blue are only taken in dimension 7.
        assertTrue(save("""
                { "number": "CS01", "name": "Blue", "carddimension": { "id": 8 }, %s""".formatted(rows))
                .getBooleanValue("success"));
    }

    @Test
    void enableSetsTheFlagAndRefusesDuplicates() {
        // Style 2 is disabled in the fixture.
        JSONObject result = cardStyleOp("OrgChartCardStyleEnableOp", "enable", CARD_STYLES, "{ \"id\": 2 }");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals("1", storedById(result, "homs_cardstyle", 2).getString("enable"));

        // Adds style 4, disabled and named Red like style 2.
        String twins = CARD_STYLES.replace("]", """
                , { "id": 4, "number": "CS04", "name": "Red", "enable": "0", "carddimension": { "id": 7 } } ]""");
        result = cardStyleOp("OrgChartCardStyleEnableOp", "enable", twins, "{ \"id\": 2 }, { \"id\": 4 }");
        // Enabling both at once gives one message per row, and style 2 stays "0".
        assertFalse(result.getBooleanValue("success"));
        assertEquals(List.of("数据与已启用的卡片样式名称重复，不能启用。", "数据与已启用的卡片样式名称重复，不能启用。"),
                messages(result));
        assertEquals("0", storedById(result, "homs_cardstyle", 2).getString("enable"));
    }

    @Test
    void enableRefusesANumberEnabledInTheSameDimension() {
        // Style 4 reuses number CS01 of the enabled style 1 in dimension 7. Style 5 has CS02
        // enabled, but only in dimension 8.
        String store = CARD_STYLES.replace("]", """
                , { "id": 4, "number": "CS01", "name": "Pink", "enable": "0", "carddimension": { "id": 7 } },
                  { "id": 5, "number": "CS02", "name": "Teal", "enable": "1", "carddimension": { "id": 8 } } ]""");
        assertEquals(List.of("卡片样式编码“CS01”已存在，请修改。"),
                messages(cardStyleOp("OrgChartCardStyleEnableOp", "enable", store, "{ \"id\": 4 }")));
        assertTrue(cardStyleOp("OrgChartCardStyleEnableOp", "enable", store, "{ \"id\": 2 }")
                .getBooleanValue("success"));
        // One number in two dimensions, enabled together.
        store = CARD_STYLES.replace("]", """
                , { "id": 6, "number": "CS06", "name": "Lime", "enable": "0", "carddimension": { "id": 7 } },
                  { "id": 7, "number": "CS06", "name": "Plum", "enable": "0", "carddimension": { "id": 8 } } ]""");
        // CS06 appears in dimensions 7 and 8, so enabling both gives no message.
        assertEquals(List.of(), messages(cardStyleOp("OrgChartCardStyleEnableOp", "enable", store, "{ \"id\": 6 }, { \"id\": 7 }")));
    }

    @Test
    void disableRefusesUsedAndPresetStyles() {
        String store = storeWithChartStyle();
        // Style 1 is used by chart style A01 and style 3 is preset, and the messages follow that
        // data order.
        JSONObject result = cardStyleOp("OrgChartCardStyleDisableOp", "disable", store,
                "{ \"id\": 1 }, { \"id\": 3 }");
        assertFalse(result.getBooleanValue("success"));
        assertEquals(List.of("该卡片样式已被结构图样式引用，不能“禁用”。", "该卡片样式为预置数据，不能“禁用”。"), messages(result));
        // The batch reports success, yet only style 2 is disabled and style 1 keeps "1".
        result = cardStyleOp("OrgChartCardStyleDisableOp", "disable", store, "{ \"id\": 2 }, { \"id\": 1 }");
        assertTrue(result.getBooleanValue("success"));
        assertEquals("0", storedById(result, "homs_cardstyle", 2).getString("enable"));
        assertEquals("1", storedById(result, "homs_cardstyle", 1).getString("enable"));
    }

    @Test
    void deleteRefusesUsedStylesAndRemovesOthers() {
        String store = storeWithChartStyle();
        assertEquals(List.of("该卡片样式已被结构图样式引用，不能“删除”。"),
                messages(cardStyleOp("OrgChartCardStyleDeleteOp", "delete", store, "{ \"id\": 1 }")));
        JSONObject result = cardStyleOp("OrgChartCardStyleDeleteOp", "delete", store, "{ \"id\": 2 }");
        assertTrue(result.getBooleanValue("success"));
        // storedById gives null once the record is removed.
        assertNull(storedById(result, "homs_cardstyle", 2));
    }

    @Test
    void chartStyleSaveStoresTheEntryAndRefusesATakenName() {
        String store = storeWithChartStyle();
        // The stored entry appears in compact JSON with card style 1.
        assertTrue(store.contains("\"chartstyleentry\":[{\"cardstyle\":{\"id\":1}"), store);
        JSONObject result = run("""
                { "plugin": "kd.hr.homs.opplugin.web.orgchart.OrgChartStyleSaveOp",
                  "entity": "homs_chartstyle", "operation": "save",
                  "store": { %s },
                  "data": [ { "number": "A02", "name": "Chart", "enable": "1", "carddimensionid": 7 },
                            { "number": "A01", "name": "Other!", "enable": "1", "carddimensionid": 7 } ] }
                """.formatted(store));
        // The first row reuses the name Chart of A01. The second row gets the separator message
        // and then the message for the taken number A01.
        assertEquals(List.of("该名称已存在，请修改。", "结构图样式名称不允许有特殊的分隔符(!_/\\)，请修改。",
                "卡片样式编码“A01”已存在，请修改。"), messages(result));
    }
}
