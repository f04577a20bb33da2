/*
 * Runs a list page of published reports beside a group tree. Deleting a group from the tree
 * toolbar is refused for the root node, for a blank selection, and for any group whose subtree
 * holds a report. List filtering limits rows to the selected group's subtree and, for users who
 * are not super users, to reports with a grant valid today. Before rows render, each row gets an
 * image URL chosen from its first work report's config type, and long descriptions are shortened.
 * A hyperlink click or a card-view row click opens the report form in a new tab. A page-cache
 * counter set by activeView makes listRowClick ignore the next one or two row clicks.
 */
package kd.hr.hrptc.formplugin.center;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.common.constant.center.ReportCenterEntityConstants;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.common.constant.center.ReportCenterGroupConstants;

/**
 * 报表中心
 */
public class ReportCenterList extends StandardTreeListPlugin implements ReportCenterEntityConstants, ReportCenterGroupConstants {
    private final static Log LOGGER = LogFactory.getLog(ReportCenterList.class);
    /**
     * Page cache key holding how many upcoming row clicks listRowClick must skip without opening a
     * report; activeView sets it and listRowClick counts it down.
     */
    private final static String CACHE_KEY_CANCEL_TIMES = "cancelTimes";

    /**
     * Errors from base setup or tree filter setup are logged and swallowed, so the page still
     * opens.
     */
    @Override
    public void initialize() {
        try {
            super.initialize();
            this.setInitTreeNodeFilter(this.getTreeListView());
        } catch (Exception exception) {
            LOGGER.error("initialize_error_", exception);
        }
    }

    @Override
    public void activeView(ActiveViewEvent evt) {
        super.activeView(evt);
        String viewKey = evt.getView();
        // Only switching to card view resets the counter: 1 skipped click with no selection, 2
        // with selected rows; other views leave it as it is.
        if ("cardview".equals(viewKey)) {
            ListView listView = (ListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                this.getPageCache().put(CACHE_KEY_CANCEL_TIMES, "1");
            } else {
                this.getPageCache().put(CACHE_KEY_CANCEL_TIMES, "2");
            }
        }
    }

