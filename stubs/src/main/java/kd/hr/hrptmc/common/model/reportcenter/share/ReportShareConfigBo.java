// Stand-in for the report-management application: a report share's settings (a JSON bean).
package kd.hr.hrptmc.common.model.reportcenter.share;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ReportShareConfigBo {
    private Long reportId;
    private String reportNumber;
    private LocaleString reportName;
    private Long shareUserId;
    private List<Long> receiveUsers;
    private boolean onlyQueryResult;
    private Date expiration;
    private String noticeType;
    private LocaleString content;
    private String shareSource;
    private Long reportSubscribeId;
    private String reportQFilterStr;
    private List<ReportShareFilterRangeBo> shareFilterRangeBoList;
    private Date shareTime;
    private String esIndex;
    private String baseDataEsIndex;
    private String f7QFilter;
    private String adminOrgF7QFilter;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public LocaleString getReportName() {
        return reportName;
    }

    public void setReportName(LocaleString reportName) {
        this.reportName = reportName;
    }

    public Long getShareUserId() {
        return shareUserId;
    }

    public void setShareUserId(Long shareUserId) {
        this.shareUserId = shareUserId;
    }

    public List<Long> getReceiveUsers() {
        return receiveUsers;
    }

    public void setReceiveUsers(List<Long> receiveUsers) {
        this.receiveUsers = receiveUsers;
    }

    public boolean isOnlyQueryResult() {
        return onlyQueryResult;
    }

    public void setOnlyQueryResult(boolean onlyQueryResult) {
        this.onlyQueryResult = onlyQueryResult;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getShareSource() {
        return shareSource;
    }

    public void setShareSource(String shareSource) {
        this.shareSource = shareSource;
    }

    public Long getReportSubscribeId() {
        return reportSubscribeId;
    }

    public void setReportSubscribeId(Long reportSubscribeId) {
        this.reportSubscribeId = reportSubscribeId;
    }

    public String getReportQFilterStr() {
        return reportQFilterStr;
    }

    public void setReportQFilterStr(String reportQFilterStr) {
        this.reportQFilterStr = reportQFilterStr;
    }

    public List<ReportShareFilterRangeBo> getShareFilterRangeBoList() {
        return shareFilterRangeBoList;
    }

    public void setShareFilterRangeBoList(List<ReportShareFilterRangeBo> shareFilterRangeBoList) {
        this.shareFilterRangeBoList = shareFilterRangeBoList;
    }

    public Date getShareTime() {
        return shareTime;
    }

    public void setShareTime(Date shareTime) {
        this.shareTime = shareTime;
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
}
