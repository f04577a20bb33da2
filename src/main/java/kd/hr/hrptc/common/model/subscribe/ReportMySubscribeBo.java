package kd.hr.hrptc.common.model.subscribe;

import java.util.Date;

/**
 * One stored result of a subscription, with what is needed to open the report on it: the report,
 * the result's index names and the permission filters that applied when it ran.
 */
public class ReportMySubscribeBo {

    private Long id;

    private Long reportId;

    private String reportName;

    private String reportNumber;

    /** Index of the result data; null once the data has been cleaned. */
    private String esIndex;

    private String baseDataEsIndex;

    private String f7QFilter;

    private String adminOrgF7QFilter;

    private String dataQFilter;

    private Date subscribeTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public String getBaseDataEsIndex() {
        return baseDataEsIndex;
    }

    public String getF7QFilter() {
        return f7QFilter;
    }

    public String getAdminOrgF7QFilter() {
        return adminOrgF7QFilter;
    }

    public String getDataQFilter() {
        return dataQFilter;
    }

    public Date getSubscribeTime() {
        return subscribeTime;
    }

    public void setSubscribeTime(Date subscribeTime) {
        this.subscribeTime = subscribeTime;
    }
}
