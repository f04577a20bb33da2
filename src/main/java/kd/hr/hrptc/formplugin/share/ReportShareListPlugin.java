/*
 * Backs two list views over the same share records, told apart by the list's bill form ID: the
 * share-record list shows shares the current user made, and the shared-to-me list shows shares the
 * user received. setFilter narrows rows to the current user for each view, and packageData
 * rewrites cells of cancelled shares. A click on the report number first checks the record's run
 * status, and for received shares also its expiry and share status, before showShareReport opens
 * the report form in a new main tab with the parameters stored at share time. After a cancelshare
 * operation the share-record list is refreshed so the new status shows.
 */
package kd.hr.hrptc.formplugin.share;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrptc.business.share.ReportShareConfigService;
import kd.hr.hrptc.common.constant.share.ReportShareConstants;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareConfigBo;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareFilterRangeBo;

public class ReportShareListPlugin extends HRDataBaseList implements ReportShareConstants {
    /**
     * Loads the full share configuration used to open the shared report.
     */
    private final ReportShareConfigService shareConfigService = new ReportShareConfigService();
    private static final Log LOGGER = LogFactory.getLog(ReportShareListPlugin.class);
    /**
     * Control key of the cancel-share toolbar button.
     */
    private final static String BTN_CANCEL_SHARE = "cancelbtn";

    /**
     * Used only for the query of run status, share status and expiry before a report is opened.
     */
    private final ReportShareConfigService shareService = new ReportShareConfigService();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (!isShareRecordList()) {
            //分享我的列表中，不显示取消分享按钮
            getView().setVisible(Boolean.FALSE, BTN_CANCEL_SHARE);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The record-list view filters on the sharing user, while the received view matches the
        // user against the multi-select receiveuser base data; any other form ID gets no extra
        // filter.
        super.setFilter(e);
        if (isShareRecordList()){
            //分享记录，只查询我分享的
            e.getQFilters().add(new QFilter("shareuser", "=", RequestContext.get().getCurrUserId()));
        }else if (isMyShareList()){
            //分享至我的，只查询分享给我的
            e.getQFilters().add(new QFilter("receiveuser.fbasedataid.id", "=", RequestContext.get().getCurrUserId()));
        }
    }

    /**
     * Wraps cell formatting so that an exception is logged rather than breaking the list render.
     */
    public void packageData(PackageDataEvent event) {
        try {
            doPackageData(event);
        }catch (Exception exception) {
            LOGGER.error("ReportShareListPlugin packageData error: ", exception);
        }
    }

    private void doPackageData(PackageDataEvent event) {
        // Only the two share views get custom formatting.
        if(!isShareRecordList() && !isMyShareList()) {
            return;
        }

        ColumnDesc columnDesc = (ColumnDesc) event.getSource();
        if (columnDesc == null) {
            return;
        }

        // 当分享状态为取消分享时，不显示取消分享按钮
        if( columnDesc instanceof ListOperationColumnDesc &&
                columnDesc.getKey().equals("operation")) {
            DynamicObject rowData = event.getRowData();
            String shareStatus = rowData.getString("sharestatus");
            if(HRStringUtils.equals(shareStatus, "cancel")) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
                operationColItems.get(0).setVisible(false);

            }
            return;
        }

        // 分享为取消时，截止日期显示文字"已取消分享（分享人已取消分享）"
        String fieldNum = columnDesc.getFieldProp().getName();

