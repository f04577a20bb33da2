package kd.hr.hrptc.business.task;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.subscribe.ReportSubscribeConfigService;
import kd.hr.hrptmc.business.esdata.EsIndexStore;
import kd.hr.hrptmc.business.repdesign.ReportManageService;

/**
 * The scheduled task of report subscriptions. With the params reportId and userId it runs that
 * user's subscription of the report; with reportId, cycle, cron and cronLast (a job's params) every
 * subscription of the report on that schedule. Each run is a hrptmc_mysubscribe row, running while
 * it works, then holding the report's rows under a new data index.
 */
public class ReportSubscribeTask extends AbstractTask {

    /** Run status of a subscription result: running. */
    public static final String RUN_STATUS_RUNNING = "0";
    /** Run status: done, the data is stored. */
    public static final String RUN_STATUS_DONE = "1";
    /** Run status: failed. */
    public static final String RUN_STATUS_FAILED = "2";
    /** Run status: stopped before it was done. */
    public static final String RUN_STATUS_STOPPED = "4";

    private static final Log LOGGER = LogFactory.getLog(ReportSubscribeTask.class);

    private static final HRBaseServiceHelper MY_SUBSCRIBE_HELPER = new HRBaseServiceHelper("hrptmc_mysubscribe");

    @Override
    public void execute(Map<String, Object> params) {
        Long reportId = Long.valueOf(String.valueOf(params.get("reportId")));
        DynamicObject[] subscribes;
        if (params.get("userId") != null) {
            subscribes = new HRBaseServiceHelper("hrptmc_subscriberecord").loadDynamicObjectArray(new QFilter[]{
                    new QFilter("report", "=", reportId),
                    new QFilter("user", "=", Long.valueOf(String.valueOf(params.get("userId"))))});
        } else {
            subscribes = new ReportSubscribeConfigService().querySubscribeBySchedule(reportId,
                    (String) params.get("cycle"), (String) params.get("cron"), (String) params.get("cronLast"));
        }
        LOGGER.info("ReportSubscribeTask report {} runs {} subscriptions", reportId, subscribes.length);
        for (DynamicObject subscribe : subscribes) {
            runSubscribe(subscribe);
        }
    }

    private void runSubscribe(DynamicObject subscribe) {
        DynamicObject mySubscribe = MY_SUBSCRIBE_HELPER.generateEmptyDynamicObject();
        mySubscribe.set("subscriberecord", subscribe.getPkValue());
        mySubscribe.set("report", subscribe.getDynamicObject("report"));
        mySubscribe.set("user", subscribe.getDynamicObject("user"));
        mySubscribe.set("name", subscribe.getString("report.name"));
        mySubscribe.set("createtime", new Date());
        mySubscribe.set("runstatus", RUN_STATUS_RUNNING);
        MY_SUBSCRIBE_HELPER.saveOne(mySubscribe);
        try {
            List<Map<String, Object>> rows = ReportManageService.queryReportData(subscribe.getLong("report"),
                    Lists.newArrayList());
            String esIndex = EsIndexStore.createIndex(rows);
            // A stop that came while the report ran wins: the rows are dropped, the status kept.
            DynamicObject current = MY_SUBSCRIBE_HELPER.loadSingle(mySubscribe.getPkValue());
            if (RUN_STATUS_STOPPED.equals(current.getString("runstatus"))) {
                EsIndexStore.dropIndex(esIndex);
                return;
            }
            mySubscribe.set("esindex", esIndex);
            mySubscribe.set("count", rows.size());
            mySubscribe.set("runstatus", RUN_STATUS_DONE);
        } catch (RuntimeException exception) {
            LOGGER.error("ReportSubscribeTask run subscription " + subscribe.getPkValue() + " error: ", exception);
            mySubscribe.set("runstatus", RUN_STATUS_FAILED);
        }
        MY_SUBSCRIBE_HELPER.saveOne(mySubscribe);
    }
}
