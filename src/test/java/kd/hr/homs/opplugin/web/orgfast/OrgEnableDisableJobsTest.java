/*
 * Runs the fast disable and enable bill saves, the revise of an org version and the forced finish
 * of org operate tasks through OperationRun.run. STORE holds each org as a current record plus one
 * version record, built by org(). Tests extend it by appending tables or changing values with
 * String.replace, and one test feeds a result's store back into the next run. billData builds
 * bills with one entry per org and the effective date 2025-03-01, and results are read with
 * versions, column and the shared OperationRun helpers.
 */
package kd.hr.homs.opplugin.web.orgfast;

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

class OrgEnableDisableJobsTest {

    /**
     * A group (1) with a department (2, cooperating with team 4) and its section (3), and a disabled department (5);
     * scenes 6 (disable) and 7 (enable). Each org: a current record and one version (11, 21, 31, 51).
     */
    private static final String STORE = """
            "haos_changescene": [ { "id": 6, "orgchangetype": { "id": 1040 }, "entryentity": [ { "subtype": { "id": 61 } } ] },
                                  { "id": 7, "orgchangetype": { "id": 1070 } } ],
            "haos_adminorgtype": [ { "id": 10, "name": "集团", "adminorgtypestd": { "id": 1010 } },
                                   { "id": 30, "name": "部门", "adminorgtypestd": { "id": 1030 } } ],
            "haos_orgteamcooprel": [ { "org": { "id": 2 }, "coopreltype": { "id": 1020 }, "cooporgteam": { "id": 4 }, "enable": "1" } ],
            "haos_adminorgdetail": [ %s ]
            """.formatted(String.join(",", org(1, 11, "A01", "集团", 0, 10, "1", ""), org(2, 21, "A02", "财务部", 1, 30, "1",
            ", \"cooprelentryentity\": [ { \"coopreltyp\": { \"id\": 1020 }, \"cooporgteam\": { \"id\": 4, \"sourcevid\": 41 }, \"cooprelid\": 90 } ]"),
            org(3, 31, "A03", "会计科", 2, 30, "1", ""), org(5, 51, "A05", "人事部", 1, 30, "0", "")));

    /**
     * Returns two comma-joined records sharing the same fields: the current record with id boid
     * and sourcevid pointing at vid, and the version record with id vid and iscurrentversion "0".
     * name is a zh_CN map. more is appended right after bsled, so it must start with a comma, as
     * org 2's cooperation entry does.
     */
    private static String org(long boid, long vid, String number, String name, long parent, long type, String enable, String more) {
        String fields = """
                "boid": %d, "number": "%s", "name": { "zh_CN": "%s" }, "parentorg": { "id": %d }, "adminorgtype": { "id": %d },
                "enable": "%s", "datastatus": "1", "initstatus": "2", "bsed": "2021-01-01", "bsled": "2999-12-31" %s"""
                .formatted(boid, number, name, parent, type, enable, more);
        return "{ \"id\": %d, \"iscurrentversion\": \"1\", \"sourcevid\": %d, %s }, { \"id\": %d, \"iscurrentversion\": \"0\", %s }"
                .formatted(boid, vid, fields, vid, fields);
    }

    /**
     * Entity and operation are passed in, and variables are spliced into a variables object, so an
     * empty string means no variables.
     */
    static JSONObject run(String op, String entity, String operation, String variables, String store, String data) {
        return OperationRun.run("""
                { "plugin": "kd.hr.homs.opplugin.web.orgfast.%s", "entity": "%s", "operation": "%s",
                  "variables": { %s }, "store": { %s }, "data": [ %s ] }
                """.formatted(op, entity, operation, variables, store, data));
    }

    /** A disable (scene 6) or enable (scene 7) bill of the orgs, effective 2025-03-01. */
    static JSONObject bill(boolean disable, String variables, String store, long... boids) {
        // The bill id is always 500, so transaction and coop rows can be matched against it.
        return bills(disable, variables, store, billData(500, disable, boids));
    }

