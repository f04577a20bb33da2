// Stand-in for the host platform: the group tree of a tree list, built from the rows of the group
// entity (each row's "parent"); deleting groups deletes their rows.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Builds the group tree in memory from the stored rows of the group entity, linking each node to
 * its parent by the "parent" field.
 */
public class TreeModel implements ITreeModel {
    private final GroupProp groupProp;
    private TreeNode root;
    private Object currentNodeId;
    private QFilter listFilter;

    public TreeModel(GroupProp groupProp) {
        this.groupProp = groupProp;
    }

    /** The tree of the group entity's rows; the root is the row without a parent. */
    public TreeNode buildTree() {
        List<DynamicObject> rows = DataStore.query(groupProp.getRefEntity());
        Map<String, TreeNode> nodes = new HashMap<>();
        TreeNode top = null;
        for (DynamicObject row : rows) {
            DynamicObject parent = row.getDynamicObject("parent");
            TreeNode node = new TreeNode(row.getString("id"), parent == null ? null : parent.getString("id"),
                    row.getString("longnumber"));
            nodes.put(node.getId(), node);
            if (parent == null && top == null) {
                top = node;
            }
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
            if (parent != null) {
                parent.getChildren().add(node);
            }
        }
        for (TreeNode node : nodes.values()) {
            node.getChildren().sort((a, b) -> String.valueOf(a.getLongNumber()).compareTo(String.valueOf(b.getLongNumber())));
        }
        return top;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object id) {
        this.currentNodeId = id == null ? null : id.toString();
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
        if (currentNodeId == null && root != null) {
            currentNodeId = root.getId();
        }
    }

    @Override
    public IOperationResult deleteGroup(Object[] ids) {
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            if (DataStore.delete(groupProp.getRefEntity(), id)) {
                result.getSuccessPkIds().add(id);
            }
        }
        result.setSuccess(result.getSuccessPkIds().size() == ids.length);
        return result;
    }

    @Override
    public void deleteNode(TreeNode node, boolean selectParent) {
        TreeNode parent = node.getParentid() == null ? null : root.getTreeNode(node.getParentid());
        if (parent != null) {
            parent.getChildren().remove(node);
        }
    }

    /** Reads the tree again from the stored rows. */
    @Override
    public void refreshNode(Object id) {
        // On the platform this refreshes the node with the given id. This stub ignores id and
        // rebuilds the whole tree from the stored rows.
        root = buildTree();
    }

    @Override
    public QFilter getListFilter() {
        return listFilter;
    }

    public void setListFilter(QFilter listFilter) {
        this.listFilter = listFilter;
    }
}
