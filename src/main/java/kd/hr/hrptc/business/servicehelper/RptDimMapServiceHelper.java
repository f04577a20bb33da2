package kd.hr.hrptc.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the field maps of reports (hrptmc_rptdimmap).
 */
public class RptDimMapServiceHelper {

    /**
     * The report's field map: its entry "entryentity" holds each query field (aoqfield) and whether
     * it must be filled (ismust). A report with no map gives an empty one.
     */
    public static DynamicObject getRptDimByRptId(long rptManageId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_rptdimmap");
        DynamicObject rptDimMap = helper.loadDynamicObject(new QFilter("rptmanage", "=", rptManageId));
        return rptDimMap == null ? helper.generateEmptyDynamicObject() : rptDimMap;
    }
}
