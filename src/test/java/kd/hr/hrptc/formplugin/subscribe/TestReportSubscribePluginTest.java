/*
 * Tests hrptc_testsubscribe, a form that runs subscriptions on demand and opens the subscription,
 * share and list forms. exec runs the current user's subscription of the chosen report, and
 * execbatch runs a chosen subscription's job. Results are checked in hrptmc_mysubscribe by keeping
 * only rows with ids above the seeded ones.
 */
package kd.hr.hrptc.formplugin.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hrptc.HostScript;

class TestReportSubscribePluginTest {

    /** The subscriptions' results written since the data was seeded. */
    private static List<DynamicObject> newResults() {
        // Seeded results end at id 972, so any larger id was written during the run.
        return DataStore.query("hrptmc_mysubscribe").stream().filter(r -> r.getLong("id") > 972L).toList();
    }

    /** exec runs my subscription of the report at once; a missing report or subscription gives a tip. */
    @Test
    void runSubscription() {
        // User 3 tries exec with no report, execbatch with no subscription, then exec on report
        // 400, which he has no subscription for. Switching to user 2 keeps the form open, so the
        // next exec runs for him.
        String out = HostScript.run("user 3\nopen hrptc_testsubscribe\nop exec\nop execbatch\nset report 400\nop exec\n"
                + "user 2\nop exec\n");
        assertTrue(out.contains("tip: 请选择报表") && out.contains("tip: 请选择订阅") && out.contains("tip: 请先配置订阅。"), out);
        List<DynamicObject> results = newResults();
        assertEquals(1, results.size());
        DynamicObject result = results.get(0);
        // One result for subscription 950 and user 2, with run status "1" and 6 rows.
        assertEquals(List.of(950L, 2L, "1", 6L), List.of(result.getLong("subscriberecord"), result.getLong("user"),
                result.getString("runstatus"), result.getLong("count")));
        assertFalse(result.getString("esindex").isEmpty());
    }

    /** A job's run writes results for every subscription of its report and schedule, a user's run for his alone. */
    @Test
    void taskWritesOnlyTheRightSubscriptions() {
        // Adds four subscriptions on job J950: 951 of report 400 at hour 8, 952 of report 400 at
        // hour 9, and 953 and 954 of report 401.
        String data = HostScript.exampleData().replace("\"hrptmc_subscriberecord\": [", "\"hrptmc_subscriberecord\": ["
                + "{\"id\": 951, \"report\": 400, \"user\": 3, \"cycle\": \"day\", \"cron\": \"0 0 8 * * ?\", \"schejob\": \"J950\"},"
                + "{\"id\": 952, \"report\": 400, \"user\": 4, \"cycle\": \"day\", \"cron\": \"0 0 9 * * ?\", \"schejob\": \"J950\"},"
                + "{\"id\": 953, \"report\": 401, \"user\": 4, \"cycle\": \"day\", \"cron\": \"0 0 8 * * ?\", \"schejob\": \"J950\"},"
                + "{\"id\": 954, \"report\": 401, \"user\": 3, \"cycle\": \"day\", \"cron\": \"0 0 8 * * ?\", \"schejob\": \"J950\"},");
        HostScript.run(data, "user 4\nopen hrptc_testsubscribe\nset subscribe 950\nop execbatch\nset report 401\nop exec\n");
        // The batch run of 950 writes 950 and 951 only, leaving out 952 on another cron and the
        // two of report 401. User 4's exec on report 401 adds 953 alone.
        assertEquals(List.of(950L, 951L, 953L), newResults().stream().map(r -> r.getLong("subscriberecord")).sorted().toList());
    }

    /** The test form opens the subscription and share dialogs and the lists; with no report, a tip instead. */
    @Test
    void openDialogsAndLists() {
        String out = HostScript.run("user 2\nopen hrptc_testsubscribe\nop subscribe\nop share\nset report 401\nop subscribe\n"
                + "op share\nop openmysubscribe\nop subscriberecord\nop sharerecord\nop myshare\nop execlog\nop shareexeclog\n");
        // The -1 limit keeps trailing empty parts, so the count is exact: one tip each from
        // subscribe and share before a report is set.
        assertEquals(2, out.split("tip: 请选择报表", -1).length - 1, out);
        // The subscription dialog gets the report's id, number and name, with no group id.
        assertTrue(out.contains("show hrptmc_subscribeconfig {\"reportId\":401,\"reportNumber\":\"rpt_emp_gender\","
                + "\"reportName\":\"Headcount by gender\"}"), out);
        // The share dialog gets the id and source ReportCenter.
        assertTrue(out.contains("show hrptmc_rptshareconfig {\"reportId\":401,\"sharesource\":\"ReportCenter\"}"), out);
        // Each list operation opens bos_list on its form with empty parameters.
        for (String list : new String[]{"hrptmc_mysubscribe", "hrptmc_subscriberecord", "hrptmc_sharerecord", "hrptmc_sharerecord_layout",
            "hrptmc_mysubscribe_layout", "hrptmc_sharerecord_log"}) {
            assertTrue(out.contains("show bos_list list " + list + " {}"), out);
        }
    }
}
