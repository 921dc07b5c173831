/*
 * Drives the two admin org import operations, new-org import and update import, through
 * OperationRun against a shared store of scenes, org types, company, department and cooperation
 * rows, plus six orgs. Each test writes its input rows as JSON text, runs one operation, and
 * checks the error messages with their row indexes, the bill and entry rows stored, the org
 * versions, and the change transactions and messages. The helpers row and org build input text,
 * and pick turns the result into short colon-joined strings so that expected values fit in a
 * single list.
 */
package kd.hr.homs.opplugin.web.impo;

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
import com.alibaba.fastjson.JSONPath;

import kd.hr.homs.opplugin.web.OperationRun;

class OrgImportJobsTest {

    /**
     * STORE substitutes this field set as %1$s into its auxiliary rows, marking each of them as
     * current and enabled with datastatus 1 and initstatus 2.
     */
    private static final String CUR = "\"enable\": \"1\", \"iscurrentversion\": \"1\", \"datastatus\": \"1\", \"initstatus\": \"2\"";

    /** A group (1) with a company (2, its department 3 and section 6) and a department (4); 5 is disabled. */
    private static final String STORE = """
            "haos_changescene": [ { "id": 5, "name": "新设", "enable": "1", "orgchangetype": { "id": 1010 },
                                    "entryentity": [ { "subtype": { "id": 51 } } ] },
                                  { "id": 6, "name": "信息变更", "enable": "1", "orgchangetype": { "id": 1020 } },
                                  { "id": 7, "name": "分部新设", "enable": "1", "orgchangetype": { "id": 1010 }, "createorg": { "id": 200 } } ],
            "haos_adminorgtype": [ { "id": 1, "name": "集团", "enable": "1", "adminorgtypestd": { "id": 1010 } },
                                   { "id": 2, "name": "公司", "enable": "1", "adminorgtypestd": { "id": 1020 } },
                                   { "id": 3, "name": "部门", "enable": "1", "adminorgtypestd": { "id": 1030 } },
                                   { "id": 4, "name": "旧类型", "enable": "0", "adminorgtypestd": { "id": 1030 } } ],
            "haos_adminorgcompany": [ { "id": 71, "adminorg": { "id": 2 }, "companytype": { "id": 8 }, "industrytype": { "id": 9 }, %1$s } ],
            "haos_adminorgdepartment": [ { "id": 72, "adminorg": { "id": 3 }, "departmenttype": { "id": 31 }, %1$s } ],
            "haos_orgteamcooprel": [ { "id": 81, "org": { "id": 2 }, "coopreltype": { "id": 1020 }, "cooporgteam": { "id": 601, "boid": 601, "sourcevid": 6011 }, %1$s },
                                     { "id": 82, "org": { "id": 2 }, "coopreltype": { "id": 1010 }, "cooporgteam": { "id": 1, "sourcevid": 11 }, %1$s } ],
            "haos_adminorgteam": [ { "id": 601, %1$s }, { "id": 602, "iscurrentversion": "1", "enable": "0", "initstatus": "2" }, { "id": 603, %1$s } ],
            "bd_country": [ { "id": 86 }, { "id": 1 } ], "bd_admindivision": [ { "id": 440, "country": { "id": 1 } } ],
            "haos_adminorgdetail": [ %2$s ]
            """.formatted(CUR, String.join(",", org(1, "A01", "集团", 0, 1, "1"), org(2, "A02", "财务公司", 1, 2, "1"),
            org(3, "A03", "会计部", 2, 3, "1"), org(4, "A04", "审计部", 1, 3, "1"), org(5, "A05", "旧部", 1, 3, "0"),
            org(6, "A06", "会计科", 3, 3, "1")));

    /** The current record (id = boid) and its one version (boid * 10 + 1). */
    private static String org(long boid, String number, String name, long parent, long type, String enable) {
        // Both records get the same field text, so the current row and its version always show
        // identical values.
        String fields = """
                "boid": %d, "number": "%s", "name": "%s", "parentorg": { "id": %d }, "adminorgtype": { "id": %d }, "enable": "%s",
                "datastatus": "1", "initstatus": "2", "bsed": "2021-01-01", "bsled": "2999-12-31\"""".formatted(boid, number, name, parent, type, enable);
        // For boid 3 this yields a current row with id 3 and sourcevid 31, plus a version row with
        // id 31.
        return "{ \"id\": %d, \"iscurrentversion\": \"1\", \"sourcevid\": %d, %s }, { \"id\": %d, \"iscurrentversion\": \"0\", %s }"
                .formatted(boid, boid * 10 + 1, fields, boid * 10 + 1, fields);
    }

