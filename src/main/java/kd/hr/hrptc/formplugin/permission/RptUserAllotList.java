/*
 * Shows which users hold one report and opens a modal allot form to add a user or edit one, then
 * writes the form's result back into that user's permission record. beforeBindData and
 * closedCallBack both rebuild the user grid from stored hrptc_userperm records through loadUsers.
 * afterDoOperation builds an AllotUserVO and passes it to hrptc_allotuser, together with the ids
 * of the other listed users. When that form closes with data, savePerm stores it and the grid is
 * reloaded. Every method reads the report id from the reportId custom param, so the form must be
 * opened with it set.
 */
package kd.hr.hrptc.formplugin.permission;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrptc.common.constant.perm.ReportUserPermConstants;
import kd.hr.hrptc.formplugin.perm.model.AllotUserVO;
import kd.hr.hrptc.formplugin.perm.model.PermFieldData;
import kd.hr.hrptc.formplugin.perm.model.PermGroup;
import kd.hr.hrptc.formplugin.perm.processor.RptAlocPermVOProcessor;

/**
 * The users holding one report (custom param reportId) with their dates. Operation adduser opens
 * AllotUserEdit on the report's template, edituser on the chosen user's saved rows; what it returns
 * replaces the report's rows in that user's hrptc_userperm.
 */
public class RptUserAllotList extends AbstractFormPlugin implements ReportUserPermConstants {
    /**
     * Each event handler catches any exception and logs it here without rethrowing, so a failure
     * leaves the view as it was and shows the user nothing.
     */
    private static final Log LOGGER = LogFactory.getLog(RptUserAllotList.class);

    /**
     * Key of the grid entry, which holds one row per granted user with the user, startdate and
     * enddate fields.
     */
    private static final String ENTRY_USER = "userentry";

