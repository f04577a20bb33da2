/*
 * Drives the user-permission edit form through HostScript, sending data-range events and then
 * dumping the saved record. The tests check how one merged group's values become data rows for
 * each report's own query fields, how the merge and field switches show up, that a save is refused
 * while a report lacks dates, how rows without a report or a field are handled, and in what order
 * groups and reports come out.
 */
package kd.hr.hrptc.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;

class ReportUserPermEditTest {

    @Test
    void buildsSavesAndGrantsUserPermissions() {
        // For user 3, picks reports 400 and 401, sends one group of data, turns off field 313 of
        // report 400, switches 401 to independent and back to merged, sets both reports' dates,
        // and saves.
        String out = HostScript.run("""
                user 1
                open hrptc_userperm {"pkId": 0}
                set user 3
                event datarange selectReports [400,401]
                event datarange updateDataRangeData {"mergeRepPermData":[{"groupKey":"group_1","userRepPermFieldData":[{"dimNumber":"haos_adminorghr","hasSubGroup":true,"subGroupFields":[{"dimSubGroupId":"20","data":"102"}]},{"dimNumber":"hrpi_employee$gender","data":"female"},{"dimNumber":"bos_org#01#null","data":"10"},{"dimNumber":"hrpi_employee","noLimit":true},{"dimNumber":"haos_structproject","data":"20,21"}]}]}
                event datarange switchField {"reportId":400,"fieldId":313,"open":false,"mustInput":false}
                event datarange switchMerge {"independentReportId":"401"}
                event datarange switchMerge {"mergeReportId":"401"}
                set selectstartdate "2026-01-01" 0
                set selectenddate "2027-12-31" 0
                set selectstartdate "2026-01-01" 1
                set selectenddate "2027-12-31" 1
                op save
                dump hrptc_userperm
                user 3
                open hrptc_reportcenter
                """);
        // After the independent switch, the data-range JSON shows report 401 with merge false.
        assertTrue(out.contains("\"merge\":false,\"name\":\"Headcount by gender\""), out);
        // The admin org sub field with structure 20 becomes query field 310 of report 400,
        // required and carrying data 102.
        assertTrue(out.contains("report=400, permgroup=group_1, queryfield=310, ismerge=true, mustinput=true, nolimit=false, "
                + "includesub=false, data=102, adminorgstruct=20, startdate=2026-01-01, enddate=2027-12-31"), out);
        // The same group's gender and structure project values land on report 401's own fields 311
        // and 315.
        assertTrue(out.contains("report=401, permgroup=group_1, queryfield=311, ismerge=true, mustinput=false, nolimit=false, "
                + "includesub=false, data=female"), out);
        assertTrue(out.contains("report=401, permgroup=group_1, queryfield=315, ismerge=true, mustinput=false, nolimit=false, "
                + "includesub=false, data=20,21"), out);
        // The switched-off field is saved as a disabled field of report 400.
        assertTrue(out.contains("disablefieldreport=400, disablefield=313}]}"), out);
        // User 3 then sees both reports in the report center.
        assertTrue(out.contains("form hrptc_reportcenter list\nrows 2"), out);
    }

    /** A newly picked report takes each merged group's own values; a save is refused while a picked report lacks its dates. */
    @Test
    void newReportTakesEachMergedGroupsValuesAndSaveNeedsDates() {
        // Group template with admin org structures 20 and 21, a gender value and three dimensions
        // left empty.
        String group = "{\"groupKey\":\"%s\",\"userRepPermFieldData\":[{\"dimNumber\":\"haos_adminorghr\",\"hasSubGroup\":true,"
                + "\"subGroupFields\":[{\"dimSubGroupId\":\"20\",\"data\":\"%s\",\"includeSub\":true},{\"dimSubGroupId\":\"21\"}]},"
                + "{\"dimNumber\":\"hrpi_employee$gender\",\"data\":\"%s\"},{\"dimNumber\":\"bos_org#01#null\"},"
                + "{\"dimNumber\":\"hrpi_employee\"},{\"dimNumber\":\"haos_structproject\"}]}";
        String out = HostScript.run("user 1\nopen hrptc_userperm {\"pkId\": 0}\nset user 3\nevent datarange selectReports [400]\n"
                + "event datarange updateDataRangeData {\"mergeRepPermData\":[" + group.formatted("group_1", "101,102", "female") + ","
                + group.formatted("group_2", "", "male") + "]}\nevent datarange selectReports [400,401]\nset selectstartdate \"2026-01-01\" 0\n"
                + "set selectenddate \"2027-12-31\" 0\nop save\nset selectstartdate \"2026-01-01\" 1\nset selectenddate \"2027-12-31\" 1\n"
                + "op save\ndump hrptc_userperm");
        // The first save is refused because report 401 in row 1 still has no dates, and the tip
        // names the report.
        assertTrue(out.contains("> op save\ntip: 请填写报表“Headcount by gender”的权限有效期。\ncancelled save\n"), out);
        assertTrue(out.contains("report=401, permgroup=group_1, queryfield=311, ismerge=true, mustinput=false, nolimit=false, "
                + "includesub=false, data=female"), out);
        // The newly picked report 401 copies group_1's values, including data 101,102 with
        // includesub on structure 20.
        assertTrue(out.contains("report=401, permgroup=group_1, queryfield=310, ismerge=true, mustinput=false, nolimit=false, "
                + "includesub=true, data=101,102, adminorgstruct=20"), out);
        assertTrue(out.contains("report=401, permgroup=group_2, queryfield=311, ismerge=true, mustinput=false, nolimit=false, "
                + "includesub=false, data=male"), out);
    }

