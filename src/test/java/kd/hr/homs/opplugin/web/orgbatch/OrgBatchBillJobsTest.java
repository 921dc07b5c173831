/*
 * Runs the org batch change bill operations through OperationRun on a shared store: a group with a
 * department and its section, a staged new org, and two bills. Bill 900 has status A and creator
 * 7; bill 800 has status D and creator 8. Each test adds homs_batchorgentity rows and checks
 * saving, numbering, status changes with their messages, the effect of add, info, parent, disable,
 * merge and split rows, and the bill validator's cooperation checks.
 */
package kd.hr.homs.opplugin.web.orgbatch;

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

import com.alibaba.fastjson.JSONObject;

import kd.hr.homs.opplugin.web.OperationRun;

class OrgBatchBillJobsTest {

    /**
     * A group (1) with a department (2) and its section (3), each a current record and one version (11, 21, 31), and
     * a staged new org (950).
     */
    private static final String ORGS = """
            "haos_changescene": [ { "id": 5, "entryentity": [ { "subtype": { "id": 51 } } ] } ],
            "haos_coopreltype": [ { "id": 61, "name": "财务协作" } ],
            "haos_adminorgdetail": [ { "id": 950, "boid": 950, "number": "B01", "iscurrentversion": "1", "initstatus": "1" }, %s ]
            """.formatted(org(1, 11, "A01", "集团", 0) + "," + org(2, 21, "A02", "财务部", 1) + "," + org(3, 31, "A03", "会计科", 2));

    /**
     * Each org's type id equals its boid, with standard type 1010 for the group and 1030 for the
     * others. The current record points by sourcevid to its one version, so boid 2 gives record 2
     * and version 21.
     */
    private static String org(long boid, long vid, String number, String name, long parent) {
        String fields = """
                "boid": %d, "number": "%s", "name": "%s", "parentorg": { "id": %d }, "enable": "1", "datastatus": "1", "initstatus": "2",
                "bsed": "2021-01-01", "bsled": "2999-12-31", "belongcompany": { "id": 1 }, "adminorgtype": { "id": %d, "adminorgtypestd": { "id": %d } }"""
                .formatted(boid, number, name, parent, boid, boid == 1 ? 1010 : 1030);
        return "{ \"id\": %d, \"iscurrentversion\": \"1\", \"sourcevid\": %d, %s }, { \"id\": %d, \"iscurrentversion\": \"0\", %s }"
                .formatted(boid, vid, fields, vid, fields);
    }

    private static final String BILL = """
            "homs_orgbatchchgbill": [ { "id": 900, "billno": "OB-001", "effdt": "2025-03-01", "creator": { "id": 7 }, "billstatus": "A" },
                                      { "id": 800, "billno": "OB-000", "effdt": "2025-03-01", "creator": { "id": 8 }, "billstatus": "D" } ]""";

    /**
     * An add row (1010, scene 5) for a new department under the group, with no number.
     */
    private static final String ADD_ROW = """
            { "id": 901, "billid": 900, "changetype": { "id": 1010 }, "changescene": { "id": 5 }, "name": "审计部", "parentorg": { "id": 1 } }""";

    /**
     * An info row (1020) that renames org 2 and sets its company to 2.
     */
    private static final String INFO_ROW = """
            { "id": 902, "billid": 900, "changetype": { "id": 1020 }, "adminorg": { "id": 2 }, "name": "财务中心", "belongcompany": { "id": 2 } }""";

    /**
     * A parent row (1030) that moves section 3 directly under the group.
     */
    private static final String PARENT_ROW = """
            { "id": 903, "billid": 900, "changetype": { "id": 1030 }, "adminorg": { "id": 3 }, "parentorg": { "id": 1 } }""";

    /**
     * The store is ORGS, BILL and the store argument joined by commas, so the argument must not be
     * empty. rows() always supplies one entity entry.
     */
    static JSONObject run(String plugin, String operation, String store, String data) {
        return OperationRun.run("""
                { "plugin": "kd.hr.homs.opplugin.web.orgbatch.%s", "entity": "homs_orgbatchchgbill", "operation": "%s",
                  "store": { %s, %s, %s }, "data": [ %s ] }
                """.formatted(plugin, operation, ORGS, BILL, store, data));
    }

    /**
     * With no rows this yields an empty array, which the tests use for a bill without entries.
     */
    static String rows(String... rows) {
        return "\"homs_batchorgentity\": [ " + String.join(", ", rows) + " ]";
    }

