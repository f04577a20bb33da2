package kd.hr.hrptc.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.task.ReportSubscribeTask;

/**
 * Controls the scheduled tasks of subscriptions.
 */
public class ScheduleTaskServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ScheduleTaskServiceHelper.class);

    /**
     * Stops the subscription's running tasks: their results are marked stopped, and a task still at
     * work drops its data when it sees the mark.
     *
     * @param force callers pass false; a task is stopped the same way either way
     */
    public static void stop(Long subscribeRecordId, boolean force) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_mysubscribe");
        DynamicObject[] runningTasks = helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("subscriberecord", "=", subscribeRecordId),
                new QFilter("runstatus", "=", ReportSubscribeTask.RUN_STATUS_RUNNING)});
        for (DynamicObject runningTask : runningTasks) {
            runningTask.set("runstatus", ReportSubscribeTask.RUN_STATUS_STOPPED);
        }
        helper.save(runningTasks);
        LOGGER.info("ScheduleTaskServiceHelper subscription {} stopped {} tasks", subscribeRecordId, runningTasks.length);
    }
}
