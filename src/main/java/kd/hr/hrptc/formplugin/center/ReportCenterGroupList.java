/*
 * Runs the report group tree list and, when it is opened as a lookup, limits which groups can be
 * picked. initialize and initializeTree prepare the tree on the tree list view, and
 * initTreeToolbar hides the "contain" toggles. In lookup mode, buildTreeListFilter and setFilter
 * apply the same isendgroup rule, chosen from the originFormId and originFieldKey custom
 * parameters. buildTreeListFilter also narrows the results to the selected tree node through
 * buildTreeChildFilter, then cancels the event. Every handler except setFilter logs and swallows
 * its exceptions.
 */
package kd.hr.hrptc.formplugin.center;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;
import kd.hr.hrptmc.common.constant.center.ReportCenterGroupConstants;

import org.apache.commons.lang3.StringUtils;

public class ReportCenterGroupList extends TemplateTreePlugin implements ReportCenterGroupConstants {

    private static final Log LOGGER = LogFactory.getLog(ReportCenterGroupList.class);

    @Override
    public void initialize() {
        try {
            super.initialize();
            this.setInitTreeNodeFilter(getTreeListView());
        } catch (Exception exception) {
            LOGGER.error("initialize_error_", exception);
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        try {
            super.initTreeToolbar(e);
            // Hidden controls still hold values, and buildTreeChildFilter reads iscontainnow from
            // the model whenever that control is found.
            this.getView().setVisible(false, "iscontainnow", "iscontainlower");
        } catch (Exception exception) {
            LOGGER.error("initTreeToolbar_error_", exception);
        }
    }

    /**
     * Builds the group tree through initGroupTree; the superclass method is not called here.
     */
    public void initializeTree(EventObject e) {
        try {
            this.initGroupTree(this.getTreeListView());
        } catch (Exception exception) {
            LOGGER.error("initializeTree_error_", exception);
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent event) {
        try {
            super.buildTreeListFilter(event);
            ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
            // Outside lookup mode, the filter built by the superclass is left unchanged.
            if (listShowParameter.isLookUp()) {
                String originFormId = (String)listShowParameter.getCustomParam("originFormId");
                String originFieldKey = (String)listShowParameter.getCustomParam("originFieldKey");
                // picking a group's parent offers non-leaf groups, otherwise only leaf groups
                if("hrptc_reportgroup".equals(originFormId) && "parent".equals(originFieldKey)){
                    event.addQFilter(new QFilter("isendgroup", "=", false));
                }else{
                    event.addQFilter(new QFilter("isendgroup", "=", true));
                }

                // The node filter is ANDed into the first filter in the list, or added alone when
                // the list is empty.
                this.buildTreeChildFilter(event.getFilters());
                // Cancelling the event skips the framework's default handling of the tree filter,
                // so only the filters built here apply.
                event.setCancel(true);
            }
        } catch (Exception exception) {
            LOGGER.error("buildTreeListFilter_error_", exception);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            String originFormId = (String)listShowParameter.getCustomParam("originFormId");
            String originFieldKey = (String)listShowParameter.getCustomParam("originFieldKey");
            // This is the same leaf or non-leaf rule as in buildTreeListFilter, applied to the
            // list query. Unlike the other handlers, its exceptions are not caught.
            if("hrptc_reportgroup".equals(originFormId) && "parent".equals(originFieldKey)){
                e.getQFilters().add(new QFilter("isendgroup", "=", false));
            }else{
                e.getQFilters().add(new QFilter("isendgroup", "=", true));
            }
        }
    }

    private void buildTreeChildFilter(List<QFilter> filters) {
        // Defaults to including the current node when the form has no iscontainnow control.
        boolean containNow = true;
        FieldEdit nowEdit = this.getControl("iscontainnow");
        if (nowEdit != null) {
            containNow = (Boolean) nowEdit.getModel().getValue("iscontainnow");
        }

        ITreeModel treeListModel = this.getTreeListView().getTreeModel();
        String currentId = String.valueOf(treeListModel.getCurrentNodeId());
        GroupProp groupProp = treeListModel.getGroupProp();
        TreeNode root = treeListModel.getRoot();
        // If the current node id is not found in the tree, no node filter is added at all.
        TreeNode currentNode = root.getTreeNode(currentId);
        if (currentNode != null) {
            String longNumber = currentNode.getLongNumber();
            int dbType = groupProp.getDbType();
            Object id = DbTypeConverter.safeConvert(dbType, currentId);
            // The filter starts as always-false, so only the conditions ORed in below can match;
            // if none apply, for example a blank longnumber with containNow false, the list shows
            // nothing.
            QFilter filter = QFilter.of("1 != 1", new Object[0]);
            if (StringUtils.isNotBlank(longNumber)) {
                // The selected node itself is included only when containNow is set and the group
                // property shows the current node.
                if (containNow && ((ParentBasedataProp) (Object) groupProp).isShowTreeNow()) {
                    filter.or(new QFilter("id", "=", id));
                }
                ListView view = (ListView)this.getView();
                EntityType et = view.getListModel().getDataEntityType();
                BasedataEntityType bet = groupProp.getEntityType();
                // Descendants are matched only when the list entity is the group entity itself.
                // For example, node longnumber "01" with delimiter "." adds "01.%".
                if (et.getName().equals(bet.getName())) {
                    String longNumberDLM = ((ParentBasedataProp) (Object) groupProp).getLongNumberDLM();
                    filter.or(new QFilter("longnumber", "like", longNumber + longNumberDLM + "%"));
                }
            } else if (containNow && ((ParentBasedataProp) (Object) groupProp).isShowTreeNow()) {
                filter.or(new QFilter("id", "=", id));
            }

            if (filters.isEmpty()) {
                filters.add(filter);
            } else {
                filters.get(0).and(filter);
            }
        }
    }
}
