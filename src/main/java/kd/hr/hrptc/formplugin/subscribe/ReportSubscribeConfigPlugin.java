/*
 * Lets the current user set or change the delivery schedule of a report subscription. The user
 * picks a cycle (day, week, month, quarter or year) and fills the matching date fields plus an
 * hour. On bind, it loads the user's saved config for the reportId show parameter, parses its one
 * or two cron expressions back into fields, and caches the config as JSON in the page cache.
 * Changing the cycle shows only the fields that cycle needs. The "ok" operation validates the
 * fields, builds cron expressions, then reuses, edits or creates a schedule job and plan before
 * saving the config. The year date has no model field and lives only in the page cache.
 */
package kd.hr.hrptc.formplugin.subscribe;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrptc.business.subscribe.ReportSubscribeConfigService;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;

public class ReportSubscribeConfigPlugin extends HRDataBaseEdit implements ReportSubscribeConstants {

    // 调度周期
    private static final String CYCLE = "cycle";
    // 指定时间-日
    private static final String TIME_DAY = "timeday";
    // 指定时间-周
    private static final String TIME_WEEK = "timeweek";
    // 调度时间-时
    private static final String TIME_HOUR = "timehour";
    // 指定时间-季度
    private static final String TIME_QUARTER = "timequarter";
    // 指定时间-年
    private static final String TIME_YEAR = "subscriptiondate";
    // 指定时间-年 缓存key
    private static final String CACHE_KEY_TIME_YEAR_VAL = "timeYearVal";
    // 确认按钮
    private static final String OP_OK = "ok";
    // 订阅配置 缓存key
    private static final String KEY_CONFIG = "subscribeConfig";
    // 季度-首月
    private static final String QUARTER_FIRST_MONTH = "1,4,7,10";
    // 季度-末月
    private static final String QUARTER_LAST_MONTH = "3,6,9,12";

    private static final Log LOGGER = LogFactory.getLog(ReportSubscribeConfigPlugin.class);

    // 订阅配置 service
    private final ReportSubscribeConfigService service = new ReportSubscribeConfigService();

