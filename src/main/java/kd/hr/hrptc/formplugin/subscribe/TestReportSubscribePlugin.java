/*
 * Routes this HR report screen's form operations, by operation key, to one of three actions: a
 * modal configuration form, a list form, or an immediate dispatch of the report subscription job.
 * The parent edit plugin's handling runs first, then the key selects one branch, and keys that
 * match no branch do nothing more here. Report-based branches read the "report" field from the
 * form model and the batch branch reads the "subscribe" field. Each of those branches returns
 * early with a tip when its field is empty. Both dispatch branches build a realtime JobInfo naming
 * ReportSubscribeTask and hand it to JobClient.
 */
package kd.hr.hrptc.formplugin.subscribe;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrptc.business.task.ReportSubscribeTask;

public class TestReportSubscribePlugin extends HRDataBaseEdit {

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The event source is cast to AbstractOperate to read the key, so a source of any other
        // type would throw ClassCastException here.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "subscribe")) {
            DynamicObject report = (DynamicObject)getModel().getValue("report");
            // When the report field is empty, a tip asking for a report is shown and the method
            // returns before any form opens.
            if(report == null){
                getView().showTipNotification(ResManager.loadKDString("请选择报表", "", "", new Object[0]));
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hrptmc_subscribeconfig");
            // The chosen report's id, number and localized name go in as custom params, so the
            // subscription config form knows which report it configures without querying it again.
            formShowParameter.setCustomParam("reportId", report.getLong("id"));
            formShowParameter.setCustomParam("reportNumber", report.getString("number"));
            formShowParameter.setCustomParam("reportName", report.getLocaleString("name").getLocaleValue());
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            getView().showForm(formShowParameter);
        } else if (HRStringUtils.equals(operateKey, "openmysubscribe")) {
            // Opens the subscription list directly, with no selection check, because nothing from
            // the model is read.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrptmc_mysubscribe",true,0,false);
            this.getView().showForm(showListForm);
        } else if (HRStringUtils.equals(operateKey, "exec")) {
            DynamicObject report = (DynamicObject)getModel().getValue("report");
            if(report == null){
                getView().showTipNotification(ResManager.loadKDString("请选择报表", "", "", new Object[0]));
                return;
            }
            // Finds the subscription record for this report and the current user, loading only its
            // schejob field; when none is found, a tip asks the user to configure the subscription
            // first.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_subscriberecord");
            DynamicObject subConfig = helper.queryOne("schejob", new QFilter[]{new QFilter("report", QCP.equals, report.getLong("id")),
                    new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId())});
            if(subConfig == null){
                getView().showTipNotification(ResManager.loadKDString("请先配置订阅。", "", "", new Object[0]));
                return;
            }

            // The job takes its id from the schedule job stored on the subscription record rather
            // than a newly generated one.
            JobInfo scheduleJob = new JobInfo();
            // 指定定时任务ID
            scheduleJob.setId(subConfig.getDynamicObject("schejob").getString("id"));
            // 指定定时任务类型标识
            scheduleJob.setTaskDefineId("4917Y29EFG8/");
            scheduleJob.setJobType(JobType.REALTIME);
            // 定时任务类全路径
            scheduleJob.setTaskClassname(ReportSubscribeTask.class.getName());

            // Only two params are sent here: the report id and the current user id, both as
            // strings. The report id comes from getString and the user id from String.valueOf, so
            // the task receives no numeric values.
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            paramMap.put("reportId", report.getString("id"));
            paramMap.put("userId", String.valueOf(RequestContext.get().getCurrUserId()));
            scheduleJob.setParams(paramMap);
            JobClient.dispatch(scheduleJob);
        } else if (HRStringUtils.equals(operateKey, "execbatch")) {
            // Batch execution starts from a selected subscription record instead of a report, so
            // it needs no record lookup before dispatching.
            DynamicObject subscribe = (DynamicObject)getModel().getValue("subscribe");
            if(subscribe == null){
                getView().showTipNotification(ResManager.loadKDString("请选择订阅", "", "", new Object[0]));
                return;
            }

            JobInfo scheduleJob = new JobInfo();
            // 指定定时任务ID
            scheduleJob.setId(subscribe.getString("schejob.id"));
            // 指定定时任务类型标识
            scheduleJob.setTaskDefineId("4917Y29EFG8/");
            scheduleJob.setJobType(JobType.REALTIME);
            // 定时任务类全路径
            scheduleJob.setTaskClassname(ReportSubscribeTask.class.getName());

            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            // Dotted paths read the ids of the referenced report and schedule job straight from
            // the subscription. cycle, cron and cronlast are copied as strings, so this branch
            // passes the subscription's timing settings instead of a user id.
            paramMap.put("reportId", subscribe.getString("report.id"));
            paramMap.put("cycle", subscribe.getString("cycle"));
            paramMap.put("cron", subscribe.getString("cron"));
            paramMap.put("cronLast", subscribe.getString("cronlast"));
            scheduleJob.setParams(paramMap);
            JobClient.dispatch(scheduleJob);
        } else if (HRStringUtils.equals(operateKey, "execlog")) {
            // The execution log, subscription record list, share record list, own shares and share
            // log each open as a plain list, using the same creation arguments and no selection
            // check.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrptmc_mysubscribe_layout",true,0,false);
            this.getView().showForm(showListForm);
        } else if (HRStringUtils.equals(operateKey, "subscriberecord")) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrptmc_subscriberecord",true,0,false);
            this.getView().showForm(showListForm);
        } else if (HRStringUtils.equals(operateKey, "share")) {
            DynamicObject report = (DynamicObject)getModel().getValue("report");
            // Sharing needs a selected report just as subscribing does, and an empty field
            // produces the same tip.
            if(report == null){
                getView().showTipNotification(ResManager.loadKDString("请选择报表", "", "", new Object[0]));
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hrptmc_rptshareconfig");
            formShowParameter.setCustomParam("reportId", report.getLong("id"));
            // Besides the report id, sharesource tells the share config form that the request
            // comes from the report center.
            formShowParameter.setCustomParam("sharesource", "ReportCenter");
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            getView().showForm(formShowParameter);
        } else if (HRStringUtils.equals(operateKey, "sharerecord")) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrptmc_sharerecord",true,0,false);
            this.getView().showForm(showListForm);
        } else if (HRStringUtils.equals(operateKey, "myshare")) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrptmc_sharerecord_layout",true,0,false);
            this.getView().showForm(showListForm);
        } else if (HRStringUtils.equals(operateKey, "shareexeclog")) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrptmc_sharerecord_log",true,0,false);
            this.getView().showForm(showListForm);
        }
    }
}
