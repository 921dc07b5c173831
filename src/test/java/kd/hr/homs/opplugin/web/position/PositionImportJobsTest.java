/*
 * Runs the position import operation plugins (new, update, revise and relation imports) on
 * hbpm_position through OperationRun, passing the import type as a variable. The store's admin
 * orgs, template settings and job grades decide which rows pass. Tests read back the stored
 * positions, versions, bills, relations and change messages, or the refusal messages in order.
 * store() fills the shared text with a single P01 layout, while reviseImport() reshapes P01 into
 * an ended version and an in-effect version. versions() comes from PositionBillJobsTest and lists
 * a position's dated records in bsed order.
 */
package kd.hr.homs.opplugin.web.position;

import static kd.hr.homs.opplugin.web.OperationRun.messages;
import static kd.hr.homs.opplugin.web.OperationRun.run;
import static kd.hr.homs.opplugin.web.OperationRun.stored;
import static kd.hr.homs.opplugin.web.OperationRun.storedById;
import static kd.hr.homs.opplugin.web.position.PositionBillJobsTest.versions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

class PositionImportJobsTest {

    /**
     * Prefixed to the short plugin name in op().
     */
    private static final String PACKAGE = "kd.hr.homs.opplugin.web.position.";

    /**
     * Org 1 uses templates, which admin org 100 (R&D) and its sub-orgs must use; 101 (Sales) is outside that scope,
     * 110 belongs to org 2 without templates. Template 800 fixes description and the grade range (isleader is
     * editable) and applies to 100 and its sub-orgs, 801 to 101. Position P01 (500, version 501) has template 800.
     */
    private static final String STORE = """
            "bos_org": [ { "id": 1 }, { "id": 2 } ],
            "haos_adminorghr": [ { "id": 100, "name": "R&D", "org": { "id": 1 }, "structlongnumber": "G!RD" },
                                 { "id": 101, "name": "Sales", "org": { "id": 1 }, "structlongnumber": "G!SA" },
                                 { "id": 110, "name": "Ops", "org": { "id": 2 }, "structlongnumber": "H!OP" } ],
            "hbpm_positionparam": [ { "org": 1, "openpositiontpl": true, "radiogroupfield": "2",
                                      "adminorgs": [ { "adminorg": { "id": 100 } } ] } ],
            "hbpm_positiontplfield": [ { "number": "description" }, { "number": "jobgraderange" }, { "number": "isleader" } ],
            "hbjm_jobgradehr": [ { "id": 31, "name": "G1", "level": 1, "jobgradescm": { "id": 30 } },
                                 { "id": 33, "name": "G3", "level": 3, "jobgradescm": { "id": 30 } } ],
            "hbpm_positiontpl": [
              { "id": 800, "description": "Writes code", "lowjobgrade": { "id": 31 }, "highjobgrade": { "id": 33 },
                "fieldrange": [ { "fbasedataid": { "id": 3, "number": "isleader" } } ],
                "scopeentry": [ { "adminorg": { "id": 100 }, "includesub": true } ] },
              { "id": 801, "scopeentry": [ { "adminorg": { "id": 101 } } ] } ],
            "hbpm_reporttype": [ { "id": 700, "name": "Dotted", "enable": "1" } ],
            "hbpm_workrole": [ { "id": 600, "number": "P01", "name": "Head", "position": 500, "enable": "1" },
                               { "id": 610, "number": "P03", "name": "Lead", "position": 510, "enable": "1" } ],
            "bos_position": [ { "id": 500, "number": "P01", "org": 100 } ],
            "hbpm_position": [
              { "id": 500, "boid": 500, "iscurrentversion": true, %1$s },
              { "id": 501, "boid": 500, "iscurrentversion": false, %2$s },
              { "id": 510, "boid": 510, "iscurrentversion": true, "datastatus": "1", "number": "P03", "name": "Lead", "enable": "1",
                "bsed": "2021-01-01", "bsled": "2999-12-31", "adminorg": { "id": 100 }, "workrole": { "id": 610 }, "parent": { "id": 500 } }
              %3$s ] %4$s
            """;

    /**
     * Slots are datastatus, bsed and bsled. Every P01 record carries template 800 and its own
     * description, Leads.
     */
    private static final String P01 = """
            "datastatus": "%s", "number": "P01", "name": "Head", "enable": "1", "bsed": "%s", "bsled": "%s", "firstbsed": "2021-01-01",
            "establishmentdate": "2021-01-01", "adminorg": { "id": 100 }, "org": { "id": 1 }, "workrole": { "id": 600 },
            "positiontpl": { "id": 800 }, "description": "Leads\"""";

