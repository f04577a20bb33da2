// Stand-in for the host platform: the group tree of a tree list.
package kd.bos.entity.datamodel;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    Object getCurrentNodeId();

    void setCurrentNodeId(Object id);

    GroupProp getGroupProp();

    TreeNode getRoot();

    void setRoot(TreeNode root);

    IOperationResult deleteGroup(Object[] ids);

    void deleteNode(TreeNode node, boolean selectParent);

    void refreshNode(Object id);

    QFilter getListFilter();
}
