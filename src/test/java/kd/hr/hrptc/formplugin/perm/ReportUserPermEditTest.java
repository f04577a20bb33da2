package kd.hr.hrptc.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;

class ReportUserPermEditTest {

    @Test
    void buildsSavesAndGrantsUserPermissions() {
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
        assertTrue(out.contains("\"merge\":false,\"name\":\"Headcount by gender\""), out);
        assertTrue(out.contains("report=400, permgroup=group_1, queryfield=310, ismerge=true, mustinput=true, nolimit=false, "
                + "includesub=false, data=102, adminorgstruct=20, startdate=2026-01-01, enddate=2027-12-31"), out);
        assertTrue(out.contains("report=401, permgroup=group_1, queryfield=311, ismerge=true, mustinput=false, nolimit=false, "
                + "includesub=false, data=female"), out);
        assertTrue(out.contains("report=401, permgroup=group_1, queryfield=315, ismerge=true, mustinput=false, nolimit=false, "
                + "includesub=false, data=20,21"), out);
        assertTrue(out.contains("disablefieldreport=400, disablefield=313}]}"), out);
        assertTrue(out.contains("form hrptc_reportcenter list\nrows 2"), out);
    }
}
