package kd.hr.hrptc.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.task.ReportSubscribeTask;

/**
 * Reads subscriptions and their running tasks for the report center.
 */
public class ReportCenterServiceHelper {

    /**
     * The subscription results still running (hrptmc_mysubscribe rows with their subscriberecord).
     */
    public static DynamicObject[] getRunningTasks() {
        return new HRBaseServiceHelper("hrptmc_mysubscribe").loadDynamicObjectArray(
                new QFilter[]{new QFilter("runstatus", "=", ReportSubscribeTask.RUN_STATUS_RUNNING)});
    }

    /**
     * The subscription (hrptmc_subscriberecord) with this id, its report readable as "report.name".
     */
    public static DynamicObject queryRECORD(Object pk) {
        return new HRBaseServiceHelper("hrptmc_subscriberecord").loadSingle(pk);
    }
}