    @Test
    void auditSaveSavesTheBillWithItsRowsInEntryOrder() {
        // The add row's org is staged (950) with its number; that is no clash.
        JSONObject result = run("OrgBatchBillAuditSaveOp", "save", rows(INFO_ROW, ADD_ROW.replace("\"id\": 1 } }",
                "\"id\": 1 }, \"orgid\": 950, \"number\": \"B01\" }")), """
                { "id": 900, "entryentity_add": [ { "id": 901, "add_name": "审计部", "add_number": "B01" } ],
                  "entryentity_info": [ { "id": 902, "info_name": "财务中心" } ] }""");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The info row is listed first in the store, yet the add row gets sequence 1 and the info
        // row 2. Sequence is expected to follow the bill's entries, and the number B01 is kept on
        // both the row and the entry.
        assertEquals(List.of("B01", "1"), List.of(storedById(result, "homs_batchorgentity", 901).getString("number"),
                storedById(result, "homs_batchorgentity", 901).getString("sequence")));
        assertEquals(2, storedById(result, "homs_batchorgentity", 902).getIntValue("sequence"));
        assertEquals("B01", storedById(result, "homs_orgbatchchgbill", 900).getJSONArray("entryentity_add").getJSONObject(0)
                .getString("add_number"));
    }

    @Test
    void saveAndSubmitRefusesABillWithoutRowsByOperation() {
        // The same empty-bill refusal is expected for each operation key, differing only in the
        // operation name it quotes.
        String[][] cases = { { "save", "没有“组织调整”的数据，请调整后再操作“保存”。" }, { "wftask_save", "没有“组织调整”的数据，请调整后再操作“提交”。" },
                { "donothing_submiteffect", "没有“组织调整”的数据，请调整后再操作“提交并生效”。" } };
        for (String[] c : cases) {
            JSONObject result = run("OrgBatchBillAuditSaveOp", c[0], rows(), "{ \"id\": 900 }");
            assertFalse(result.getBooleanValue("success"));
            assertEquals(List.of(c[1]), messages(result), c[0]);
        }
        // With rows, the bill's rows are checked by their change type.
        JSONObject result = run("OrgBatchBillAuditSaveOp", "save", rows(PARENT_ROW.replace("\"id\": 1 }", "\"id\": 3 }")),
                "{ \"id\": 900, \"entryentity_parent\": [ { \"id\": 903, \"parent_name\": \"会计科\" } ] }");
        // PARENT_ROW is altered to make section 3 its own parent, which the row check refuses.
        assertEquals(List.of("会计科：上级行政组织不能为本组织或其下级组织“会计科”，请修改。"), messages(result));
    }

    @Test
    void auditEffectiveSaveNumbersAddRowsByTheCodeRule() {
        // One add entry without a number; effective save is expected to fill it from the code
        // rule, starting at 000001, on both the row and the bill entry.
        String data = "{ \"id\": 900, \"entryentity_add\": [ { \"id\": 901, \"add_name\": \"审计部\" } ] }";
        JSONObject result = run("OrgBatchBillAuditEffectiveSaveOp", "donothing_submiteffect", rows(ADD_ROW), data);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals("000001", storedById(result, "homs_batchorgentity", 901).getString("number"));
        assertEquals("000001", storedById(result, "homs_orgbatchchgbill", 900).getJSONArray("entryentity_add").getJSONObject(0)
                .getString("add_number"));
        // A disabled code rule for haos_adminorghr makes the same save fail and leaves the row
        // without a number.
        String ruleOff = rows(ADD_ROW) + ", \"bos_coderule\": [ { \"entity\": \"haos_adminorghr\", \"enable\": \"0\" } ]";
        result = run("OrgBatchBillAuditEffectiveSaveOp", "donothing_submiteffect", ruleOff, data);
        assertFalse(result.getBooleanValue("success"));
        assertEquals(List.of("HR行政组织编码规则已被禁用，请前往“基础服务云>公共设置>编码规则配置”设置编码规则，或者刷新页面后手动维护行政组织编码。"),
                messages(result));
        assertEquals(null, storedById(result, "homs_batchorgentity", 901).getString("number"));
    }