    /** The import hands the new rows over with their new ids. */
    private static JSONObject newImport(String... rows) {
        // Uses the save operation and adds nothing to the shared store.
        return run("AdminorgFastNewImportSaveOp", "save", "", rows);
    }

    private static JSONObject updateImport(String... rows) {
        // Runs the confirmchangenoaudit operation with no extra store.
        return run("AdminorgFastUpdateImportOp", "confirmchangenoaudit", "", rows);
    }

    private static JSONObject run(String op, String operation, String moreStore, String... rows) {
        // moreStore goes straight after STORE inside the store object, so when it is not empty it
        // must begin with a comma. Rows are joined by commas into the data array.
        return OperationRun.run("""
                { "plugin": "kd.hr.homs.opplugin.web.impo.%s", "entity": "haos_adminorgdetail", "operation": "%s",
                  "store": { %s %s }, "data": [ %s ] }""".formatted(op, operation, STORE, moreStore, String.join(",", rows)));
    }

    /** A new department row under the group, founded 2024-01-01; the extra fields are set over it. */
    private static String row(long id, String number, String name, String extra) {
        // Every row starts as a department (type 3) under the group (1), in unit 100, with scene
        // 5. The comma before extra is added only when extra is non-empty, so an empty extra still
        // yields valid JSON.
        return ("{ \"id\": %d, \"number\": \"%s\", \"name\": \"%s\", \"establishmentdate\": \"2024-01-01\", \"parentorg\": { \"id\": 1 },"
                + " \"org\": { \"id\": 100 }, \"adminorgtype\": { \"id\": 3 }, \"changescene\": { \"id\": 5 } %s }")
                .formatted(id, number, name, extra.isEmpty() ? "" : ", " + extra);
    }

    private static List<String> pick(JSONObject result, String entity, String... fields) {
        // For "errors", reads the result's errors array; for any other name, reads the stored rows
        // of that entity. Each field is evaluated as a JSONPath on the row and printed with
        // String.valueOf, so a missing value shows as null. The values are joined with colons:
        // billtype 1, billstatus C and auditstatus H give 1:C:H.
        return ("errors".equals(entity) ? result.getJSONArray(entity) : stored(result, entity)).stream().map(JSONObject.class::cast)
                .map(r -> List.of(fields).stream().map(f -> String.valueOf(JSONPath.eval(r, "$." + f))).collect(Collectors.joining(":")))
                .collect(Collectors.toList());
    }

