/*
 * Checks how the preview form rpt_emp_list sets its toolbar and shared settings for each openFrom
 * value, and what its subscribe and share operations pass on. Each script opens the form and may
 * click query. The assertions then read the printed visible, value and enable lines in the order
 * they appear.
 */
package kd.hr.hrptc.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;

class ReportCenterPreViewPluginTest {
    /**
     * Open-command prefix left unclosed, so each use appends the openFrom value and any extra
     * keys, then the closing brace.
     */
    private static final String OPEN = "open rpt_emp_list {\"reportId\": 400, \"openFrom\": ";

    @Test
    void previewSharedReport() {
        String out = HostScript.run("user 3\n" + OPEN + "\"share\", \"shareReportUserDisplayScheme\": 851, "
                + "\"shareReportContainSub\": true}");
        // A shared preview hides all four buttons. It fills the display scheme and contain-sub
        // values from the share parameters and locks the scheme field.
        assertTrue(out.contains("visible false [subscribebtn, sharebtn, refresh, displayset]\nvalue userdispscm Compact(851)\n"
                + "enable false [userdispscm]\nvalue containsub true\n"), out);
    }

    @Test
    void buttonsPerOriginAndSharedSettingsOnlyWhenGiven() {
        // The script opens the form four ways in turn: mySubscribe, share with scheme 0, no
        // parameters at all, and reportCenter.
        String out = HostScript.run("user 2\n" + OPEN + "\"mySubscribe\"}\nevent reportlistap clickQuery\nop query\n"
                + OPEN + "\"share\", \"shareReportUserDisplayScheme\": 0}\nevent reportlistap clickQuery\n"
                + "open rpt_emp_list\n" + OPEN + "\"reportCenter\"}\nop query");
        // From mySubscribe, subscribe and refresh start hidden, and clickQuery leaves only refresh
        // hidden before the query reloads the list control.
        assertTrue(out.contains("visible false [subscribebtn, refresh]\n> event reportlistap clickQuery\nvisible false [refresh]\n"
                + "> op query\ncontrol reportlistap "), out);
        // After op query in mySubscribe mode, refresh is hidden again before the next open.
        assertTrue(out.matches("(?s).*> op query\ncontrol reportlistap [^\n]*\nvisible false \\[refresh]\n> open.*"), out);
        // In share mode, clickQuery leaves refresh and displayset hidden.
        assertTrue(out.contains("visible false [subscribebtn, sharebtn, refresh, displayset]\n> event reportlistap clickQuery\n"
                + "visible false [refresh, displayset]\n"), out);
        // Opening with no parameters hides subscribe and share.
        assertTrue(out.matches("(?s).*> open rpt_emp_list\nform rpt_emp_list\ncontrol [^\n]*\nvisible false \\[subscribebtn, sharebtn]\n>.*"), out);
        // From reportCenter no visible line is printed, either on open or after query.
        assertTrue(out.matches("(?s).*\"reportCenter\"}\nform rpt_emp_list\ncontrol [^\n]*\n> op query\ncontrol [^\n]*\n"), out);
        // Scheme 0 and absent share settings write no value line anywhere in this script.
        assertFalse(out.contains("value "), out);
    }

    @Test
    void subscribeAndShareCarryTheReportAndItsFilters() {
        // Enters the preview from the report center's number link, subscribes, shares, then shares
        // again after setting a gender filter.
        String out = HostScript.run("user 2\nopen hrptc_reportcenter\nlink reportmanage.number 0\nfollow\nop subscribe\nop share\n"
                + "set gender \"female\"\nop share");
        // The subscribe dialog gets the report's id, name and number plus its group 1000.
        assertTrue(out.contains("show hrptmc_subscribeconfig {\"reportId\":400,\"reportName\":\"Employee list\","
                + "\"reportNumber\":\"rpt_emp_list\",\"reportGroupId\":\"1000\"}"), out);
        // The share dialog gets the same report fields plus the origin in place of the group.
        assertTrue(out.contains("show hrptmc_rptshareconfig {\"reportId\":400,\"reportName\":\"Employee list\","
                + "\"reportNumber\":\"rpt_emp_list\",\"openFrom\":\"reportCenter\"}\n"), out);
        // The filters are JSON objects held as strings inside an array that is itself a string
        // value, so inner quotes print with three escaping backslashes; p names the field and v
        // holds its value.
        assertTrue(out.contains("\"openFrom\":\"reportCenter\",\"reportFilters\":\"[\\\"{\\\\\\\"p\\\\\\\":\\\\\\\"gender\\\\\\\""), out);
        assertTrue(out.contains("\\\\\\\"v\\\\\\\":\\\\\\\"female\\\\\\\""), out);
    }
}
