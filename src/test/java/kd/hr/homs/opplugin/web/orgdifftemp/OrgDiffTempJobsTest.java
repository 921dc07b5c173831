/*
 * Drives the save and enable operation plugins for staged org rows (homs_orgdifftemp) through
 * OperationRun.run. Each call passes a JSON job naming the plugin class, entity, operation, seeded
 * store and submitted rows. STORE is built once from temp() rows and reused as is, or changed with
 * String.replace for a single case. Results are read back through the success flag, messages and
 * the stored tables. Save tests check the change flag, the derived area, structure levels and
 * refusals, while enable tests check the created admin org records, transactions, change details,
 * messages and refusals.
 */
package kd.hr.homs.opplugin.web.orgdifftemp;

import static kd.hr.homs.opplugin.web.OperationRun.messages;
import static kd.hr.homs.opplugin.web.OperationRun.stored;
import static kd.hr.homs.opplugin.web.OperationRun.storedById;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.opplugin.web.OperationRun;

class OrgDiffTempJobsTest {

    /**
     * Org 1 (a group) is an admin org and an enabled temp row; temp rows 2 (company, under 1), 3 and 4
     * (departments, under 2) are not yet enabled. The structure table has a row for each.
     */
    static final String STORE = """
            "haos_adminorgtype": [ { "id": 11, "name": "集团", "adminorgtypestd": { "id": 1010 } },
              { "id": 12, "name": "公司", "adminorgtypestd": { "id": 1020 } }, { "id": 13, "name": "部门", "adminorgtypestd": { "id": 1030 } } ],
            "bos_org": [ { "id": 100, "name": "人力组织" } ],
            "bd_admindivision": [ { "id": 501, "name": "深圳", "country": { "id": 86 } } ],
            "haos_adminorgdetail": [ { "id": 1, "boid": 1, "number": "A01", "name": "集团", "adminorgtype": { "id": 11 },
              "enable": "1", "iscurrentversion": "1", "initstatus": "2", "bsed": "2020-01-01", "bsled": "2999-12-31" } ],
            "homs_orgdifftemp": [ %s, %s, %s, %s ],
            "homs_orgdiffstruct": [ { "id": 21, "adminorg": { "id": 1 }, "level": 1 },
              { "id": 22, "adminorg": { "id": 2 }, "parentorg": { "id": 1 }, "level": 2 },
              { "id": 23, "adminorg": { "id": 3 }, "parentorg": { "id": 2 }, "level": 3 },
              { "id": 24, "adminorg": { "id": 4 }, "parentorg": { "id": 2 }, "level": 3 } ]
            """.formatted(temp(1, "A01", "集团", 0, 11, "1"), temp(2, "A02", "华南公司", 1, 12, "0"),
            temp(3, "A03", "财务部", 2, 13, "0"), temp(4, "A04", "审计部", 2, 13, "0"));

    /**
     * Renders one staged row as a JSON object. Parent 0 leaves parentorg out, which is how row 1
     * becomes the root, and the parent fragment carries its own trailing comma so the object stays
     * valid either way. Status follows enable: temp(2, ..., "0") gives status "C", while an enable
     * of "1" gives "E".
     */
    static String temp(long id, String number, String name, long parent, long type, String enable) {
        return """
                { "id": %d, "number": "%s", "name": "%s", %s "adminorgtype": { "id": %d }, "enable": "%s", "status": "%s",
                  "org": { "id": 100 }, "establishmentdate": "2024-01-01" }"""
                .formatted(id, number, name, parent == 0 ? "" : "\"parentorg\": { \"id\": " + parent + " },", type, enable,
                        "1".equals(enable) ? "E" : "C");
    }

    /**
     * op is the plugin's simple class name, prefixed here with the plugin package. store is
     * spliced inside braces, so it must be the bare table list, as STORE is, and data is spliced
     * inside an array, so several rows are passed comma-separated.
     */
    static JSONObject run(String op, String operation, String store, String data) {
        return OperationRun.run("""
                { "plugin": "kd.hr.homs.opplugin.web.orgdifftemp.%s", "entity": "homs_orgdifftemp", "operation": "%s",
                  "store": { %s }, "data": [ %s ] }
                """.formatted(op, operation, store, data));
    }

    /**
     * Every save runs against the unchanged STORE, while enable takes the store as an argument so
     * a test can alter it first.
     */
    static JSONObject save(String data) {
        return run("OrgDiffTempSaveOp", "save", STORE, data);
    }

