// Stand-in for the report-management application: the number and name a report had at a time.
package kd.hr.hrptmc.business.repdesign.hisversion;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ReportHisVersionService {
    private static final ReportHisVersionService INSTANCE = new ReportHisVersionService();

    public static ReportHisVersionService getInstance() {
        return INSTANCE;
    }

    /**
     * "number" (String) and "name" (LocaleString) of the report's latest history version dated at
     * or before the time, or of the report itself when there is none.
     */
    public Map<String, Object> getReportNumberAndName(Long reportId, Date at) {
        DynamicObject source = null;
        for (DynamicObject version : DataStore.query("hrptmc_rpthisversion", new QFilter("report", "=", reportId),
                new QFilter("versiondate", "<=", at))) {
            if (source == null || version.getDate("versiondate").after(source.getDate("versiondate"))) {
                source = version;
            }
        }
        if (source == null) {
            source = DataStore.load("hrptmc_reportmanage", reportId);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("number", source.getString("number"));
        result.put("name", source.getLocaleString("name"));
        return result;
    }
}
