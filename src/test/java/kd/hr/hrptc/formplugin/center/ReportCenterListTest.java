/*
 * Checks the report-center list through HostScript transcripts. The tests cover which reports each
 * user sees, depending on their grant rows and those rows' date windows, how the card view shows
 * descriptions and type icons, how a report is opened from a link or a card click, and when
 * deleting a group tree node succeeds or is refused.
 */
package kd.hr.hrptc.formplugin.center;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;

class ReportCenterListTest {
    @Test
    void browseReports() {
        // With the example data, user 1 sees two reports, user 2 sees one and user 3 sees none.
        String out = HostScript.run("user 1\nopen hrptc_reportcenter\nnode 1003\nuser 2\nopen hrptc_reportcenter\n"
                + "user 3\nopen hrptc_reportcenter");
        assertTrue(out.contains("list\nrows 2\nrow 0 id=700 "), out);
        assertTrue(out.contains("> node 1003\nrows 1\nrow 0 id=700 "), out);
        assertTrue(out.contains("> user 2\n> open hrptc_reportcenter\nform hrptc_reportcenter list\nrows 1\nrow 0 id=700 "), out);
        assertTrue(out.endsWith("form hrptc_reportcenter list\nrows 0\n"), out);
    }

    @Test
    void grantsCountFromEitherEntryWhileTodayIsInTheirWindow() {
        // Dates are built relative to today so the window checks hold whatever day the test runs.
        LocalDate today = LocalDate.now();
        // User 3 gets report 400 through a select row starting today and report 401 through a data
        // row ending today, so both ends of a window count. User 4's rows ended yesterday, start
        // tomorrow, or have no end date, and none of them grants anything.
        String data = HostScript.with("hrptc_userperm", """
                {"id": 930, "user": 3, "selectreportentry": [{"id": 931, "selectreport": 400, "selectstartdate": "%1$s",
                  "selectenddate": "2099-12-31"}], "rptpermdataentry": [{"id": 932, "report": 401, "startdate": "2020-01-01",
                  "enddate": "%1$s"}]},
                {"id": 940, "user": 4, "selectreportentry": [{"id": 941, "selectreport": 400, "selectstartdate": "2020-01-01",
                  "selectenddate": "%2$s"}, {"id": 943, "selectreport": 400, "selectstartdate": "2020-01-01"}],
                  "rptpermdataentry": [{"id": 942, "report": 401, "startdate": "%3$s", "enddate": "2099-12-31"}]}"""
                .formatted(today, today.minusDays(1), today.plusDays(1)));
        // Node 1004 narrows user 3's list to report 701.
        String out = HostScript.run(data, "user 3\nopen hrptc_reportcenter\nnode 1004\nuser 4\nopen hrptc_reportcenter");
        assertTrue(out.contains("list\nrows 2\nrow 0 id=700 "), out);
        assertTrue(out.contains("> node 1004\nrows 1\nrow 0 id=701 "), out);
        assertTrue(out.endsWith("list\nrows 0\n"), out);
    }

    @Test
    void cardView() {
        // The card view shortens long descriptions only on screen; the dumped hrptmc_reportmanage
        // keeps the full text.
        String out = HostScript.run("user 1\nopen hrptc_reportcenter\ndump hrptmc_reportmanage");
        assertTrue(out.matches("(?s).*description=Employees by department reportpicture=\\S*/hr_fxb_45_32\\.png.*"), out);
        // The shortened text keeps 27 characters, "Headcount of employees spli", then adds three
        // dots.
        assertTrue(out.matches("(?s).*description=Headcount of employees spli\\.\\.\\. reportpicture=\\S*/hr_zxt_45_32\\.png.*"), out);
        assertTrue(out.contains("description=Headcount of employees split by gender and business unit,"), out);
    }

    @Test
    void iconPerType() {
        // Three reports in group 1002, each with a config type of 2, 4 or 9; the assertions check
        // that three different pictures appear.
        String data = HostScript.with("hrptc_reportcenter", """
                {"id": 720, "reportgroup": 1002, "reportmanage": 420}, {"id": 721, "reportgroup": 1002, "reportmanage": 421},
                {"id": 722, "reportgroup": 1002, "reportmanage": 422}""");
        data = data.replace("\"hrptmc_reportmanage\": [", """
                "hrptmc_reportmanage": [{"id": 420, "number": "r420"}, {"id": 421, "number": "r421"}, {"id": 422, "number": "r422"},""");
        data = data.replace("\"hrptmc_workrpt\": [", """
                "hrptmc_workrpt": [{"id": 620, "rptmanage": 420, "index": 0}, {"id": 621, "rptmanage": 421, "index": 0},
                {"id": 622, "rptmanage": 422, "index": 0},""");
        data = data.replace("\"hrptmc_rptconfig\": [", """
                "hrptmc_rptconfig": [{"id": 630, "workrpt": 620, "type": "2"}, {"id": 631, "workrpt": 621, "type": "4"},
                {"id": 632, "workrpt": 622, "type": "9"},""");
        String out = HostScript.run(data, "user 1\nopen hrptc_reportcenter\nnode 1002");
        assertTrue(out.matches("(?s).*reportpicture=\\S*/hr_zzt_45_32\\.png.*"), out);
        assertTrue(out.matches("(?s).*reportpicture=\\S*/hr_bt_45_32\\.png.*"), out);
        assertTrue(out.matches("(?s).*reportpicture=\\S*/hr_lb_45_32\\.png.*"), out);
    }