    private static String store(String more) {
        // Record 500 and version 501 share one range from 2021-01-01 to 2999-12-31, and no extra
        // versions are added.
        String p01 = P01.formatted("1", "2021-01-01", "2999-12-31");
        return STORE.formatted(p01, p01, "", more);
    }

    /**
     * Sends the rows as save on hbpm_position with no validators; importtype is chosen by each
     * caller.
     */
    private static JSONObject op(String plugin, String importType, String store, String rows) {
        return run("""
                { "plugin": "%s", "entity": "hbpm_position", "operation": "save", "variables": { "importtype": "%s" },
                  "store": { %s }, "data": [ %s ] }
                """.formatted(PACKAGE + plugin, importType, store, rows));
    }

    /**
     * New import against the plain store.
     */
    private static JSONObject saveImport(String rows) {
        return op("PositionSaveImportOp", "new", store(""), rows);
    }

    /**
     * Slots are number, name, admin org id, bsed, iscurrentversion (bare true or false) and extra
     * fields, which must begin with a comma.
     */
    private static final String NEW_ROW = """
            { "number": "%s", "name": "%s", "adminorg": { "id": %d }, "bsed": "%s", "iscurrentversion": %s %s }""";

    /**
     * Takes the first current record with the number; get() throws if there is none, which fails
     * the test.
     */
    private static JSONObject current(JSONObject result, String number) {
        return stored(result, "hbpm_position").stream().map(JSONObject.class::cast)
                .filter(p -> number.equals(p.getString("number")) && p.getBooleanValue("iscurrentversion")).findFirst().get();
    }

    @Test
    void saveImportMakesPositionsCurrentFromTheirDatesAndFillsTemplateFields() {
        // Two rows for P10, one current from 2025 and one history row, plus P11 in Sales with no
        // template.
        String tpl = ", \"positiontpl\": { \"id\": 800 }";
        JSONObject result = saveImport(String.join(",",
                NEW_ROW.formatted("P10", "Engineer", 100, "2025-01-01", true, tpl + ", \"firstbsed\": \"2023-01-01\""),
                NEW_ROW.formatted("P10", "Junior", 100, "2023-01-01", false, tpl + ", \"bsled\": \"2024-12-31\""),
                NEW_ROW.formatted("P11", "Seller", 101, "2031-01-01", true, "")));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject p10 = current(result, "P10");
        long boid = p10.getLongValue("id");
        // A new position's id also serves as its boid.
        assertEquals(boid, p10.getLongValue("boid"));
        // Template 800 fills description and grades 31 to 33; jobgradescm 30 comes from those
        // grades' scheme.
        assertEquals(List.of("Writes code", "31", "33", "30"), List.of(p10.getString("description"),
                p10.getJSONObject("lowjobgrade").getString("id"), p10.getJSONObject("highjobgrade").getString("id"),
                p10.getJSONObject("jobgradescm").getString("id")));
        // The history row and the current row become two versions with datastatus 2 and 1. The
        // history row's bsled, 2024-12-31, is the day before the current bsed.
        assertEquals(List.of("2023-01-01..2024-12-31:2", "2025-01-01..2999-12-31:1"), versions(result, boid).stream()
                .map(v -> v.getString("bsed") + ".." + v.getString("bsled") + ":" + v.getString("datastatus"))
                .collect(Collectors.toList()));
        assertEquals(1010L, p10.getLongValue("changetype"));
        long workRole = p10.getJSONObject("workrole").getLongValue("id");
        assertEquals(boid, storedById(result, "hbpm_workrole", workRole).getLongValue("position"));
        // P11 starts on 2031-01-01 and gets datastatus 0; with no template, it has no description.
        JSONObject p11 = current(result, "P11");
        assertEquals("0", p11.getString("datastatus"));
        assertNull(p11.get("description"));
        // One bill is stored per position, not per row, even though P10 came in as two rows.
        assertEquals(List.of("P10", "P11"), stored(result, "homs_positionbill").stream().map(JSONObject.class::cast)
                .map(b -> b.getString("number")).collect(Collectors.toList()));
        assertEquals("Engineer", storedById(result, "bos_position", boid).getString("name"));
    }