    /**
     * The flag picks both the plugin and the entity; data may hold several bills joined by a
     * comma, all run in one operation.
     */
    static JSONObject bills(boolean disable, String variables, String store, String data) {
        return run(disable ? "AdminOrgFastDisableSaveOp" : "AdminOrgFastEnableSaveOp", disable ? "homs_orgfastdisable" : "homs_orgfastenable",
                "save", variables, store, data);
    }

    /**
     * Each entry names the org by boid with parent 1 and type 30, whatever the org's real place.
     * The bill points at scene 6 to disable or scene 7 to enable.
     */
    static String billData(long id, boolean disable, long... boids) {
        String entries = java.util.Arrays.stream(boids).mapToObj(boid -> "{ \"adminorg\": { \"id\": " + boid
                + " }, \"parentorg\": { \"id\": 1 }, \"adminorgtype\": { \"id\": 30 } }").collect(Collectors.joining(","));
        return """
                { "id": %d, "org": { "id": 100 }, "effdt": "2025-03-01", "billchangescene": { "id": %d },
                  "billchangedescription": "调整", "entryentity": [ %s ] }""".formatted(id, disable ? 6 : 7, entries);
    }

    /**
     * Only version records (iscurrentversion "0") of the org count, each rendered as
     * bsed:bsled:enable in stored order.
     */
    static List<String> versions(JSONObject result, long boid) {
        return stored(result, "haos_adminorgdetail").stream().map(JSONObject.class::cast)
                .filter(r -> r.getLongValue("boid") == boid && "0".equals(r.getString("iscurrentversion")))
                .map(v -> v.getString("bsed") + ":" + v.getString("bsled") + ":" + v.getString("enable")).collect(Collectors.toList());
    }

    /**
     * Takes one field from every stored row of the entity, in stored order.
     */
    static List<String> column(JSONObject result, String entity, String field) {
        return stored(result, entity).stream().map(r -> ((JSONObject) r).getString(field)).collect(Collectors.toList());
    }

    /** Bill B001, not yet effective, disables org 1 and the section 3. */
    private static final String IN_FLIGHT = STORE + """
            , "homs_orgbatchchgbill": [ { "id": 700, "billno": "B001", "billstatus": "B" } ],
            "homs_batchorgentity": [ { "billid": 700, "adminorg": { "id": 1 }, "changetype": { "id": 1040 } },
                                     { "billid": 700, "adminorg": { "id": 3 }, "parentorg": { "id": 2 }, "changetype": { "id": 1040 } } ]""";

    @Test
    void disableBillDisablesTheOrgsFromTheEffectiveDate() {
        // Department 2 and its section 3 go together, so neither leaves an enabled child behind.
        JSONObject result = bill(true, "", STORE, 2, 3);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject bill = stored(result, "homs_orgfastdisable").getJSONObject(0);
        assertEquals("C", bill.getString("billstatus"));
        JSONObject entry = bill.getJSONArray("entryentity").getJSONObject(0);
        // The entry points at version 21, while adminorgboid keeps boid 2, and changedescription
        // is copied from the bill's billchangedescription.
        assertEquals(List.of(21L, 2L, 1L, "调整"), List.of(entry.getJSONObject("adminorg").getLongValue("id"),
                entry.getLongValue("adminorgboid"), entry.getJSONObject("parentorg").getLongValue("boid"), entry.getString("changedescription")));
        for (long boid : new long[] { 2, 3 }) {
            // The old version ends 2025-02-28, the day before effdt, and a new disabled version
            // runs from 2025-03-01 to 2999-12-31.
            assertEquals(List.of("2021-01-01:2025-02-28:1", "2025-03-01:2999-12-31:0"), versions(result, boid));
            assertEquals("0", storedById(result, "haos_adminorgdetail", boid).getString("enable"));
        }
        JSONObject coop = stored(result, "homs_batchentrycoop").getJSONObject(0);
        // cooporgteam 41 is the sourcevid of team 4 in org 2's cooperation entry, and entryid
        // links the row to the bill entry.
        assertEquals(List.of(41L, entry.getLongValue("id")), List.of(coop.getLongValue("cooporgteam"), coop.getLongValue("entryid")));
        // Both transactions carry the bill id 500.
        assertEquals(List.of("500", "500"), column(result, "haos_orgchangetransaction", "billid"));
        assertEquals(List.of("enable", "enable"), column(result, "homs_adminorgchgdetail", "field"));
        // The section's message comes before its department's.
        assertEquals(List.of("3", "2"), column(result, "haos_orgchangemsg", "adminorg"));
        assertEquals(List.of("orgdisable", "orgdisable"), column(result, "haos_orgchangemsg", "msgtype"));
    }

