/*
 * Runs the user-permission copy form through HostScript. It checks that confirming is refused
 * until a source user and a report row are chosen, that each target user receives the chosen
 * report's select and data rows with the new dates, and that opening the form for a stored record
 * lists each of its reports once.
 */
package kd.hr.hrptc.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;

class ReportUserPermCopyEditTest {

    @Test
    void copiesChosenReportPermissionsToTargetUsers() {
        // The first btnok has no source user and the second has no report row selected, so both
        // are refused before the third copies report row 0 to users 3 and 4.
        String out = HostScript.run("""
                user 1
                open hrptc_userpermcopy
                click btnok
                f7 sourceuser
                pick 2
                set targetuser [3,4]
                set startdate "2026-06-01"
                set enddate "2027-06-30"
                click btnok
                select reportpermentry 0
                click btnok
                dump hrptc_userperm
                user 3
                open hrptc_reportcenter
                """);
        assertTrue(out.contains("> click btnok\ntip: 请选择需要复制的用户。"), out);
        // The source lookup lists user 2 as its only row.
        assertTrue(out.contains("form bos_user lookup\nrows 1\nrow 0 id=2 "), out);
        assertTrue(out.contains("value datarange Admin org-Administrative structure:HR department\nGender:Female\n row 0"), out);
        assertTrue(out.contains("tip: 请选择要复制的报表权限数据。"), out);
        for (String user : new String[]{"3", "4"}) {
            assertTrue(out.contains("user=" + user + ", creator=1,"), out);
        }
        // The copied select row keeps its merge flag, takes the entered dates and names the target
        // user.
        assertTrue(out.contains("selectreport=400, selectreportismerge=true, selectstartdate=2026-06-01, selectenddate=2027-06-30, "
                + "selectuser=3"), out);
        assertTrue(out.contains("queryfield=310, ismerge=true, mustinput=true, nolimit=false, includesub=true, data=101, "
                + "adminorgstruct=20, startdate=2026-06-01, enddate=2027-06-30, permuser=3"), out);
        // Report 401, whose row was not selected, is not copied.
        assertTrue(!out.contains("selectreport=401, selectreportismerge=false, selectstartdate=2026-06-01"), out);
        // User 3 then sees report 700 in the report center.
        assertTrue(out.contains("form hrptc_reportcenter list\nrows 1\nrow 0 id=700"), out);
    }

    @Test
    void openedForSourceRecordListsEachReportOnce() {
        // Opening for source record 900 fills the source user and lists reports 400 and 401 once
        // each, with no third row.
        String out = HostScript.run("""
                user 1
                open hrptc_userpermcopy {"CUSTOM_PARAM_SOURCE_DATA_ID": 900}
                """);
        assertTrue(out.contains("value sourceuser Alice(2)\nvalue report Employee list(400) row 0\n"), out);
        assertTrue(out.contains("value report Headcount by gender(401) row 1\n"), out);
        assertFalse(out.contains(" row 2\n"), out);
    }
}
