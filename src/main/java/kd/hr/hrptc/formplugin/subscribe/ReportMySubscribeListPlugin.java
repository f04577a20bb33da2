/*
 * Backs the my-subscriptions list: setFilter limits it to the current user's subscriptions whose
 * run status is "1" or "3", packageData shows in the data-source column the report name as of the
 * subscription time, and a click on the name opens the subscribed report in a new main tab.
 * Opening reads the subscription business object and passes its ES indexes, permission filters and
 * subscription time as custom parameters, so the report renders the version stored at subscription
 * time.
 */
package kd.hr.hrptc.formplugin.subscribe;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrptc.business.subscribe.ReportMySubscribeService;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptc.common.model.subscribe.ReportMySubscribeBo;
import kd.hr.hrptmc.business.repdesign.hisversion.ReportHisVersionService;

/**
 * 报表中心-报表分析-我的订阅
 **/
public class ReportMySubscribeListPlugin extends HRDataBaseList implements ReportSubscribeConstants {

    /**
     * Loads the subscription details used to open the report.
     */
    private final ReportMySubscribeService mySubscribeService = new ReportMySubscribeService();

    private static final Log LOGGER = LogFactory.getLog(ReportMySubscribeListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String billFormId = ((IListView) this.getView()).getBillFormId();
        // Lists with any other bill form ID get no extra filter.
        if (HRStringUtils.equals(billFormId, "hrptmc_mysubscribe")){
            //仅处理我的订阅列表
            e.getQFilters().add(new QFilter("user", "=", RequestContext.get().getCurrUserId()));
            e.getQFilters().add(new QFilter("runstatus", "in", new String[]{"1", "3"}));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        try {
            // Only the name link is handled; cancelling the event stops the default bill open, and
            // the row's primary key is the subscription ID.
            if (StringUtils.equals("name", args.getHyperLinkClickEvent().getFieldName())) {
                args.setCancel(true);
                Long subscribeId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
                showSubscribeReport(subscribeId);
            }
        }catch (Exception exception) {
            LOGGER.error("ReportMySubscribeListPlugin billListHyperLinkClick error: ", exception);
        }
    }

    /**
     * Wraps cell formatting so that an exception is logged instead of breaking the list render.
     */
    public void packageData(PackageDataEvent event) {
        try {
            doPackageData(event);
        } catch (Exception exception) {
            LOGGER.error("ReportShareListPlugin packageData error: ", exception);
        }
    }

    /**
     * 数据源列显示订阅时间对应的报表历史版本名称
     */
    private void doPackageData(PackageDataEvent event) {
        // Only dynamic text columns are considered, and among them only the datasource column is
        // rewritten.
        if (!(event.getSource() instanceof DynamicTextColumnDesc)){
            return;
        }
        DynamicTextColumnDesc dataSource = (DynamicTextColumnDesc) event.getSource();
        if (HRStringUtils.equals(dataSource.getFieldKey(), "datasource")){
            // The report ID and the row's creation time look up the report's history version, so
            // the cell shows the name the report had when subscribed, in the current locale.
            long reportId = event.getRowData().getLong("report");
            Date subscribeTime = event.getRowData().getDate("createtime");
            Map<String, Object> reportNumberAndName = ReportHisVersionService.getInstance().getReportNumberAndName(reportId, subscribeTime);
            LocaleString  reportName = (LocaleString) reportNumberAndName.get("name");
            event.setFormatValue(reportName.getLocaleValue());
        }
    }

    private void showSubscribeReport(Long subscribeId) {
        ReportMySubscribeBo mySubscribeBo = mySubscribeService.getMySubscribeBo(subscribeId);
        // A null ES index is treated as the snapshot data having been cleared, so a tip is shown
        // and nothing opens.
        if (mySubscribeBo.getEsIndex() == null){
            getView().showTipNotification(ResManager.loadKDString("数据已被清理。", "ReportMySubscribeListPlugin_1", "hrmp-hrptc-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(mySubscribeBo.getReportNumber());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("mySubScribeId", mySubscribeBo.getId());
        showParameter.setCustomParam("reportId", mySubscribeBo.getReportId());
        showParameter.setCustomParam("reportName", mySubscribeBo.getReportName());
        showParameter.setCustomParam("reportNumber", mySubscribeBo.getReportNumber());
        showParameter.setCustomParam("openFrom", "mySubscribe");

        showParameter.setCustomParam("reportEsIndexId", mySubscribeBo.getEsIndex());
        showParameter.setCustomParam("baseDataEsIndexId", mySubscribeBo.getBaseDataEsIndex());
        showParameter.setCustomParam("baseDataPermQFilter", mySubscribeBo.getF7QFilter());
        //需要传行政组织F7的权限qfilter
        showParameter.setCustomParam("adminOrgF7PermQFilter", mySubscribeBo.getAdminOrgF7QFilter());
        // The data permission filter is passed only when it is non-empty.
        if (HRStringUtils.isNotEmpty(mySubscribeBo.getDataQFilter())){
            showParameter.setCustomParam("reportDataPermQFilter", mySubscribeBo.getDataQFilter());
        }
        // isVersion with the subscription time as versionTime asks the report for its version at
        // subscription time, and sharesource set to ReportSubscribe marks the open as coming from
        // a subscription.
        showParameter.setCustomParam("isVersion", Boolean.TRUE);
        showParameter.setCustomParam("versionTime", mySubscribeBo.getSubscribeTime());

        showParameter.setCustomParam("sharesource", "ReportSubscribe");
        showParameter.setCustomParam("CUSTOM_PARAM_PUBLISH_TYPE", "reportCenter");
        getView().showForm(showParameter);
    }

}