    @Test
    void disableOnlyValidatesOnRequestAndRefusesWhatCannotBeDisabled() {
        // With isOnlyValidator the run reports no success, yet gives no message, keeps the version
        // unchanged and stores no bill.
        JSONObject result = bill(true, "\"isOnlyValidator\": \"true\"", STORE, 2, 3);
        assertFalse(result.getBooleanValue("success"));
        assertEquals(List.of(), messages(result));
        assertEquals(List.of("2021-01-01:2999-12-31:1"), versions(result, 2));
        assertEquals(List.of(), column(result, "homs_orgfastdisable", "id"));

        // Org 5 is disabled in STORE.
        assertEquals(List.of("人事部：组织已停用，不允许再次停用。"), messages(bill(true, "", STORE, 5)));
        // Each bill of one operation is checked.
        assertEquals(List.of("人事部：组织已停用，不允许再次停用。"),
                messages(bills(true, "", STORE, billData(500, true, 3) + ", " + billData(501, true, 5))));
        // Disabling 2 without 3 leaves an enabled child from the effective date on.
        assertEquals(List.of("财务部：“2025-03-01”-“至今”存在启用中的下级行政组织“会计科,”，不允许停用，请修改。"),
                messages(bill(true, "", STORE, 2)));
        // busy gives section 3 an active employee relation, an enabled current position and an
        // operate task with savestatus "1", and all three checks report.
        String busy = STORE + """
                , "hrpi_empposorgrel": [ { "adminorg": { "id": 3 }, "person": { "id": 8, "name": "张三" }, "businessstatus": "1" } ],
                "hbpm_position": [ { "adminorg": { "id": 3 }, "enable": "1", "iscurrentversion": "1" } ],
                "homs_orgoperatetask": [ { "adminorgid": { "id": 3 }, "savestatus": "1" } ]""";
        assertEquals(List.of("该组织正在执行“变更”，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。",
                "会计科：存在在职人员，不允许停用，请修改。", "会计科：存在启用中的岗位，不允许停用。"), messages(bill(true, "", busy, 3)));
        // The app parameter for org 100 allows enabled positions, which brings the message count
        // from three down to two.
        String allowed = busy + ", \"bos_appparameter\": [ { \"appid\": \"homs\", \"org\": 100, \"allowenabledposition\": \"true\" } ]";
        assertEquals(2, messages(bill(true, "", allowed, 3)).size());
        // B001 already disables org 3 and also holds 2's child 3, so each org draws a different
        // message.
        assertEquals(List.of("“会计科”：已存在单据“B001”的“停用组织”中，不允许再次停用。", "“财务部”：在途单据（编号：B001）存在其下级组织，不允许停用。"),
                messages(bill(true, "", IN_FLIGHT, 3, 2)));
    }

    @Test
    void enableBillEnablesTheOrgFromTheEffectiveDate() {
        // Org 5 is the disabled one in STORE.
        JSONObject result = bill(false, "", STORE, 5);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals("C", stored(result, "homs_orgfastenable").getJSONObject(0).getString("billstatus"));
        // This mirrors the disable split: the old version stays disabled up to 2025-02-28 and the
        // new one is enabled from 2025-03-01.
        assertEquals(List.of("2021-01-01:2025-02-28:0", "2025-03-01:2999-12-31:1"), versions(result, 5));
        assertEquals("1", storedById(result, "haos_adminorgdetail", 5).getString("enable"));
        assertEquals(List.of("orgchange"), column(result, "haos_orgchangemsg", "msgtype"));
        // The single change detail records the enable value going from "0" to "1".
        assertEquals(List.of("0:1"), stored(result, "homs_adminorgchgdetail").stream().map(JSONObject.class::cast)
                .map(d -> d.getString("oldvalue") + ":" + d.getString("newvalue")).collect(Collectors.toList()));
    }