    @Test
    void statusOpsSetTheStatusOfAndMessageEverySelectedBillOnTheirKey() {
        // plug-in, key that sends, bill status, audit status
        String[][] cases = { { "OrgBatchBillSubmitAuditOp", "auditing", "D", "B" }, { "OrgBatchBillRejectAuditInOp", "wfauditing", "D", "A" },
                { "OrgBatchBillRejectOp", "reject", "G", "A" }, { "OrgBatchBillRejectSubmitInOp", "wfrejecttosubmit", "G", "A" },
                { "OrgBatchBillRevokeOp", "unsubmit", "A", null } };
        for (String[] c : cases) {
            // Both bills are selected whatever their current status (A and D), and each must end
            // up with the case's statuses; for the revoke case the audit status is null.
            JSONObject result = run(c[0], c[1], rows(), "{ \"id\": 900 }, { \"id\": 800 }");
            assertTrue(result.getBooleanValue("success"), result.toJSONString());
            JSONObject bill = storedById(result, "homs_orgbatchchgbill", 900);
            assertEquals(c[2], bill.getString("billstatus"), c[0]);
            assertEquals(c[3], bill.getString("auditstatus"), c[0]);
            assertEquals(c[2], storedById(result, "homs_orgbatchchgbill", 800).getString("billstatus"), c[0]);
            assertEquals(c[3], storedById(result, "homs_orgbatchchgbill", 800).getString("auditstatus"), c[0]);
            // There is one message per bill, tagged with the operation key and sent to that bill's
            // creator: 7 for bill 900 and 8 for bill 800.
            assertEquals(List.of(c[1] + ":900:[7]", c[1] + ":800:[8]"), stored(result, "bos_message").stream().map(JSONObject.class::cast)
                    .map(m -> m.getString("tag") + ":" + m.getString("bizdataid") + ":" + m.getString("userids")).collect(Collectors.toList()));
            // The same plug-in run under save sends nothing, so the message depends on the
            // operation key.
            assertEquals(0, stored(run(c[0], "save", rows(), "{ \"id\": 900 }"), "bos_message").size(), c[0]);
        }
        // The reject message quotes the bill number OB-001.
        assertEquals("组织调整单“OB-001”已被驳回。", stored(run("OrgBatchBillRejectOp", "reject", rows(), "{ \"id\": 900 }"), "bos_message")
                .getJSONObject(0).getString("content"));
    }

    @Test
    void effectMakesTheBillsAddInfoAndParentRowsEffective() {
        // A single bill holding an add, an info and a parent row is made effective through audit.
        JSONObject result = run("AdminOrgBatchChgBillEffectiveOp", "audit", rows(ADD_ROW, INFO_ROW, PARENT_ROW), "{ \"id\": 900 }");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The new org's id is read back from the add row's orgid, because it is assigned during
        // the effect.
        long newOrg = storedById(result, "homs_batchorgentity", 901).getLongValue("orgid");
        JSONObject added = storedById(result, "haos_adminorgdetail", newOrg);
        // The new org is expected to get number 000001, initstatus 2, enabled status, and company
        // 1.
        assertEquals(List.of("000001", "审计部", "2", "1", "1"), List.of(added.getString("number"), added.getString("name"),
                added.getString("initstatus"), added.getString("enable"), added.getJSONObject("belongcompany").getString("id")));
        assertEquals("财务中心", storedById(result, "haos_adminorgdetail", 2).getString("name"));
        // Section 3's old version is closed the day before the bill's effdt of 2025-03-01, and a
        // new version opens on that date.
        assertEquals(List.of("2021-01-01:2025-02-28", "2025-03-01:2999-12-31"), versions(result, 3).stream()
                .map(v -> v.getString("bsed") + ":" + v.getString("bsled")).collect(Collectors.toList()));
        assertEquals(1, storedById(result, "haos_adminorgdetail", 3).getJSONObject("parentorg").getLongValue("id"));
        // Transactions follow row order: the new org, then org 2, then org 3.
        assertEquals(List.of(newOrg, 2L, 3L), stored(result, "haos_orgchangetransaction").stream()
                .map(t -> ((JSONObject) t).getLongValue("adminorg")).collect(Collectors.toList()));
        assertTrue(stored(result, "homs_adminorgchgdetail").stream().map(JSONObject.class::cast)
                .anyMatch(d -> "name".equals(d.getString("field")) && "财务中心".equals(d.getString("newvalue"))));
        // The info row's company change also yields a companychange message for org 2, stored
        // ahead of the batch messages. Only the new org's message carries adminorgbo.
        assertEquals(List.of("companychange:2:null", "batchorg:" + newOrg + ":" + newOrg, "batchorg:2:null", "batchorg:3:null"),
                stored(result, "haos_orgchangemsg").stream().map(JSONObject.class::cast).map(m -> m.getString("msgtype") + ":"
                        + m.getString("adminorg") + ":" + m.getString("adminorgbo")).collect(Collectors.toList()));
    }

