package kd.hr.hrptc.common.constant.center;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Constants of the report center's published reports.
 */
public interface ReportCenterEntityConstants {

    HRBaseServiceHelper CENTER_HELPER = new HRBaseServiceHelper("hrptc_reportcenter");
}
