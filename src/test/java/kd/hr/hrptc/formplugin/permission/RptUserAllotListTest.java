/*
 * Drives the report-user allotment form through HostScript scripts and checks the printed
 * transcript. In the first case user 1 opens the allot list for report 400 and adds user 4 with
 * dates. A save is tried before any admin org is set, then org 102 is picked through the
 * data-range F7 and the save succeeds. The stored user-permission record is then dumped, reopened
 * for editing, and checked from user 4's report center. The second case seeds a stored permission
 * record and checks that editing and saving it again keeps its no-limit row.
 */
package kd.hr.hrptc.formplugin.permission;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;

class RptUserAllotListTest {

    @Test
    void allotsNewUserAndShowsHisReport() {
        String out = HostScript.run("""
                user 1
                open hrptc_rptuserallot {"reportId": 400}
                op adduser
                follow
                set user 4
                set startdate "2026-01-01"
                set enddate "2027-12-31"
                op enter
                event assignmember openDataRangeFieldF7 {"baseDataNumber":"haos_adminorghr","dimSubGroupId":"20","indexStr":"0_0_0","includeSub":"true"}
                follow
                pick 102
                event assignmember updateDataRangeData {"mergeRepPermData":[{"groupKey":"group_1","userRepPermFieldData":[{"fieldId":"310","mustInput":true,"subGroupFields":[{"dimSubGroupId":"20","data":"102","includeSub":true}]}]}]}
                op enter
                dump hrptc_userperm
                select userentry 1
                op edituser
                follow
                user 4
                open hrptc_reportcenter
                """);
        // The first op enter runs before the data range has any admin-org value, so the must-input
        // check rejects it with a tip and the enter operation is cancelled.
        assertTrue(out.contains("tip: Admin org对应的值不能为空。\ncancelled enter"), out);
        // The F7 opened for dimension subgroup 20 lists four admin orgs to pick from.
        assertTrue(out.contains("form hrptmc_adminorghr list\nrows 4\n"), out);
        // The picked org 102 comes back into the range field by name.
        assertTrue(out.contains("\"names\":\"Sales department（包含下级）\""), out);
        assertTrue(out.contains("value user Carol(4) row 1\nvalue startdate 2026-01-01 row 1"), out);
        // The dumped record belongs to the allotted user 4 and records the acting user 1 as
        // creator.
        assertTrue(out.contains("user=4, creator=1,"), out);
        // The report entry and the permission row carry the dates, query field 310, data 102 and
        // structure 20 sent by updateDataRangeData.
        assertTrue(out.contains("selectreport=400, selectreportismerge=false, selectstartdate=2026-01-01, selectenddate=2027-12-31"), out);
        assertTrue(out.contains("queryfield=310, ismerge=false, mustinput=true, nolimit=false, includesub=true, data=102, adminorgstruct=20"), out);
        // Editing row 1 reopens the allot-user dialog with the saved user and start date.
        assertTrue(out.contains("form hrptc_allotuser\nvalue user Carol(4)\nvalue startdate 2026-01-01"), out);
        assertTrue(out.contains("\"data\":\"102\",\"dimName\":\"Admin org\",\"dimSubGroupId\":\"20\""), out);
        // After switching to user 4, the report center lists exactly one row.
        assertTrue(out.contains("form hrptc_reportcenter list\nrows 1\nrow 0 id=700"), out);
    }

    /** A user's saved no-limit row of one admin-org structure opens as no-limit, passes the must-input check and is kept; a row without a query field is skipped. */
    @Test
    void editedUserKeepsNoLimitOfAStructure() {
        // Seeds one record for user 3: entry 932 is a must-input, no-limit row for query field 310
        // on structure 21, and entry 933 has data but no query field.
        String data = HostScript.with("hrptc_userperm", """
                {"id": 930, "user": 3, "selectreportentry": [{"id": 931, "selectreport": 400, "selectstartdate": "2026-01-01",
                  "selectenddate": "2027-12-31"}], "rptpermdataentry": [{"id": 932, "report": 400, "permgroup": "group_1", "queryfield": 310,
                  "mustinput": true, "nolimit": true, "adminorgstruct": 21, "startdate": "2026-01-01", "enddate": "2027-12-31"},
                  {"id": 933, "report": 400, "permgroup": "group_1", "data": "x"}]}""");
        String out = HostScript.run(data, "user 1\nopen hrptc_rptuserallot {\"reportId\": 400}\nselect userentry 0\nop edituser\nfollow\n"
                + "op enter\ndump hrptc_userperm");
        // The dialog closing without any tip shows that op enter went through.
        assertTrue(out.contains("close hrptc_allotuser") && !out.contains("tip:"), out);
        // An id matching 1 followed by five digits (100000 to 199999) marks a freshly written row
        // in place of 932, with nolimit still true, empty data and structure 21.
        assertTrue(out.matches("(?s).*id=1\\d{5}, report=400, permgroup=group_1, queryfield=310, ismerge=false, mustinput=true, "
                + "nolimit=true, includesub=false, data=, adminorgstruct=21,.*"), out);
    }
}
