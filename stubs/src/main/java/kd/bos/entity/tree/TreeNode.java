// Stand-in for the host platform: a node of a group tree.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String id;
    private final String parentid;
    private final String longNumber;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id, String parentid, String longNumber) {
        this.id = id;
        this.parentid = parentid;
        this.longNumber = longNumber;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** This node or the descendant with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (id.equals(nodeId)) {
            return this;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