    @Test
    void effectDisablesTheDisabledMergedAwayAndSplitOrgs() {
        String disable = "{ \"id\": 904, \"billid\": 900, \"changetype\": { \"id\": 1040 }, \"adminorg\": { \"id\": 3 } }";
        String mergeFrom = "{ \"id\": 905, \"billid\": 900, \"changetype\": 1050, \"adminorg\": { \"id\": 3 }, \"beforemergeorgid\": 3, \"aftermergeorgid\": 2 }";
        String mergeTo = "{ \"id\": 906, \"billid\": 900, \"changetype\": 1050, \"adminorg\": { \"id\": 2 }, \"aftermergeorgid\": 2 }";
        String splitFrom = "{ \"id\": 907, \"billid\": 900, \"changetype\": 1060, \"adminorg\": { \"id\": 2 }, \"beforesplitorgid\": 2 }";
        String splitTo = "{ \"id\": 908, \"billid\": 900, \"changetype\": 1060, \"adminorg\": { \"id\": 3 }, \"beforesplitorgid\": 2, \"aftersplitorgid\": 3 }";
        // rows, enable of org 2 and org 3 afterwards
        String[][] cases = { { disable, "1", "0" }, { mergeFrom + ", " + mergeTo, "1", "0" }, { splitFrom + ", " + splitTo, "0", "1" } };
        for (String[] c : cases) {
            // Disabling section 3, or merging it into 2, leaves org 2 enabled and disables org 3.
            // Splitting org 2 into org 3 disables 2 and keeps 3 enabled.
            JSONObject result = run("AdminOrgBatchChgBillEffectiveOp", "audit", rows(c[0]), "{ \"id\": 900 }");
            assertTrue(result.getBooleanValue("success"), result.toJSONString());
            assertEquals(List.of(c[1], c[2]), List.of(storedById(result, "haos_adminorgdetail", 2).getString("enable"),
                    storedById(result, "haos_adminorgdetail", 3).getString("enable")), c[0]);
        }
    }

    @Test
    void batchBillValidatorFindsCooperationCyclesAndDisabledCooperationOrgs() {
        // An info row for org 2 that adds a cooperation of type 61 with org 3.
        String row = "{ \"id\": 902, \"billid\": 900, \"changetype\": { \"id\": 1020 }, \"adminorg\": { \"id\": 2 }, "
                + "\"cooprelentryentity\": [ { \"coopreltyp\": { \"id\": 61 }, \"cooporgteam\": { \"id\": 3 } } ] }";
        String data = "{ \"id\": 900, \"entryentity_info\": [ { \"id\": 902, \"info_name\": \"财务中心\" } ] }";
        // An effective relation of the same type from org 3 back to org 2, which closes a cycle
        // with the row.
        String effective = ", \"haos_orgteamcooprel\": [ { \"org\": { \"id\": 3 }, \"coopreltype\": { \"id\": 61 }, "
                + "\"cooporgteam\": { \"id\": 2 }, \"enable\": \"1\" } ]";
        assertEquals(List.of("[变更信息]页签下[财务中心]:“财务协作”协作关系和已生效的协作关系构成协作循环，请修改。"),
                messages(run("OrgBatchBillAuditSaveOp", "save", rows(row) + effective, data)));
        // The copy becomes bill 800's row 802, cooperating from org 3 to org 2, so the cycle is
        // now formed with the in-progress bill OB-000.
        String inProgress = row.replace("902", "802").replace("900", "800").replace("\"id\": 2 }, \"coop", "\"id\": 3 }, \"coop")
                .replace("\"cooporgteam\": { \"id\": 3 }", "\"cooporgteam\": { \"id\": 2 }");
        assertEquals(List.of("[变更信息]页签下[财务中心]:[财务协作]协作关系和在途单据[OB-000]的协作关系构成协作循环，请修改"),
                messages(run("OrgBatchBillAuditSaveOp", "save", rows(row, inProgress), data)));
        // Adds to the bill data a disable entry for org 3, so the row's cooperation target is
        // disabled within the same bill.
        String disabling = data.replace(" ] }", " ], \"entryentity_disable\": [ { \"disable_adminorg\": { \"id\": 3 } } ] }");
        assertEquals(List.of("[变更信息]页签下[财务中心]: “财务协作”对应的协作组织“会计科”在本单中已被停用组织，请修改。"),
                messages(run("OrgBatchBillAuditSaveOp", "save", rows(row), disabling)));
        // The bill's entries must still cover its rows.
        assertEquals(List.of("操作异常,本单分录数据可能已在其他页面进行了修改。"),
                messages(run("OrgBatchBillAuditSaveOp", "save", rows(row), "{ \"id\": 900, \"entryentity_add\": [ { \"id\": 1 } ] }")));
    }
}
