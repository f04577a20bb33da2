// Stand-in for the report-management application: constants of the report center's groups.
package kd.hr.hrptmc.common.constant.center;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface ReportCenterGroupConstants {
    HRBaseServiceHelper CENTER_GROUP_HELPER = new HRBaseServiceHelper("hrptc_reportgroup");
}
