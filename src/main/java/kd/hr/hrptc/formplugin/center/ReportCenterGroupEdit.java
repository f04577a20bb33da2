/*
 * Manages the edit form of a report group in a tree whose paths are stored in longnumber.
 * beforeBindData settles the parent: a non-root group with no parent gets the group whose key is
 * 1000, and a parent flagged as a leaf is cleared. afterBindData makes the root (key 1000)
 * read-only. It also locks isendgroup when the group has descendant groups or reports that point
 * at it. The two existence checks query through CENTER_GROUP_HELPER and CENTER_HELPER, and each
 * handler logs and swallows its exceptions.
 */
package kd.hr.hrptc.formplugin.center;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrptc.common.constant.center.ReportCenterEntityConstants;
import kd.hr.hrptmc.common.constant.center.ReportCenterGroupConstants;

public class ReportCenterGroupEdit extends HRDataBaseEdit implements ReportCenterGroupConstants {

    private static final Log LOGGER = LogFactory.getLog(ReportCenterGroupEdit.class);

    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            Object parent = this.getModel().getValue("parent");
            // The isRoot test keeps the root group from being given itself as its parent.
            if(parent == null && !isRoot()){
                // non-root groups default to the root group
                this.getModel().setValue("parent", 1000L);
            }else if(parent != null){
                DynamicObject parentDy = (DynamicObject) parent;
                // A leaf group cannot have children, so a leaf parent is dropped; this matches the
                // list plugin, which only offers non-leaf groups when a parent is picked.
                if(parentDy.getBoolean("isendgroup")){
                    this.getModel().setValue("parent", null);
                }
            }
            // Resets the dirty flag so these automatic parent changes alone do not count as user
            // edits.
            this.getModel().setDataChanged(false);
        } catch (Exception exception) {
            LOGGER.error("beforeBindData_error_", exception);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        try {
            super.afterBindData(eventObject);
            FormShowParameter form = this.getView().getFormShowParameter();
            if(this.isRoot()){
                // Both the show status and the bill status are set to VIEW, so the root group
                // opens read-only.
                form.setStatus(OperationStatus.VIEW);
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            }
            // If either check finds a match, switching the leaf flag would strand the children or
            // reports, so the field is disabled.
            if (this.existChildrenNodes() || this.existPublishReport()) {
                this.getView().setEnable(false, "isendgroup");
            }
        } catch (Exception exception) {
            LOGGER.error("afterBindData_error_", exception);
        }
    }

    private boolean isRoot() {
        DynamicObject entity = this.getModel().getDataEntity();
        // Comparing string forms works for any key type: a Long key 1000 gives "1000" and matches,
        // while a new record's key does not.
        return String.valueOf(1000L).equals(String.valueOf(entity.getPkValue()));
    }

    private boolean existChildrenNodes() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        // An unsaved record has a null or 0 key and nothing can reference it yet, so the query is
        // skipped.
        if (pkValue == null || String.valueOf(pkValue).equals("0")) {
            return false;
        } else {
            String longNumber = dataEntity.getString("longnumber");
            IDataEntityProperty parentProp = dataEntity.getDataEntityType().getProperties().get("parent");
            // "." is the fallback delimiter when the parent property is not a ParentBasedataProp.
            String longNumberDLM = ".";
            if (parentProp instanceof ParentBasedataProp){
                ParentBasedataProp parentBasedataProp = (ParentBasedataProp) parentProp;
                longNumberDLM = parentBasedataProp.getLongNumberDLM();
            }
            // This matches descendants at any depth. For example, longnumber "01.02" with
            // delimiter "." gives "01.02.%", which matches "01.02.05" but not "01.020".
            return CENTER_GROUP_HELPER.isExists(new QFilter("longnumber", "like", longNumber +
                    longNumberDLM+"%"));
        }
    }

    private boolean existPublishReport() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        if (pkValue == null || String.valueOf(pkValue).equals("0")) {
            return false;
        } else {
            // Any report whose reportgroup equals this key counts, so a group holding even one
            // report is treated as in use.
            return ReportCenterEntityConstants.CENTER_HELPER.isExists(new QFilter("reportgroup", "=", pkValue));
        }
    }
}
