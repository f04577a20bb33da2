/*
 * Lists the current user's report subscriptions in a tree list whose nodes are report groups, and
 * lets the user open a subscribed report, edit its subscription rule or cancel it. setFilter
 * limits rows to the logged-in user, and buildTreeListFilter narrows them further to the clicked
 * group and all its descendants, except at the root node. The hyperlink handler and both
 * operations resolve the clicked or focused subscription record to its report through the shared
 * config service. Editing opens a modal form whose close callback refreshes the list, while
 * cancelling refreshes at once. Handlers log and swallow their exceptions so a failure leaves the
 * list usable.
 */
package kd.hr.hrptc.formplugin.subscribe;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.subscribe.ReportSubscribeConfigService;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;
import kd.hr.hrptmc.common.constant.center.ReportCenterGroupConstants;

/**
 * 我的订阅列表，展现当前用户所有订阅信息
 */
public class ReportSubscribeRecordListPlugin
    extends StandardTreeListPlugin
    implements ReportSubscribeConstants, ReportCenterGroupConstants {

    private static final Log LOGGER = LogFactory.getLog(ReportSubscribeRecordListPlugin.class);

    private final static String OP_SUBSCRIBE_RULE = "subscriberule";
    private final static String OP_CANCEL_SUBSCRIBE = "cancelsubscribe";

    /**
     * Shared by the link handler and both operations to turn a subscription record id into its
     * report data.
     */
    private final ReportSubscribeConfigService configService = new ReportSubscribeConfigService();

    @Override
    public void initialize() {
        super.initialize();
        try {
            // Errors while setting the initial tree filter are logged rather than thrown, so the
            // list still opens.
            setInitTreeNodeFilter(getTreeListView());
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeRecordListPlugin initialize error:", exception);
        }
    }

    /**
     * Replaces the tree with a single root node and selects it; nothing happens when there is no
     * tree model.
     */
    public void initializeTree(EventObject evt) {
        try {
            ITreeModel treeModel = this.getTreeModel();
            if (treeModel != null) {
                TreeNode root = createRootNode();
                treeModel.setRoot(root);
                treeModel.setCurrentNodeId(root.getId());
            }
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeRecordListPlugin initializeTree error:", exception);
        }
    }

    @Override
    public void initTreeToolbar(EventObject evt) {
        super.initTreeToolbar(evt);
        // Creating, editing and deleting groups is hidden here, because this tree is only used to
        // browse subscriptions.
        this.getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel"});
    }

    /**
     * 报表编码字段link点击事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // Only the report number column is handled; links in other fields keep their default
            // behavior.
            if (StringUtils.equals("report_number", args.getHyperLinkClickEvent().getFieldName())) {
                // Cancels the default link action so that only the report form below is opened.
                args.setCancel(true);
                // The clicked row's primary key is the subscription record id, cast to Long.
                Long subscribeRecordId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
                DynamicObject report = configService.getSubscribeReportDy(subscribeRecordId);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setHasRight(true);
                // The report's own number is used as the form id, so each report opens its own
                // form in a new main tab.
                showParameter.setFormId(report.getString("report.number"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 是否是从报表中心打开
                showParameter.setCustomParam("openFrom", "reportCenter");

                // Report id, name, number and group id are passed on so the opened form knows
                // which report it shows.
                showParameter.setCustomParam("reportId", report.getLong("report.id"));
                showParameter.setCustomParam("reportName", report.getString("report.name"));
                showParameter.setCustomParam("reportNumber", report.getString("report.number"));
                showParameter.setCustomParam("reportGroupId", report.getString("reportgroup.id"));
                // 设置是从报表中心打开的报表
                showParameter.setCustomParam("CUSTOM_PARAM_PUBLISH_TYPE", "reportCenter");
                this.getView().showForm(showParameter);
            }
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeRecordListPlugin billListHyperLinkClick error:", exception);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Restricts every list query to subscriptions owned by the current user.
        e.getQFilters().add(new QFilter("user", "=", RequestContext.get().getCurrUserId()));
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        super.buildTreeListFilter(evt);
        try {
            // 点击的树节点ID
            String currentNodeId = (String) evt.getNodeId();
            //根节点不需要过滤数据
            if (!String.valueOf(1000L).equals(currentNodeId)) {
                TreeNode treeNode = getTreeModel().getRoot().getTreeNode(currentNodeId);
                List<String> childNodeIds = getAllTreeNodeChildNodeIds(treeNode);
                // The clicked group is added after its descendants so that subscriptions filed
                // directly under it also match.
                childNodeIds.add(currentNodeId);

                // Tree node ids are strings but group ids are numeric, so each id is parsed to
                // Long; a non-numeric id throws, is logged below, and no group filter is added.
                QFilter qFilter = new QFilter("reportgroup", "in", childNodeIds.stream().map(Long::parseLong).collect(Collectors.toList()));
                evt.addQFilter(qFilter);
            }
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeRecordListPlugin buildTreeListFilter error:", exception);
        }
    }

    /**
     * Collects the ids of all descendants depth-first, each child before its own children.
     * Example: node A with children B (which has child D) and C gives [B, D, C], and the caller
     * then appends A. A leaf gives an empty list.
     */
    private List<String> getAllTreeNodeChildNodeIds(TreeNode parentNode) {
        List<String> childNodeIds = Lists.newArrayListWithExpectedSize(10);
        List<TreeNode> children = parentNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                childNodeIds.add(child.getId());
                childNodeIds.addAll(getAllTreeNodeChildNodeIds(child));
            }
        }
        return childNodeIds;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            // Runs after the base handling; any failure is only logged, so the operation result
            // still reaches the user.
            doAfterDoOperation(args);
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeRecordListPlugin afterDoOperation error:", exception);
        }
    }

    private void doAfterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, OP_SUBSCRIBE_RULE)) {
            // 获取当前选中的行
            Long subscribeRecordId = (Long) ((IListView) this.getView()).getFocusRowPkId();
            DynamicObject report = configService.getSubscribeReportDy(subscribeRecordId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hrptmc_subscribeconfig");
            formShowParameter.setHasRight(true);

            formShowParameter.setCustomParam("reportId", report.getLong("report.id"));
            formShowParameter.setCustomParam("reportName", report.getString("report.name"));
            formShowParameter.setCustomParam("reportNumber", report.getString("report.number"));
            formShowParameter.setCustomParam("reportGroupId", report.getString("reportgroup.id"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Tagged with the operation key so closedCallBack can recognise this form's return and
            // refresh the list.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, OP_SUBSCRIBE_RULE));
            this.getView().showForm(formShowParameter);
        } else if (HRStringUtils.equals(operateKey, OP_CANCEL_SUBSCRIBE)) {
            Long focusRowPkId = (Long) ((IListView) this.getView()).getFocusRowPkId();
            // Cancelling works through the report's config for the current user, so the record id
            // is first mapped to its report id.
            Long reportId = configService.getSubscribeReportId(focusRowPkId);
            ReportSubscribeConfigBo reportSubscribeConfig = configService.getReportSubscribeConfig(reportId, RequestContext.get().getCurrUserId());
            // Without a config there is nothing to cancel, but the list is still refreshed.
            if (reportSubscribeConfig != null) {
                configService.cancelSubscribe(reportSubscribeConfig);
            }
            ((IListView) this.getView()).refresh();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the close of the subscription rule form triggers a refresh, so rule changes show up
        // in the list.
        if (HRStringUtils.equals(OP_SUBSCRIBE_RULE, evt.getActionId())) {
            ((IListView) this.getView()).refresh();
        }
    }
}
