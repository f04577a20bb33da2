/*
 * Keeps a report's group field limited to leaf groups. registerListener attaches this form to the
 * reportgroup picker, so beforeF7Select can add a leaf-only filter when the picker opens.
 * beforeBindData clears a stored group that is not a leaf before the form is shown. Every handler
 * logs and swallows its exceptions.
 */
package kd.hr.hrptc.formplugin.center;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrptc.common.constant.center.ReportCenterEntityConstants;

public class ReportCenterEdit extends HRDataBaseEdit implements ReportCenterEntityConstants, BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(ReportCenterEdit.class);

    @Override
    public void registerListener(EventObject object) {
        try{
            super.registerListener(object);
            BasedataEdit groupEdit = this.getView().getControl("reportgroup");
            // Without this registration beforeF7Select never runs, and the picker would list every
            // group.
            groupEdit.addBeforeF7SelectListener(this);
        }catch (Exception exception){
            LOGGER.error("registerListener_error_", exception);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            Object group = this.getModel().getValue("reportgroup");
            if(group != null){
                DynamicObject groupDy = (DynamicObject) group;
                // only leaf groups may hold reports
                if(!groupDy.getBoolean("isendgroup")){
                    this.getModel().setValue("reportgroup", null);
                }
            }
            // Clearing the field is itself a model change; resetting the flag keeps that cleanup
            // from marking the record as modified by the user.
            this.getModel().setDataChanged(false);
        } catch (Exception exception) {
            LOGGER.error("beforeBindData_error_", exception);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        try{
            IDataEntityProperty property = beforeF7SelectEvent.getProperty();
            if ("reportgroup".equals(property.getName())) {
                // The custom filter is added to the picker's query, so only rows with isendgroup
                // true are offered.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("isendgroup", "=", true));
            }
        }catch (Exception exception){
            LOGGER.error("beforeF7Select_error_", exception);
        }

    }
}