    /**
     * Action id that ties the allot form's close to closedCallBack; closes with any other action
     * id are ignored there.
     */
    private static final String CALL_BACK_ALLOT_USER = "allotuser";

    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            // The grid is filled before binding so the stored grants show on first display.
            loadUsers();
        } catch (Exception exception) {
            LOGGER.error("beforeBindData_error_", exception);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            // Assumes the operation's source is an AbstractOperate; any other source throws and
            // the exception is logged.
            String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
            long reportId = getReportId();
            // Ids of every user now in the grid, for example [3, 4], passed to the allot form as
            // selectedUserIds.
            List<Long> userIds = Lists.newArrayList();
            for (DynamicObject row : getModel().getEntryEntity(ENTRY_USER)) {
                userIds.add(row.getLong("user.id"));
            }
            AllotUserVO vo = new AllotUserVO();
            if ("adduser".equals(operateKey)) {
                // For a new user the VO carries only the report's initial permission data; userId
                // and the dates stay unset for the form to fill in.
                vo.setVo(new RptAlocPermVOProcessor(this).getPermInitData(reportId));
            } else if ("edituser".equals(operateKey)) {
                int[] selectRows = ((EntryGrid) getControl(ENTRY_USER)).getSelectRows();
                // Only the first selected row is edited when several are selected.
                if (selectRows.length == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择用户。", "RptUserAllotList_0", "hrmp-hrptc-formplugin"));
                    return;
                }
                DynamicObject row = getModel().getEntryEntity(ENTRY_USER).get(selectRows[0]);
                vo.setUserId(row.getLong("user.id"));
                vo.setStartDate(row.getDate("startdate"));
                vo.setEndDate(row.getDate("enddate"));
                // The record is looked up by the row's user; the row was listed from that record,
                // so it is expected to exist.
                DynamicObjectCollection permDataEntry = USER_PERM_HELPER.loadDynamicObject(
                        new QFilter("user", "=", vo.getUserId())).getDynamicObjectCollection("rptpermdataentry");
                // Keeps only this report's rows; with rows for reports 400 and 401 and reportId
                // 400, only the 400 rows remain.
                permDataEntry.removeIf(dy -> dy.getLong("report.id") != reportId);
                vo.setVo(new RptAlocPermVOProcessor(this).getPackageData(reportId, permDataEntry));
                // AllotUserEdit refuses the listed users, so the one being edited is left out.
                userIds.remove(vo.getUserId());
            } else {
                // Any other operation opens nothing.
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hrptc_allotuser");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The VO travels to the form as a JSON string, and the form hands an AllotUserVO back
            // as return data.
            parameter.setCustomParam("allotUserVO", SerializationUtils.toJsonString(vo));
            parameter.setCustomParam("selectedUserIds", userIds);
            parameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_ALLOT_USER));
            getView().showForm(parameter);
        } catch (Exception exception) {
            LOGGER.error("afterDoOperation_error_", exception);
        }
    }

    /**
     * Saves the returned AllotUserVO and lists the users again. Closing without a return changes
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            // Both checks are needed: other callbacks also arrive here, and a null return means
            // the form was closed without confirming.
            if (CALL_BACK_ALLOT_USER.equals(closedCallBackEvent.getActionId())
                    && closedCallBackEvent.getReturnData() != null) {
                savePerm((AllotUserVO) closedCallBackEvent.getReturnData());
                // Reloading shows a newly added user or changed dates straight away.
                loadUsers();
            }
        } catch (Exception exception) {
            LOGGER.error("closedCallBack_error_", exception);
        }
    }

    /**
     * Writes the report into the user's hrptc_userperm (created when missing): its selected report
     * row with the dates, and in place of its data rows one per field of each group, per
     * organization structure for an administrative organization field.
     */
    private void savePerm(AllotUserVO vo) {
        long reportId = getReportId();
        // The current user becomes the modifier on every save, and the creator only when the
        // record is new.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = HRDateTimeUtils.getNowDateTime();
        DynamicObject userPermDy = USER_PERM_HELPER.loadDynamicObject(new QFilter("user", "=", vo.getUserId()));
        // A user with no record yet gets a new one with the user, creator and create time filled
        // in.
        if (userPermDy == null) {
            userPermDy = USER_PERM_HELPER.generateEmptyDynamicObject();
            userPermDy.set("user", vo.getUserId());
            userPermDy.set("creator", currUserId);
            userPermDy.set("createtime", now);
        }
        userPermDy.set("modifier", currUserId);
        userPermDy.set("modifytime", now);
        DynamicObjectCollection selectReportEntry = userPermDy.getDynamicObjectCollection("selectreportentry");
        // An existing row of the report keeps its merge flag and group keys.
        DynamicObject selectReportDy = selectReportEntry.stream()
                .filter(dy -> dy.getLong("selectreport.id") == reportId).findFirst().orElseGet(selectReportEntry::addNew);
        selectReportDy.set("selectreport", reportId);
        selectReportDy.set("selectstartdate", vo.getStartDate());
        selectReportDy.set("selectenddate", vo.getEndDate());
        DynamicObjectCollection permDataEntry = userPermDy.getDynamicObjectCollection("rptpermdataentry");
        // This report's old data rows are removed first, so the save replaces them rather than
        // adding to them; rows of other reports stay.
        permDataEntry.removeIf(dy -> dy.getLong("report.id") == reportId);
        for (PermGroup permGroup : vo.getVo().getMergeRepPermData()) {
            for (PermFieldData fieldData : permGroup.getUserRepPermFieldData()) {
                // A field with sub fields gives one row per sub field, each with its own data and
                // structure id; for example, an admin org field with structures 20 and 21 gives
                // two rows. A field without sub fields gives one row from itself.
                List<PermFieldData> rowDataList = fieldData.getSubGroupFields().isEmpty()
                        ? Collections.singletonList(fieldData) : fieldData.getSubGroupFields();
                for (PermFieldData rowData : rowDataList) {
                    DynamicObject permDataDy = permDataEntry.addNew();
                    permDataDy.set("report", reportId);
                    // Every row takes the merge flag of the report's select row; a newly added
                    // select row supplies whatever its default is.
                    permDataDy.set("ismerge", selectReportDy.getBoolean("selectreportismerge"));
                    permDataDy.set("permgroup", permGroup.getGroupKey());
                    // The query field always comes from the parent field, even for a sub field's
                    // row.
                    permDataDy.set("queryfield", fieldData.getFieldId());
                    permDataDy.set("data", rowData.getData());
                    permDataDy.set("nolimit", rowData.isNoLimit());
                    permDataDy.set("includesub", rowData.isIncludeSub());
                    // A sub row's own flag is always false; the field's flag is kept.
                    permDataDy.set("mustinput", fieldData.isMustInput());
                    permDataDy.set("adminorgstruct", rowData.getDimSubGroupId());
                    // Every data row gets the same dates as the report's select row.
                    permDataDy.set("startdate", vo.getStartDate());
                    permDataDy.set("enddate", vo.getEndDate());
                }
            }
        }
        // A single save writes the header and both entries.
        USER_PERM_HELPER.saveOne(userPermDy);
    }

    /**
     * Lists the users whose hrptc_userperm selects the report, with its dates.
     */
    private void loadUsers() {
        long reportId = getReportId();
        // The grid is cleared first, so repeated calls don't duplicate rows.
        getModel().deleteEntryData(ENTRY_USER);
        // The filter matches any record with at least one select row for the report, and the inner
        // loop picks out those rows. A record with two such rows adds two grid rows.
        DynamicObject[] userPermDys = USER_PERM_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("selectreportentry.selectreport", "=", reportId)});
        for (DynamicObject userPermDy : userPermDys) {
            for (DynamicObject selectReportDy : userPermDy.getDynamicObjectCollection("selectreportentry")) {
                if (selectReportDy.getLong("selectreport.id") == reportId) {
                    int row = getModel().createNewEntryRow(ENTRY_USER);
                    getModel().setValue("user", userPermDy.getDynamicObject("user"), row);
                    getModel().setValue("startdate", selectReportDy.getDate("selectstartdate"), row);
                    getModel().setValue("enddate", selectReportDy.getDate("selectenddate"), row);
                }
            }
        }
    }

    /**
     * String.valueOf accepts a Long or a String param; a missing param becomes "null", and
     * parseLong then throws NumberFormatException.
     */
    private long getReportId() {
        return Long.parseLong(String.valueOf(getView().getFormShowParameter().getCustomParam("reportId")));
    }
}