    /**
     * Load errors are logged and swallowed so the form still opens, showing whatever state
     * doBeforeBindData reached before the failure.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            doBeforeBindData();
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeConfigPlugin beforeBindData: ", exception);
        }
    }

    /**
     * The reportId custom param is cast to Long. A failed cast surfaces as an exception that
     * beforeBindData logs.
     */
    private void doBeforeBindData() {
        // 获取重要参数
        Long reportId = (Long) getView().getFormShowParameter().getCustomParam("reportId");

        ReportSubscribeConfigBo reportSubscribeConfigBo = null;

        if (reportId != null) {
            // 通过报表id获取该报表的订阅配置信息
            reportSubscribeConfigBo =
                    service.getReportSubscribeConfig(reportId, RequestContext.get().getCurrUserId());
        }

        // 如果配置信息为null或者获取报表发送周期信息为null，隐藏所有动态控件；
        if (reportSubscribeConfigBo == null
                || HRStringUtils.isEmpty(reportSubscribeConfigBo.getCycle())) {
            // Hiding each field through setControlVisible also drops its must-input flag and
            // clears its value, so a fresh form starts with no dynamic field required.
            setControlVisible(TIME_DAY, false);
            setControlVisible(TIME_WEEK, false);
            setControlVisible(TIME_QUARTER, false);
            setControlVisible(TIME_YEAR, false);
            setControlVisible(TIME_HOUR, false);
            setMonthDayControlValue("");
        }

        // 如果配置为null，表示没有订阅过，否则将报表的配置设置在页面上
        if (reportSubscribeConfigBo != null) {
            // 赋值调度周期
            getModel().setValue(CYCLE, reportSubscribeConfigBo.getCycle());

            // 初始化值
            initCron(reportSubscribeConfigBo);
        }

        // 缓存订阅配置
        if (reportSubscribeConfigBo != null) {
            // saveConfig reads this JSON back to keep the config id and its current schedule job
            // id. When nothing is cached, saveConfig starts from a new, empty bo.
            getPageCache().put(KEY_CONFIG, SerializationUtils.toJsonString(reportSubscribeConfigBo));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only a change to the cycle field triggers work here; other properties fall through to
        // the base class. Errors are logged, not rethrown.
        super.propertyChanged(args);
        try {
            String prop = args.getProperty().getName();
            // 发送周期
            if (HRStringUtils.equals(prop, CYCLE)) {
                // The first entry of the change set supplies the new cycle value passed to
                // changeCycle.
                changeCycle((String) args.getChangeSet()[0].getNewValue());
            }
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeConfigPlugin propertyChanged: ", exception);
        }
    }

    /**
     * The year date control raises "selectDay" with the picked date as its event args. The string
     * is stored in the page cache because validateConfig and getCronExprList read the year date
     * from there, not from the model.
     */
    public void customEvent(CustomEventArgs args) {
        if (HRStringUtils.equals(args.getEventName(), "selectDay")) {
            // 缓存年指定日期
            getPageCache().put(CACHE_KEY_TIME_YEAR_VAL, args.getEventArgs());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides whether anything happens; only "ok" validates and saves.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        try {
            if (HRStringUtils.equals(operateKey, OP_OK)) {
                // 验证控件是否填写完整
                if (this.validateConfig()) {
                    // 获取cron表达式
                    List<String> cronExprList = this.getCronExprList();
                    // 保存订阅配置信息和生成调度和执行计划
                    saveConfig(cronExprList);
                } else {
                    // Cancelling keeps the form open so the user can fill the fields named in the
                    // tips that validateConfig showed.
                    args.setCancel(true);
                }
            }
        } catch (Exception exception) {
            // Cancelled on failure, so a subscription that was not saved does not end as if it were.
            args.setCancel(true);
            LOGGER.error("ReportSubscribeConfigPlugin beforeDoOperation: ", exception);
        }

    }

    /**
     * 初始化cron表达式
     */
    private void initCron(ReportSubscribeConfigBo reportSubscribeConfigBo) {
        // Turns stored cron expressions back into field values, the reverse of getCronExprList,
        // and hides the fields the saved cycle does not use.
        String cycle = reportSubscribeConfigBo.getCycle();
        // 如果发送周期为空，直接返回
        if (HRStringUtils.isEmpty(cycle)) {
            return;
        }

        // A second expression is stored only for two cases: a month cycle that mixes the last day
        // with other days, or a quarter cycle with both first and last months.
        CronStruct cronParser = CronStruct.parse(reportSubscribeConfigBo.getCronExpr());
        CronStruct cronParserLast = null;
        if (HRStringUtils.isNotEmpty(reportSubscribeConfigBo.getLastCronExpr())) {
            // 带有第二个表达式，说明配置了多个执行日期
            cronParserLast = CronStruct.parse(reportSubscribeConfigBo.getLastCronExpr());
        }

        switch (cycle) {
            case "day":
                setControlVisible(TIME_DAY, false);
                setControlVisible(TIME_WEEK, false);
                setControlVisible(TIME_QUARTER, false);
                setControlVisible(TIME_YEAR, false);
                // 按小时赋值
                getModel().setValue(TIME_HOUR, cronParser.getHours());
                break;
            case "week":
                setControlVisible(TIME_DAY, false);
                setControlVisible(TIME_QUARTER, false);
                setControlVisible(TIME_YEAR, false);
                // 设置周
                getModel().setValue(TIME_WEEK, cronParser.getDayOfWeek());
                // 按小时赋值
                getModel().setValue(TIME_HOUR, cronParser.getHours());
                break;
            case "month":
                setControlVisible(TIME_WEEK, false);
                setControlVisible(TIME_QUARTER, false);
                setControlVisible(TIME_YEAR, false);
                // getCronExprList stores the non-last days first and the "L" expression second.
                // For example, "5" plus "L" rebuilds the field value "5,L".
                if (cronParserLast != null) {
                    getModel().setValue(TIME_DAY,
                            cronParser.getDayOfMonth() + "," + cronParserLast.getDayOfMonth());
                } else {
                    // 设置日期
                    getModel().setValue(TIME_DAY, cronParser.getDayOfMonth());
                }
                // 按小时赋值
                getModel().setValue(TIME_HOUR, cronParser.getHours());
                break;
            case "quarter":
                setControlVisible(TIME_DAY, false);
                setControlVisible(TIME_WEEK, false);
                setControlVisible(TIME_YEAR, false);
                String month = cronParser.getMonth();
                // When both quarter expressions exist, the stored order is the last-month
                // expression first and then the first-month one. The "first,last" branch below
                // therefore overrides whichever single value was set here. A single expression is
                // "first" only when its months equal "1,4,7,10" exactly.
                if (HRStringUtils.equals(month, QUARTER_FIRST_MONTH)) {
                    // 首月
                    getModel().setValue(TIME_QUARTER, "first");
                } else {
                    // 末月
                    getModel().setValue(TIME_QUARTER, "last");
                }
                // 如果包含第二个表达式，则表示两个都选中
                if (cronParserLast != null) {
                    getModel().setValue(TIME_QUARTER, "first,last");
                }
                // 按小时赋值
                getModel().setValue(TIME_HOUR, cronParser.getHours());
                break;
            case "year":
                setControlVisible(TIME_DAY, false);
                setControlVisible(TIME_WEEK, false);
                setControlVisible(TIME_QUARTER, false);

                // 获取日期信息
                String yearMonth = this.addZero(cronParser.getMonth());
                String day = this.addZero(cronParser.getDayOfMonth());
                String dateStr = yearMonth + "-" + day;
                getPageCache().put(CACHE_KEY_TIME_YEAR_VAL, dateStr);

                // 初始化控件值
                setMonthDayControlValue(dateStr);

                // 按小时赋值
                getModel().setValue(TIME_HOUR, cronParser.getHours());
                break;
            default:
                break;
        }
    }

    /**
     * 验证控件合法性
     *
     */
    private boolean validateConfig() {
        // An empty cycle returns at once with one tip. Otherwise each missing field adds its own
        // tip, so a user can see two tips in one pass.
        String cycle = (String) getModel().getValue(CYCLE);
        if (HRStringUtils.isEmpty(cycle)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请填写“调度周期”。", "ReportSubscribeConfigPlugin_0",
                            "hrmp-hrptc-formplugin", new Object[0]));
            return false;
        }

        boolean result = true;

        switch (cycle) {
            case "day":
                break;
            case "week":
                if (HRStringUtils.isEmpty((String) getModel().getValue(TIME_WEEK))) {
                    result = false;
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请填写“指定时间”。",
                                    "ReportSubscribeConfigPlugin_2", "hrmp-hrptc-formplugin", new Object[0]));
                }
                break;
            case "month":
                if (HRStringUtils.isEmpty((String) getModel().getValue(TIME_DAY))) {
                    result = false;
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请填写“指定时间”。",
                                    "ReportSubscribeConfigPlugin_2", "hrmp-hrptc-formplugin", new Object[0]));
                }
                break;
            case "quarter":
                if (HRStringUtils.isEmpty((String) getModel().getValue(TIME_QUARTER))) {
                    result = false;
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请填写“指定时间”。",
                                    "ReportSubscribeConfigPlugin_2", "hrmp-hrptc-formplugin", new Object[0]));
                }
                break;
            case "year":
                // 获取缓存值
                String timeYearVal = getPageCache().get(CACHE_KEY_TIME_YEAR_VAL);
                if (HRStringUtils.isEmpty(timeYearVal)) {
                    result = false;
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请填写“指定时间”。",
                                    "ReportSubscribeConfigPlugin_2", "hrmp-hrptc-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }

        // 校验调度时间
        if (HRStringUtils.isEmpty((String) getModel().getValue(TIME_HOUR))) {
            result = false;
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请填写“调度时间（按小时）”。",
                            "ReportSubscribeConfigPlugin_1", "hrmp-hrptc-formplugin", new Object[0]));
        }

        return result;
    }

    /**
     * 保存订阅配置
     *
     * @param cronExprList
     *            cron表达式
     */
    private void saveConfig(List<String> cronExprList) {
        // 获取缓存的报表配置值
        String subscribeConfigStr = getPageCache().get(KEY_CONFIG);
        // Starting from the cached bo keeps its id and current scheduleJobId, which the job
        // branches below compare against. A first-time subscription has neither.
        ReportSubscribeConfigBo subscribeConfig = new ReportSubscribeConfigBo();
        if (HRStringUtils.isNotEmpty(subscribeConfigStr)) {
            subscribeConfig =
                    SerializationUtils.fromJsonString(subscribeConfigStr, ReportSubscribeConfigBo.class);
        }

        // 获取重要参数
        Long reportId = (Long) getView().getFormShowParameter().getCustomParam("reportId");
        // reportGroupId arrives as a string and is parsed to Long only when present. A non-numeric
        // value would throw, and beforeDoOperation turns that into a cancel.
        String reportName = (String) getView().getFormShowParameter().getCustomParam("reportName");
        String reportNumber = (String) getView().getFormShowParameter().getCustomParam("reportNumber");
        String reportGroupId = (String) getView().getFormShowParameter().getCustomParam("reportGroupId");

        // 赋值
        subscribeConfig.setReportId(reportId);
        if (HRStringUtils.isNotEmpty(reportGroupId)) {
            subscribeConfig.setReportGroupId(Long.valueOf(reportGroupId));
        }

        // 调度周期
        subscribeConfig.setCycle((String) getModel().getValue(CYCLE));
        // cron表达式
        subscribeConfig.setCronExpr(cronExprList.get(0));
        // The second expression is cleared explicitly so that a previous two-expression schedule
        // does not outlive a change to a single one.
        if (cronExprList.size() > 1) {
            subscribeConfig.setLastCronExpr(cronExprList.get(1));
        } else {
            subscribeConfig.setLastCronExpr(null);
        }
        // 用户
        subscribeConfig.setUserId(RequestContext.get().getCurrUserId());
        JobInfo scheduleJob = null;
        // The job and plan changes run in their own new transaction and roll back together on
        // error. The config itself is saved after this block and only if it did not throw.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 创建或修改调度计划和执行计划
                JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
                // 先查看是否已经创建过此计划，如果创建过，直接使用
                String jobId = service.getScheduleJobByReportAndCycle(subscribeConfig.getReportId(),
                        subscribeConfig.getCycle(), subscribeConfig.getCronExpr(),
                        subscribeConfig.getLastCronExpr());
                if (HRStringUtils.isNotEmpty(jobId)) {
                    // If the matching job is not the one this config already points at, this
                    // subscription's link to its old job is removed before switching to the shared
                    // job.
                    if (!HRStringUtils.equals(jobId, subscribeConfig.getScheduleJobId())) {
                        // 需要删除原来的计划
                        List<Long> subscribeIds = Lists.newArrayListWithExpectedSize(1);
                        subscribeIds.add(subscribeConfig.getId());
                        service.deleteScheduleJobForSubscribe(subscribeConfig.getScheduleJobId(), subscribeIds);
                    }
                    // 不为空，直接使用已有调度计划
                    scheduleJob = jobDao.get(jobId);
                    subscribeConfig.setScheduleJobId(jobId);
                } else {
                    // 查询该调度计划是否被其它订阅引用
                    boolean scheduleJobRefByOtherSubscribe =
                            service.isScheduleJobRefByOtherSubscribe(subscribeConfig.getScheduleJobId(),
                                    subscribeConfig.getId());
                    if (!HRStringUtils.isEmpty(subscribeConfig.getScheduleJobId())
                            && jobDao.isExist(subscribeConfig.getScheduleJobId())
                            && !scheduleJobRefByOtherSubscribe) {
                        // 修改调度计划
                        scheduleJob = jobDao.get(subscribeConfig.getScheduleJobId());
                        service.setScheduleJobParams(scheduleJob, reportId, subscribeConfig);
                        // The loaded job object keeps its id, so it is deleted and saved again
                        // with the parameters that setScheduleJobParams just applied.
                        jobDao.delete(scheduleJob.getId());
                        jobDao.save(scheduleJob);
                    } else {
                        // 为空，新建调度计划
                        scheduleJob = service.createScheduleJob(reportId, subscribeConfig, reportNumber, reportName);
                        subscribeConfig.setScheduleJobId(scheduleJob.getId());
                    }
                }
                // 创建或修改执行计划
                service.createSchedulePlan(subscribeConfig, scheduleJob, subscribeConfig.getUserId(),
                        reportNumber, reportName);
            } catch (Exception exception) {
                txHandle.markRollback();
                LOGGER.error("ReportSubscribeConfigPlugin save scheduleJob and schedulePlan error: ",
                        exception);
                // This exception reaches beforeDoOperation, which cancels the operation.
                // saveReportSubscribeConfig below is then skipped.
                throw new KDBizException("save scheduleJob and schedulePlan error.");
            }
        }

        // 保存订阅配置
        service.saveReportSubscribeConfig(subscribeConfig);
    }

    /**
     * Builds the cron expressions from the form. Seconds and minutes are always 0, and either
     * day-of-month or day-of-week is "?". The main expression ends at index 0, and at most one
     * extra expression follows it.
     */
    private List<String> getCronExprList() {
        // 生成cron表达式
        List<String> cronExprList = Lists.newArrayListWithExpectedSize(2);
        // 变动值
        String cycle = (String) getModel().getValue(CYCLE);
        // Fields left at "*" match every value. For example, the day cycle with hour "9" gives
        // hour 9, day "*", month "*" and week "?".
        String hour = "*";
        String day = "*";
        String week = "*";

        String month = "*";

        switch (cycle) {
            case "day":
                week = "?";
                String timeHour = (String) getModel().getValue(TIME_HOUR);
                hour = getTimeListStr(timeHour);
                break;
            case "month":
                week = "?";
                String timeDay = (String) getModel().getValue(TIME_DAY);
                day = getTimeListStr(timeDay);
                // 按小时赋值
                timeHour = (String) getModel().getValue(TIME_HOUR);
                hour = getTimeListStr(timeHour);
                // 如果包含L，且该字符串长度还大于1，则需要拼接两个表达式
                // 既要选最后一天，还要再选别的日期
                if (day.contains("L") && day.length() > 1) {
                    // 去掉L后剩余的日期
                    List<String> dayNoLast = Lists.newArrayListWithCapacity(10);
                    Arrays.stream(day.split(",")).forEach(daySp -> {
                        if (!HRStringUtils.equals(daySp, "L")) {
                            dayNoLast.add(daySp);
                        }
                    });
                    // 最后一天的表达式
                    String cronLast = this.getCronExprString(hour, "L", month, week);
                    cronExprList.add(cronLast);
                    // 处理当前表达式
                    day = String.join(",", dayNoLast);
                }
                break;
            case "week":
                day = "?";
                String timeWeek = (String) getModel().getValue(TIME_WEEK);
                week = getTimeListStr(timeWeek);
                // 按小时赋值
                timeHour = (String) getModel().getValue(TIME_HOUR);
                hour = getTimeListStr(timeHour);
                break;
            case "quarter":
                week = "?";
                String timeQuarter = (String) getModel().getValue(TIME_QUARTER);
                // 按小时赋值
                timeHour = (String) getModel().getValue(TIME_HOUR);
                hour = getTimeListStr(timeHour);

                // Quarter builds its expressions here and returns early. "last" means day L of
                // months 3,6,9,12, and "first" means day 1 of months 1,4,7,10. With both, the
                // last-month expression comes first, which initCron relies on. validateConfig
                // guarantees timeQuarter is not empty.
                if (timeQuarter.contains("last")) {
                    // 最后一个月
                    month = QUARTER_LAST_MONTH;
                    day = "L";
                    cronExprList.add(this.getCronExprString(hour, day, month, week));
                }
                if (timeQuarter.contains("first")) {
                    // 第一个月
                    month = QUARTER_FIRST_MONTH;
                    day = "1";
                    cronExprList.add(this.getCronExprString(hour, day, month, week));
                }

                return cronExprList;
            case "year":
                week = "?";
                String timeYearVal = getPageCache().get(CACHE_KEY_TIME_YEAR_VAL);
                // The cached date is expected as month-day, such as "03-05", which becomes month
                // "3" and day "5".
                String[] dateSp = timeYearVal.split("-");
                month = this.removeZero(dateSp[0]);
                day = this.removeZero(dateSp[1]);
                // 按小时赋值
                timeHour = (String) getModel().getValue(TIME_HOUR);
                hour = getTimeListStr(timeHour);
                break;
            default:
                break;
        }

        // 将上面计算出来的时间seconds minutes hour day month week拼接在一起（空格隔开）
        String cronExprString = this.getCronExprString(hour, day, month, week);
        // Inserting at index 0 puts the main expression ahead of the "L" expression added in the
        // month case. saveConfig stores index 0 as cronExpr and index 1 as lastCronExpr.
        if (cronExprList.size() > 0) {
            cronExprList.add(0, cronExprString);
        } else {
            cronExprList.add(cronExprString);
        }
        return cronExprList;
    }

    private String getCronExprString(String hour, String day, String month, String week) {
        // CronStruct joins the six fields with spaces, seconds first, which is the format
        // CronStruct.parse reads back in initCron.
        CronStruct cron = new CronStruct();
        cron.setSeconds("0");
        cron.setMinutes("0");
        cron.setHours(hour);
        cron.setDayOfMonth(day);
        cron.setMonth(month);
        cron.setDayOfWeek(week);
        return cron.toString();
    }

    private String removeZero(String number) {
        // Only the first character is checked, so "05" becomes "5" and "12" stays "12". Input must
        // have at least two characters when it starts with '0'.
        if (number.charAt(0) == '0') {
            return String.valueOf(number.charAt(1));
        }
        return number;
    }

    private String addZero(String number) {
        // Pads a single digit, so "5" becomes "05". Longer values pass through unchanged.
        if (number.length() == 1) {
            return "0" + number.charAt(0);
        }
        return number;
    }

    private String getTimeListStr(String timeStr) {
        // Strips one leading and one trailing comma, so ",1,3," becomes "1,3". A null or empty
        // value is returned as is.
        if (HRStringUtils.isEmpty(timeStr)) {
            return timeStr;
        }
        if (timeStr.startsWith(",")) {
            timeStr = timeStr.substring(1);
        }
        if (timeStr.endsWith(",")) {
            timeStr = timeStr.substring(0, timeStr.length() - 1);
        }
        return timeStr;
    }

    private void changeCycle(String newVal) {
        // A cleared cycle hides the day, week and hour fields and returns without touching the
        // quarter and year fields.
        if (newVal == null) {
            setControlVisible(TIME_DAY, false);
            setControlVisible(TIME_WEEK, false);
            setControlVisible(TIME_HOUR, false);
            return;
        }

        // Each cycle shows its own field plus the hour and hides the rest. Hiding a field clears
        // its value, so switching cycles discards earlier picks.
        switch (newVal) {
            case "day":
                setControlVisible(TIME_DAY, false);
                setControlVisible(TIME_WEEK, false);
                setControlVisible(TIME_QUARTER, false);
                setControlVisible(TIME_YEAR, false);
                setControlVisible(TIME_HOUR, true);
                break;
            case "month":
                setControlVisible(TIME_DAY, true);
                setControlVisible(TIME_WEEK, false);
                setControlVisible(TIME_QUARTER, false);
                setControlVisible(TIME_YEAR, false);
                setControlVisible(TIME_HOUR, true);
                break;
            case "week":
                setControlVisible(TIME_DAY, false);
                setControlVisible(TIME_WEEK, true);
                setControlVisible(TIME_QUARTER, false);
                setControlVisible(TIME_YEAR, false);
                setControlVisible(TIME_HOUR, true);
                break;
            case "quarter":
                setControlVisible(TIME_DAY, false);
                setControlVisible(TIME_WEEK, false);
                setControlVisible(TIME_QUARTER, true);
                setControlVisible(TIME_YEAR, false);
                setControlVisible(TIME_HOUR, true);
                break;
            case "year":
                setControlVisible(TIME_DAY, false);
                setControlVisible(TIME_WEEK, false);
                setControlVisible(TIME_QUARTER, false);
                setControlVisible(TIME_YEAR, true);
                setControlVisible(TIME_HOUR, true);

                break;
            default:
                break;
        }
    }

    /**
     * 设置控件是否可见
     */
    private void setControlVisible(String controlKey, boolean visible) {
        // Visibility and must-input change together, so a hidden field is never required. Model
        // fields are emptied when hidden. The custom year control has no model value, so hiding it
        // clears its display and drops the cached year date instead.
        this.getView().setVisible(visible, controlKey);
        Control control = getView().getControl(controlKey);
        if (control instanceof FieldEdit) {
            // 设置必录
            ((FieldEdit) control).setMustInput(visible);
            getView().updateView(controlKey);
            // 如果不可见，则把值设置为空
            if (!visible) {
                getModel().setValue(controlKey, null);
            }
        } else if (control instanceof CustomControl) {
            if (!visible) {
                this.setMonthDayControlValue("");
                getPageCache().remove(CACHE_KEY_TIME_YEAR_VAL);
            }
        }
    }

    /**
     * Pushes a data map to the year date control that keeps it enabled, sets its value (an empty
     * string clears it) and asks for the horizontal style.
     */
    private void setMonthDayControlValue(String dateStr) {
        // 指定年-指定日期
        CustomControl customControl = getView().getControl(TIME_YEAR);
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        // 启用
        data.put("enable", true);
        // 设置值
        data.put("value", dateStr);
        // 设置显示样式
        data.put("style", "horizontal");
        customControl.setData(data);
    }
}