    @Test
    void newImportMakesTheOrgsEffectiveUnderOneBillAndSkipsTheRowWithoutADate() {
        // Four rows: 201 carries index 7 and a cooperation entry, 202 uses only the defaults, 203
        // clears its founding date, and 204 is founded on 2024-02-01.
        JSONObject result = newImport(row(201, "B01", "财务部", """
                "index": 7, "cooprelentryentity": [ { "coopreltyp": { "id": 1020, "name": "业务协作", "orgteamtype": [ { "fbasedataid": { "id": 1010 } } ] },
                  "cooporgteam": { "id": 6011, "boid": 601, "sourcevid": 6011, "name": "团队", "iscurrentversion": "1", "teamtype": { "id": 1010 } } } ]"""),
                row(202, "B02", "人事部", ""), row(203, "B03", "行政部", "\"establishmentdate\": null"),
                row(204, "B04", "法务部", "\"establishmentdate\": \"2024-02-01\""));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // Only row 203 fails. It is reported as row 2, its zero-based position among the four
        // rows, while the operation as a whole still succeeds.
        assertEquals(List.of("有必填项未填写：成立日期, 请修改;"), messages(result));
        assertEquals(2, result.getJSONArray("errors").getJSONObject(0).getIntValue("row"));
        // The three valid rows share a single bill, expected with billtype 1, billstatus C and
        // auditstatus H.
        assertEquals(List.of("1:C:H"), pick(result, "homs_orgbatchchgbill", "billtype", "billstatus", "auditstatus"));
        long billId = stored(result, "homs_orgbatchchgbill").getJSONObject(0).getLongValue("id");
        // Each entry points back to that bill with change type 1010, the org change type of scene
        // 5; row 203 gets no entry.
        assertEquals(List.of(billId + ":201:1010", billId + ":202:1010", billId + ":204:1010"),
                pick(result, "homs_batchorgentity", "billid", "orgid", "changetype.id"));
        // current record, index per parent, and the version it points to
        for (String expected : List.of("201:7:2024-01-01", "202:1:2024-01-01", "204:2:2024-02-01")) {
            // Each expected value has the form boid:index:bsed. Row 201 keeps its imported index
            // 7, while 202 and 204, which give no index, get 1 and 2 under the same parent. The
            // version's bsed equals the row's founding date.
            JSONObject current = storedById(result, "haos_adminorgdetail", Long.parseLong(expected.split(":")[0]));
            assertEquals(List.of("1", "2"), List.of(current.getString("iscurrentversion"), current.getString("initstatus")));
            assertEquals(expected, current.getString("boid") + ":" + current.getString("index") + ":"
                    + storedById(result, "haos_adminorgdetail", current.getLongValue("sourcevid")).getString("bsed"));
        }
        // The row without a date is not stored at all.
        assertEquals(null, storedById(result, "haos_adminorgdetail", 203));
        // The cooperation entry keeps team id 6011 exactly as it was imported.
        assertEquals(6011, storedById(result, "haos_adminorgdetail", 201).getJSONArray("cooprelentryentity").getJSONObject(0)
                .getJSONObject("cooporgteam").getLongValue("id"));
        // Each org gets a transaction of type 1010 carrying sub type 51, taken from scene 5's
        // entry.
        assertEquals(List.of("1010:[51]", "1010:[51]", "1010:[51]"), pick(result, "haos_orgchangetransaction", "transactiontype", "scenesubids"));
        assertTrue(pick(result, "homs_adminorgchgdetail", "field", "newvalue").contains("name:法务部"));
        assertEquals(List.of("batchorg:财务部", "batchorg:人事部", "batchorg:法务部"), pick(result, "haos_orgchangemsg", "msgtype", "name"));
        // successPkIds lists only the three stored rows, in input order.
        assertEquals(List.of(201L, 202L, 204L), result.getJSONArray("successPkIds"));
    }

    @Test
    void updateImportMakesNewVersionsAndCarriesTheCurrentValues() {
        // Org 2 is renamed under scene 6; org 3 moves under org 4 and changes its department type;
        // the third row names a number, X99, that no org has.
        JSONObject result = updateImport("{ \"id\": 2, \"name\": \"财务中心\", \"bsed\": \"2025-03-01\", \"changescene\": { \"id\": 6 } }",
                "{ \"id\": 3, \"parentorg\": { \"id\": 4 }, \"bsed\": \"2025-03-01\", \"departmenttype\": { \"id\": 32 } }",
                "{ \"number\": \"X99\", \"name\": \"无\", \"bsed\": \"2025-03-01\" }");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The unknown number fails on its own while the other two rows go through, so success is
        // still expected.
        assertEquals(List.of("行政组织编码“X99”不存在或未生效，请修改。"), messages(result));
        // One bill of type 1, already audited (C:C), effective on the rows' bsed of 2025-03-01.
        assertEquals(List.of("1:C:C:2025-03-01"), pick(result, "homs_orgbatchchgbill", "billtype", "billstatus", "auditstatus", "effdt"));
        // Version 21 is closed on 2025-02-28, the day before the new bsed, and the new version
        // runs to 2999-12-31.
        assertEquals(List.of("21:2021-01-01:2025-02-28", "new:2025-03-01:2999-12-31"), versions(result, 2));
        assertEquals(List.of("31:2021-01-01:2025-02-28", "new:2025-03-01:2999-12-31"), versions(result, 3));
        assertEquals("财务中心", storedById(result, "haos_adminorgdetail", 2).getString("name"));
        assertEquals(4L, JSONPath.eval(storedById(result, "haos_adminorgdetail", 3), "$.parentorg.id"));
        // company values and the cooperation (not the affiliation 1010) come from the current rows; the department type is imported
        assertEquals(List.of("21:8:9:[6011]:null", "31:null:null:null:32"), pick(result, "homs_batchorgentity", "beforeadminorgvid",
                "companytype.id", "industrytype.id", "cooprelentryentity.cooporgteam.id", "departmenttype.id"));
        // Only changed fields produce detail rows, written as field:old:new; for example, the
        // parent goes from 2 to 4 and the department type from 31 to 32.
        List<String> details = pick(result, "homs_adminorgchgdetail", "field", "oldvalue", "newvalue");
        assertEquals(List.of("name:财务公司:财务中心", "parentorg:2:4", "departmenttype:31:32"), details);
        // There is one message per updated org, carrying the name after the change.
        assertEquals(List.of("batchorg:财务中心", "batchorg:会计部"), pick(result, "haos_orgchangemsg", "msgtype", "name"));
    }