    @Test
    void enableRefusesEnabledOrgsDisabledParentsAndTakenNames() {
        assertEquals(List.of("财务部：组织已启用，不允许再次启用。"), messages(bill(false, "", STORE, 2)));
        // Bill 500 for org 5 passes, and only bill 501 for the already enabled org 2 is refused.
        assertEquals(List.of("财务部：组织已启用，不允许再次启用。"),
                messages(bills(false, "", STORE, billData(500, false, 5) + ", " + billData(501, false, 2))));
        // The pattern includes the newline that org()'s text block puts before "enable", and only
        // org 1 has number A01, so both of its records become disabled.
        String parentDisabled = STORE.replace("\"A01\", \"name\": { \"zh_CN\": \"集团\" }, \"parentorg\": { \"id\": 0 }, \"adminorgtype\": { \"id\": 10 },\n\"enable\": \"1\"",
                "\"A01\", \"name\": { \"zh_CN\": \"集团\" }, \"parentorg\": { \"id\": 0 }, \"adminorgtype\": { \"id\": 10 },\n\"enable\": \"0\"");
        assertEquals(List.of("“人事部”的上级行政组织已停用，不能启用。"), messages(bill(false, "", parentDisabled, 5)));
        // Org 2 takes org 5's name, under the same parent 1.
        String nameTaken = STORE.replace("\"财务部\"", "\"人事部\"");
        assertEquals(List.of("“人事部”：“中文”语言环境下，“集团”下已存在名称为“人事部”的下级行政组织，不能启用。"),
                messages(bill(false, "", nameTaken, 5)));
        // Every bsed moves to 2026-01-01, later than the bill's 2025-03-01.
        assertEquals(List.of("人事部：生效日期应晚于或等于所调整内容的当前生效日期“2026-01-01”，请修改。"),
                messages(bill(false, "", STORE.replace("2021-01-01", "2026-01-01"), 5)));
        // B001 disables org 1, which is the parent of org 5.
        assertEquals(List.of("“人事部”的上级行政组织“集团”在申请单“B001”中被停用，不允许启用。"), messages(bill(false, "", IN_FLIGHT, 5)));
    }

    /** A revise of department 2's version 21 as the page holds it. */
    static JSONObject revise(String store, String page) {
        // The submitted row is version 21 of org 2 with parent 1, and page supplies the edited
        // fields.
        return run("AdminorgReviceSaveOp", "homs_adminorgdetail", "revise", "", store, """
                { "id": 21, "boid": 2, "datastatus": "1", "parentorg": { "id": 1 }, %s }""".formatted(page));
    }

    @Test
    void reviseReplacesTheVersionInEffect() {
        JSONObject result = revise(STORE, "\"number\": \"A02\", \"name\": \"财务管理部\"");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The new version's id comes back as a string variable.
        long newId = Long.parseLong(result.getJSONObject("variables").getString("newOrgIdStr"));
        // Version 21 is marked "-2", and the new version keeps its start date 2021-01-01.
        assertEquals("-2", storedById(result, "haos_adminorgdetail", 21).getString("datastatus"));
        JSONObject version = storedById(result, "haos_adminorgdetail", newId);
        assertEquals(List.of("财务管理部", "2021-01-01", "1"), List.of(version.getString("name"), version.getString("bsed"),
                version.getString("datastatus")));
        JSONObject current = storedById(result, "haos_adminorgdetail", 2);
        // The current record takes the new name and points sourcevid at the new version.
        assertEquals(List.of("财务管理部", newId), List.of(current.getString("name"), current.getLongValue("sourcevid")));
        // No lock row is left in the store afterwards.
        assertEquals(List.of(), stored(result, "bos_dlock"));
    }

