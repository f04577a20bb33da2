/*
 * Runs the subscription record list first as user 3, who has no subscriptions, then as user 2.
 * User 2 filters by group node, opens the report, edits the rule and cancels the subscription, and
 * the list is checked after each step.
 */
package kd.hr.hrptc.formplugin.subscribe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.hr.hrptc.HostScript;

class ReportSubscribeRecordListPluginTest {

    /** My subscriptions by group: open the report, edit the rule (the list refreshes on close), cancel it. */
    @Test
    void manageMySubscriptions() {
        String out = HostScript.run("user 3\nopen hrptmc_subscriberecord\nuser 2\nopen hrptmc_subscriberecord\nnode 1002\nnode 1001\n"
                + "link report_number 0\nselect list 0\nop subscriberule\nfollow\nset cycle \"week\"\nset timeweek \",3,\"\nop ok\nclose\n"
                + "select list 0\nop cancelsubscribe\n");
        // The list hides new, edit and delete, and user 3 sees no rows.
        assertTrue(out.contains("> open hrptmc_subscriberecord\nform hrptmc_subscriberecord list\nvisible false [btnnew, btnedit, btndel]\n"
                + "rows 0\n"), out);
        // Clicking a group node filters the list: node 1002 holds none of user 2's subscriptions
        // and node 1001 holds one.
        assertTrue(out.contains("> node 1002\nrows 0\n> node 1001\nrows 1\n"), out);
        // The report-number link opens the preview as if from the report center, passing group
        // 1003.
        assertTrue(out.contains("show rpt_emp_list {\"openFrom\":\"reportCenter\",\"reportId\":400,\"reportName\":\"Employee list\","
                + "\"reportNumber\":\"rpt_emp_list\",\"reportGroupId\":\"1003\""), out);
        // Closing the rule dialog reloads the list, which then shows the week cycle.
        assertTrue(out.contains("close hrptmc_subscribeconfig\nrows 1\nrow 0 id=950 report_number=rpt_emp_list report.name=Employee list "
                + "cycle=week "), out);
        // Cancelling deletes the record and, as nothing else uses its job, the scheduler job too.
        assertTrue(out.endsWith("> op cancelsubscribe\nrows 0\n"), out);
        assertTrue(DataStore.query("hrptmc_subscriberecord").isEmpty() && DataStore.query("sch_job").isEmpty());
    }
}