    /**
     * Picks boid:iscurrentversion:id:bsed:bsled from every stored detail row, keeps the version
     * rows of this boid by the boid:0: prefix, and strips that prefix. A six-digit id starting
     * with 1, such as 123456, is replaced by new, while 21:2021-01-01:2025-02-28 stays as it is.
     */
    private static List<String> versions(JSONObject result, long boid) {
        return pick(result, "haos_adminorgdetail", "boid", "iscurrentversion", "id", "bsed", "bsled").stream()
                .filter(v -> v.startsWith(boid + ":0:")).map(v -> v.substring((boid + ":0:").length()).replaceFirst("^1\\d{5}:", "new:")).collect(Collectors.toList());
    }

    @Test
    void newImportChecksNumbersNamesParentsTypesScenesDatesLengthsAndPlaces() {
        // Eleven rows, each breaking one rule: a number already used, a name already used under
        // the group, a disabled parent, a company under a department, a non-new scene, a disabled
        // type, a date before the parent's bsed, a 101-character name, a city outside its country,
        // a repeated number combined with an unknown workplace, and a scene bound to unit 200
        // while the row's org is 100.
        JSONObject result = newImport(row(301, "A02", "甲", ""), row(302, "C02", "审计部", ""),
                row(303, "C03", "丙", "\"parentorg\": { \"id\": 5 }"), row(304, "C04", "丁", "\"parentorg\": { \"id\": 3 }, \"adminorgtype\": { \"id\": 2 }"),
                row(305, "C05", "戊", "\"changescene\": { \"id\": 6 }"), row(306, "C06", "己", "\"adminorgtype\": { \"id\": 4, \"name\": \"旧类型\" }"),
                row(307, "C07", "庚", "\"establishmentdate\": \"2019-01-01\""), row(308, "C08", "辛".repeat(101), ""),
                row(309, "C09", "壬", "\"companyarea\": { \"id\": 86, \"name\": \"中国\" }, \"city\": { \"id\": 440, \"name\": \"深圳\" }"),
                row(310, "C09", "癸", "\"workplace\": { \"id\": 7 }"),
                row(311, "C11", "子", "\"changescene\": { \"id\": 7, \"name\": \"分部新设\" }, \"org\": { \"id\": 100, \"name\": \"总部\" }"));
        // With every row failing, success is expected to be false. A row can collect several
        // messages: row 9 gets two from the first validator, and row 2 gets one from each
        // validator.
        assertFalse(result.getBooleanValue("success"));
        // the new-import validator's checks, then the import validator's (names, parents, four-layer model)
        assertEquals(List.of("0:行政组织编码“A02”已存在，请修改。", "2:“丙”：上级行政组织“旧部”在成立日期“2024-01-01”尚未生效或已停用，请修改。",
                "4:变动场景“信息变更”不是新设类的变动场景，请修改。", "5:行政组织类型“旧类型”不存在或已停用，请修改。",
                "6:“庚”：上级行政组织“集团”在成立日期“2019-01-01”尚未生效或已停用，请修改。", "7:名称超过最大长度100，请修改。",
                "8:城市“深圳”不属于所在国家/地区“中国”，请修改。", "9:导入数据中行政组织编码“C09”重复，请修改。", "9:工作地不存在，请修改。",
                "10:变动场景“分部新设”在业务单元“总部”中不可用，请修改。",
                "1:上级行政组织“集团”下已存在名称为“审计部”的行政组织，请修改。", "2:上级行政组织“A05”不存在或已停用，请修改。",
                "3:“丁”：类型为“公司”的行政组织不能设在类型为“部门”的上级行政组织之下，请修改。"),
                pick(result, "errors", "row", "message").stream().map(String::valueOf).collect(Collectors.toList()));
    }