        // On cancelled rows the expiry date text is replaced by a note, "Share cancelled" in the
        // record list and "The sharer has cancelled the share" in the received list; other rows
        // keep the formatted date.
        if (HRStringUtils.equals(fieldNum, "expiration")) {
            DynamicObject rowData = event.getRowData();
            String shareStatus = rowData.getString("sharestatus");
            if(HRStringUtils.equals(shareStatus, "cancel")) {
                if (isShareRecordList()) {
                    event.setFormatValue(ResManager.loadKDString("已取消分享", "ReportShareListPlugin_1", "hrmp-hrptc-formplugin", new Object[0]));
                }
                if (isMyShareList()){
                    event.setFormatValue(ResManager.loadKDString("分享人已取消分享", "ReportShareListPlugin_2", "hrmp-hrptc-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        try {
            // Only the report-number link is handled; cancelling the event stops the default bill
            // open, and the row's primary key is the share record ID that drives the checks and
            // the report opening.
            if (StringUtils.equals("reportnumber", args.getHyperLinkClickEvent().getFieldName())) {
                args.setCancel(true);
                Long shareRecordId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
                if (validateExpirationAndStatus(shareRecordId)){
                    showShareReport(shareRecordId);
                }
            }
        }catch (Exception exception) {
            LOGGER.error("ReportShareListPlugin billListHyperLinkClick error: ", exception);
        }
    }

    /**
     * Returns true only when the share may be opened; every false path except a missing record
     * shows a tip notification first.
     */
    private boolean validateExpirationAndStatus(Long shareRecordId) {
        DynamicObject shareDy = shareService.queryExpirationAndStatus(shareRecordId);
        if (shareDy == null){
            return false;
        }
        //一致性校验，先判断是否数据存储或存储失败或被中止，如果这样中止跳转执行
        String runStatus = shareDy.getString("runstatus");
        // Run status "0" or "5" gives the tip that share data is still being stored, "2" that the
        // share failed, and "4" that it was stopped; any other value passes this check.
        if (HRStringUtils.equals(runStatus, "0") || HRStringUtils.equals(runStatus, "5")){
            getView().showTipNotification(ResManager.loadKDString("分享数据存储中，此过程预计持续几分钟，请稍后再试。", "ReportShareListPlugin_5", "hrmp-hrptc-formplugin", new Object[0]));
            return false;
        }
        if (HRStringUtils.equals(runStatus, "2")){
            getView().showTipNotification(ResManager.loadKDString("分享失败，请联系管理员处理。", "ReportShareListPlugin_6", "hrmp-hrptc-formplugin", new Object[0]));
            return false;
        }
        if (HRStringUtils.equals(runStatus, "4")){
            getView().showTipNotification(ResManager.loadKDString("分享已被中止，请联系管理员处理。", "ReportShareListPlugin_7", "hrmp-hrptc-formplugin", new Object[0]));
            return false;
        }

        //分享至我，需要校验实时状态不是取消状态，过期时间不过期
        if (isMyShareList()){
            String shareStatus = shareDy.getString("sharestatus");
            Date expiration = shareDy.getDate("expiration");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // 将时分秒,毫秒域清零
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date today = calendar.getTime();
            if (expiration.getTime() < today.getTime() || HRStringUtils.equals(shareStatus, "cancel")){
                getView().showTipNotification(ResManager.loadKDString("分享人已取消分享或已超出分享有效期，无法查看。", "ReportShareListPlugin_3", "hrmp-hrptc-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        try {
            // Refreshing reloads the rows so the status text and the hidden cancel link reflect
            // the cancellation.
            if (isShareRecordList() && HRStringUtils.equals(operateKey, "cancelshare")){
                ((IListView) getView()).refresh();
            }
        }catch (Exception exception) {
            LOGGER.error("ReportShareListPlugin afterDoOperation error: ", exception);
        }
    }

    private void showShareReport(Long shareRecordId) {
        ReportShareConfigBo reportShareConfigBo = shareConfigService.getReportShareConfigBo(shareRecordId);
        // A null ES index is treated as the snapshot data having been cleared, so a tip is shown
        // and nothing opens.
        if (reportShareConfigBo.getEsIndex() == null){
            getView().showTipNotification(ResManager.loadKDString("数据已被清理。", "ReportShareListPlugin_4", "hrmp-hrptc-formplugin", new Object[0]));
            return;
        }
        String reportNumber = reportShareConfigBo.getReportNumber();
        // The report number is used as the form ID, and setHasRight(true) marks the viewer as
        // authorised for that form.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setHasRight(true);
        showParameter.setFormId(reportNumber);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Date shareTime = reportShareConfigBo.getShareTime();
        // The share time goes in as versionTime with isVersion, so the report renders the version
        // as of sharing, reading from the stored ES indexes with the base-data and admin-org F7
        // permission filters captured at share time.
        showParameter.setCustomParam("shareId", shareRecordId);
        //传递报表历史版本参数
        showParameter.setCustomParam("isVersion", Boolean.TRUE);
        showParameter.setCustomParam("versionTime", shareTime);
        showParameter.setCustomParam("openFrom", "share");
        //分享来源
        String shareSource = reportShareConfigBo.getShareSource();
        showParameter.setCustomParam("shareSource", shareSource);

        showParameter.setCustomParam("reportEsIndexId", reportShareConfigBo.getEsIndex());
        showParameter.setCustomParam("baseDataEsIndexId", reportShareConfigBo.getBaseDataEsIndex());
        showParameter.setCustomParam("baseDataPermQFilter", reportShareConfigBo.getF7QFilter());
        //需要传行政组织F7的权限qfilter
        showParameter.setCustomParam("adminOrgF7PermQFilter", reportShareConfigBo.getAdminOrgF7QFilter());
        showParameter.setCustomParam("CUSTOM_PARAM_PUBLISH_TYPE", "reportCenter");
        //如果来源是我的订阅，需要带上分享时候的报表过滤设置，方便构建基础过滤条件
        if (HRStringUtils.equals(shareSource, "ReportSubscribe")){
            showParameter.setCustomParam("reportFilter", reportShareConfigBo.getReportQFilterStr());
        }

        //仅查询结果
        showParameter.setCustomParam("onlyQueryResult", reportShareConfigBo.isOnlyQueryResult());
        // When range entries exist they are sent as JSON; the userdispscm and containsub entries,
        // if present, also supply the user display scheme and the show-subordinates flag as
        // separate parameters, and findAny picks one entry if several share an alias.
        if (reportShareConfigBo.getShareFilterRangeBoList() != null ) {
            // 报表数据范围 方案明细
            showParameter.setCustomParam("shareFilterRangeBoList", SerializationUtils.toJsonString(reportShareConfigBo.getShareFilterRangeBoList()));
            // 获取userdispscm的 ReportShareFilterRangeBo
            Optional<ReportShareFilterRangeBo> userdispscmOp = reportShareConfigBo.getShareFilterRangeBoList().stream().filter(bo -> HRStringUtils.equals(bo.getFieldAlias(),"userdispscm")).findAny();
            userdispscmOp.ifPresent(reportShareFilterRangeBo -> showParameter.setCustomParam("shareReportUserDisplayScheme", reportShareFilterRangeBo.getUserDisplayScheme()));
            // 报表数据范围 是否展示下级数据
            Optional<ReportShareFilterRangeBo> containSubOp = reportShareConfigBo.getShareFilterRangeBoList().stream().filter(bo -> HRStringUtils.equals(bo.getFieldAlias(),"containsub")).findAny();
            containSubOp.ifPresent(reportShareFilterRangeBo -> showParameter.setCustomParam("shareReportContainSub", reportShareFilterRangeBo.getContainSub()));
        }
        getView().showForm(showParameter);
    }

    private boolean isShareRecordList() {
        // Both view checks cast the view to a list view and compare its bill form ID, so this
        // plugin only works on list views.
        String billFormId = ((IListView) this.getView()).getBillFormId();
        return HRStringUtils.equals(billFormId, "hrptmc_sharerecord");
    }

    private boolean isMyShareList(){
        String billFormId = ((IListView) this.getView()).getBillFormId();
        return HRStringUtils.equals(billFormId, "hrptmc_sharerecord_layout");
    }
}
