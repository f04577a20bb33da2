// Stand-in for the HR base layer: the current user's date format.
package kd.hr.hbp.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ReportTimeZoneUtil {
    public static DateFormat getUserDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