    static JSONObject enable(String store, String data) {
        return run("OrgDiffTempEnableOp", "enable", store, data);
    }

    static String storeOf(JSONObject result) {
        String store = result.getJSONObject("store").toJSONString();
        return store.substring(1, store.length() - 1);
    }

    @Test
    void saveMarksTheRowsFillsTheAreaAndMovesTheStructure() {
        // Row 2 gets a city, row 3 a new name and parent 4, and row 4 moves from parent 2 up to
        // parent 1.
        JSONObject result = save("""
                { "id": 2, "city": { "id": 501 } }, { "id": 3, "name": "财务中心", "parentorg": { "id": 4 } },
                { "id": 4, "parentorg": { "id": 1 } }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // Each row touched by the save is flagged ischange "1".
        assertEquals(List.of("1", "1", "1"), List.of(2, 3, 4).stream()
                .map(id -> storedById(result, "homs_orgdifftemp", id).getString("ischange")).collect(Collectors.toList()));
        // companyarea comes from the chosen city: admin division 501 has country 86 in STORE.
        assertEquals(86, storedById(result, "homs_orgdifftemp", 2).getLongValue("companyarea"));
        assertEquals("财务中心", storedById(result, "homs_orgdifftemp", 3).getString("name"));
        // Struct row 24 belongs to org 4, which is now under org 1 at level 1, so its own level
        // becomes 2.
        JSONObject struct = storedById(result, "homs_orgdiffstruct", 24);
        assertEquals(List.of(1L, 2L), List.of(struct.getJSONObject("parentorg").getLongValue("id"), struct.getLongValue("level")));
        // moved under 4, which moved up a level too
        struct = storedById(result, "homs_orgdiffstruct", 23);
        assertEquals(List.of(4L, 3L), List.of(struct.getJSONObject("parentorg").getLongValue("id"), struct.getLongValue("level")));
    }

    @Test
    void saveRefusesABadIndexASeparatorInTheNameAndACycle() {
        // 100000 is one past the top of the 1-99999 range that the message names.
        assertEquals(List.of("排序号只能填写1-99999之间的整数， 请修改。"), messages(save("{ \"id\": 3, \"index\": 100000 }")));
        assertEquals(List.of("名称不允许有特殊的分隔符（!_/\\），请修改。"), messages(save("{ \"id\": 3, \"name\": \"财务/部\" }")));
        // Row 3 under 4 and row 4 under 3 in one save form a cycle, and each of the two rows gets
        // its own message.
        JSONObject result = save("{ \"id\": 3, \"parentorg\": { \"id\": 4 } }, { \"id\": 4, \"parentorg\": { \"id\": 3 } }");
        assertFalse(result.getBooleanValue("success"));
        assertEquals(List.of("不能选择自己的下级行政组织为上级行政组织，请修改。", "不能选择自己的下级行政组织为上级行政组织，请修改。"), messages(result));
        // Row 3 keeps its stored parent 2, so the refused save writes nothing for it.
        assertEquals(2, storedById(result, "homs_orgdifftemp", 3).getJSONObject("parentorg").getLongValue("id"));
    }

    @Test
    void saveTakesARowWithoutAParentAndAParentsTypeChangedInTheSameSave() {
        // Clearing the parent is accepted.
        JSONObject result = save("{ \"id\": 3, \"parentorg\": null }");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // 2 becomes a region, a type no stored parent has, and 3 a company under it.
        String region = STORE.replace("\"haos_adminorgtype\": [", "\"haos_adminorgtype\": [ { \"id\": 14, \"name\": \"区域\", \"adminorgtypestd\": { \"id\": 1040 } },");
        // An empty message list is expected, so the parent-type check has to read row 2's type
        // from this same save, not from the stored row.
        result = run("OrgDiffTempSaveOp", "save", region, "{ \"id\": 2, \"adminorgtype\": { \"id\": 14 } }, { \"id\": 3, \"adminorgtype\": { \"id\": 12 } }");
        assertEquals(List.of(), messages(result));
    }

    @Test
    void saveRefusesAnEnabledRowBaseDataOutsideTheOrgAFieldTheTypeForbidsAndWrongParentTypes() {
        // Row 1 is enabled in STORE, so any edit to it is refused.
        assertEquals(List.of("已启用的行政组织不允许修改，请检查"), messages(save("{ \"id\": 1, \"name\": \"总部\" }")));
        // Layer 31 has use org 200, while every staged row belongs to org 100.
        String layer = "\"haos_adminorglayer\": [ { \"id\": 31, \"name\": \"总部层\", \"useorg\": { \"id\": 200 } } ], ";
        assertEquals(List.of("组织层级：总部层，不在组织体系管理组织“人力组织”的使用范围，请检查。"),
                messages(run("OrgDiffTempSaveOp", "save", layer + STORE, "{ \"id\": 3, \"adminorglayer\": { \"id\": 31 } }")));
        // Row 3 is a department (type 13), and a company type is set on it.
        assertEquals(List.of("行政组织类型“部门”，“公司类型”不可填，请修改。"),
                messages(save("{ \"id\": 3, \"companytype\": { \"id\": 5 } }")));
        // Row 3 becomes a group under row 2, which is a company; row 2 is submitted with no field
        // changed.
        assertEquals(List.of("行政组织类型为“集团”的上级行政组织类型只能为“集团”、“区域”， 请修改。"),
                messages(save("{ \"id\": 3, \"adminorgtype\": { \"id\": 11 } }, { \"id\": 2 }")));
        // Row 3 becomes a company but stays under row 4, a department.
        assertEquals(List.of("行政组织类型为“公司”的上级行政组织类型只能为“集团”、“区域”、“公司”， 请修改。"),
                messages(save("{ \"id\": 3, \"adminorgtype\": { \"id\": 12 }, \"parentorg\": { \"id\": 4 } }")));
    }

    @Test
    void enableMakesTheRowsEffectiveAdminOrgs() {
        // Rows 2 and 3 are enabled together, so 3's parent is enabled in the same call; the last
        // test shows that 3 alone is refused.
        JSONObject result = enable(STORE, "{ \"id\": 2 }, { \"id\": 3 }");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // Each new admin org record is current, initialised and enabled, and takes its start date
        // from the staged establishment date.
        for (long id : new long[] { 2, 3 }) {
            JSONObject org = storedById(result, "haos_adminorgdetail", id);
            assertEquals(List.of("1", "2", "1", "2024-01-01"), List.of(org.getString("iscurrentversion"), org.getString("initstatus"),
                    org.getString("enable"), org.getString("bsed")));
            // The staged row flips to enable "1" and status "E", and its ischange goes back to
            // "0".
            JSONObject temp = storedById(result, "homs_orgdifftemp", id);
            assertEquals(List.of("1", "E", "0"), List.of(temp.getString("enable"), temp.getString("status"), temp.getString("ischange")));
        }
        // The staged parent carries over to the admin org.
        assertEquals(2, storedById(result, "haos_adminorgdetail", 3).getJSONObject("parentorg").getLongValue("id"));
        List<JSONObject> transactions = stored(result, "haos_orgchangetransaction").toJavaList(JSONObject.class);
        assertEquals(List.of("1010:2", "1010:3"), transactions.stream()
                .map(t -> t.getString("transactiontype") + ":" + t.getString("adminorg")).collect(Collectors.toList()));
        // The first transaction's billid is what ties it to the change detail rows.
        long eventId = transactions.get(0).getLongValue("billid");
        assertTrue(stored(result, "homs_adminorgchgdetail").stream().map(JSONObject.class::cast)
                .anyMatch(d -> d.getLongValue("billid") == eventId && d.getLongValue("adminorg") == 2
                        && "name".equals(d.getString("field")) && "华南公司".equals(d.getString("newvalue"))));
        assertEquals(List.of("orgadd", "orgadd"), stored(result, "haos_orgchangemsg").stream()
                .map(m -> ((JSONObject) m).getString("msgtype")).collect(Collectors.toList()));
    }

    @Test
    void enableRefusesAnEnabledRowABlankNumberAndAChildOfARowNotEnabled() {
        // Row 1 is already enabled.
        assertEquals(List.of("所选行政组织已启用，无需再次启用。"), messages(enable(STORE, "{ \"id\": 1 }")));
        // Only row 2 has the number A02, so this blanks just its number.
        JSONObject result = enable(STORE.replace("\"A02\"", "\"\""), "{ \"id\": 2 }");
        assertFalse(result.getBooleanValue("success"));
        assertEquals(List.of("有内容未按要求填写：编码;"), messages(result));
        // The same text is also written to the row's changedescription.
        assertEquals("有内容未按要求填写：编码;", storedById(result, "homs_orgdifftemp", 2).getString("changedescription"));
        // Row 3 alone fails, since its parent 2 is still only staged.
        assertEquals(List.of("启用失败，请先启用上级行政组织。"), messages(enable(STORE, "{ \"id\": 3 }")));
    }
}
