// Stand-in for the HR base layer: parses long values.
package kd.hr.hbp.business.application.impl.common;

public class HRLongValueParseService {
    private static final HRLongValueParseService INSTANCE = new HRLongValueParseService();

    public static HRLongValueParseService getInstance() {
        return INSTANCE;
    }

    public Long parseLong(String text) {
        return Long.valueOf(text.trim());
    }
}
