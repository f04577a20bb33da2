// Stand-in for the report-management application: the range and default of one filter of a shared report (a JSON bean).
package kd.hr.hrptmc.common.model.reportcenter.share;

public class ReportShareFilterRangeBo {
    private String fieldAlias;
    private String filterType;
    private String opt;
    private String filterDefault;
    private String filterRange;
    private String dateFilterType;
    private String dateFilterText;
    private String filterStartDateDefault;
    private String filterEndDateDefault;
    private Boolean containSub;
    private Long userDisplayScheme;

    public ReportShareFilterRangeBo() {
    }

    public ReportShareFilterRangeBo(String fieldAlias, String filterType) {
        this.fieldAlias = fieldAlias;
        this.filterType = filterType;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }

    public String getFilterDefault() {
        return filterDefault;
    }

    public void setFilterDefault(String filterDefault) {
        this.filterDefault = filterDefault;
    }

    public String getFilterRange() {
        return filterRange;
    }

    public void setFilterRange(String filterRange) {
        this.filterRange = filterRange;
    }

    public String getDateFilterType() {
        return dateFilterType;
    }

    public void setDateFilterType(String dateFilterType) {
        this.dateFilterType = dateFilterType;
    }

    public String getDateFilterText() {
        return dateFilterText;
    }

    public void setDateFilterText(String dateFilterText) {
        this.dateFilterText = dateFilterText;
    }

    public String getFilterStartDateDefault() {
        return filterStartDateDefault;
    }

    public void setFilterStartDateDefault(String filterStartDateDefault) {
        this.filterStartDateDefault = filterStartDateDefault;
    }

    public String getFilterEndDateDefault() {
        return filterEndDateDefault;
    }

    public void setFilterEndDateDefault(String filterEndDateDefault) {
        this.filterEndDateDefault = filterEndDateDefault;
    }

    public Boolean getContainSub() {
        return containSub;
    }

    public void setContainSub(Boolean containSub) {
        this.containSub = containSub;
    }

    public Long getUserDisplayScheme() {
        return userDisplayScheme;
    }

    public void setUserDisplayScheme(Long userDisplayScheme) {
        this.userDisplayScheme = userDisplayScheme;
    }
}
