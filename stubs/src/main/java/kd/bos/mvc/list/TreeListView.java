// Stand-in for the host platform: the tree part of a tree list: its model and the tree control.
package kd.bos.mvc.list;

public class TreeListView {
    private final TreeModel treeModel;
    private final TreeView treeView;

    public TreeListView(TreeModel treeModel, ListView listView) {
        this.treeModel = treeModel;
        this.treeView = new TreeView(listView);
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public void refreshTreeNode(String id) {
        treeModel.refreshNode(id);
    }

    public TreeView getTreeView() {
        return treeView;
    }

    /** The tree control: clicking a node lists that node's rows. */
    public static class TreeView {
        private final ListView listView;

        TreeView(ListView listView) {
            this.listView = listView;
        }

        public void treeNodeClick(String parentId, String nodeId) {
            listView.nodeClick(nodeId);
        }
    }
}
