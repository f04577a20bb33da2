// Stand-in for the report-management application: the filters a report page currently applies.
package kd.hr.hrptmc.business.repdesign.info;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class RptFilterInfo {
    private List<QFilter> whereQFilter;

    public List<QFilter> getWhereQFilter() {
        return whereQFilter;
    }

    public void setWhereQFilter(List<QFilter> whereQFilter) {
        this.whereQFilter = whereQFilter;
    }
}