    @Test
    void openReport() {
        // Following the name link opens the report form, passing the report id, name and number
        // and the group id as a string.
        String out = HostScript.run("user 2\nopen hrptc_reportcenter\nnode 1001\nlink reportmanage.number 0\nfollow");
        assertTrue(out.contains("show rpt_emp_list {\"openFrom\":\"reportCenter\",\"CUSTOM_PARAM_PUBLISH_TYPE\":\"reportCenter\","
                + "\"reportId\":400,\"reportName\":\"Employee list\",\"reportNumber\":\"rpt_emp_list\",\"reportGroupId\":\"1001\"}"), out);
        assertTrue(out.contains("form rpt_emp_list\ncontrol reportlistap "), out);
    }

    @Test
    void cardViewClickOpensOnceTheCounterIsUsedUp() {
        // In card view, the first click on row 0 opens nothing and the click on row 1 opens
        // rpt_emp_gender.
        String out = HostScript.run("user 1\nopen hrptc_reportcenter\nview cardview\nrowclick 0\nrowclick 1\n"
                + "view listview\nrowclick 0\nview cardview\nrowclick 0\nrowclick 0\nrowclick 0");
        assertTrue(out.contains("> view cardview\n> rowclick 0\n> rowclick 1\nshow rpt_emp_gender "), out);
        // Rows were selected when card view came back, so two clicks pass before one opens.
        assertTrue(out.contains("> view listview\n> rowclick 0\n> view cardview\n> rowclick 0\n> rowclick 0\n> rowclick 0\n"
                + "show rpt_emp_list "), out);
    }

    /**
     * A subtree under the root: 1005 holds 1006, which holds leaf 1007, and 1005 also holds leaf
     * 1008.
     */
    private static final String TRAINING = """
            {"id": 1005, "number": "01.03", "name": "Training", "parent": 1000, "isendgroup": false, "longnumber": "01.03"},
            {"id": 1006, "number": "01.03.01", "name": "Courses", "parent": 1005, "isendgroup": false, "longnumber": "01.03.01"},
            {"id": 1007, "number": "01.03.01.01", "name": "Online", "parent": 1006, "isendgroup": true, "longnumber": "01.03.01.01"},
            {"id": 1008, "number": "01.03.02", "name": "Exams", "parent": 1005, "isendgroup": true, "longnumber": "01.03.02"}""";

    @Test
    void deleteGroup() {
        // Deleting 1005 removes the whole subtree from the table while group 1004 remains.
        String out = HostScript.run(HostScript.with("hrptc_reportgroup", TRAINING),
                "user 1\nopen hrptc_reportcenter\nnode 1005\ntreebtn btndel\ndump hrptc_reportgroup");
        assertTrue(out.contains("success: 删除成功。\nrows 2\n"), out);
        assertTrue(out.contains("row {id=1004,"), out);
        assertFalse(out.matches("(?s).*row \\{id=100[5-8],.*"), out);
    }

    @Test
    void deleteRefusedForRootBlankNodeAndSubtreeWithReports() {
        // Report 705 is placed in leaf 1007, deep inside the 1005 subtree.
        String data = HostScript.with("hrptc_reportgroup", TRAINING).replace("\"hrptc_reportcenter\": [",
                "\"hrptc_reportcenter\": [{\"id\": 705, \"reportgroup\": 1007, \"reportmanage\": 401},");
        // The delete with no node chosen hits the root tip. Nodes 1001 and 1005 both hold reports,
        // so the report tip appears twice, and splitting on it gives three parts.
        String out = HostScript.run(data, "user 1\nopen hrptc_reportcenter\ntreebtn btndel\nnode 1001\ntreebtn btndel\n"
                + "node 1005\ntreebtn btndel\ndump hrptc_reportgroup");
        assertTrue(out.contains("> treebtn btndel\ntip: 不允许删除根节点。"), out);
        assertTrue(out.split("tip: 分组内存在已发布报表，请调整后重试").length == 3, out);
        assertTrue(out.contains("row {id=1007,") && !out.contains("success:"), out);
        // "node" with no id selects a blank node, which is refused with its own tip.
        out = HostScript.run("user 1\nopen hrptc_reportcenter\nnode\ntreebtn btndel");
        assertTrue(out.endsWith("tip: 请选择有效的分组节点。\n"), out);
    }
}
