/*
 * Keeps the hrptc_userperm form's report selection and permission rows in step with the data-range
 * control. After binding, the rows are initialized and sent to the control. Each control event
 * changes the rows through the data processor, using values built by the VO processor, and most
 * events then resend the whole payload through loadData. The two processors share this form and
 * its page cache, where the selected report ids are kept. On save, dates are checked and copied
 * from the selection rows to the permission rows, and every handler logs and swallows its
 * exceptions, so a failure reaches only the log.
 */
package kd.hr.hrptc.formplugin.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrptc.common.constant.perm.ReportUserPermConstants;
import kd.hr.hrptc.formplugin.perm.model.UserRepPermDataRangeReturnVO;
import kd.hr.hrptc.formplugin.perm.model.UserRepPermFieldReturnVO;
import kd.hr.hrptc.formplugin.perm.processor.ReportUserPermDataProcessor;
import kd.hr.hrptc.formplugin.perm.processor.ReportUserPermVOProcessor;

/**
 * 用户报表权限编辑: the edit plugin of hrptc_userperm. It hands the events of the data-range control
 * (selectReports, updateDataRangeData, switchField, switchMerge) to the permission processors and
 * sends the control its data with method loadData.
 */
public class ReportUserPermEdit extends HRDataBaseEdit implements ReportUserPermConstants {
    private static final Log LOGGER = LogFactory.getLog(ReportUserPermEdit.class);

    private static final String CONTROL_DATA_RANGE = "datarange";

    /**
     * Field initializers run in order, so voProcessor already exists when dataProcessor is built
     * with it.
     */
    private final ReportUserPermVOProcessor voProcessor = new ReportUserPermVOProcessor(this);

    private final ReportUserPermDataProcessor dataProcessor = new ReportUserPermDataProcessor(this, voProcessor);

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            // Rows are initialized before loadData so the first payload reflects them.
            dataProcessor.initPermDataEntry();
            loadData();
        } catch (Exception exception) {
            // The exception is only logged; the form stays open with whatever changes ran before
            // it.
            LOGGER.error("afterBindData_error_", exception);
        }
    }

    @Override
    public void customEvent(CustomEventArgs customEvent) {
        try {
            super.customEvent(customEvent);
            String eventArgs = customEvent.getEventArgs();
            String eventName = customEvent.getEventName();
            if ("selectReports".equals(eventName)) {
                // The picked report ids (a JSON list) replace the selection the processors read.
                getView().getPageCache().put("CACHE_KEY_OF_REPORT_RANGE_SELECT_IDS", eventArgs);
                // Must follow the cache put above, since the processors read the newly cached
                // selection.
                UserRepPermFieldReturnVO fieldReturnVO = voProcessor.getReportPermFieldReturnVO();
                // Dropped reports are deleted before the added ones are merged into the permission
                // rows.
                dataProcessor.deleteSelectReport(Sets.newHashSet(fieldReturnVO.getDeleteIds()));
                dataProcessor.updatePermDataEntry(voProcessor.mergeUserRepPermFieldData(fieldReturnVO), false);
                loadData();
            } else if ("updateDataRangeData".equals(eventName)) {
                UserRepPermDataRangeReturnVO rangeReturnVO = JSONObject.parseObject(eventArgs,
                        UserRepPermDataRangeReturnVO.class);
                // This branch does not call loadData, so nothing is sent back to the control after
                // its own edit.
                dataProcessor.updatePermDataEntry(voProcessor.buildPermDataListByReturnVO(rangeReturnVO), true);
                dataProcessor.updateSelectReportSort();
            } else if ("switchField".equals(eventName)) {
                JSONObject args = JSONObject.parseObject(eventArgs);
                // fastjson's getLong gives null for a missing key, and getBooleanValue gives
                // false.
                Long reportId = args.getLong("reportId");
                Long fieldId = args.getLong("fieldId");
                boolean open = args.getBooleanValue("open");
                // Both the disabled-field entry and the permission row of the same report field
                // are updated.
                dataProcessor.updateDisableReportFieldEntry(reportId, fieldId, open);
                dataProcessor.updateOnePermDataEntry(reportId, fieldId, open, args.getBooleanValue("mustInput"));
                loadData();
            } else if ("switchMerge".equals(eventName)) {
                // The ids stay strings: the processor compares them with string report ids.
                JSONObject args = JSONObject.parseObject(eventArgs);
                dataProcessor.updateReportMergeTag(args.getString("independentReportId"), args.getString("mergeReportId"));
                loadData();
            }
        } catch (Exception exception) {
            LOGGER.error("customEvent_error_", exception);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            // Only the save operation is checked; every other operation passes through.
            if (!"save".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
                return;
            }
            // Each picked report needs both validity dates. Each permission row takes the dates of
            // its report's selection row, since the report center checks the dates of both entries.
            Map<String, DynamicObject> selectReportRows = Maps.newHashMap();
            for (DynamicObject selectReportEntryDy : getModel().getEntryEntity("selectreportentry")) {
                // The first row missing either date shows a tip, cancels the save and stops the
                // loop, so later rows are not checked.
                if (selectReportEntryDy.getDate("selectstartdate") == null || selectReportEntryDy.getDate("selectenddate") == null) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请填写报表“%s”的权限有效期。",
                            "ReportUserPermEdit_0", "hrmp-hrptc-formplugin", new Object[0]), selectReportEntryDy.getString("selectreport.name")));
                    args.setCancel(true);
                    return;
                }
                // Keyed by the string id so it matches the report.id lookup below.
                selectReportRows.put(selectReportEntryDy.getString("selectreport.id"), selectReportEntryDy);
            }
            for (DynamicObject permDataEntryDy : getModel().getEntryEntity("rptpermdataentry")) {
                DynamicObject selectReportEntryDy = selectReportRows.get(permDataEntryDy.getString("report.id"));
                // A row without a report has no selection row to take dates from.
                if (selectReportEntryDy == null) {
                    continue;
                }
                // Any dates already on the permission row are overwritten.
                permDataEntryDy.set("startdate", selectReportEntryDy.getDate("selectstartdate"));
                permDataEntryDy.set("enddate", selectReportEntryDy.getDate("selectenddate"));
            }
        } catch (Exception exception) {
            LOGGER.error("beforeDoOperation_error_", exception);
        }
    }

    /**
     * Sends the data-range control the permission data of the form's rows, in the payload form
     * method/date/value; the timestamp makes each payload differ.
     */
    private void loadData() {
        CustomControl dataRange = getView().getControl(CONTROL_DATA_RANGE);
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(3);
        data.put("method", "loadData");
        data.put("date", String.valueOf(System.currentTimeMillis()));
        // Built from the current rows on every call, so each payload carries the full state.
        data.put("value", voProcessor.getUserRepPermDataRangeReturnVO());
        dataRange.setData(data);
    }
}