    /**
     * Only the delete button is handled here; any other tree toolbar key goes to the base handler.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        try {
            final ITreeModel treeModel = this.getTreeModel();
            final String currentNodeId = (String) treeModel.getCurrentNodeId();
            final Control ctl = (Control) e.getSource();
            if (ctl.getKey().equals("btndel")) {
                // The root check runs first; a null current id fails this equals test and is
                // caught by the blank check below.
                if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不允许删除根节点。", "ReportCenterList_0", "hrmp-hrptc-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isBlank(currentNodeId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择有效的分组节点。", "ReportCenterList_1", "hrmp-hrptc-formplugin", new Object[0]));
                    return;
                }
                // Collects the node and every descendant, e.g. node 5 with child 7 and grandchild
                // 9 gives [7, 9, 5]; a non-numeric id makes parseLong throw, which is logged and
                // nothing is deleted.
                TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
                List<String> nodeIds = this.getAllTreeNodeChildNodeIds(currentNode);
                nodeIds.add(currentNodeId);
                final List<Long> nodeLongIds = nodeIds.stream().map(Long::parseLong).collect(Collectors.toList());
                // Refuses the whole delete if any report center record points at any group in the
                // set.
                boolean existsReport = CENTER_HELPER.isExists(new QFilter("reportgroup", "in", nodeLongIds));
                if (existsReport) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("分组内存在已发布报表，请调整后重试", "ReportCenterList_3", "hrmp-hrptc-formplugin", new Object[0]));
                    return;
                }
                // All collected groups are deleted in a single call.
                IOperationResult result = this.getTreeModel().deleteGroup(nodeLongIds.toArray());
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportCenterList_4", "hrmp-hrptc-formplugin", new Object[0]));
                } else {
                    this.getView().showOperationResult((OperationResult) result,
                            ResManager.loadKDString("删除", "ReportCenterList_5", "hrmp-hrptc-formplugin", new Object[0]));
                }
                // The tree is updated whenever some pks were deleted, even if the result as a
                // whole reported failure.
                if (!result.getSuccessPkIds().isEmpty()) {
                    currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
                    this.getTreeModel().deleteNode(currentNode, false);
                    // 缓存更新
                    final TreeNode parentNode = this.getTreeModel().getRoot().getTreeNode(currentNode.getParentid());
                    if (parentNode != null) {
                        // Passing null stores null for the matched and searched node lists and
                        // resets the search index to 0, so a later tree search does not reuse
                        // results that may include the deleted node.
                        this.updatePageCache(null);
                        // 刷新TreeList节点
                        this.treeListView.getTreeModel().refreshNode(parentNode.getId());
                        this.treeListView.refreshTreeNode(parentNode.getId());
                        this.treeListView.getTreeView().treeNodeClick(parentNode.getParentid(), parentNode.getId());
                    }
                }
                // Returning here keeps the base handler from also acting on the delete.
                return;
            }
            super.treeToolbarClick(e);
        } catch (Exception exception) {
            LOGGER.error("treeToolbarClick_error_", exception);
        }
    }

    /**
     * Builds the group tree itself and does not call the base method; errors are only logged.
     */
    @Override
    public void initializeTree(EventObject evt) {
        try {
            this.initGroupTree(this.getTreeListView());
        } catch (Exception exception) {
            LOGGER.error("initializeTree_error_", exception);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the tree model's list filter, when one exists, before the base filter logic runs.
        QFilter listFilter = getTreeListView().getTreeModel().getListFilter();
        if (listFilter != null) {
            e.addCustomQFilter(listFilter);
        }
        super.setFilter(e);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        try {
            final String currentNodeId = (String) evt.getNodeId();
            final List<QFilter> filters = evt.getFilters();
            QFilter startFilter;
            // Conditions are and-ed onto the first filter in the event's list; with an empty list
            // a "1 = 1" seed is added so there is a filter to extend.
            if (!filters.isEmpty()) {
                startFilter = filters.get(0);
            } else {
                startFilter = QFilter.of("1 = 1");
                filters.add(startFilter);
            }
            // For node id "1000" no group condition is added; any other node limits rows to that
            // node and its descendants.
            if (!String.valueOf(1000L).equals(currentNodeId)) {
                TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
                List<String> childNodeIds = this.getAllTreeNodeChildNodeIds(treeNode);
                childNodeIds.add(currentNodeId);
                startFilter.and(new QFilter("reportgroup", "in", childNodeIds.stream().map(Long::parseLong).collect(Collectors.toList())));
            }

            long currUserId = RequestContext.get().getCurrUserId();
            // Non-super users see only reports granted in their hrptc_userperm record, from either
            // entry list. A grant counts only while today falls between its start and end dates,
            // both ends inclusive; a grant lacking either date does not count.
            if (!PermissionServiceHelper.isSuperUser(currUserId)) {
                // A set, so a report granted in both entry lists is counted once.
                Set<Long> reportIds = Sets.newHashSetWithExpectedSize(16);
                HRBaseServiceHelper userPermHelper = new HRBaseServiceHelper("hrptc_userperm");
                DynamicObject userPermDy = userPermHelper.loadDynamicObject(new QFilter("user", "=", currUserId));
                if (userPermDy != null) {
                    DynamicObjectCollection selectReportEntry = userPermDy.getDynamicObjectCollection("selectreportentry");
                    Date nowDate = HRDateTimeUtils.getNowDate();
                    LOGGER.info("buildTreeListFilter_selectReportEntry_size = ", selectReportEntry.size());
                    for (DynamicObject selectReportEntryDy : selectReportEntry) {
                        DynamicObject selectReportDy = selectReportEntryDy.getDynamicObject("selectreport");
                        if (selectReportDy != null) {
                            Date startDate = selectReportEntryDy.getDate("selectstartdate");
                            Date endDate = selectReportEntryDy.getDate("selectenddate");
                            if (startDate != null && endDate != null && startDate.compareTo(nowDate) <= 0 && endDate.compareTo(nowDate) >= 0) {
                                reportIds.add(selectReportDy.getLong("id"));
                            }
                        }
                    }
                    DynamicObjectCollection permDataEntry = userPermDy.getDynamicObjectCollection("rptpermdataentry");
                    LOGGER.info("buildTreeListFilter_permDataEntry_size = ", permDataEntry.size());
                    for (DynamicObject permDataEntryDy : permDataEntry) {
                        DynamicObject reportDy = permDataEntryDy.getDynamicObject("report");
                        if (reportDy != null) {
                            Date startDate = permDataEntryDy.getDate("startdate");
                            Date endDate = permDataEntryDy.getDate("enddate");
                            if (startDate != null && endDate != null && startDate.compareTo(nowDate) <= 0 && endDate.compareTo(nowDate) >= 0) {
                                reportIds.add(reportDy.getLong("id"));
                            }
                        }
                    }
                } else {
                    LOGGER.info("buildTreeListFilter_userPermDy_is_null");
                }

                // No permission record or no valid grant adds the always-false "1 != 1", so the
                // user sees no rows instead of all rows.
                if (userPermDy != null && !reportIds.isEmpty()) {
                    startFilter.and(new QFilter("reportmanage", "in", reportIds));
                } else {
                    startFilter.and(QFilter.of("1 != 1"));
                }
                LOGGER.info("buildTreeListFilter_startFilter = ", startFilter);
            }
            // 取消继续执行默认逻辑
            evt.setCancel(true);
        } catch (Exception exception) {
            // If anything above throws, setCancel is never reached and the default filter building
            // still runs.
            LOGGER.error("buildTreeListFilter_error_", exception);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        try {
            // Three passes follow: map each row's report to its first work report, map work
            // reports to an image by config type, then write each row's image URL and shorten its
            // description.
            super.beforePackageData(e);
            DynamicObjectCollection pageData = e.getPageData();
            List<Object> reportManageIds = Lists.newArrayListWithExpectedSize(pageData.size());
            for (DynamicObject dataDy : pageData) {
                DynamicObject reportManageDy = dataDy.getDynamicObject("reportmanage");
                if (reportManageDy != null) {
                    reportManageIds.add(reportManageDy.getPkValue());
                }
            }
            // 批量获取报表对应的工作报表
            DynamicObject[] batchWorkRpt = ReportManageService.getBatchWorkRpt(reportManageIds);
            Map<Object, Object> manageIdToWorkIdMap = Maps.newHashMapWithExpectedSize(batchWorkRpt.length);
            for (DynamicObject rpt : batchWorkRpt) {
                DynamicObject rptManageDy = rpt.getDynamicObject("rptmanage");
                // Only work reports with index 0 are used; if one report has several, the first
                // one returned is kept.
                if (rpt.getInt("index") == 0) {
                    if (!manageIdToWorkIdMap.containsKey(rptManageDy.getPkValue())) {
                        manageIdToWorkIdMap.put(rptManageDy.getPkValue(), rpt.getPkValue());
                    }
                }
            }
            // 批量获取报表图片相关信息
            DynamicObject[] batchRptConfigs = ReportManageService.getBatchRptConfigs(manageIdToWorkIdMap.values());
            Map<Object, String> workIdToPicturePathMap = Maps.newHashMapWithExpectedSize(batchRptConfigs.length);
            for (DynamicObject batchRptConfig : batchRptConfigs) {
                DynamicObject workDy = batchRptConfig.getDynamicObject("workrpt");
                String reportType = batchRptConfig.getString("type");
                if (workDy != null) {
                    Object workId = workDy.getPkValue();
                    // Config types other than the four listed get the same default image that rows
                    // without a config get below.
                    if ("1".equals(reportType)) {
                        workIdToPicturePathMap.put(workId, "/kingdee/hr/images/pc/other/hr_fxb_45_32.png");
                    } else if ("2".equals(reportType)) {
                        workIdToPicturePathMap.put(workId, "/kingdee/hr/images/pc/other/hr_zzt_45_32.png");
                    } else if ("3".equals(reportType)) {
                        workIdToPicturePathMap.put(workId, "/kingdee/hr/images/pc/other/hr_zxt_45_32.png");
                    } else if ("4".equals(reportType)) {
                        workIdToPicturePathMap.put(workId, "/kingdee/hr/images/pc/other/hr_bt_45_32.png");
                    } else {
                        workIdToPicturePathMap.put(workId, "/kingdee/hr/images/pc/other/hr_lb_45_32.png");
                    }
                }
            }
            String url = UrlService.getDomainContextUrl();
            for (DynamicObject dataDy : pageData) {
                DynamicObject reportManageDy = dataDy.getDynamicObject("reportmanage");
                if (reportManageDy != null) {
                    Object workId = manageIdToWorkIdMap.get(reportManageDy.getPkValue());
                    // Rows whose report has no index-0 work report get no picture value set.
                    if (workId != null) {
                        String picturePath = workIdToPicturePathMap.getOrDefault(workId, "/kingdee/hr/images/pc/other/hr_lb_45_32.png");
                        dataDy.set("reportpicture", url + picturePath);
                    }
                    String description = reportManageDy.getString("description");
                    // Descriptions over 27 characters keep the first 27 plus "...", e.g. 40
                    // characters become 30. The change is made on the referenced report object
                    // inside the page data.
                    if (HRStringUtils.isNotEmpty(description) && description.length() > 27) {
                        reportManageDy.set("description", description.substring(0, 27) + "...");
                    }
                }
            }
        } catch (Exception exception) {
            // An error is only logged, so rows may be sent with only part of this processing done.
            LOGGER.error("beforePackageData_error_", exception);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        try {
            super.listRowClick(evt);
            // The "selectview" key is read here but is not written by this class.
            String selectView = this.getPageCache().get("selectview");
            String cancelTimes = this.getPageCache().get(CACHE_KEY_CANCEL_TIMES);
            int cancelTimesInt = 0;
            if (HRStringUtils.isNotEmpty(cancelTimes)) {
                cancelTimesInt = Integer.parseInt(cancelTimes);
            }
            // A report opens only in card view once the skip counter is 0. From 2: the first click
            // leaves 1, the second leaves 0, and the third opens the report.
            if ("cardview".equals(selectView) && cancelTimesInt == 0) {
                int row = evt.getRow();
                ListSelectedRowCollection allRowCollection = ((BillList) evt.getSource()).getCurrentListAllRowCollection();
                // Guards against a row index outside the rows currently loaded in the list.
                if (row >= 0 && allRowCollection.size() > row) {
                    ListSelectedRow selectedRow = allRowCollection.get(row);
                    this.showReportForm(selectedRow.getPrimaryKeyValue());
                }
            }
            // The counter drops on each click while above zero, whatever the current view.
            if (cancelTimesInt > 0) {
                --cancelTimesInt;
                this.getPageCache().put(CACHE_KEY_CANCEL_TIMES, String.valueOf(cancelTimesInt));
            }
        } catch (Exception exception) {
            LOGGER.error("listRowClick_error_", exception);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            String billFormId = billList.getBillFormId();
            // Handled only for the hrptc_reportcenter list; the default hyperlink action is
            // cancelled after the report opens.
            if ("hrptc_reportcenter".equals(billFormId)) {
                final BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
                final ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
                this.showReportForm(currentRow.getPrimaryKeyValue());
                args.setCancel(true);
            }
        } catch (Exception exception) {
            // On error the default action is also cancelled, so a failed open does not fall
            // through to it.
            args.setCancel(true);
            LOGGER.error("billListHyperLinkClick_error_", exception);
        }
    }

    /**
     * 递归获取所有子节点Id
     *
     * @param parentNode 父节点
     * @return 子节点Id集合
     */
    private List<String> getAllTreeNodeChildNodeIds(TreeNode parentNode) {
        // Depth-first, each child before its own descendants, and the node itself is left out. A
        // new mutable list is returned, so callers can append the node's own id. Null children
        // give an empty list.
        final List<String> childNodeIds = Lists.newArrayListWithExpectedSize(10);
        final List<TreeNode> children = parentNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                childNodeIds.add(child.getId());
                childNodeIds.addAll(this.getAllTreeNodeChildNodeIds(child));
            }
        }
        return childNodeIds;
    }

    /**
     * 更新缓存
     *
     * @param treeNodes 树节点
     */
    private void updatePageCache(List<TreeNode> treeNodes) {
        // Keys are prefixed with the page id, so each page instance keeps its own search state.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String treeNodesString = null;
        if (treeNodes != null) {
            treeNodesString = SerializationUtils.toJsonString(treeNodes);
        }
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        pageCache.put(matchNodesCacheKey, treeNodesString);
        pageCache.put(searchNodesCacheKey, treeNodesString);
        pageCache.put(searchIndexCacheKey, String.valueOf(0));
    }

    /**
     * 显示报表
     *
     * @param reportCenterId 报表中心Id
     */
    private void showReportForm(Object reportCenterId) {
        // Loads the report center record by primary key; if it has no linked report, nothing
        // opens.
        final DynamicObject dy = CENTER_HELPER.loadSingle(reportCenterId);
        final DynamicObject reportManage = dy.getDynamicObject("reportmanage");
        if (reportManage != null) {
            final String formNumber = reportManage.getString("number");
            final FormShowParameter showParameter = new FormShowParameter();
            // The form id is the linked report's number, which is also passed below as
            // reportNumber.
            showParameter.setFormId(formNumber);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setHasRight(Boolean.TRUE);
            // 标记从报表中心打开
            showParameter.setCustomParam("openFrom", "reportCenter");
            showParameter.setCustomParam("CUSTOM_PARAM_PUBLISH_TYPE", "reportCenter");
            // 传递参数
            showParameter.setCustomParam("reportId", reportManage.getLong("id"));
            showParameter.setCustomParam("reportName", reportManage.getLocaleString("name").getLocaleValue());
            showParameter.setCustomParam("reportNumber", formNumber);
            // The tree's current node id at the time of the click is passed as the group, not the
            // group stored on the record.
            showParameter.setCustomParam("reportGroupId", this.getTreeModel().getCurrentNodeId());
            this.getView().showForm(showParameter);
        }
    }
}
