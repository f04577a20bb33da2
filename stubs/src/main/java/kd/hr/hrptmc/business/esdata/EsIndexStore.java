// Stand-in for the report-management application: the search server's indexes, as rows kept in memory.
package kd.hr.hrptmc.business.esdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EsIndexStore {
    private static final Map<String, List<Map<String, Object>>> INDEXES = new HashMap<>();
    private static long nextIndex = 1L;

    /** Stores the rows under a new index and returns its name. */
    public static synchronized String createIndex(List<Map<String, Object>> rows) {
        String index = "rpt_idx_" + nextIndex++;
        INDEXES.put(index, new ArrayList<>(rows));
        return index;
    }

    /** The index's rows, or null when it is unknown or dropped. */
    public static synchronized List<Map<String, Object>> getRows(String index) {
        return INDEXES.get(index);
    }

    public static synchronized void dropIndex(String index) {
        INDEXES.remove(index);
    }
}
