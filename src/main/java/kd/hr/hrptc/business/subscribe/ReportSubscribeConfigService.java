package kd.hr.hrptc.business.subscribe;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.task.ReportSubscribeTask;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;

/**
 * A user's subscriptions to reports (hrptmc_subscriberecord) and the schedule jobs and plans that
 * run them. Subscriptions of one report on the same schedule share one job.
 */
public class ReportSubscribeConfigService {

    private static final Log LOGGER = LogFactory.getLog(ReportSubscribeConfigService.class);

    private static final HRBaseServiceHelper SUBSCRIBE_HELPER = new HRBaseServiceHelper("hrptmc_subscriberecord");

    private static final HRBaseServiceHelper SCHEDULE_PLAN_HELPER = new HRBaseServiceHelper("sch_schedule");

    /** The task definition of the subscription task. */
    private static final String TASK_DEFINE_ID = "4917Y29EFG8/";

    /**
     * The user's subscription of the report, or null when he has none.
     */
    public ReportSubscribeConfigBo getReportSubscribeConfig(Long reportId, long userId) {
        DynamicObject subscribe = SUBSCRIBE_HELPER.loadDynamicObject(
                new QFilter("report", "=", reportId).and(new QFilter("user", "=", userId)));
        if (subscribe == null) {
            return null;
        }
        ReportSubscribeConfigBo configBo = new ReportSubscribeConfigBo();
        configBo.setId(subscribe.getLong("id"));
        configBo.setReportId(subscribe.getLong("report"));
        DynamicObject reportGroup = subscribe.getDynamicObject("reportgroup");
        configBo.setReportGroupId(reportGroup == null ? null : reportGroup.getLong("id"));
        configBo.setUserId(subscribe.getLong("user"));
        configBo.setCycle(subscribe.getString("cycle"));
        configBo.setCronExpr(subscribe.getString("cron"));
        configBo.setLastCronExpr(Strings.emptyToNull(subscribe.getString("cronlast")));
        configBo.setScheduleJobId(subscribe.getString("schejob"));
        return configBo;
    }

