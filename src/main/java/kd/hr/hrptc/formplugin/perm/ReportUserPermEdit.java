package kd.hr.hrptc.formplugin.perm;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrptc.common.constant.perm.ReportUserPermConstants;

public class ReportUserPermEdit extends HRDataBaseEdit implements ReportUserPermConstants {
}
