/*
 * Exercises the share dialog end to end: a report is opened from the report center, filtered and
 * queried, then shared and finally opened by a receiver. Assertions combine the transcript with
 * the stored hrptmc_sharerecord row read through DataStore and the rows copied into EsIndexStore
 * under the share's index name. The last share record in the store is taken as the one the script
 * made.
 */
package kd.hr.hrptc.formplugin.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hrptc.HostScript;
import kd.hr.hrptmc.business.esdata.EsIndexStore;

class ReportShareConfigPluginTest {

    /** Alice shares her filtered preview with Bob and Carol; the share keeps the filter and its rows, and Bob opens it. */
    @Test
    void shareReport() {
        String out = HostScript.run("user 2\nopen hrptc_reportcenter\nlink reportmanage.number 0\nfollow\nset gender \"female\"\nop query\n"
                + "op share\nfollow\nf7 receiveuser\npick 3,4\nset onlyqueryresult \"1\"\nset noticetype \",email,\"\nop ok\nclose\n"
                + "user 3\nopen hrptmc_sharerecord_layout\nlink reportnumber 2\n");
        // The dialog offers two notice types, and expiration starts at 2099-12-30.
        assertTrue(out.contains("items noticetype [email:Email, mc:Message center]\nvalue expiration 2099-12-30"), out);
        // Cuts out the user lookup text between the F7 listing and the pick.
        String lookup = out.substring(out.indexOf("form bos_user lookup"), out.indexOf("> pick"));
        // The sharing user 2 is not offered as a receiver, so the lookup holds the three other
        // users.
        assertTrue(lookup.contains("rows 3") && !lookup.contains("id=2 "), lookup);
        List<DynamicObject> shares = DataStore.query("hrptmc_sharerecord");
        DynamicObject share = shares.get(shares.size() - 1);
        // The record stores sharer 2, source ReportCenter, only-query-result on, status normal,
        // run status "1" and count 3, the number of female rows the filter kept.
        assertEquals(List.of(2L, "ReportCenter", true, "normal", "1", 3L), List.of(share.getLong("shareuser"), share.getString("sharesource"),
                share.getBoolean("onlyqueryresult"), share.getString("sharestatus"), share.getString("runstatus"), share.getLong("count")));
        // Receivers are stored as base-data entries, in the picked order 3 then 4.
        assertEquals(List.of(3L, 4L), share.getDynamicObjectCollection("receiveuser").stream().map(r -> r.getLong("fbasedataid_id")).toList());
        // The gender filter is kept with female as both its default and its range.
        assertTrue(share.getString("filterrange").contains("{\"fieldAlias\":\"gender\",\"filterDefault\":\"female\",\"filterRange\":\"female\""));
        // The index holds the same three rows as the count.
        assertEquals(3, EsIndexStore.getRows(share.getString("esindex")).size());
        // The receiver's link opens the preview by the share's primary key.
        assertTrue(out.contains("> link reportnumber 2\nshow rpt_emp_list {\"shareId\":" + share.getPkValue()), out);
    }

    /** A share that fails to save, here of a report no longer there, cancels the ok operation. */
    @Test
    void failedShareCancelsOk() {
        // runLogging returns the transcript and the log separately; report 999 is not in the
        // example data.
        String[] out = HostScript.runLogging(HostScript.exampleData(),
                "user 2\nopen hrptmc_rptshareconfig {\"reportId\": 999}\nset receiveuser [3]\nop ok\n");
        // The ok operation is cancelled and nothing further is printed.
        assertTrue(out[0].endsWith("> op ok\ncancelled ok\n"), out[0]);
        // The failure reaches the log from beforeDoOperation instead of showing as a tip.
        assertTrue(out[1].contains("beforeDoOperation error"), out[1]);
    }

    /** The display scheme is a filter of the report that picks how it is shown: it makes no where-filter, the share keeps it. */
    @Test
    void shareReportWithDisplayScheme() {
        // Inserts a basedata filter userdispscm ahead of adminorg in the report's filter list;
        // that list is held as escaped JSON inside the seed, hence the escaped quotes.
        String data = HostScript.exampleData().replace("[{\\\"fieldAlias\\\":\\\"adminorg\\\"",
                "[{\\\"fieldAlias\\\":\\\"userdispscm\\\",\\\"filterType\\\":\\\"basedata\\\"},{\\\"fieldAlias\\\":\\\"adminorg\\\"");
        String out = HostScript.run(data, "user 2\nopen hrptc_reportcenter\nlink reportmanage.number 0\nfollow\nset userdispscm 851\n"
                + "set gender \"female\"\nop query\nop share\nfollow\nset receiveuser [3]\nop ok\nclose\n"
                + "user 3\nopen hrptmc_sharerecord_layout\nlink reportnumber 2\nfollow\n");
        // Takes the query output between op query and op share.
        String query = out.substring(out.indexOf("> op query"), out.indexOf("> op share"));
        // Splitting on the female cell and subtracting one counts its occurrences: three rows.
        assertEquals(3, query.split("\"gender\":\"Female\"").length - 1, query);
        // The check is case-sensitive, so "Female" does not match and any male row would; setting
        // the scheme left the gender filter in force.
        assertFalse(query.contains("Male"), query);
        List<DynamicObject> shares = DataStore.query("hrptmc_sharerecord");
        DynamicObject share = shares.get(shares.size() - 1);
        // The share keeps the scheme as userDisplayScheme 851 in its filter range.
        assertTrue(share.getString("filterrange").contains("{\"fieldAlias\":\"userdispscm\",\"filterType\":\"basedata\",\"userDisplayScheme\":851}"));
        assertEquals(3, share.getLong("count"));
        // The receiver's preview shows scheme 851 locked and containsub false.
        assertTrue(out.endsWith("value userdispscm Compact(851)\nenable false [userdispscm]\nvalue containsub false\n"), out);
    }
}
