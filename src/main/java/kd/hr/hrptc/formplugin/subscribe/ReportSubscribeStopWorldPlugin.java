/*
 * Stops scheduled report subscription tasks: either the one chosen on the form, or every
 * subscription that currently has a running task. Clicking the text field opens a single-select
 * lookup of subscription records. Its close callback stores the chosen record's id in the
 * subscribe field and the report name in the text field. The stop button reads that stored id
 * back.
 */
package kd.hr.hrptc.formplugin.subscribe;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;

public class ReportSubscribeStopWorldPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the three controls whose keys click dispatches on.
        addClickListeners("stop", "stopworld", "text");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String name = ((Control)evt.getSource()).getKey();
        if ("stop".equals(name)) {
            long subscribeId = (Long) getModel().getValue("subscribe");
            // An id of zero means no subscription has been chosen yet, so nothing is stopped.
            if(subscribeId != 0)
                ScheduleTaskServiceHelper.stop(subscribeId, false);
        }
        else if ("stopworld".equals(name)) {
            DynamicObject[] runningTasks = ReportCenterServiceHelper.getRunningTasks();
            // Several running tasks can belong to one subscription, and the set stops each
            // subscription only once. Example: tasks for records 5, 5 and 7 lead to two stop
            // calls.
            Set<Long> subscribeIdSet = Sets.newHashSetWithExpectedSize(runningTasks.length);
            for (DynamicObject runningTask : runningTasks) {
                subscribeIdSet.add(runningTask.getLong("subscriberecord.id"));
            }
            for (Long id : subscribeIdSet) {
                ScheduleTaskServiceHelper.stop(id, false);
            }
        }
        else if ("text".equals(name)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_treelistf7");
            showParameter.setBillFormId("hrptmc_subscriberecord");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("960px");
            cssValue.setHeight("580px");
            showParameter.getOpenStyle().setInlineStyleCss(cssValue);
            showParameter.setLookUp(true);
            // The action id "id" is matched in closedCallBack to read the selection.
            showParameter.setCloseCallBack(new CloseCallBack(this, "id"));
            showParameter.setMultiSelect(false);
            long subscribeId = (Long) getModel().getValue("subscribe");
            // Preselects the current subscription in the lookup when one is already chosen.
            if(subscribeId != 0)
                showParameter.setSelectedRow(subscribeId);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("id".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectedRows != null) {
                // Multi-select is off in the lookup, so only the first row is read.
                Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject dynamicObject = ReportCenterServiceHelper.queryRECORD(primaryKeyValue);
                this.getModel().setValue("text", dynamicObject.getString("report.name"));
                // The primary key is kept so that later stop clicks act on this record.
                this.getModel().setValue("subscribe", primaryKeyValue);
            }
        }
    }


}
