/*
 * Runs the fast info, parent and add change saves and their Mservice counterparts against a
 * three-org store, ORGS. The tests check the versions, current records, bill entries,
 * transactions, change details and messages these runs write. run() picks the operation from the
 * plugin name: "effect" for Mservice plugins, "save" otherwise. One test sets async_save, waits on
 * AsyncEffectingReformHelper's pool and then reads DataStore directly rather than the result
 * store. Other tests alter ORGS with String.replace to add tables, versions or a disabled org.
 */
package kd.hr.homs.opplugin.web.orgfast;

import static kd.hr.homs.opplugin.web.OperationRun.messages;
import static kd.hr.homs.opplugin.web.OperationRun.stored;
import static kd.hr.homs.opplugin.web.OperationRun.storedById;
import static kd.hr.homs.opplugin.web.OperationRun.versions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;
import kd.hr.homs.opplugin.web.OperationRun;

class OrgFastChgJobsTest {

    /** A root (1) with a department (2) and its section (3): each a current record and one version (11, 21, 31). */
    private static final String ORGS = """
            "haos_changescene": [ { "id": 5, "entryentity": [ { "subtype": { "id": 51 } } ] } ],
            "haos_adminorgcompany": [ { "id": 71, "adminorg": { "id": 2 }, "companytype": { "id": 8 }, "enable": "1" } ],
            "haos_adminorgdetail": [ %s ]
            """.formatted(org(1, 11, "A01", "集团", 0, "1") + "," + org(2, 21, "A02", "财务部", 1, "1") + ","
            + org(3, 31, "A03", "会计科", 2, "1"));

    /**
     * Returns the current record (id boid, sourcevid vid) and the version record (id vid,
     * iscurrentversion "0"). Both share fields with a plain string name and belongcompany 1.
     */
    private static String org(long boid, long vid, String number, String name, long parent, String enable) {
        String fields = """
                "boid": %d, "number": "%s", "name": "%s", "parentorg": { "id": %d }, "enable": "%s", "datastatus": "1",
                "initstatus": "2", "bsed": "2021-01-01", "bsled": "2999-12-31", "belongcompany": { "id": 1 }"""
                .formatted(boid, number, name, parent, enable);
        return "{ \"id\": %d, \"iscurrentversion\": \"1\", \"sourcevid\": %d, %s }, { \"id\": %d, \"iscurrentversion\": \"0\", %s }"
                .formatted(boid, vid, fields, vid, fields);
    }

    /**
     * entity is passed in, and variables and store are spliced without their braces, so an empty
     * string means none.
     */
    static JSONObject run(String op, String entity, String variables, String store, String data) {
        return OperationRun.run("""
                { "plugin": "kd.hr.homs.opplugin.web.orgfast.%s", "entity": "%s", "operation": "%s",
                  "variables": { %s }, "store": { %s }, "data": [ %s ] }
                """.formatted(op, entity, op.contains("Mservice") ? "effect" : "save", variables, store, data));
    }

    /**
     * info always runs on the unaltered ORGS.
     */
    static JSONObject info(String op, String variables, String data) {
        return run(op, "homs_orgfastchginfo", variables, ORGS, data);
    }

    static JSONObject parent(String op, String variables, String store, String data) {
        return run(op, "homs_orgfastchgparent", variables, store, data);
    }

    static JSONObject add(String op, String variables, String store, String data) {
        return run(op, "homs_orgfastchgadd", variables, store, data);
    }

    static List<String> msgTypes(JSONObject result) {
        return stored(result, "haos_orgchangemsg").stream().map(m -> ((JSONObject) m).getString("msgtype")).collect(Collectors.toList());
    }