    @Test
    void reviseRefusesStaleCopiesLockedOrgsAndTakenNumbers() {
        // The current record's sourcevid 22 no longer matches the page's version 21.
        String stale = STORE.replace("\"sourcevid\": 21", "\"sourcevid\": 22");
        assertEquals(List.of("“财务部”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。"),
                messages(revise(stale, "\"name\": \"财务部\", \"number\": \"A09\"")));
        // A lock row on version 21 and a cached operator name under the same id make the org count
        // as being edited.
        String locked = STORE + """
                , "bos_dlock": [ { "key": "revise:lock:21" } ],
                "bos_appcache": [ { "app": "homs", "key": "operatorUser:21", "value": "张三" } ]""";
        JSONObject result = revise(locked, "\"name\": \"财务管理部\"");
        assertEquals(List.of("张三正在PC端编辑该组织，请稍后再试。"), messages(result));
        // The run reports the lock through the locked variable and leaves the current name
        // untouched.
        assertEquals("true", result.getJSONObject("variables").getString("locked"));
        assertEquals("财务部", storedById(result, "haos_adminorgdetail", 2).getJSONObject("name").getString("zh_CN"));
        // A03 is org 3's number.
        assertEquals(List.of("行政组织编码“A03”已存在，请修改。"), messages(revise(STORE, "\"number\": \"A03\"")));
    }

    @Test
    void versionsEndedByTheEffectNeitherBlockTheParentsDisableNorReadAsStale() {
        // Disabling section 3 alone marks its version 31 with datastatus "2".
        JSONObject result = bill(true, "", STORE, 3);
        assertEquals("2", storedById(result, "haos_adminorgdetail", 31).getString("datastatus"));
        // The whole result store, with its outer braces stripped, seeds the next run.
        String printed = result.getJSONObject("store").toJSONString();
        // Disabling 2 now succeeds, so the ended version 31 does not count as an enabled child.
        result = bill(true, "", printed.substring(1, printed.length() - 1), 2);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals(List.of("2021-01-01:2025-02-28:1", "2025-03-01:2999-12-31:0"), versions(result, 2));

        // The page is version 31 as stored after both disables, with a new name.
        JSONObject page = storedById(result, "haos_adminorgdetail", 31).fluentPut("name", "会计一科");
        printed = result.getJSONObject("store").toJSONString();
        result = run("AdminorgReviceSaveOp", "homs_adminorgdetail", "revise", "", printed.substring(1, printed.length() - 1), page.toJSONString());
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The revise keeps id 31 instead of returning a new version id.
        assertEquals("31", result.getJSONObject("variables").getString("newOrgIdStr"));
        assertEquals("会计一科", storedById(result, "haos_adminorgdetail", 31).getString("name"));
    }

    static JSONObject finish(String variables, String data) {
        // Tasks 1, 2 and 3 start with savestatus "0", "1" and "2".
        return run("OrgOperateTaskForceFinishOp", "homs_orgoperatetask", "save", variables, """
                "homs_orgoperatetask": [ { "id": 1, "savestatus": "0" }, { "id": 2, "savestatus": "1" }, { "id": 3, "savestatus": "2" } ]""", data);
    }

    @Test
    void forceFinishTerminatesPendingAndRunningTasksAfterConfirmation() {
        // Confirmation is a variable keyed by the plugin's class name.
        String confirmed = "\"kd.hr.homs.opplugin.web.orgfast.OrgOperateTaskForceFinishOp\": \"true\"";
        JSONObject result = finish(confirmed, "{ \"id\": 1 }, { \"id\": 2 }");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // Tasks 1 and 2 go to "6", while task 3 was not submitted and stays "2".
        assertEquals(List.of("6", "6", "2"), column(result, "homs_orgoperatetask", "savestatus"));
        // Without the variable, the run asks for confirmation and changes nothing.
        result = finish("", "{ \"id\": 1 }");
        assertEquals(List.of("终止选中的n条记录后将无法恢复，确定要终止组织变动吗？"), messages(result));
        assertEquals(List.of("0", "1", "2"), column(result, "homs_orgoperatetask", "savestatus"));
        // Task 3's status "2" is neither of the two states the message allows.
        assertEquals(List.of("只允许终止“待处理”和“处理中”的数据。"), messages(finish(confirmed, "{ \"id\": 3 }")));
    }
}