    /**
     * The subscriptions of the report on this schedule: the same cycle and both cron expressions
     * (a missing second expression matches an empty one).
     */
    public DynamicObject[] querySubscribeBySchedule(Long reportId, String cycle, String cron, String lastCron) {
        DynamicObject[] subscribes = SUBSCRIBE_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("report", "=", reportId), new QFilter("cycle", "=", cycle), new QFilter("cron", "=", cron)});
        return Arrays.stream(subscribes)
                .filter(subscribe -> Objects.equals(Strings.nullToEmpty(subscribe.getString("cronlast")),
                        Strings.nullToEmpty(lastCron)))
                .toArray(DynamicObject[]::new);
    }

    /**
     * The id of the existing schedule job of a subscription of the report on this schedule, or
     * null.
     */
    public String getScheduleJobByReportAndCycle(Long reportId, String cycle, String cron, String lastCron) {
        return Arrays.stream(querySubscribeBySchedule(reportId, cycle, cron, lastCron))
                .map(subscribe -> subscribe.getString("schejob"))
                .filter(HRStringUtils::isNotEmpty)
                .findFirst().orElse(null);
    }

    /**
     * Deletes a job, with its plans, that the given subscriptions leave: unless a subscription
     * outside them still uses it. A null job id (a new subscription) deletes nothing; null
     * subscription ids are skipped.
     */
    public void deleteScheduleJobForSubscribe(String scheduleJobId, List<Long> subscribeIds) {
        if (HRStringUtils.isEmpty(scheduleJobId)) {
            return;
        }
        List<Long> ids = subscribeIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (SUBSCRIBE_HELPER.isExists(new QFilter("schejob", "=", scheduleJobId).and(new QFilter("id", "not in", ids)))) {
            return;
        }
        SCHEDULE_PLAN_HELPER.deleteByFilter(new QFilter[]{new QFilter("job", "=", scheduleJobId)});
        ScheduleService.getInstance().getObjectFactory().getJobDao().delete(scheduleJobId);
        LOGGER.info("ReportSubscribeConfigService deleted schedule job {}", scheduleJobId);
    }

    /**
     * Whether a subscription other than the given one (null for a new one) uses the job.
     */
    public boolean isScheduleJobRefByOtherSubscribe(String scheduleJobId, Long subscribeId) {
        if (HRStringUtils.isEmpty(scheduleJobId)) {
            return false;
        }
        return SUBSCRIBE_HELPER.isExists(new QFilter("schejob", "=", scheduleJobId).and(new QFilter("id", "!=", subscribeId)));
    }

    /**
     * Makes the job run the subscription task for every subscription of the report on the
     * subscription's schedule (params reportId, cycle, cron and cronLast, as text).
     */
    public void setScheduleJobParams(JobInfo scheduleJob, Long reportId, ReportSubscribeConfigBo subscribeConfig) {
        scheduleJob.setTaskClassname(ReportSubscribeTask.class.getName());
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
        params.put("reportId", String.valueOf(reportId));
        params.put("cycle", subscribeConfig.getCycle());
        params.put("cron", subscribeConfig.getCronExpr());
        params.put("cronLast", subscribeConfig.getLastCronExpr());
        scheduleJob.setParams(params);
    }

    /**
     * A new periodic job running the subscription task, kept by the scheduler (which gives its id).
     */
    public JobInfo createScheduleJob(Long reportId, ReportSubscribeConfigBo subscribeConfig, String reportNumber,
            String reportName) {
        JobInfo scheduleJob = new JobInfo();
        scheduleJob.setNumber(reportNumber + "_" + subscribeConfig.getCycle());
        scheduleJob.setName(reportName);
        scheduleJob.setTaskDefineId(TASK_DEFINE_ID);
        scheduleJob.setJobType(JobType.PERIOD);
        setScheduleJobParams(scheduleJob, reportId, subscribeConfig);
        ScheduleService.getInstance().getObjectFactory().getJobDao().save(scheduleJob);
        return scheduleJob;
    }

    /**
     * Records the job's plans: one per cron expression of the subscription, replacing the job's
     * earlier plans.
     */
    public void createSchedulePlan(ReportSubscribeConfigBo subscribeConfig, JobInfo scheduleJob, Long userId,
            String reportNumber, String reportName) {
        SCHEDULE_PLAN_HELPER.deleteByFilter(new QFilter[]{new QFilter("job", "=", scheduleJob.getId())});
        List<String> crons = Lists.newArrayList(subscribeConfig.getCronExpr(), subscribeConfig.getLastCronExpr());
        for (String cron : crons) {
            if (HRStringUtils.isEmpty(cron)) {
                continue;
            }
            DynamicObject plan = SCHEDULE_PLAN_HELPER.generateEmptyDynamicObject();
            plan.set("job", scheduleJob.getId());
            plan.set("cron", cron);
            plan.set("user", userId);
            plan.set("name", reportName);
            SCHEDULE_PLAN_HELPER.saveOne(plan);
        }
    }

    /**
     * Inserts the subscription when it has no id (then gives it the new id), updates it otherwise.
     */
    public void saveReportSubscribeConfig(ReportSubscribeConfigBo subscribeConfig) {
        DynamicObject subscribe = subscribeConfig.getId() == null ? null : SUBSCRIBE_HELPER.loadSingle(subscribeConfig.getId());
        if (subscribe == null) {
            subscribe = SUBSCRIBE_HELPER.generateEmptyDynamicObject();
            subscribe.set("createtime", new Date());
        }
        subscribe.set("report", subscribeConfig.getReportId());
        subscribe.set("user", subscribeConfig.getUserId());
        subscribe.set("reportgroup", subscribeConfig.getReportGroupId());
        subscribe.set("cycle", subscribeConfig.getCycle());
        subscribe.set("cron", subscribeConfig.getCronExpr());
        subscribe.set("cronlast", subscribeConfig.getLastCronExpr());
        subscribe.set("schejob", subscribeConfig.getScheduleJobId());
        SUBSCRIBE_HELPER.saveOne(subscribe);
        subscribeConfig.setId(subscribe.getLong("id"));
    }

    /**
     * The subscription, exposing its report (id, number, name) and report group.
     */
    public DynamicObject getSubscribeReportDy(Long subscribeRecordId) {
        return SUBSCRIBE_HELPER.loadSingle(subscribeRecordId);
    }

    public Long getSubscribeReportId(Long subscribeRecordId) {
        return SUBSCRIBE_HELPER.loadSingle(subscribeRecordId).getLong("report");
    }

    /**
     * Removes the subscription, and its schedule job when no other subscription uses it.
     */
    public void cancelSubscribe(ReportSubscribeConfigBo subscribeConfig) {
        SUBSCRIBE_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "=", subscribeConfig.getId())});
        deleteScheduleJobForSubscribe(subscribeConfig.getScheduleJobId(), Lists.newArrayList(subscribeConfig.getId()));
    }
}