    /** A saved no-limit row of one admin-org structure shows that structure as no-limit. */
    @Test
    void noLimitOfAStructureIsShown() {
        // A saved row of field 310 marked no-limit for structure 21.
        String data = HostScript.with("hrptc_userperm", """
                {"id": 930, "user": 3, "selectreportentry": [{"id": 931, "selectreport": 400}], "rptpermdataentry": [
                  {"id": 932, "report": 400, "permgroup": "group_1", "queryfield": 310, "nolimit": true, "adminorgstruct": 21}]}""");
        String out = HostScript.run(data, "user 1\nopen hrptc_userperm {\"pkId\": 930}");
        assertTrue(out.matches("(?s).*\"dimSubGroupId\":\"21\",[^}]*\"noLimit\":true,.*"), out);
    }

    /** Rows lacking a report or a query field, and a picked report with no rows, pass opening, updating and saving. */
    @Test
    void rowsWithoutReportOrFieldAndReportWithoutRowsAreSkipped() {
        // Row 933 has no query field, row 934 has no report, and report 401 is picked without any
        // rows.
        String data = HostScript.with("hrptc_userperm", """
                {"id": 930, "user": 3, "selectreportentry": [%s, %s], "rptpermdataentry": [
                  {"id": 932, "report": 400, "permgroup": "group_1", "queryfield": 310, "ismerge": true, "data": "101", "adminorgstruct": 20},
                  {"id": 933, "report": 400, "permgroup": "group_1", "ismerge": true, "data": "x"},
                  {"id": 934, "permgroup": "group_1", "queryfield": 311, "ismerge": true, "data": "male"}]}""".formatted(
                SELECTED.formatted(931, 400), SELECTED.formatted(935, 401)));
        String out = HostScript.run(data, "user 1\nopen hrptc_userperm {\"pkId\": 930}\nevent datarange updateDataRangeData "
                + "{\"mergeRepPermData\":[" + GROUP.formatted("group_1", "102", "female") + "]}\nop save\ndump hrptc_userperm");
        // After the save, row 932 holds 102 with the picked dates, row 933 is gone, row 934 is
        // unchanged, and no rows are added for report 401.
        assertTrue(out.contains("rptpermdataentry=[{id=932, report=400, permgroup=group_1, queryfield=310, ismerge=true, mustinput=true, "
                + "nolimit=false, includesub=false, data=102, adminorgstruct=20, startdate=2026-01-01, enddate=2027-12-31, permuser=null, "
                + "modifyuser=null}, {id=934, report=null, permgroup=group_1, queryfield=311, ismerge=true, mustinput=false, nolimit=false, "
                + "includesub=false, data=male, adminorgstruct=null, startdate=null, enddate=null, permuser=null, modifyuser=null}]"), out);
    }

    /** Required rows keep their groups' order, and merged reports keep their order when the picked reports are sorted. */
    @Test
    void groupsAndMergedReportsKeepTheirOrder() {
        // Report 400 has rows in group_1 and group_2, while report 401 has rows only in group_1.
        String data = HostScript.with("hrptc_userperm", """
                {"id": 930, "user": 3, "selectreportentry": [%s, %s], "rptpermdataentry": [
                  {"id": 932, "report": 400, "permgroup": "group_1", "queryfield": 310, "ismerge": true, "mustinput": true,
                  "data": "101", "adminorgstruct": 20},
                  {"id": 933, "report": 400, "permgroup": "group_2", "queryfield": 310, "ismerge": true, "mustinput": true,
                  "data": "102", "adminorgstruct": 20},
                  {"id": 934, "report": 401, "permgroup": "group_1", "queryfield": 311, "ismerge": true, "data": "male"}]}""".formatted(
                SELECTED.formatted(931, 400), SELECTED.formatted(935, 401)));
        // Report 401 is switched to independent and back to merged before both groups are updated
        // and saved.
        String out = HostScript.run(data, "user 1\nopen hrptc_userperm {\"pkId\": 930}\n"
                + "event datarange switchMerge {\"independentReportId\":\"401\"}\nevent datarange switchMerge {\"mergeReportId\":\"401\"}\n"
                + "event datarange updateDataRangeData {\"mergeRepPermData\":["
                + GROUP.formatted("group_1", "101", "female") + "," + GROUP.formatted("group_2", "102", "male")
                + "]}\nop save\ndump hrptc_userperm");
        // The data-range JSON never lists group_2 first.
        assertFalse(out.contains("\"mergeRepPermData\":[{\"groupKey\":\"group_2\""), out);
        // The dump lists select report 400 before 401.
        assertTrue(out.matches("(?s).*row \\{id=930, [^\n]*selectreport=400, [^\n]*selectreport=401, .*"), out);
    }

    /**
     * Select-row template: a merged report with dates from 2026-01-01 to 2027-12-31.
     */
    private static final String SELECTED = """
            {"id": %d, "selectreport": %d, "selectreportismerge": true, "selectstartdate": "2026-01-01", "selectenddate": "2027-12-31"}""";

    /**
     * Smaller group template holding only admin org structure 20 and a gender value.
     */
    private static final String GROUP = "{\"groupKey\":\"%s\",\"userRepPermFieldData\":[{\"dimNumber\":\"haos_adminorghr\","
            + "\"hasSubGroup\":true,\"subGroupFields\":[{\"dimSubGroupId\":\"20\",\"data\":\"%s\"}]},"
            + "{\"dimNumber\":\"hrpi_employee$gender\",\"data\":\"%s\"}]}";
}
