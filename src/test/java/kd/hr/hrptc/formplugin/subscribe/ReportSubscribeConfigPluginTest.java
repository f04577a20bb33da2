/*
 * Tests the subscription dialog hrptmc_subscribeconfig and what it stores. It covers
 * required-field tips and the cron text built from the cycle, day, week, quarter and hour choices.
 * Each saved hrptmc_subscriberecord gets a scheduler job and plan, and the saved rule loads back
 * on reopening. Multi-select values are set as comma-wrapped strings such as ",8,", and the form
 * shows them without the outer commas.
 */
package kd.hr.hrptc.formplugin.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hrptc.HostScript;

class ReportSubscribeConfigPluginTest {

    /**
     * Opens the dialog for report 401, passing its group id 1004.
     */
    private static final String OPEN = "open hrptmc_subscribeconfig {\"reportId\": 401, \"reportName\": \"Headcount by gender\","
            + " \"reportNumber\": \"rpt_emp_gender\", \"reportGroupId\": \"1004\"}\n";

    /** Carol saves a subscription; it is stored with its job and plan and loads back when the form reopens. */
    @Test
    void configureSubscription() {
        // Presses ok three times: with nothing set, with only the cycle, then with the hour as
        // well.
        String out = HostScript.run("user 4\n" + OPEN + "op ok\nset cycle \"day\"\nop ok\nset timehour \",8,\"\nop ok\nclose\n" + OPEN);
        // Each missing field gives its own tip, cycle first and then hour.
        assertTrue(out.contains("tip: 请填写“调度周期”。"), out);
        assertTrue(out.contains("tip: 请填写“调度时间（按小时）”。"), out);
        List<DynamicObject> subs = DataStore.query("hrptmc_subscriberecord");
        DynamicObject sub = subs.get(subs.size() - 1);
        // Two records: the seeded one and the one just saved.
        assertEquals(2, subs.size());
        // A day cycle at hour 8 gives the cron: second 0, minute 0, hour 8, every day of the
        // month, with ? in the day-of-week field.
        assertEquals("0 0 8 * * ?", sub.getString("cron"));
        // The group id passed as text on open is stored as a long.
        assertEquals(1004L, sub.getLong("reportgroup"));
        String job = sub.getString("schejob");
        assertNotNull(DataStore.load("sch_job", job));
        // Exactly one schedule plan refers to the saved job.
        assertEquals(1, DataStore.query("sch_schedule").stream().filter(p -> job.equals(p.getString("job"))).count());
        String reopened = out.substring(out.lastIndexOf("> open"));
        assertTrue(reopened.contains("value cycle day") && reopened.contains("value timehour 8"), reopened);
    }

    /** Each cycle's cron expression(s), and what the form shows when it opens them again. */
    @Test
    void cronPerCycleAndReadBack() {
        // Each case holds the script, the expected dump text and the expected read-back. Month
        // days containing L split off into cronlast "0 0 8 L * ?" and come back listed last. A
        // quarter's first day is day 1 of months 1,4,7,10 and its last is L of months 3,6,9,12.
        // When both are chosen, last takes cron and first takes cronlast. Year date 03-05 becomes
        // day 5 of month 3.
        String[][] cases = {
            {"set cycle \"week\"\nset timeweek \",2,6,\"\nset timehour \",9,\"", "cron=0 0 9 ? * 2,6,", "value timeweek 2,6"},
            {"set cycle \"month\"\nset timeday \",1,15,\"\nset timehour \",8,\"", "cron=0 0 8 1,15 * ?, cronlast=,", "value timeday 1,15"},
            {"set cycle \"month\"\nset timeday \",5,L,10,\"\nset timehour \",8,\"", "cron=0 0 8 5,10 * ?, cronlast=0 0 8 L * ?",
                "value timeday 5,10,L"},
            {"set cycle \"quarter\"\nset timequarter \",first,\"\nset timehour \",7,\"", "cron=0 0 7 1 1,4,7,10 ?, cronlast=,",
                "value timequarter first\n"},
            {"set cycle \"quarter\"\nset timequarter \",last,\"\nset timehour \",7,\"", "cron=0 0 7 L 3,6,9,12 ?, cronlast=,",
                "value timequarter last\nvalue timehour"},
            {"set cycle \"quarter\"\nset timequarter \",first,last,\"\nset timehour \",7,\"",
                "cron=0 0 7 L 3,6,9,12 ?, cronlast=0 0 7 1 1,4,7,10 ?", "value timequarter first,last"},
            {"set cycle \"year\"\nset timehour \",7,\"\nevent subscriptiondate selectDay 03-05", "cron=0 0 7 5 3 ?,",
                "\"value\":\"03-05\""},
        };
        for (String[] c : cases) {
            // A null cronlast prints as "=null,"; the replace makes it read "=," like an empty
            // one, so both match "cronlast=,".
            String out = HostScript.run("user 4\n" + OPEN + c[0] + "\nop ok\nclose\ndump hrptmc_subscriberecord\n" + OPEN).replace("=null,", "=,");
            String reopened = out.substring(out.lastIndexOf("> open"));
            assertTrue(out.contains(c[1]), out);
            assertTrue(reopened.contains(c[2]), reopened);
        }
    }

    /** Subscriptions of a report on one schedule share a job; a job left by its last subscription goes, with its plans. */
    @Test
    void jobReuseAndOldJobRemoved() {
        // Opens report 400 with no group id.
        String open400 = "open hrptmc_subscribeconfig {\"reportId\": 400, \"reportName\": \"Employee list\", \"reportNumber\": \"rpt_emp_list\"}\n";
        String week = "set cycle \"week\"\nset timeweek \",3,\"\nset timehour \",9,\"\nop ok\nclose\n";
        // User 3 saves a daily rule and then a weekly one, and user 2 saves the same weekly rule.
        String out = HostScript.run("user 3\n" + open400 + "set cycle \"day\"\nset timehour \",8,\"\nop ok\nclose\ndump hrptmc_subscriberecord\n"
                + open400 + week + "dump sch_job\nuser 2\n" + open400 + week);
        // User 3's daily rule at hour 8 joins the existing job J950 instead of getting a new one.
        assertTrue(out.matches("(?s).*user=3, [^}]*cycle=day, [^}]*schejob=J950.*"), out);
        // After user 3 moves to the weekly rule, J950 still exists because another subscription
        // still uses it.
        assertTrue(out.substring(out.indexOf("> dump sch_job"), out.indexOf("> user 2")).contains("id=J950"), out);
        List<DynamicObject> subs = DataStore.query("hrptmc_subscriberecord");
        String job = subs.get(0).getString("schejob");
        // Both records end on one shared new job for the weekly rule.
        assertNotEquals("J950", job, out);
        assertEquals(job, subs.get(1).getString("schejob"));
        // J950 is removed once its last subscription has moved, leaving a single job whose plans
        // are the only ones left.
        assertEquals(List.of(job), DataStore.query("sch_job").stream().map(j -> j.getString("id")).toList());
        assertTrue(DataStore.query("sch_schedule").stream().allMatch(p -> job.equals(p.getString("job"))));
    }
}