    @Test
    void updateImportChecksAffiliationTypeDateAndDisabledOrgs() {
        // Five rows: move org 3 under its own child 6, switch department 4 to the company type,
        // date org 2 before its 2021-01-01 start, change the disabled org 5, and move section 6
        // under org 2 using the name of org 3, which already sits there.
        JSONObject result = updateImport("{ \"id\": 3, \"parentorg\": { \"id\": 6 }, \"bsed\": \"2025-03-01\" }",
                "{ \"id\": 4, \"adminorgtype\": { \"id\": 2 }, \"bsed\": \"2025-03-01\" }",
                "{ \"id\": 2, \"bsed\": \"2020-06-01\" }", "{ \"id\": 5, \"bsed\": \"2025-03-01\" }",
                "{ \"id\": 6, \"name\": \"会计部\", \"parentorg\": { \"id\": 2 }, \"bsed\": \"2025-03-01\" }");
        assertFalse(result.getBooleanValue("success"));
        // Exactly one message per row is expected, in row order.
        assertEquals(List.of("0:“会计部”不能调整到自身或其下级行政组织“会计科”之下，请修改。",
                "1:“审计部”：行政组织类型不能变更为其他架构类别，请修改。", "2:“财务公司”：生效日期应晚于或等于当前版本的生效日期“2021-01-01”，请修改。",
                "3:“旧部”：行政组织已停用，不能变更。", "4:上级行政组织“财务公司”下已存在名称为“会计部”的行政组织，请修改。"),
                pick(result, "errors", "row", "message"));
    }

    @Test
    void cooperationChecksTypesDuplicatesAndTeams() {
        // typeOk is a cooperation type whose team types include 1010. team formats a current team
        // from a boid, a name and a team type.
        String typeOk = "\"coopreltyp\": { \"id\": 1020, \"name\": \"业务协作\", \"orgteamtype\": [ { \"fbasedataid\": { \"id\": 1010 } } ] }";
        String team = "\"cooporgteam\": { \"boid\": %d, \"name\": \"%s\", \"iscurrentversion\": \"1\", \"teamtype\": { \"id\": %d } }";
        // The extra store adds the in-progress bill 91, whose entry disables org 603 with change
        // type 1040; org 603 is still enabled in STORE.
        JSONObject result = run("AdminorgFastNewImportSaveOp", "save", """
                , "homs_orgbatchchgbill": [ { "id": 91, "billstatus": "B" } ],
                "homs_batchorgentity": [ { "id": 92, "billid": 91, "changetype": { "id": 1040 }, "adminorg": { "id": 6031, "boid": 603 }, "adminorgboid": 603 } ]""",
                row(401, "D01", "甲", "\"cooprelentryentity\": [ { } ]"),
                row(402, "D02", "乙", "\"cooprelentryentity\": [ { \"coopreltyp\": { \"id\": 1010, \"orgteamtype\": [] }, %s }, { %s, %s } ]"
                        .formatted(team.formatted(601, "团队", 1010), typeOk, team.formatted(602, "旧团队", 1010))),
                row(403, "D03", "丙", "\"cooprelentryentity\": [ { %s, %s }, { %s, %s } ]"
                        .formatted(typeOk, team.formatted(603, "待停团队", 1010), typeOk, team.formatted(601, "团队", 1020))));
        assertFalse(result.getBooleanValue("success"));
        // Row 0 lacks both type and team. Row 1 uses type 1010, which has no team types and is the
        // affiliation type, and then the disabled team 602. Row 2 names team 603, which bill 91
        // disables, repeats 业务协作, and uses a team of type 1020.
        assertEquals(List.of("0:请填写协作关系。", "0:请填写协作组织。", "1:请填写所属组织团队包含“行政组织”的协作类型。",
                "1:“协作类型”不能填写“隶属关系”，“隶属关系”是由系统根据上级行政组织自动产生的。", "1:协作组织“旧团队”已停用或不存在。",
                "2:协作组织“待停团队”在在途单据中已被停用，请修改。", "2:“业务协作”协作关系出现重复，请修改。", "2:协作组织只能为行政组织或项目团队。"),
                pick(result, "errors", "row", "message"));
    }
}