    @Test
    void newImportRowsMustUseTemplatesAsTheirOrgAndTheTemplateScopeSay() {
        // Each row hits one template rule. P12 in 100 has no template. P13 in 101 and P15 in org 2
        // must not have one. P14 uses 801, whose scope is 101 only. P16 passes.
        String tpl = ", \"positiontpl\": { \"id\": %d }";
        JSONObject result = saveImport(String.join(",",
                NEW_ROW.formatted("P12", "A", 100, "2025-01-01", true, ""),
                NEW_ROW.formatted("P13", "B", 101, "2025-01-01", true, tpl.formatted(800)),
                NEW_ROW.formatted("P14", "C", 100, "2025-01-01", true, tpl.formatted(801)),
                NEW_ROW.formatted("P15", "D", 110, "2025-01-01", true, tpl.formatted(801)),
                NEW_ROW.formatted("P16", "E", 101, "2025-01-01", true, "")));
        assertEquals(List.of("检测到对应行政组织下的岗位需通过模板创建，请填写岗位模板。",
                "检测到对应行政组织下的岗位无需通过模板创建，请清空岗位模板数据。",
                "检测到对应行政组织不在填写的岗位模板适用范围内，请检查行政组织与岗位模板的值是否正确。",
                "检测到对应行政组织下的岗位无需通过模板创建，请清空岗位模板数据。"), messages(result));
        // Refused rows store no bill.
        assertEquals(List.of("P16"), stored(result, "homs_positionbill").stream().map(JSONObject.class::cast)
                .map(b -> b.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void newImportChecksTheNumberAndTheGradeRange() {
        // P01 is already taken, P17 has low grade G3 above high grade G1, P18 gives only the low
        // grade, and the last row has an empty number.
        JSONObject result = saveImport(String.join(",",
                NEW_ROW.formatted("P01", "A", 101, "2025-01-01", true, ""),
                NEW_ROW.formatted("P17", "B", 101, "2025-01-01", true,
                        ", \"lowjobgrade\": { \"id\": 33 }, \"highjobgrade\": { \"id\": 31 }"),
                NEW_ROW.formatted("P18", "C", 101, "2025-01-01", true, ", \"lowjobgrade\": { \"id\": 31 }"),
                NEW_ROW.formatted("", "D", 101, "2025-01-01", true, "")));
        // The platform clash for P01 is reported last, after the messages for the other rows.
        assertEquals(List.of("编码“P01”已被其他岗位使用，请修改。", "职等范围的下限“G3”高于上限“G1”，请修改。",
                "职等范围需同时填写下限和上限，请修改。", "平台岗位编码“P01”已被其他岗位使用，请修改。"), messages(result));
        // Only the row with the empty number is saved, and its bill receives the number 000001.
        assertEquals("000001", stored(result, "homs_positionbill").getJSONObject(0).getString("number"));
    }

    /**
     * Update row for boid 500 from 2030-01-01, with a new name and template 800.
     */
    private static final String UPDATE_ROW = """
            { "boid": 500, "number": "P01", "name": "Chief", "adminorg": { "id": 100 }, "bsed": "2030-01-01",
              "iscurrentversion": false, "positiontpl": { "id": 800 } }""";

    @Test
    void updateImportAddsANewVersionOfThePosition() {
        // P01 is expected to split at 2030-01-01. The old version ends on 2029-12-31, and the new
        // one keeps work role 600 and firstbsed and carries 1020. The current record keeps the
        // name Head.
        JSONObject result = op("PositionUpdateImportOp", "update", store(""), UPDATE_ROW);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        List<JSONObject> versions = versions(result, 500);
        assertEquals(List.of("2021-01-01..2029-12-31:1:Head", "2030-01-01..2999-12-31:0:Chief"), versions.stream()
                .map(v -> v.getString("bsed") + ".." + v.getString("bsled") + ":" + v.getString("datastatus") + ":" + v.getString("name"))
                .collect(Collectors.toList()));
        assertEquals(1020L, versions.get(1).getLongValue("changetype"));
        assertEquals(600L, versions.get(1).getJSONObject("workrole").getLongValue("id"));
        assertEquals("2021-01-01", versions.get(1).getString("firstbsed"));
        assertEquals(versions.get(1).getLongValue("id"), stored(result, "homs_positionbill").getJSONObject(0).getLongValue("hisnewversion"));
        assertEquals("Head", storedById(result, "hbpm_position", 500).getString("name"));
    }

    @Test
    void updateImportRefusesChangesToFieldsTheTemplateFixes() {
        // Both cache keys end with the request's trace id, so the test reads it from
        // RequestContext to tie the entries to this request.
        String trace = RequestContext.get().getTraceId();
        // The cache lists description and isleader as changed for P01 and gives description a
        // display name. The doubled backslashes leave escaped quotes inside the JSON string
        // values.
        String cache = """
                , "bos_appcache": [
                  { "app": "hbpm", "key": "IMPORT_UPD_NUMBER_FIELDS%1$s", "value": "{\\"P01\\": [\\"description\\", \\"isleader\\"]}" },
                  { "app": "hbpm", "key": "IMPORT_UPD_FIELDS_NAME%1$s", "value": "{\\"description\\": \\"岗位职责\\"}" } ]""";
        JSONObject result = op("PositionUpdateImportOp", "update", store(cache.formatted(trace)), UPDATE_ROW);
        assertFalse(result.getBooleanValue("success"));
        // isleader is in template 800's fieldrange and passes; description is not, so it is
        // refused under its cached display name.
        assertEquals(List.of("岗位职责不在岗位模板的可修改字段范围，不可变更，请清空。"), messages(result));
    }

    /** P01 with an ended version 501 and the version 502 in effect since 2026-01-01. */
    private static JSONObject reviseImport(String row) {
        // Record 500 and extra version 502 are in effect from 2026-01-01, while version 501 ended
        // on 2025-12-31 with datastatus 2.
        String inEffect = P01.formatted("1", "2026-01-01", "2999-12-31");
        String store = STORE.formatted(inEffect, P01.formatted("2", "2021-01-01", "2025-12-31"),
                ", { \"id\": 502, \"boid\": 500, \"iscurrentversion\": false, " + inEffect + " }", "");
        return op("PositionReviseImportOp", "revise", store, row);
    }

    @Test
    void reviseImportRevisesTheVersionItsDateFallsIn() {
        // 2021-03-01 falls inside 501's range of 2021-01-01 to 2025-12-31, so 501 is revised in
        // place. Its name changes while its dates and status stay, no version is added, and 502 is
        // untouched.
        JSONObject result = reviseImport("{ \"id\": 501, \"name\": \"Head of R&D\", \"bsed\": \"2021-03-01\" }");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject revised = storedById(result, "hbpm_position", 501);
        assertEquals(List.of("Head of R&D", "2021-01-01", "2025-12-31", "2"), List.of(revised.getString("name"),
                revised.getString("bsed"), revised.getString("bsled"), revised.getString("datastatus")));
        assertEquals(2, versions(result, 500).size());
        assertEquals("Head", storedById(result, "hbpm_position", 502).getString("name"));
    }

    @Test
    void reviseImportRefusesTheVersionInEffectAndADateBeforeTheFirst() {
        // 502 is the version in effect, which the message says cannot be revised.
        JSONObject result = reviseImport("{ \"id\": 502, \"name\": \"Chief\" }");
        assertEquals(List.of("岗位“Chief”生效中的版本不能校准，请选择历史或待生效的版本。"), messages(result));
        // 2020-06-01 falls before P01's first date of 2021-01-01.
        result = reviseImport("{ \"id\": 501, \"bsed\": \"2020-06-01\" }");
        assertEquals(List.of("生效日期应晚于或等于岗位最早生效日期，最早生效日期“2021-01-01”，请修改。"), messages(result));
    }

    /**
     * Slots are the position id and extra entry fields, which must start with a comma.
     */
    private static final String RELATION_ROW = """
            { "id": %d, "entryentity": [ { "reporttype": { "id": 700 } %s } ] }""";

    @Test
    void relationImportSavesTheRelationsOfThePosition() {
        // Position 510, whose work role is 610, gets a Dotted relation to 600, and no change
        // message is written.
        JSONObject result = op("PositionRelationImportOp", "relation", store(""),
                RELATION_ROW.formatted(510, ", \"targetworkrole\": { \"id\": 600 }"));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject relation = stored(result, "hbpm_reportrelation").getJSONObject(0);
        assertEquals(List.of(610L, 700L, 600L), List.of(relation.getLongValue("workrole"), relation.getLongValue("reporttype"),
                relation.getLongValue("targetworkrole")));
        assertTrue(stored(result, "hbpm_changemsg").isEmpty());
    }

    @Test
    void relationImportRefusesALoopAndARelationWithoutTarget() {
        // Seeds relation 600 → 610. The first row adds 610 → 600, and the second row, for position
        // 500, has no target.
        String relation = ", \"hbpm_reportrelation\": [ { \"workrole\": 600, \"reporttype\": 700, \"targetworkrole\": 610, \"issys\": \"0\" } ]";
        JSONObject result = op("PositionRelationImportOp", "relation", store(relation), String.join(",",
                RELATION_ROW.formatted(510, ", \"targetworkrole\": { \"id\": 600 }"), RELATION_ROW.formatted(500, "")));
        // The missing-target message comes before the loop message, although the rows arrive in
        // the other order. Only one relation remains stored.
        assertEquals(List.of("请按要求填写“协作工作角色”。", "岗位“Lead”协作类型“Dotted”的汇报关系形成了循环，请修改。"), messages(result));
        assertEquals(1, stored(result, "hbpm_reportrelation").size());
    }
}
