/*
 * Checks the two share lists over hrptmc_sharerecord: the layout list a receiver opens and the
 * plain list the sharer opens. It covers what the expiration column shows for cancelled shares and
 * which operation each row offers. The second case seeds one share per status case and clicks each
 * report number in turn, matching the tip or show line printed right after each click.
 */
package kd.hr.hrptc.formplugin.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;

class ReportShareListPluginTest {

    /** What I shared and what was shared to me; a cancelled share shows no cancel button and says so; cancelshare refreshes. */
    @Test
    void shareLists() {
        String out = HostScript.run("user 3\nopen hrptmc_sharerecord_layout\nuser 2\nopen hrptmc_sharerecord\n"
                + "select list 0\nop cancelshare\n");
        // In the receiver's view (user 3) the cancel button is hidden, and cancelled row 981 shows
        // a text instead of a date and offers no operation.
        assertTrue(out.contains("visible false [cancelbtn]\nrows 2\nrow 0 id=980 reportnumber=rpt_emp_list reportname=Employee list "
                + "shareuser.name=Alice expiration=2099-12-30 sharestatus=normal runstatus=1 operation=[cancelshare]\n"
                + "row 1 id=981 reportnumber=rpt_emp_gender reportname=Headcount by gender shareuser.name=Alice expiration=分享人已取消分享 "
                + "sharestatus=cancel runstatus=1 operation=[]\n"), out);
        // The sharer's list starts at this form line; there the cancelled row shows a different
        // text from the receiver's.
        String mine = out.substring(out.indexOf("form hrptmc_sharerecord list"));
        assertTrue(mine.contains("rows 2\nrow 0 id=980 ") && mine.contains("id=981 reportnumber=rpt_emp_gender reportname=Headcount by gender "
                + "shareuser.name=Alice expiration=已取消分享 sharestatus=cancel"), mine);
        // Cancelling 980 prints success and reloads the list, so row 980 turns cancelled with no
        // operation.
        assertTrue(out.contains("success: cancelshare [980]\nrows 2\nrow 0 id=980 reportnumber=rpt_emp_list reportname=Employee list "
                + "shareuser.name=Alice expiration=已取消分享 sharestatus=cancel runstatus=1 operation=[]\n"), out);
    }

    /** Opening a share checks its run status, then (shared to me) that it is not cancelled and not expired before today. */
    @Test
    void openChecksStatusAndExpiry() {
        // Each case is run status, share status, expiration and the first line expected after the
        // click. Run statuses 0, 2 and 4 each give their own tip. An expiration of yesterday
        // blocks opening, while today still opens.
        String[][] rows = {{"0", "normal", "2099-12-30", "tip: 分享数据存储中，此过程预计持续几分钟，请稍后再试。"},
            {"2", "normal", "2099-12-30", "tip: 分享失败，请联系管理员处理。"}, {"4", "normal", "2099-12-30", "tip: 分享已被中止，请联系管理员处理。"},
            {"1", "cancel", "2099-12-30", "tip: 分享人已取消分享或已超出分享有效期，无法查看。"},
            {"1", "normal", LocalDate.now().minusDays(1).toString(), "tip: 分享人已取消分享或已超出分享有效期，无法查看。"},
            {"1", "normal", LocalDate.now().toString(), "show rpt_emp_list {\"shareId\":995,"}};
        StringBuilder data = new StringBuilder();
        StringBuilder script = new StringBuilder("user 3\nopen hrptmc_sharerecord_layout\n");
        for (int i = 0; i < rows.length; i++) {
            // Ids run from 990 to 995, and each object ends with a comma because the text is
            // spliced in ahead of the seeded entries.
            data.append(String.format("{\"id\": %d, \"shareuser\": 2, \"receiveuser\": [3], \"report\": 400, \"reportnumber\": \"rpt_emp_list\", "
                    + "\"createtime\": \"2026-12-01\", \"runstatus\": \"%s\", \"sharestatus\": \"%s\", \"expiration\": \"%s\", \"esindex\": \"i\"},",
                    990 + i, rows[i][0], rows[i][1], rows[i][2]));
            // Case i clicks row i, so the list must show these seeded rows first and in this
            // order.
            script.append("link reportnumber ").append(i).append('\n');
        }
        // As sharer, user 2 then clicks rows 1 and 3 of the plain list.
        String out = HostScript.run(HostScript.exampleData().replace("\"hrptmc_sharerecord\": [", "\"hrptmc_sharerecord\": [" + data), script
                + "user 2\nopen hrptmc_sharerecord\nlink reportnumber 1\nlink reportnumber 3\n");
        for (int i = 0; i < rows.length; i++) {
            assertTrue(out.contains("> link reportnumber " + i + "\n" + rows[i][3]), out);
        }
        String mine = out.substring(out.indexOf("> user 2"));
        // For the sharer, the failed run status still gives its tip.
        assertTrue(mine.contains("> link reportnumber 1\ntip: 分享失败，请联系管理员处理。"), mine);
        // Share 993 is opened exactly once within the sharer's part of the transcript.
        assertEquals(1, mine.split("show rpt_emp_list \\{\"shareId\":993,").length - 1, mine);
    }
}