    @Test
    void infoChangeEndsTheOldVersionAndRecordsTheChange() {
        // Under scene 5, this renames 2, moves its belongcompany from 1 to 2 and its company type
        // from 8 to 9.
        JSONObject result = info("AdminorgFastChgInfoSaveOp", "", """
                { "adminorg": { "id": 2 }, "effdt": "2025-03-01", "name": "财务中心", "belongcompany": { "id": 2 },
                  "companytype": { "id": 9 }, "changescene": { "id": 5 } }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject bill = stored(result, "homs_orgfastchginfo").getJSONObject(0);
        assertEquals("C", bill.getString("billstatus"));
        // The old version ends 2025-02-28, and the new version from 2025-03-01 holds the new name.
        List<JSONObject> versions = versions(result, 2);
        assertEquals(List.of("财务部:2021-01-01:2025-02-28", "财务中心:2025-03-01:2999-12-31"), versions.stream()
                .map(v -> v.getString("name") + ":" + v.getString("bsed") + ":" + v.getString("bsled")).collect(Collectors.toList()));
        JSONObject current = storedById(result, "haos_adminorgdetail", 2);
        assertEquals("财务中心", current.getString("name"));
        // The current record points at the new version.
        assertEquals(versions.get(1).getLongValue("id"), current.getLongValue("sourcevid"));
        JSONObject entry = stored(result, "homs_batchorgentity").getJSONObject(0);
        assertEquals(bill.getLongValue("id"), entry.getLongValue("billid"));
        // The entry records version 21, the one in effect before the change.
        assertEquals(21, entry.getLongValue("beforeadminorgvid"));
        JSONObject transaction = stored(result, "haos_orgchangetransaction").getJSONObject(0);
        assertEquals(List.of(1010L, entry.getLongValue("id"), 2L), List.of(transaction.getLongValue("transactiontype"),
                transaction.getLongValue("entryid"), transaction.getLongValue("adminorg")));
        // scenesubids come from scene 5's entry subtype 51.
        assertEquals(List.of(51L), transaction.getJSONArray("scenesubids").toJavaList(Long.class));
        // Change details are grouped by classify, and the company type is read from company record
        // 71, whose type is 8.
        assertEquals(List.of("adminorg:name:财务部>财务中心", "adminorg:belongcompany:1>2", "company:companytype:8>9"),
                stored(result, "homs_adminorgchgdetail").stream().map(JSONObject.class::cast).map(d -> d.getString("classify") + ":"
                        + d.getString("field") + ":" + d.getString("oldvalue") + ">" + d.getString("newvalue")).collect(Collectors.toList()));
        assertEquals(List.of("orgchange", "companychange"), msgTypes(result));
    }

    @Test
    void infoChangeAppliesTheDepartmentCompanyCooperationAndStructureValues() {
        // Inserts department, cooperation and structure tables ahead of the detail list.
        String store = ORGS.replace("\"haos_adminorgdetail\"", """
                "haos_adminorgdepartment": [ { "id": 81, "adminorg": { "id": 2 }, "departmenttype": { "id": 3 }, "enable": "1" } ],
                "haos_orgteamcooprel": [ { "id": 91, "org": { "id": 2 }, "coopreltype": { "id": 1020 }, "cooporgteam": { "id": 300 }, "enable": "1" } ],
                "haos_adminorgstruct": [ { "id": 61, "adminorg": { "id": 2 }, "struct_project": { "id": 40 }, "parentorg": { "id": 1 } } ],
                "haos_adminorgdetail\"""");
        JSONObject result = run("AdminorgFastChgInfoSaveOp", "homs_orgfastchginfo", "", store, """
                { "adminorg": { "id": 2 }, "effdt": "2025-03-01", "departmenttype": { "id": 4 }, "companytype": { "id": 9 },
                  "cooprelentryentity": [ { "coopreltyp": { "id": 1020 }, "cooporgteam": { "id": 301 } } ],
                  "struct_project_entry": [ { "struct_project": { "id": 40 }, "parentorg": { "id": 3 } } ] }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // Cooperation values are written as [type:team], and structure fields as struct_project_
        // followed by the project id, here 40.
        assertEquals(List.of("company:companytype:8>9", "department:departmenttype:3>4", "cooperation:cooporgteam:[1020:300]>[1020:301]",
                "structure:struct_project_40:1>3"), stored(result, "homs_adminorgchgdetail").stream().map(JSONObject.class::cast)
                .map(d -> d.getString("classify") + ":" + d.getString("field") + ":" + d.getString("oldvalue") + ">"
                        + d.getString("newvalue")).collect(Collectors.toList()));
        assertEquals(4, storedById(result, "haos_adminorgdepartment", 81).getJSONObject("departmenttype").getLongValue("id"));
        assertEquals(9, storedById(result, "haos_adminorgcompany", 71).getJSONObject("companytype").getLongValue("id"));
        // The old cooperation with team 300 is disabled, and 301 is added enabled.
        assertEquals(List.of("300:0", "301:1"), stored(result, "haos_orgteamcooprel").stream().map(JSONObject.class::cast)
                .map(c -> c.getJSONObject("cooporgteam").getLongValue("id") + ":" + c.getString("enable")).collect(Collectors.toList()));
        assertEquals(3, storedById(result, "haos_adminorgstruct", 61).getJSONObject("parentorg").getLongValue("id"));
    }

    @Test
    void asyncSaveMakesTheChangeEffectiveOnThePool() throws Exception {
        // With async_save the run returns with the bill already "C", so the version work is
        // checked only after the pool.
        JSONObject result = info("AdminorgFastChgInfoSaveOp", "\"async_save\": \"true\"", """
                { "adminorg": { "id": 2 }, "effdt": "2025-03-01", "name": "财务中心" }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals("C", stored(result, "homs_orgfastchginfo").getJSONObject(0).getString("billstatus"));
        // Blocks on an empty task in the same pool before reading DataStore.
        AsyncEffectingReformHelper.SUBMIT_TASK_THREAD_POOL.submit(() -> { }).get();
        // Finds org 2's version that starts on the effective date.
        QFilter[] filter = new QFilter("boid", "=", 2L).and("bsed", "=", DataStore.parseDate("2025-03-01")).toArray();
        assertEquals("财务中心", DataStore.query("haos_adminorgdetail", filter).get(0).getString("name"));
        assertEquals("财务中心", DataStore.load("haos_adminorgdetail", 2L).getString("name"));
        assertEquals(1, DataStore.query("haos_orgchangetransaction", null).size());
    }

    @Test
    void parentChangeMovesTheOrgAndSendsTheParentMessage() {
        // Section 3 moves from parent 2 to the root, effective 2025-06-01.
        JSONObject result = parent("AdminorgFastChgParentSaveOp", "", ORGS, """
                { "adminorg": { "id": 3 }, "effdt": "2025-06-01", "parentorg": { "id": 1 } }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        List<JSONObject> versions = versions(result, 3);
        // The old version ends 2025-05-31, the day before the effective date.
        assertEquals("2025-05-31", versions.get(0).getString("bsled"));
        assertEquals(1, versions.get(1).getJSONObject("parentorg").getLongValue("id"));
        assertEquals(1, storedById(result, "haos_adminorgdetail", 3).getJSONObject("parentorg").getLongValue("id"));
        assertEquals(List.of("orgparentchange"), msgTypes(result));
    }

    @Test
    void addBillNumbersStagesAndMakesTheOrgEffective() {
        // The code rule's first number is taken by org 3, so the next one is used.
        JSONObject result = add("AdminorgFastChgBillSaveOp", "", ORGS.replace("\"A03\"", "\"000001\""), """
                { "parentorg": { "id": 1 }, "name": "审计部", "effdt": "2025-01-01", "org": { "id": 100 } }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The new org's id is read from the bill entry's orgid.
        long orgId = stored(result, "homs_batchorgentity").getJSONObject(0).getLongValue("orgid");
        JSONObject current = storedById(result, "haos_adminorgdetail", orgId);
        assertEquals(List.of("000002", "审计部", "2", "1"), List.of(current.getString("number"), current.getString("name"),
                current.getString("initstatus"), current.getString("enable")));
        // There is a single version, starting on the effective date.
        assertEquals(List.of("2025-01-01"), versions(result, orgId).stream().map(v -> v.getString("bsed")).collect(Collectors.toList()));
        assertEquals(List.of("orgadd"), msgTypes(result));
    }

    @Test
    void mserviceChangePicksTheAfterEffectStepByType() {
        String data = "{ \"adminorg\": { \"id\": 2 }, \"effdt\": \"2025-03-01\", \"name\": \"财务中心\" }";
        // type: current name, new version's enable, messages
        String[][] cases = { { "1", "财务中心", "1", "[orgchange]" }, { "2", "财务部", "1", "[]" },
                { "3", "财务中心", "0", "[orgchange]" }, { "4", "财务中心", "1", "[orgchange]" } };
        // Per the table, type 2 leaves the current name and sends nothing, type 3 writes a
        // disabled new version, and types 1 and 4 give the same outcome here.
        for (String[] c : cases) {
            JSONObject result = info("AdminorgMserviceChangeOp", "\"enableStatusChangeType\": \"" + c[0] + "\"", data);
            assertTrue(result.getBooleanValue("success"), result.toJSONString());
            assertEquals("C", stored(result, "homs_orgfastchginfo").getJSONObject(0).getString("billstatus"));
            // c[0] is passed as the failure message, so a failing case names its type.
            assertEquals(c[1], storedById(result, "haos_adminorgdetail", 2).getString("name"), c[0]);
            assertEquals(c[2], versions(result, 2).get(1).getString("enable"), c[0]);
            assertEquals(c[3], msgTypes(result).toString(), c[0]);
        }
    }

    @Test
    void mserviceChangeParentDisablesUnderType3AndSkipsTheEnabledParentCheck() {
        // Disables both records of root org 1.
        String store = ORGS.replace("\"A01\", \"name\": \"集团\", \"parentorg\": { \"id\": 0 }, \"enable\": \"1\"",
                "\"A01\", \"name\": \"集团\", \"parentorg\": { \"id\": 0 }, \"enable\": \"0\"");
        String data = "{ \"adminorg\": { \"id\": 3 }, \"effdt\": \"2025-06-01\", \"parentorg\": { \"id\": 1 } }";
        // Type 3 moves 3 under the disabled root and disables 3 itself.
        JSONObject result = parent("AdminorgMserviceChangeParentOp", "\"enableStatusChangeType\": \"3\"", store, data);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals(1, stored(result, "homs_orgfastchgparent").size());
        assertEquals("0", storedById(result, "haos_adminorgdetail", 3).getString("enable"));
        assertEquals(List.of("orgparentchange"), msgTypes(result));
        // Type 1 keeps the enabled-parent check, so the same move is refused.
        assertEquals(List.of("上级行政组织“集团”已停用，请修改。"),
                messages(parent("AdminorgMserviceChangeParentOp", "\"enableStatusChangeType\": \"1\"", store, data)));
    }

    @Test
    void mserviceAddDisabledSendsNoAddMessage() {
        String data = "{ \"parentorg\": { \"id\": 1 }, \"name\": \"审计部\", \"number\": \"A09\", \"effdt\": \"2025-01-01\" }";
        // Runs once with isDisable "true" and once with "false".
        for (String disable : new String[] { "true", "false" }) {
            JSONObject result = add("AdminorgMserviceSaveOp", "\"isDisable\": \"" + disable + "\"", ORGS, data);
            assertTrue(result.getBooleanValue("success"), result.toJSONString());
            JSONObject bill = stored(result, "homs_orgfastchgadd").getJSONObject(0);
            long orgId = stored(result, "homs_batchorgentity").getJSONObject(0).getLongValue("orgid");
            assertEquals("C", bill.getString("billstatus"));
            assertEquals("true".equals(disable) ? "0" : "1", storedById(result, "haos_adminorgdetail", orgId).getString("enable"));
            assertEquals("true".equals(disable) ? List.of() : List.of("orgadd"), msgTypes(result));
        }
    }

    @Test
    void parentChangeToTheOrgsOwnChildIsRefusedAndWritesNothing() {
        JSONObject result = parent("AdminorgFastChgParentSaveOp", "", ORGS, """
                { "adminorg": { "id": 2 }, "effdt": "2025-06-01", "parentorg": { "id": 3 } }""");
        assertFalse(result.getBooleanValue("success"));
        assertEquals(List.of("财务部：上级行政组织不能为本组织或其下级组织“会计科”，请修改。"), messages(result));
        // Three orgs with two records each, exactly as ORGS seeded them.
        assertEquals(6, stored(result, "haos_adminorgdetail").size());
        // No new table appears in the store.
        assertEquals(List.of("haos_changescene", "haos_adminorgcompany", "haos_adminorgdetail"),
                List.copyOf(result.getJSONObject("store").keySet()));
        // The org itself is refused the same way.
        assertEquals(List.of("财务部：上级行政组织不能为本组织或其下级组织“财务部”，请修改。"), messages(parent("AdminorgFastChgParentSaveOp", "",
                ORGS, "{ \"adminorg\": { \"id\": 2 }, \"effdt\": \"2025-06-01\", \"parentorg\": { \"id\": 2 } }")));
    }

    @Test
    void versionsAreReplacedOnTheSameDayAndFutureChangesWaitForTheirDate() {
        // An effective date equal to the version's bsed 2021-01-01 replaces it: the old version
        // becomes "-2" and keeps its bsled, and the new one is "1".
        JSONObject result = info("AdminorgFastChgInfoSaveOp", "", """
                { "adminorg": { "id": 2 }, "effdt": "2021-01-01", "name": "财务中心" }""");
        List<JSONObject> versions = versions(result, 2);
        assertEquals(List.of("-2:2999-12-31", "1:2999-12-31"), versions.stream()
                .map(v -> v.getString("datastatus") + ":" + v.getString("bsled")).collect(Collectors.toList()));
        assertEquals(versions.get(1).getLongValue("id"), storedById(result, "haos_adminorgdetail", 2).getLongValue("sourcevid"));

        // A future date ends the old version on 2998-12-31 but leaves the current record's name
        // unchanged.
        result = info("AdminorgFastChgInfoSaveOp", "", """
                { "adminorg": { "id": 2 }, "effdt": "2999-01-01", "name": "财务中心" }""");
        assertEquals("2998-12-31", versions(result, 2).get(0).getString("bsled"));
        assertEquals("财务部", storedById(result, "haos_adminorgdetail", 2).getString("name"));

        // A change dated before a pending version (22) ends where the version it starts in ended.
        String org2 = org(2, 21, "A02", "财务部", 1, "1");
        // Org 2's two records now end 2027-02-28, and pending version 22 starts 2027-03-01.
        String store = ORGS.replace(org2, org2.replace("2999-12-31", "2027-02-28") + ", { \"id\": 22, \"boid\": 2, \"iscurrentversion\": \"0\","
                + " \"name\": \"财务中心\", \"datastatus\": \"1\", \"initstatus\": \"2\", \"bsed\": \"2027-03-01\", \"bsled\": \"2999-12-31\" }");
        result = run("AdminorgFastChgInfoSaveOp", "homs_orgfastchginfo", "", store, """
                { "adminorg": { "id": 2 }, "effdt": "2027-01-10", "simplename": "财务" }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // 2027-01-10 splits 21, which now ends 2027-01-09; the new version ends 2027-02-28 and 22
        // is untouched.
        assertEquals(List.of("2021-01-01..2027-01-09", "2027-03-01..2999-12-31", "2027-01-10..2027-02-28"), versions(result, 2).stream()
                .map(v -> v.getString("bsed") + ".." + v.getString("bsled")).collect(Collectors.toList()));
    }

    @Test
    void checksRefuseEarlyDatesDisabledOrMissingOrgsAndTakenNumbers() {
        // 2020-12-31 is a day before the version's bsed, and the message names the org by its
        // number.
        assertEquals(List.of("A02：生效日期应晚于或等于所调整内容的当前生效日期“2021-01-01”，请修改。"), messages(info(
                "AdminorgFastChgInfoSaveOp", "", "{ \"adminorg\": { \"id\": 2 }, \"effdt\": \"2020-12-31\", \"name\": \"X\" }")));
        // Org 9 is not in ORGS.
        assertEquals(List.of("所选行政组织不存在或已删除，请修改。"), messages(info(
                "AdminorgFastChgInfoSaveOp", "", "{ \"adminorg\": { \"id\": 9 }, \"effdt\": \"2025-01-01\", \"name\": \"X\" }")));
        String disabled = "{ \"adminorg\": { \"id\": 4 }, \"effdt\": \"2025-01-01\", \"name\": \"X\" }";
        // Matches only the end of the detail list and appends disabled org 4 with version 41.
        String store = ORGS.replace("} ]\n", "}, " + org(4, 41, "A04", "旧部", 1, "0") + " ]\n");
        assertEquals(List.of("旧部：组织已停用，不允许变更。"), messages(run("AdminorgFastChgInfoSaveOp", "homs_orgfastchginfo", "", store, disabled)));
        // The Mservice operation with type 4 accepts the same disabled org.
        assertTrue(run("AdminorgMserviceChangeOp", "homs_orgfastchginfo", "\"enableStatusChangeType\": \"4\"", store, disabled)
                .getBooleanValue("success"));
        // The missing parent 8 and org 2's number A02 both fail, each with its own message.
        JSONObject result = add("AdminorgFastChgBillSaveOp", "", ORGS, """
                { "parentorg": { "id": 8 }, "name": "X", "number": "A02", "effdt": "2025-01-01" }""");
        assertEquals(List.of("上级行政组织不存在或已删除，请修改。", "行政组织编码“A02”已存在，请修改。"), messages(result));
        // No add bill is stored.
        assertEquals(new JSONArray(), stored(result, "homs_orgfastchgadd"));
    }
}
