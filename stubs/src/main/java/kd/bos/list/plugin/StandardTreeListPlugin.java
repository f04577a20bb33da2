// Stand-in for the host platform: the base of tree list plugins: the list's group tree, built from the group entity's rows.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    protected TreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        this.treeListView = ((ListView) view).getTreeListView();
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    /** The host shows every group node; nothing is narrowed here. */
    public void setInitTreeNodeFilter(TreeListView view) {
    }

    public void initGroupTree(TreeListView view) {
        view.getTreeModel().setRoot(createRootNode());
    }

    public TreeNode createRootNode() {
        return treeListView.getTreeModel().buildTree();
    }

    public void initializeTree(EventObject evt) {
        initGroupTree(treeListView);
    }

    public void initTreeToolbar(EventObject evt) {
    }

    public void treeToolbarClick(EventObject evt) {
    }

    public void activeView(ActiveViewEvent evt) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
    }
}
