/*
 * Tests the clean-up form hrptc_subdataclear. For a chosen data type and report it lists stored
 * results and deletes the selected ones after a confirmation. The effect is checked in the result
 * and share lists and in EsIndexStore.
 */
package kd.hr.hrptc.formplugin.subscribe;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;
import kd.hr.hrptmc.business.esdata.EsIndexStore;

class SubDataClearPluginTest {

    /**
     * Two exec runs write two new results of user 2's subscription to report 400.
     */
    private static final String TWO_RUNS = "user 2\nopen hrptc_testsubscribe\nset report 400\nop exec\nop exec\n";

    /** Choose type and report, delete the chosen row after confirming; the rest reloads and my list says it was cleaned. */
    @Test
    void clearSubscriptionData() {
        String out = HostScript.run(TWO_RUNS + "open hrptc_subdataclear\nset datatype \"sub\"\nf7 report\npick 400\nop delsubdata\n"
                + "select entryentity 1\nop delsubdata\nconfirm no\nop delsubdata\nconfirm yes\nset startdate \"2099-01-01\"\n"
                + "open hrptmc_mysubscribe\nlink name 1\nlink name 2\n");
        // The report F7 lists only report 400.
        assertTrue(out.contains("form hrptmc_reportmanage lookup\nrows 1\nrow 0 id=400 "), out);
        // The two new results appear as ids 100004 and 100005, the second at row 1.
        assertTrue(out.contains("value subid 100005 row 1"), out);
        assertTrue(out.contains("> op delsubdata\ntip: 请选择要清理的数据。"), out);
        // After confirm no, the yes answer deletes 100005 and the reload leaves only 100004 at row
        // 0.
        String cleared = out.substring(out.indexOf("> confirm yes"), out.indexOf("> set startdate"));
        assertTrue(cleared.contains("value subid 100004 row 0") && !cleared.contains("row 1"), cleared);
        // A start date of 2099-01-01 leaves no data in range, so the form gives a tip.
        assertTrue(out.contains("tip: 未找到需要清理的订阅数据。"), out);
        // In the result list row 2 now gives the cleaned tip, while row 1 still opens.
        assertTrue(out.contains("> link name 2\ntip: 数据已被清理。"), out);
        assertTrue(out.contains("> link name 1\nshow rpt_emp_list"), out);
    }

    /** A share made from a result holds the result's data: clearing the result keeps it, clearing the share drops it. */
    @Test
    void clearKeepsDataStillShared() {
        // The share is made from the opened result, so it refers to the result's data. The result
        // is cleared, the receiver opens the share, then the share is cleared and opened again.
        String out = HostScript.run("user 2\nopen hrptc_testsubscribe\nset report 400\nop exec\nopen hrptmc_mysubscribe\nlink name 1\nfollow\nop share\n"
                + "follow\nset receiveuser [3]\nop ok\nclose\nopen hrptc_subdataclear\nset datatype \"sub\"\nset report 400\n"
                + "select entryentity 0\nop delsubdata\nconfirm yes\nuser 3\nopen hrptmc_sharerecord_layout\nlink reportnumber 2\nfollow\n"
                + "user 2\nopen hrptc_subdataclear\nset datatype \"share\"\nf7 report\npick 400\nselect entryentity 0\nop delsubdata\n"
                + "confirm yes\nuser 3\nopen hrptmc_sharerecord_layout\nlink reportnumber 2\n");
        // Captures the result's index name from the preview's open parameters.
        Matcher index = Pattern.compile("\"reportEsIndexId\":\"(rpt_idx_\\d+)\"").matcher(out);
        assertTrue(index.find(), out);
        String shared = out.substring(out.indexOf("> user 3"), out.lastIndexOf("> user 2"));
        // After the result alone was cleared, the receiver's preview still loads rows.
        assertTrue(shared.contains("control reportlistap {\"method\":\"loadData\",\"rows\":[{"), shared);
        // Once the share is cleared, the receiver gets the tip and the index holds no rows at all.
        assertTrue(out.endsWith("> link reportnumber 2\ntip: 数据已被清理。\n"), out);
        assertNull(EsIndexStore.getRows(index.group(1)));
    }
}
