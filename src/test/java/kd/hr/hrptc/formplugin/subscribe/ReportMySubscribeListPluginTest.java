/*
 * Checks the result list hrptmc_mysubscribe: which result rows a user sees, what name and data
 * source each row shows, and what clicking a name does. Results come from seeded data plus those
 * written by running a subscription through hrptc_testsubscribe.
 */
package kd.hr.hrptc.formplugin.subscribe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;

class ReportMySubscribeListPluginTest {

    /** A run's result is listed and opens from its name; a result whose data was cleaned says so. */
    @Test
    void openMyResult() {
        // exec writes a fresh result for user 2's subscription of report 400 before the list
        // opens.
        String out = HostScript.run("user 2\nopen hrptc_testsubscribe\nset report 400\nop exec\n"
                + "open hrptmc_mysubscribe\nlink name 0\nlink name 1\n");
        assertTrue(out.contains("rows 2\nrow 0 id=970 "), out);
        // Row 0, seeded result 970, gives the tip instead of the preview, while row 1 opens the
        // preview with the result's id.
        assertTrue(out.contains("> link name 0\ntip: 数据已被清理。"), out);
        assertTrue(out.contains("> link name 1\nshow rpt_emp_list {\"mySubScribeId\":"), out);
        // The preview is opened from mySubscribe and points at the result's index, named with the
        // rpt_idx_ prefix.
        assertTrue(out.contains("\"openFrom\":\"mySubscribe\",\"reportEsIndexId\":\"rpt_idx_"), out);
    }

    /** Only my results with status 1 or 3, each named by the report's name when it was made. */
    @Test
    void onlyMyDoneResultsWithHistoricName() {
        // Adds result 973 with status 3 and result 974 with status 4 for user 2, plus result 975
        // with status 1 for user 3.
        String data = HostScript.exampleData().replace("\"hrptmc_mysubscribe\": [", "\"hrptmc_mysubscribe\": ["
                + "{\"id\": 973, \"subscriberecord\": 950, \"report\": 400, \"user\": 2, \"name\": \"p\", \"createtime\": \"2026-12-05\", \"runstatus\": \"3\"},"
                + "{\"id\": 974, \"subscriberecord\": 950, \"report\": 400, \"user\": 2, \"name\": \"s\", \"createtime\": \"2026-12-06\", \"runstatus\": \"4\"},"
                + "{\"id\": 975, \"report\": 400, \"user\": 3, \"name\": \"b\", \"createtime\": \"2026-12-06\", \"runstatus\": \"1\"},");
        String out = HostScript.run(data, "user 2\nopen hrptmc_mysubscribe\nuser 3\nopen hrptmc_mysubscribe\n");
        String mine = out.substring(0, out.indexOf("> user 3"));
        // Result 974 with status 4 is left out. Seeded 970 shows the data source Staff list while
        // 973 shows Employee list, so each row keeps the report name stored with it.
        assertTrue(mine.contains("rows 2\n") && mine.contains("id=973 name=p createtime=2026-12-05 runstatus=3 count=0 datasource=Employee list\n")
                && mine.contains("id=970 name=Employee list 2026-11-02 createtime=2026-11-02 runstatus=1 count=6 datasource=Staff list\n"), out);
        // User 3 sees only his own result 975.
        assertTrue(out.contains("rows 1\nrow 0 id=975 "), out);
    }
}
