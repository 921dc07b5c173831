/*
 * Tests the batch organisation change bill's row operation plugins by running each plugin through
 * OperationRun against one JSON store, then checking the error messages, the stored rows and the
 * staged org records. Every call goes through run, which builds a request from the plugin's simple
 * class name, entity, operation, variables, store and data rows. row, single and chart fix some of
 * those arguments for the save, validate and org chart cases. Tests that need extra rows in bill
 * 500 derive a new store from STORE by inserting them before the text marking row 601. Results are
 * read back only through messages, stored and storedById.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import static kd.hr.homs.opplugin.web.OperationRun.messages;
import static kd.hr.homs.opplugin.web.OperationRun.stored;
import static kd.hr.homs.opplugin.web.OperationRun.storedById;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.opplugin.web.OperationRun;

class OrgBatchRowJobsTest {

    /**
     * Orgs 集团 (1) > 财务部 (2) > 会计科 (3), 集团 > 审计部 (4), 档案科 (6) and disabled 旧部 (5); 会计科 cooperates with 审计部
     * (财务协作); bill 500 being edited, and the in-progress bill B600 giving 审计部 a 业务协作 with 财务部 and disabling 档案科.
     */
    private static final String STORE = """
            "haos_coopreltype": [ { "id": 11, "name": "财务协作" }, { "id": 12, "name": "业务协作" } ],
            "haos_adminorgdetail": [ %s, %s, %s, %s, %s, %s ],
            "haos_orgteamcooprel": [ { "id": 61, "org": { "id": 3 }, "coopreltype": { "id": 11 }, "cooporgteam": { "id": 4 }, "enable": "1" } ],
            "haos_adminorgstruct": [ { "id": 81, "adminorg": { "id": 3 }, "struct_project": { "id": 91 }, "parentorg": { "id": 2 } } ],
            "homs_orgbatchchgbill": [ { "id": 500, "billno": "B500", "billstatus": "A", "effdt": "2025-01-01" },
                                     { "id": 600, "billno": "B600", "billstatus": "B", "effdt": "2024-06-01" } ],
            "homs_batchorgentity": [ { "id": 601, "billid": 600, "adminorg": { "id": 4 }, "changetype": { "id": 1020 },
                                       "cooprelentryentity": [ { "coopreltyp": { "id": 12 }, "cooporgteam": { "id": 2 } } ] },
                                     { "id": 602, "billid": 600, "adminorg": { "id": 6 }, "changetype": { "id": 1040 } } ]
            """.formatted(org(1, "集团", 0, "1"), org(2, "财务部", 1, "1"), org(3, "会计科", 2, "1"), org(4, "审计部", 1, "1"),
            org(5, "旧部", 1, "0"), org(6, "档案科", 1, "1"));

    /**
     * Holds variables without braces so they can be joined to others. billId 500 is the bill being
     * edited, and single appends disableOrgIds after a comma.
     */
    private static final String BILL_VARS = "\"billId\": \"500\", \"effdt\": \"2025-01-01 00:00:00\"";

    /**
     * The id is reused as boid and in the number "A0" + id, so org 2 has number A02, the number
     * the add test collides with. Every record is the current version with initstatus "2", and
     * enable "0" marks an org as disabled.
     */
    private static String org(long id, String name, long parent, String enable) {
        return """
                { "id": %d, "boid": %d, "number": "A0%d", "name": "%s", "parentorg": { "id": %d }, "enable": "%s",
                  "iscurrentversion": "1", "initstatus": "2", "bsed": "2021-01-01" }""".formatted(id, id, id, name, parent, enable);
    }

    /**
     * op is appended to the orgbatch package name. data is the comma-joined row objects placed
     * inside the data array.
     */
    static JSONObject run(String op, String entity, String operation, String variables, String store, String data) {
        return OperationRun.run("""
                { "plugin": "kd.hr.homs.opplugin.web.orgbatch.%s", "entity": "%s", "operation": "%s",
                  "variables": { %s }, "store": { %s }, "data": [ %s ] }
                """.formatted(op, entity, operation, variables, store, data));
    }

    /**
     * Saves rows of homs_batchorgentity against the unchanged STORE.
     */
    static JSONObject row(String op, String variables, String data) {
        return run(op, "homs_batchorgentity", "save", variables, STORE, data);
    }

    /**
     * type is a coopreltype id (11 or 12) and team is the id of the cooperating org.
     */
    static String coop(long type, long team) {
        return "{ \"coopreltyp\": { \"id\": %d }, \"cooporgteam\": { \"id\": %d } }".formatted(type, team);
    }

    /**
     * Validates one row of bill 500 for org. disableOrgIds is a list written as text inside a JSON
     * string, so "[4]" marks org 4 as disabled in this bill.
     */
    static List<String> single(String entity, String disableOrgIds, long org, String coops) {
        return messages(run("AdminorgSingleValidateOp", entity, "validate", BILL_VARS + ", \"disableOrgIds\": \"" + disableOrgIds + "\"",
                STORE, "{ \"billid\": 500, \"adminorg\": { \"id\": %d }, \"cooprelentryentity\": [ %s ] }".formatted(org, coops)));
    }

    @Test
    void singleValidateRefusesTwoRelationsOfOneType() {
        // Two type-11 entries produce one message even though their teams differ. Reusing team 1
        // under two different types passes.
        assertEquals(List.of("“财务协作”协作关系出现重复，请修改。"), single("homs_batchorgentity", "[]", 2, coop(11, 1) + "," + coop(11, 4)));
        assertEquals(List.of(), single("homs_batchorgentity", "[]", 2, coop(11, 1) + "," + coop(12, 1)));
    }

    @Test
    void singleValidateRefusesCyclesAndDisabledCooperatingOrgs() {
        // Org 4 cooperating with 3 under type 11 closes a loop with effective relation 61, where 3
        // cooperates with 4.
        assertEquals(List.of("[财务协作]协作关系和已生效的协作关系构成协作循环，请修改"), single("homs_batchorgentity", "[]", 4, coop(11, 3)));
        // Org 2 cooperating with 4 under type 12 closes a loop with row 601 of bill B600, where 4
        // cooperates with 2, so the message names B600.
        assertEquals(List.of("[业务协作]协作关系和在途单据[B600]的协作关系构成协作循环，请修改"), single("homs_batchorgentity", "[]", 2, coop(12, 4)));
        // The add form skips the cycle check, and an org disabled in this bill breaks the cycle.
        assertEquals(List.of(), single("homs_batchorgentityadd", "[]", 2, coop(12, 4)));
        // Team 4 is named in disableOrgIds; org 5 is disabled in the store; org 6 is disabled by
        // B600's row 602.
        assertEquals(List.of("“财务协作”对应的协作组织“审计部”在本单中已被停用组织，请修改。"), single("homs_batchorgentity", "[4]", 2, coop(11, 4)));
        assertEquals(List.of("“财务协作”对应的协作组织“旧部”已停用组织，请修改。"), single("homs_batchorgentity", "[]", 2, coop(11, 5)));
        assertEquals(List.of("“财务协作”对应的协作组织“档案科”在在途单据中“B600”已被停用，请修改。"), single("homs_batchorgentity", "[]", 1, coop(11, 6)));
        // A row of this bill closes the cycle: its relation replaces the effective one of its org.
        String store = STORE.replace("{ \"id\": 601,", """
                { "id": 501, "billid": 500, "adminorg": { "id": 2 }, "cooprelentryentity": [ %s ] }, { "id": 601,""".formatted(coop(11, 1)));
        // Row 501 of bill 500 has org 2 cooperating with 1, and the checked row has 1 cooperating
        // with 2. The data row has no billid, so the bill comes from BILL_VARS.
        assertEquals(List.of("[财务协作]协作关系和本单的协作关系构成协作循环，请修改"), messages(run("AdminorgSingleValidateOp", "homs_batchorgentity",
                "validate", BILL_VARS, store, "{ \"adminorg\": { \"id\": 1 }, \"cooprelentryentity\": [ %s ] }".formatted(coop(11, 2)))));
    }

    @Test
    void addRowStagesTheOrgAndPointsTheRowAtIt() {
        // Org 900 is not in the store, and change type 1010 marks a new org under parent 3.
        String data = """
                { "billid": 500, "adminorg": { "id": 900 }, "orgid": 900, "parentorg": { "id": 3 }, "number": "A09", "name": "稽核组",
                  "changetype": { "id": 1010 }, "mergesplitstatus": "1", "bsed": "2025-01-01" }""";
        JSONObject result = row("AdminorgBatchAddSaveOp", BILL_VARS, data);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The staged detail record takes the row's orgid 900 as its id. Its initstatus is "1",
        // unlike the "2" of existing orgs.
        JSONObject staged = storedById(result, "haos_adminorgdetail", 900);
        assertEquals(List.of("稽核组", "1", "3"), List.of(staged.getString("name"), staged.getString("initstatus"),
                staged.getJSONObject("parentorg").getString("id")));
        // The store already holds rows 601 and 602, so the saved row is the third, at index 2.
        assertEquals(staged.getLongValue("boid"), stored(result, "homs_batchorgentity").getJSONObject(2).getLongValue("adminorgboid"));
        // On import the new org takes its parent's place in each structure.
        result = row("AdminorgBatchAddSaveOp", "\"isImport\": \"true\"", data);
        // The only structure row, 81, puts org 3 in project 91 under parent 2. The new org's entry
        // takes project 91 with parent 3.
        JSONObject struct = stored(result, "homs_batchorgentity").getJSONObject(2).getJSONArray("struct_project_entry").getJSONObject(0);
        assertEquals(List.of(91L, 3L), List.of(struct.getJSONObject("struct_project").getLongValue("id"),
                struct.getJSONObject("parentorg").getLongValue("id")));
        // A02 is org 2's number from org().
        assertEquals(List.of("行政组织编码“A02”已存在，请修改。"), messages(row("AdminorgBatchAddSaveOp", BILL_VARS, data.replace("A09", "A02"))));
    }

    @Test
    void changeRowsAreSavedWithTheirChangeType() {
        // Each case gives the plugin, the change type id and the field it changes.
        String[][] cases = { { "AdminorgBatchInfoChgSaveOp", "1020", "\"name\": \"财务中心\"" },
                { "AdminorgBatchParentSaveOp", "1030", "\"parentorg\": { \"id\": 4 }" },
                { "AdminorgBatchMergeSaveOp", "1050", "\"parentorg\": { \"id\": 4 }" } };
        for (String[] c : cases) {
            JSONObject result = row(c[0], BILL_VARS, "{ \"billid\": 500, \"adminorg\": { \"id\": 3 }, \"changetype\": { \"id\": %s }, %s }"
                    .formatted(c[1], c[2]));
            assertTrue(result.getBooleanValue("success"), c[0] + result.toJSONString());
            // The saved row keeps the change type id it was given.
            assertEquals(c[1], stored(result, "homs_batchorgentity").getJSONObject(2).getJSONObject("changetype").getString("id"));
        }
        // Org 3 sits under org 2, so it can't become 2's parent.
        assertEquals(List.of("财务部：上级行政组织不能为本组织或其下级组织“会计科”，请修改。"), messages(row("AdminorgBatchParentSaveOp", BILL_VARS,
                "{ \"billid\": 500, \"adminorg\": { \"id\": 2 }, \"parentorg\": { \"id\": 3 } }")));
        // Org 5 has enable "0".
        assertEquals(List.of("旧部：组织已停用，不允许变更。"), messages(row("AdminorgBatchInfoChgSaveOp", BILL_VARS,
                "{ \"billid\": 500, \"adminorg\": { \"id\": 5 }, \"name\": \"新部\" }")));
        // An imported parent change keeps the org's own structure.
        JSONObject result = row("AdminorgBatchParentSaveOp", "\"isImport\": \"true\"", "{ \"adminorg\": { \"id\": 3 }, \"parentorg\": { \"id\": 4 } }");
        JSONObject struct = stored(result, "homs_batchorgentity").getJSONObject(2).getJSONArray("struct_project_entry").getJSONObject(0);
        // Structure row 81 puts org 3 under 2, and the entry keeps 2 although the new parent is 4.
        assertEquals(2, struct.getJSONObject("parentorg").getLongValue("id"));
    }

    /**
     * Keeps only rows of bill 500, dropping B600's rows 601 and 602. Each row becomes
     * adminorg:name:changetype:split before>after:merge before>after:status:batch, and absent
     * fields print as "null".
     */
    static List<String> importRows(JSONObject result) {
        return stored(result, "homs_batchorgentity").stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("billid") == 500)
                .map(r -> r.getString("adminorg") + ":" + r.getString("name") + ":" + r.getString("changetype") + ":"
                        + r.getString("beforesplitorgid") + ">" + r.getString("aftersplitorgid") + ":" + r.getString("beforemergeorgid")
                        + ">" + r.getString("aftermergeorgid") + ":" + r.getString("mergesplitstatus") + ":" + r.getString("importbatch"))
                .collect(Collectors.toList());
    }

    @Test
    void splitImportWritesTheBeforeRowAndOneRowPerNewOrg() {
        // The bill already renames 财务部: the split rows carry the latest data of the change range.
        String store = STORE.replace("{ \"id\": 601,", "{ \"id\": 501, \"billid\": 500, \"adminorg\": 2, \"name\": \"财务中心\" }, { \"id\": 601,");
        // The import record 7001 splits org 2 into the existing org 3 and the new org 9.
        JSONObject result = run("AdminorgBatchImportSplitSaveOp", "homs_batchorgsplitimport", "import", "", store, """
                { "id": 7001, "billid": 500, "org": { "id": 100 }, "importbatch": 3, "beforesplit_org": { "id": 2 },
                  "aftersplit_org": [ { "id": 3 }, { "id": 9, "name": "新科" } ] }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // Row 501 comes first, unchanged. Then comes a 1060 row for org 2 with status 2 and batch
        // 3, followed by one row per new org with that org as aftersplitorgid. Org 3 keeps its
        // stored name and org 9 takes the given name.
        assertEquals(List.of("2:财务中心:null:null>null:null>null:null:null", "2:财务中心:1060:2>null:null>null:2:3",
                "3:会计科:1060:2>3:null>null:2:3", "9:新科:1060:2>9:null>null:2:3"), importRows(result));
        // successPkIds lists the import record's id, not the ids of the rows it wrote.
        assertEquals(List.of(7001L), result.getJSONArray("successPkIds"));
    }

    @Test
    void mergeImportWritesTheTargetRowAndOneRowPerMergedOrg() {
        // The import record 7002 merges orgs 3 and 4 into org 2.
        JSONObject result = run("AdminorgBatchImportMergeSaveOp", "homs_batchorgmergeimport", "import", "", STORE, """
                { "id": 7002, "billid": 500, "org": { "id": 100 }, "importbatch": 4, "aftermerge_org": { "id": 2 },
                  "beforemerge_org": [ { "id": 3 }, { "id": 4 } ] }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The target row for org 2 has aftermergeorgid 2. Each merged org gets a row with itself
        // as beforemergeorgid and 2 as aftermergeorgid, all with change type 1050, status 2 and
        // batch 4.
        assertEquals(List.of("2:财务部:1050:null>null:null>2:2:4", "3:会计科:1050:null>null:3>2:2:4", "4:审计部:1050:null>null:4>2:2:4"),
                importRows(result));
        assertEquals(List.of(7002L), result.getJSONArray("successPkIds"));
    }

    /**
     * Ops whose name contains "Disable" get entryKey entryentity_disable, and the rest get
     * entryentity_parent. cacheModel is JSON held inside a JSON string, so its quotes are escaped
     * twice.
     */
    static JSONObject chart(String op, String openType, String store, String data) {
        return run(op, "homs_adminorgchart", "save", """
                "entryKey": "entryentity_%s", "openType": "%s", "cacheModel": "{\\"currentBillId\\": 500, \\"effectDate\\": \\"2025-01-01\\"}"
                """.formatted(op.contains("Disable") ? "disable" : "parent", openType), store, data);
    }

    @Test
    void chartDisableListChecksTheListAndSubordinates() {
        String op = "AdminorgChartDisableListSaveOp";
        // An empty entry list is refused.
        assertEquals(List.of("没有“组织调整”的数据，请调整后再操作“提交”。"), messages(chart(op, "0", STORE, "{ \"entryentity\": [] }")));
        String one = "{ \"entryentity\": [ { \"adminorg\": { \"id\": 2 } } ] }";
        // Disabling org 2 alone is refused because its child, org 3, stays enabled.
        assertEquals(List.of("财务部：下级行政组织“会计科”未停用，请一并停用或调整其上级。"), messages(chart(op, "0", STORE, one)));
        // With openType "1" the same list passes.
        assertTrue(chart(op, "1", STORE, one).getBooleanValue("success"));
        // Listing child 3 as well lets the list pass.
        assertTrue(chart(op, "0", STORE, "{ \"entryentity\": [ { \"adminorg\": { \"id\": 2 } }, { \"adminorg\": { \"id\": 3 } } ] }")
                .getBooleanValue("success"));
        // A child moved to another parent in the same list needn't be disabled.
        assertTrue(chart(op, "0", STORE, "{ \"entryentity\": [ { \"adminorg\": { \"id\": 2 } }, { \"adminorg\": { \"id\": 3 }, "
                + "\"changetype\": { \"id\": 1030 }, \"parentorg\": { \"id\": 4 } } ] }").getBooleanValue("success"));
        // Org 5 is already disabled.
        assertEquals(List.of("旧部：组织已停用，不允许变更。"), messages(chart(op, "0", STORE, "{ \"entryentity\": [ { \"adminorg\": { \"id\": 5 } } ] }")));
    }

    @Test
    void chartParentListUpdatesTheAddRowsAndStagesTheOrgs() {
        // Adds row 801 of bill 500, which creates org 900 under parent 2.
        String store = STORE.replace("{ \"id\": 601,", """
                { "id": 801, "billid": 500, "adminorg": { "id": 900 }, "orgid": 900, "changetype": { "id": 1010 }, "name": "稽核组",
                  "number": "A09", "parentorg": { "id": 2 } }, { "id": 601,""");
        // The list renames the new org, moves it under org 4 and gives a bsed of 2025-02-01 in the
        // header.
        JSONObject result = chart("AdminorgChartParentListSaveOp", "0", store, """
                { "bsed": "2025-02-01", "entryentity": [ { "id": 801, "billid": 500, "adminorg": { "id": 900 }, "changetype": { "id": 1010 },
                  "name": "稽核一组", "number": "A09", "parentorg": { "id": 4 } } ] }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals("稽核一组", storedById(result, "homs_batchorgentity", 801).getString("name"));
        JSONObject staged = storedById(result, "haos_adminorgdetail", 900);
        // The staged org takes the new name, initstatus "1" and the header's bsed. Its parent
        // resolves to org 4's name.
        assertEquals(List.of("稽核一组", "1", "2025-02-01", "审计部"), List.of(staged.getString("name"), staged.getString("initstatus"),
                staged.getString("bsed"), staged.getJSONObject("parentorg").getString("name")));
        // Org 5 is disabled, so it can't become a parent.
        assertEquals(List.of("上级行政组织“旧部”已停用，请修改。"), messages(chart("AdminorgChartParentListSaveOp", "0", store,
                "{ \"entryentity\": [ { \"id\": 801, \"billid\": 500, \"changetype\": { \"id\": 1010 }, \"parentorg\": { \"id\": 5 } } ] }")));
    }
}
