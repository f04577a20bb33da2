/*
 * Checks the stop form hrptc_stopsubscribe. It moves running results (run status 0) of
 * hrptmc_mysubscribe to status 4, first for one picked subscription and then for all of them.
 */
package kd.hr.hrptc.formplugin.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.hr.hrptc.HostScript;

class ReportSubscribeStopWorldPluginTest {

    /**
     * Gives "id:status" strings sorted as text, so the comparison does not depend on store order;
     * all ids have three digits.
     */
    private static List<String> statuses() {
        return DataStore.query("hrptmc_mysubscribe").stream().map(r -> r.getLong("id") + ":" + r.getString("runstatus")).sorted().toList();
    }

    /** Stop stops the running tasks of the picked subscription only; stop all stops every running task. */
    @Test
    void stopOneThenAll() {
        // Adds running result 973 for subscription 950, plus running result 975 for a new
        // subscription 951 of user 3 together with that subscription record.
        String data = HostScript.exampleData().replace("\"hrptmc_mysubscribe\": [", "\"hrptmc_mysubscribe\": ["
                + "{\"id\": 973, \"subscriberecord\": 950, \"report\": 400, \"user\": 2, \"createtime\": \"2026-12-17\", \"runstatus\": \"0\"},"
                + "{\"id\": 975, \"subscriberecord\": 951, \"report\": 401, \"user\": 3, \"createtime\": \"2026-12-17\", \"runstatus\": \"0\"},")
                .replace("\"hrptmc_subscriberecord\": [", "\"hrptmc_subscriberecord\": [{\"id\": 951, \"report\": 401, \"user\": 3},");
        // stop is clicked once before anything is picked; clicking text then opens a picker where
        // 950 is chosen before stop is clicked again.
        String out = HostScript.run(data, "user 2\nopen hrptc_stopsubscribe\nclick stop\nclick text\nfollow\npick 950\nclick stop\n");
        // Picking fills the text with the report's name and the subscribe field with the id.
        assertTrue(out.contains("value text Employee list\nvalue subscribe 950\n"), out);
        // Only 973 moves from 0 to 4; 975 of subscription 951 stays running and 970 to 972 keep
        // their statuses.
        assertEquals(List.of("970:1", "971:2", "972:4", "973:4", "975:0"), statuses());
        // stopworld needs no subscription to be picked.
        HostScript.run(data, "user 2\nopen hrptc_stopsubscribe\nclick stopworld\n");
        // 975 is now stopped as well, while the results that were not running are untouched.
        assertEquals(List.of("970:1", "971:2", "972:4", "973:4", "975:4"), statuses());
    }
}
