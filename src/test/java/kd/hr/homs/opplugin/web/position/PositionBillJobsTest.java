/*
 * Runs the position bill operation plugins (save, change, future modify, revise and a revise-save
 * validator) end to end through OperationRun. Each test builds a JSON request that names the
 * plugin, the entity homs_positionbill, the variables, the validators, a seeded store and the bill
 * rows. It then reads back what was stored, or the messages raised in order. store() builds the
 * shared store and can add a pending version of P01, and versions() sorts a position's dated
 * records so tests can check how ranges were split, ended or revoked. Every op call passes its own
 * freshly formatted store text.
 */
package kd.hr.homs.opplugin.web.position;

import static kd.hr.homs.opplugin.web.OperationRun.messages;
import static kd.hr.homs.opplugin.web.OperationRun.run;
import static kd.hr.homs.opplugin.web.OperationRun.stored;
import static kd.hr.homs.opplugin.web.OperationRun.storedById;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PositionBillJobsTest {

    /**
     * Prefixed to the short plugin name in op() to form the class name sent in the request.
     */
    private static final String PACKAGE = "kd.hr.homs.opplugin.web.position.";

    /** An org, admin org, report type; position P01 (500, version 501) and P03 (510, version 511) under it. */
    private static final String STORE = """
            "bos_org": [ { "id": 1, "name": "Group" } ],
            "haos_adminorghr": [ { "id": 100, "name": "R&D", "org": { "id": 1 }, "establishmentdate": "2020-01-01" } ],
            "hbpm_reporttype": [ { "id": 700, "name": "Dotted", "enable": "1" } ],
            "hbpm_workrole": [ { "id": 600, "number": "P01", "name": "Head", "position": 500, "enable": "1" },
                               { "id": 610, "number": "P03", "name": "Lead", "position": 510, "enable": "1" } ],
            "hbpm_changeoperate": [ { "id": 1040 } ], "hbpm_changescene": [ { "id": 1080 } ], "hbpm_changetype": [ { "id": 1060 } ],
            "hbpm_position": [ %s
              { "id": 500, "boid": 500, "iscurrentversion": true, %s },
              { "id": 501, "boid": 500, "iscurrentversion": false, %s },
              { "id": 510, "boid": 510, "iscurrentversion": true, %s },
              { "id": 511, "boid": 510, "iscurrentversion": false, %s } ] %s
            """;

    /**
     * The single %s is bsled, so store() can end version 501 early when a pending version follows.
     * P01 names no parent, while P03 below names 500, which the loop test relies on.
     */
    private static final String P01 = """
            "datastatus": "1", "enable": "1", "number": "P01", "name": "Head", "bsed": "2021-01-01", "bsled": "%s",
            "firstbsed": "2021-01-01", "establishmentdate": "2021-01-01", "adminorg": { "id": 100 }, "org": { "id": 1 },
            "workrole": { "id": 600 }, "changetype": 1010""";

    /**
     * Fixed text shared by current record 510 and version 511; its parent 500 places P03 under
     * P01.
     */
    private static final String P03 = """
            "datastatus": "1", "enable": "1", "number": "P03", "name": "Lead", "bsed": "2021-01-01", "bsled": "2999-12-31",
            "firstbsed": "2021-01-01", "establishmentdate": "2021-01-01", "adminorg": { "id": 100 }, "org": { "id": 1 },
            "workrole": { "id": 610 }, "parent": { "id": 500 }""";

    /** P01 runs to 2999, or with a pending version 502 from 2030-03-01; more store entities after. */
    private static String store(boolean pending, String more) {
        // Without a pending version, record 500 and version 501 share this text, running from
        // 2021-01-01 to 2999-12-31.
        String p01 = P01.formatted("2999-12-31");
        // The pending version 502 is P01 with two text swaps. The value just before bsled (its
        // bsed) becomes 2030-03-01, and the value just before enable (datastatus) becomes "0".
        // firstbsed and establishmentdate keep 2021-01-01, because the first replace only matches
        // the value followed by bsled. The trailing comma lets this record sit before record 500
        // in the array.
        String pendingVersion = !pending ? "" : """
                { "id": 502, "boid": 500, "iscurrentversion": false, %s },
                """.formatted(P01.formatted("2999-12-31").replace("2021-01-01\", \"bsled", "2030-03-01\", \"bsled")
                .replace("\"1\", \"enable", "\"0\", \"enable"));
        // With a pending version, 501 ends on 2030-02-28, the day before 502 starts on 2030-03-01,
        // so the two ranges meet without overlap. Record 500 keeps the open-ended text.
        return STORE.formatted(pendingVersion, p01, pending ? P01.formatted("2030-02-28") : p01, P03, P03, more);
    }

    /**
     * Variables, validators, store and bills are spliced in as raw JSON fragments, so callers pass
     * empty strings for none and may join several bill objects with commas.
     */
    private static JSONObject op(String plugin, String variables, String validators, String store, String bills) {
        return run("""
                { "plugin": "%s", "entity": "homs_positionbill", "operation": "save",
                  "variables": { %s }, "validators": [ %s ],
                  "store": { %s }, "data": [ %s ] }
                """.formatted(PACKAGE + plugin, variables, validators, store, bills));
    }

    /**
     * Shortcut for the change plugin, with no validators, against the plain store that has no
     * pending version.
     */
    private static JSONObject change(String variables, String bill) {
        return op("PositionBillChangeOp", variables, "", store(false, ""), bill);
    }

    /** The versions of a position (not its current record), by bsed. */
    static List<JSONObject> versions(JSONObject result, long boid) {
        // bsed is compared as text, which orders yyyy-MM-dd dates by time. The current record is
        // dropped, but records of any datastatus stay in. Also used by PositionImportJobsTest.
        return stored(result, "hbpm_position").stream().map(JSONObject.class::cast)
                .filter(p -> p.getLongValue("boid") == boid && !p.getBooleanValue("iscurrentversion"))
                .sorted((a, b) -> a.getString("bsed").compareTo(b.getString("bsed"))).collect(Collectors.toList());
    }

    /**
     * The %s is the number. Parent 500 is P01, and the single entry points a Dotted relation at
     * work role 610 (P03).
     */
    private static final String NEW_BILL = """
            { "number": "%s", "name": "Engineer", "bsed": "2026-01-01", "adminorg": { "id": 100 }, "parent": { "id": 500 },
              "entryentity": [ { "reporttype": { "id": 700 }, "targetworkrole": { "id": 610 } } ] }""";

    @Test
    void saveMakesANewPositionAndTheBillHoldsItsWorkRoleAndVersion() {
        // P02 is free both in hbpm_position and bos_position, so the save is expected to succeed.
        JSONObject result = op("PositionBillSaveOp", "", "", store(false, ""), NEW_BILL.formatted("P02"));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject bill = stored(result, "homs_positionbill").getJSONObject(0);
        // The new position's id, and so its boid, is expected to equal the bill's id.
        long boid = bill.getLongValue("id");
        JSONObject current = storedById(result, "hbpm_position", boid);
        assertEquals("1", current.getString("datastatus"));
        assertEquals(1010L, current.getLongValue("changetype"));
        assertEquals("2026-01-01", current.getString("bsed"));
        // A new position gets exactly one dated version, and the bill keeps that version's id in
        // hisnewversion.
        List<JSONObject> versions = versions(result, boid);
        assertEquals(1, versions.size());
        assertEquals(versions.get(0).getLongValue("id"), bill.getLongValue("hisnewversion"));
        long workRole = bill.getJSONObject("workrole").getLongValue("id");
        assertEquals(boid, storedById(result, "hbpm_workrole", workRole).getLongValue("position"));
        JSONArray relations = stored(result, "hbpm_reportrelation");
        // Two relations are expected in this order: one with issys 1 pointing at 600, the work
        // role of parent P01, then the bill entry's 0:610.
        assertEquals(List.of("1:600", "0:610"), relations.stream().map(JSONObject.class::cast)
                .map(r -> r.getString("issys") + ":" + r.getLongValue("targetworkrole")).collect(Collectors.toList()));
        // A bos_position record with the same id and the number P02 is expected.
        assertEquals("P02", storedById(result, "bos_position", boid).getString("number"));
        assertEquals("1", stored(result, "hbpm_changemsg").getJSONObject(0).getString("status"));
    }

    @Test
    void saveRefusesANumberAPositionHolds() {
        // P01 is already held by position 500, so one message names the number and no bill is
        // stored.
        JSONObject result = op("PositionBillSaveOp", "", "", store(false, ""), NEW_BILL.formatted("P01"));
        assertFalse(result.getBooleanValue("success"));
        assertEquals(List.of("P01：编码已存在，请修改。"), messages(result));
        assertTrue(stored(result, "homs_positionbill").isEmpty());
    }

    @Test
    void platformNumberIsCheckedOnlyWhileSyncToThePlatformIsOn() {
        // Platform position 900 already holds P02, although no hbpm position does.
        String platform = ", \"bos_position\": [ { \"id\": 900, \"number\": \"P02\" } ]";
        assertEquals(List.of("平台岗位编码“P02”已被其他岗位使用，请修改。"),
                messages(op("PositionBillSaveOp", "", "", store(false, platform), NEW_BILL.formatted("P02"))));
        // The same store plus hbpm_sysparam with disablesyncplatformposition true lets the save
        // pass despite the clash.
        String syncOff = platform + ", \"hbpm_sysparam\": [ { \"id\": 1, \"disablesyncplatformposition\": true } ]";
        assertTrue(op("PositionBillSaveOp", "", "", store(false, syncOff), NEW_BILL.formatted("P02")).getBooleanValue("success"));
    }

    @Test
    void saveChecksTheBillAgainstParentOrgAndRelations() {
        // bsed 2019-06-01 falls before both P01's first date (2021-01-01) and R&D's establishment
        // date (2020-01-01). The second entry repeats reporttype 700 and has no targetworkrole.
        String bill = """
                { "number": "P02", "name": "Engineer", "bsed": "2019-06-01", "adminorg": { "id": 100 }, "parent": { "id": 500 },
                  "entryentity": [ { "reporttype": { "id": 700 }, "targetworkrole": { "id": 610 } },
                                   { "reporttype": { "id": 700 } } ] }""";
        JSONObject result = op("PositionBillSaveOp", "", "", store(false, ""), bill);
        assertFalse(result.getBooleanValue("success"));
        // All four checks report, in this order, rather than stopping at the first failure.
        assertEquals(List.of("生效日期应晚于或等于上级岗位的最早生效日期“2021-01-01”，请修改。",
                "生效日期应晚于或等于行政组织的成立日期“2020-01-01”，请修改。", "请按要求填写“协作工作角色”。",
                "协作类型“Dotted”有多条一样的数据，请修改。"), messages(result));
    }

    @Test
    void propertyChangeEndsTheOldVersionAndStartsANewOne() {
        // Changing from 2026-06-01 is expected to split P01 as follows. Version 501 ends on
        // 2026-05-31, the day before, and the new version copies firstbsed and records 501 as
        // sourcevid.
        JSONObject result = change("", """
                { "number": "P01", "name": "Head of R&D", "bsed": "2026-06-01", "adminorg": { "id": 100 }, "hisnewversion": 501 }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        List<JSONObject> versions = versions(result, 500);
        assertEquals("2026-05-31", versions.get(0).getString("bsled"));
        assertEquals("2", versions.get(0).getString("datastatus"));
        assertEquals("Head of R&D", versions.get(1).getString("name"));
        assertEquals("2021-01-01", versions.get(1).getString("firstbsed"));
        assertEquals(501L, versions.get(1).getLongValue("sourcevid"));
        // In this case the new name also reaches current record 500, and the change message
        // carries 1020.
        assertEquals("Head of R&D", storedById(result, "hbpm_position", 500).getString("name"));
        assertEquals(versions.get(1).getLongValue("id"), stored(result, "homs_positionbill").getJSONObject(0).getLongValue("hisnewversion"));
        assertEquals(1020L, stored(result, "hbpm_changemsg").getJSONObject(0).getLongValue("changetype"));

        // The same change dated 2030-06-01, on a fresh store, is expected to leave the versions
        // with datastatus 1 and 0. Record 500 keeps the old name.
        result = change("", """
                { "number": "P01", "name": "Head of R&D", "bsed": "2030-06-01", "adminorg": { "id": 100 }, "hisnewversion": 501 }""");
        versions = versions(result, 500);
        assertEquals(List.of("1", "0"), versions.stream().map(v -> v.getString("datastatus")).collect(Collectors.toList()));
        assertEquals("Head", storedById(result, "hbpm_position", 500).getString("name"));
    }

    @Test
    void changeBeforeTheFirstDateOrBesideAPendingVersionIsRefused() {
        // 2020-06-01 precedes P01's firstbsed of 2021-01-01, even though the bill moves its own
        // establishmentdate to match.
        JSONObject result = change("", """
                { "number": "P01", "name": "Head", "bsed": "2020-06-01", "establishmentdate": "2020-06-01",
                  "adminorg": { "id": 100 }, "hisnewversion": 501 }""");
        assertFalse(result.getBooleanValue("success"));
        assertEquals(List.of("生效日期应晚于或等于岗位最早生效日期，最早生效日期“2021-01-01”，请修改。"), messages(result));

        // With store(true), P01 already has version 502 pending from 2030-03-01, so a further
        // change is refused, naming the position.
        result = op("PositionBillChangeOp", "", "", store(true, ""), """
                { "number": "P01", "name": "Head", "bsed": "2026-06-01", "adminorg": { "id": 100 }, "hisnewversion": 501 }""");
        assertEquals(List.of("岗位“Head”已有待生效的版本，请先处理该版本。"), messages(result));
    }

    @Test
    void reportChangeReplacesTheRelationsOnlyAndNotBeforeToday() {
        // The %s is bsed; the entry points a relation of type 700 at work role 610.
        String bill = """
                { "number": "P01", "name": "Head", "bsed": "%s", "adminorg": { "id": 100 }, "org": { "id": 1 }, "hisnewversion": 501,
                  "entryentity": [ { "reporttype": { "id": 700 }, "targetworkrole": { "id": 610 } } ] }""";
        // With changetype reportchange in variables, the relation is written with work role 600 as
        // its source and the change message carries 1030. No new version is cut, so only 501
        // remains.
        JSONObject result = change("\"changetype\": \"reportchange\"", bill.formatted("2030-01-01"));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject relation = stored(result, "hbpm_reportrelation").getJSONObject(0);
        assertEquals(600L, relation.getLongValue("workrole"));
        assertEquals(610L, relation.getLongValue("targetworkrole"));
        assertEquals(1030L, stored(result, "hbpm_changemsg").getJSONObject(0).getLongValue("changetype"));
        assertEquals(1, versions(result, 500).size());

        // The same bill dated 2026-01-01 gets exactly one message about the date preceding the
        // maintenance date; the test name ties this refusal to today's date.
        result = change("\"changetype\": \"reportchange\"", bill.formatted("2026-01-01"));
        assertEquals(1, messages(result).size());
        assertTrue(messages(result).get(0).startsWith("调整生效日期应晚于或等于维护日期"), messages(result).toString());
    }

    @Test
    void aReportingChainThatLoopsIsRefused() {
        // P03 already has 500 as its parent, so making 510 the parent of P01 closes the chain 500
        // → 510 → 500.
        JSONObject result = change("", """
                { "number": "P01", "name": "Head", "bsed": "2026-06-01", "adminorg": { "id": 100 }, "hisnewversion": 501,
                  "parent": { "id": 510 } }""");
        assertEquals(List.of("岗位“Head”的上级岗位汇报链形成了循环，请修改。"), messages(result));

        // Seeds a Dotted relation from work role 600 to 610. The teamup change below adds 610 →
        // 600 for the same type, closing a loop within that report type.
        String relation = """
                , "hbpm_reportrelation": [ { "workrole": 600, "reporttype": 700, "targetworkrole": 610, "issys": "0" } ]""";
        result = op("PositionBillChangeOp", "\"changetype\": \"teamup\"", "", store(false, relation), """
                { "number": "P03", "name": "Lead", "bsed": "2030-01-01", "adminorg": { "id": 100 }, "org": { "id": 1 }, "hisnewversion": 511,
                  "parent": { "id": 500 }, "entryentity": [ { "reporttype": { "id": 700 }, "targetworkrole": { "id": 600 } } ] }""");
        assertEquals(List.of("岗位“Lead”协作类型“Dotted”的汇报关系形成了循环，请修改。"), messages(result));
    }

    @Test
    void futureModifyRevokesThePendingVersionAndChangesFromTheNewDate() {
        // Future modify on pending version 502, with a new start of 2030-05-01.
        JSONObject result = op("PositionFutureModifyOp", "", "", store(true, ""), """
                { "number": "P01", "name": "Head 2030", "bsed": "2030-05-01", "bsled": "2999-12-31", "adminorg": { "id": 100 },
                  "org": { "id": 1 }, "hisnewversion": 502 }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // 502 is marked -1 rather than removed, so the list below drops -1 records before checking
        // the ranges.
        assertEquals("-1", storedById(result, "hbpm_position", 502).getString("datastatus"));
        List<JSONObject> versions = versions(result, 500).stream().filter(v -> !"-1".equals(v.getString("datastatus")))
                .collect(Collectors.toList());
        // 501 now runs to 2030-04-30, the day before the new start, instead of 2030-02-28. The
        // replacement pending version is open-ended.
        assertEquals(List.of("2021-01-01..2030-04-30:1", "2030-05-01..2999-12-31:0"), versions.stream()
                .map(v -> v.getString("bsed") + ".." + v.getString("bsled") + ":" + v.getString("datastatus"))
                .collect(Collectors.toList()));
        assertEquals("Head 2030", versions.get(1).getString("name"));
    }

    @Test
    void futureModifyTakesAPendingVersionFromTheVersionInEffect() {
        String bill = """
                { "number": "P01", "name": "Head", "bsed": "%s", "adminorg": { "id": 100 }, "org": { "id": 1 }, "hisnewversion": %d }""";
        // 501 is the version in effect, not a pending one, so future modify refuses it.
        JSONObject result = op("PositionFutureModifyOp", "", "", store(true, ""), bill.formatted("2030-05-01", 501));
        assertEquals(List.of("只能修改待生效的岗位版本，请修改。"), messages(result));
        // 2020-06-01 breaks two rules at once, and both are reported: it precedes the in-effect
        // version's bsed and it precedes the first date.
        result = op("PositionFutureModifyOp", "", "", store(true, ""), bill.formatted("2020-06-01", 502));
        assertEquals(List.of("生效日期应晚于或等于生效中版本的生效日期“2021-01-01”。",
                "生效日期应晚于或等于岗位最早生效日期，最早生效日期“2021-01-01”，请修改。"), messages(result));
    }

    /**
     * Slots are number, name, bsed, bsled, firstbsed and establishmentdate. Every bill targets
     * version 501, whose stored range is 2021-01-01 to 2999-12-31.
     */
    private static final String REVISE_BILL = """
            { "number": "%s", "name": "%s", "bsed": "%s", "bsled": "%s", "firstbsed": "%s", "establishmentdate": "%s",
              "adminorg": { "id": 100 }, "org": { "id": 1 }, "hisnewversion": 501 }""";

    /**
     * Bills are joined with commas into the data array, and more is appended to the store.
     */
    private static JSONObject revise(String validators, String more, String... bills) {
        return op("PositionReviseOp", "", validators, store(false, more), String.join(",", bills));
    }

    @Test
    void reviseReplacesTheVersionAndLogsIt() {
        // A name-only revision that keeps 501's own dates.
        JSONObject result = revise("", "", REVISE_BILL.formatted("P01", "Chief", "2021-01-01", "2999-12-31", "2021-01-01", "2021-01-01"));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The old version is marked -1, and a new one with sourcevid 501 takes its place with the
        // same end date.
        assertEquals("-1", storedById(result, "hbpm_position", 501).getString("datastatus"));
        JSONObject revised = versions(result, 500).stream().filter(v -> v.getLongValue("sourcevid") == 501).findFirst().get();
        assertEquals("2999-12-31", revised.getString("bsled"));
        // The new name reaches the current record, work role 600 and platform position 500.
        assertEquals("Chief", storedById(result, "hbpm_position", 500).getString("name"));
        assertEquals("Chief", storedById(result, "hbpm_workrole", 600).getString("name"));
        JSONObject log = stored(result, "hbpm_reviselog").getJSONObject(0);
        // The log's newversion points at the revised version, and the change message points at the
        // log.
        assertEquals(revised.getLongValue("id"), log.getLongValue("newversion"));
        assertEquals(1060L, log.getLongValue("changetype"));
        assertEquals(log.getLongValue("id"), stored(result, "hbpm_changemsg").getJSONObject(0).getLongValue("reviselog"));
        assertEquals("Chief", storedById(result, "bos_position", 500).getString("name"));
        // A bill is stored under the revised version's id.
        assertTrue(storedById(result, "homs_positionbill", revised.getLongValue("id")) != null);
    }

    @Test
    void reviseOfTheFirstDateAddsAVersionBefore() {
        // Moving bsed and firstbsed back to 2020-06-01 is expected to add a version for 2020-06-01
        // to 2020-12-31, ending the day before the old start. It also rewrites firstbsed on every
        // version and flags the bill isadd.
        JSONObject result = revise("", "", REVISE_BILL.formatted("P01", "Head", "2020-06-01", "2999-12-31", "2020-06-01", "2020-06-01"));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        List<JSONObject> versions = versions(result, 500);
        assertEquals("2020-06-01..2020-12-31", versions.get(0).getString("bsed") + ".." + versions.get(0).getString("bsled"));
        assertTrue(versions.stream().allMatch(v -> "2020-06-01".equals(v.getString("firstbsed"))));
        assertEquals("1", versions.get(1).getString("datastatus"));
        assertTrue(stored(result, "homs_positionbill").getJSONObject(0).getBooleanValue("isadd"));
    }

    @Test
    void reviseFromAStaleCopyOrALaterFirstDateIsRefused() {
        // bsled 2026-12-31 differs from 501's stored 2999-12-31, and this mismatch is refused as a
        // stale copy.
        JSONObject result = revise("", "", REVISE_BILL.formatted("P01", "Chief", "2021-01-01", "2026-12-31", "2021-01-01", "2021-01-01"));
        assertEquals(List.of("岗位版本已被修改，请刷新后重试。"), messages(result));
        // firstbsed 2021-06-01 is later than the stored 2021-01-01; the message asks for an
        // earlier or equal first date.
        result = revise("", "", REVISE_BILL.formatted("P01", "Chief", "2021-06-01", "2999-12-31", "2021-06-01", "2021-01-01"));
        assertEquals(List.of("最早生效日期应早于或等于当前岗位最早生效日期“2021-01-01”。"), messages(result));
    }

    @Test
    void bosReviseSaveValidatorReportsThePlatformResultPerBill() {
        // The validator is named by its full class name in the validators array.
        String validator = "\"kd.hr.homs.opplugin.web.validate.position.BosPositionBillReviseSaveValidator\"";
        // Platform position 900 holds P09, so only the second bill clashes with it.
        String platform = ", \"bos_position\": [ { \"id\": 900, \"number\": \"P09\" } ]";
        JSONObject result = revise(validator, platform,
                REVISE_BILL.formatted("P01", "Head", "2030-01-01", "2999-12-31", "2021-01-01", "2021-01-01"),
                REVISE_BILL.formatted("P09", "Head", "2021-01-01", "2999-12-31", "2021-01-01", "2021-01-01"));
        String taken = "平台岗位编码“P09”已被其他岗位使用，请修改。";
        // Collects the row of each error that carries the taken-number text. It is expected twice,
        // both times on row 1 and never on row 0.
        List<Integer> rows = result.getJSONArray("errors").stream().map(JSONObject.class::cast)
                .filter(e -> taken.equals(e.getString("message"))).map(e -> e.getInteger("row")).collect(Collectors.toList());
        assertEquals(List.of(1, 1), rows);
    }
}
