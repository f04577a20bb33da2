package kd.hr.hrptc.common.model.subscribe;

/**
 * A user's subscription to a report: the send cycle, its cron expression(s) and the schedule job
 * that runs it.
 */
public class ReportSubscribeConfigBo {

    private Long id;

    private Long reportId;

    private Long reportGroupId;

    private Long userId;

    private String cycle;

    private String cronExpr;

    /** Second cron expression, used when one cycle needs two (for example the last day of a month). */
    private String lastCronExpr;

    private String scheduleJobId;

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

    public Long getReportGroupId() {
        return reportGroupId;
    }

    public void setReportGroupId(Long reportGroupId) {
        this.reportGroupId = reportGroupId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public String getCronExpr() {
        return cronExpr;
    }

    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    public String getLastCronExpr() {
        return lastCronExpr;
    }

    public void setLastCronExpr(String lastCronExpr) {
        this.lastCronExpr = lastCronExpr;
    }

    public String getScheduleJobId() {
        return scheduleJobId;
    }

    public void setScheduleJobId(String scheduleJobId) {
        this.scheduleJobId = scheduleJobId;
    }
}
