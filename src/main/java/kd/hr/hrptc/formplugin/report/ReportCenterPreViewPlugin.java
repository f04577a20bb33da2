/*
 * Adapts the report preview page to where it was opened from, read from the "openFrom" custom
 * parameter of its own show parameter. After data binding it hides toolbar buttons for each entry
 * point and, for shared reports, copies the sharer's display scheme and contains-sub flag into the
 * model. Before the subscribe or share operation it opens a modal configuration form, forwarding
 * the report's identifying parameters; share also forwards the current where-filters as JSON.
 * After a query, or a "clickQuery" custom event, it hides the refresh and display-set buttons
 * again.
 */
package kd.hr.hrptc.formplugin.report;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.common.constant.share.ReportShareConstants;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptmc.business.repdesign.info.RptFilterInfo;
import kd.hr.hrptmc.formplugin.web.repdesign.ReportPreViewServicePlugin;
import kd.hr.hrptmc.formplugin.web.repdesign.service.ReportFilterService;

public class ReportCenterPreViewPlugin extends ReportPreViewServicePlugin implements ReportSubscribeConstants, ReportShareConstants {

    private static final String BTN_SUBSCRIBE = "subscribebtn";
    private static final String BTN_REFRESH = "refresh";
    private static final String BTN_SHARE = "sharebtn";
    private static final String BTN_DISPLAY_SET = "displayset";

    private static final String OP_SUBSCRIBE = "subscribe";
    private static final String OP_SHARE = "share";

    private static final String OP_QUERY = "query";

    private static final Log LOGGER = LogFactory.getLog(ReportCenterPreViewPlugin.class);

    /**
     * Runs the three setup steps after the base binding; they share one try, so an exception in
     * one skips the later ones and is only logged, leaving the page usable.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            setBtnVisible();
            setUserDisplayScheme();
            setContainsSub();
        } catch (Exception exception) {
            LOGGER.error("ReportCenterPreViewPlugin afterBindData error:",exception);
        }
    }

    /**
     * Re-applies the post-query button hiding when the page raises its "clickQuery" event,
     * matching what afterDoOperation does for the query operation.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        if("clickQuery".equals(args.getEventName())){
            hideBtn();
        }
    }

    /**
     * Exceptions from opening the configuration forms are logged and not rethrown, so they do not
     * cancel the operation from here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            doBeforeDoOperation(args);
        } catch (Exception exception) {
            LOGGER.error("ReportCenterPreViewPlugin beforeDoOperation: ", exception);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(OP_QUERY, operateKey)) {
            hideBtn();
        }
    }

    /**
     * Acts only on the subscribe and share operation keys; any other operation passes through
     * unchanged.
     */
    private void doBeforeDoOperation(BeforeDoOperationEventArgs args) throws Exception {
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, OP_SUBSCRIBE)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hrptmc_subscribeconfig");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Parameters are copied one by one from this view's own show parameter, so the
            // subscribe form receives whatever the preview was opened with.
            formShowParameter.setCustomParam("reportId", getView().getFormShowParameter().getCustomParam("reportId"));
            formShowParameter.setCustomParam("reportName", getView().getFormShowParameter().getCustomParam("reportName"));
            formShowParameter.setCustomParam("reportNumber", getView().getFormShowParameter().getCustomParam("reportNumber"));
            formShowParameter.setCustomParam("reportGroupId", getView().getFormShowParameter().getCustomParam("reportGroupId"));
            getView().showForm(formShowParameter);
        } else if (HRStringUtils.equals(operateKey, OP_SHARE)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hrptmc_rptshareconfig");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("reportId", getView().getFormShowParameter().getCustomParam("reportId"));
            formShowParameter.setCustomParam("reportName", getView().getFormShowParameter().getCustomParam("reportName"));
            formShowParameter.setCustomParam("reportNumber", getView().getFormShowParameter().getCustomParam("reportNumber"));
            formShowParameter
                .setCustomParam("reportEsIndexId", getView().getFormShowParameter().getCustomParam("reportEsIndexId"));
            formShowParameter
                .setCustomParam("baseDataEsIndexId", getView().getFormShowParameter().getCustomParam("baseDataEsIndexId"));
            formShowParameter
                .setCustomParam("openFrom", getView().getFormShowParameter().getCustomParam("openFrom"));
            formShowParameter
                .setCustomParam("mySubScribeId", getView().getFormShowParameter().getCustomParam("mySubScribeId"));

            // Builds the filter info from the current model and report cache, so the shared report
            // carries the conditions the user has on screen now.
            ReportFilterService rptFilterService = new ReportFilterService(this, getRptCacheService(), getModel());
            RptFilterInfo rptFilterInfo = rptFilterService.getRptFilterInfo(false);
            List<QFilter> whereQFilter = rptFilterInfo.getWhereQFilter();
            // The "reportFilters" parameter is set only when at least one where-filter exists, so
            // the share form gets no parameter at all rather than an empty list.
            if (whereQFilter != null && !whereQFilter.isEmpty()) {
                List<String> filters = Lists.newArrayListWithExpectedSize(whereQFilter.size());
                for (QFilter qFilter : whereQFilter) {
                    // Each filter becomes its own serialized string; two filters yield a JSON
                    // array of two strings.
                    filters.add(qFilter.toSerializedString());
                }
                formShowParameter.setCustomParam("reportFilters", SerializationUtils.toJsonString(filters));
            }
            getView().showForm(formShowParameter);
        }
    }

    /**
     * Narrower than setBtnVisible: hides only refresh for "mySubscribe", and refresh plus display
     * set for "share"; other openFrom values change nothing.
     */
    private void hideBtn() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String openFrom = (String)formShowParameter.getCustomParam("openFrom");
        if (HRStringUtils.equals(openFrom, "mySubscribe")) {
            getView().setVisible(Boolean.FALSE, BTN_REFRESH);
        } else if (HRStringUtils.equals(openFrom, "share")) {
            getView().setVisible(Boolean.FALSE, BTN_REFRESH, BTN_DISPLAY_SET);
        }
    }

    /**
     * Example: "mySubscribe" hides subscribe and refresh; "share" hides all four buttons;
     * "reportCenter" keeps every button; any other value hides subscribe and share.
     */
    private void setBtnVisible() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String openFrom = (String)formShowParameter.getCustomParam("openFrom");
        if (HRStringUtils.equals(openFrom, "mySubscribe")) {
            getView().setVisible(Boolean.FALSE, BTN_SUBSCRIBE, BTN_REFRESH);
        }else if (HRStringUtils.equals(openFrom, "share")) {
            getView().setVisible(Boolean.FALSE, BTN_SUBSCRIBE, BTN_SHARE, BTN_REFRESH, BTN_DISPLAY_SET);
        } else if (!HRStringUtils.equals(openFrom, "reportCenter")) {
            getView().setVisible(Boolean.FALSE, BTN_SUBSCRIBE, BTN_SHARE);
        }
    }

    /**
     * Applies only to shared reports and only when the "userdispscm" control exists on this form.
     */
    private void setUserDisplayScheme() {
        if (isShareReport()){
            Control control = getView().getControl("userdispscm");
            if (control == null) {
                return;
            }
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // A null or zero id means no scheme was shared and the field is left as is; a value
            // that is not a Long throws here, which afterBindData catches, skipping
            // setContainsSub.
            Long userDisplaySchemeId = (Long)formShowParameter.getCustomParam("shareReportUserDisplayScheme");
            if(userDisplaySchemeId == null || userDisplaySchemeId == 0){
                return;
            }
            getModel().setValue("userdispscm", userDisplaySchemeId);

            // Disabling the field keeps the viewer on the sharer's display scheme; updateView
            // pushes the new value and state to the client.
            getView().setEnable(Boolean.FALSE, "userdispscm");
            getView().updateView("userdispscm");
        }
    }

    /**
     * Same guards as setUserDisplayScheme, but only a null parameter is skipped, so a shared false
     * is applied, and the field stays editable.
     */
    private void setContainsSub(){
        if (isShareReport()){
            Control control = getView().getControl("containsub");
            if (control == null) {
                return;
            }
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Boolean containSubParam = (Boolean)formShowParameter.getCustomParam("shareReportContainSub");
            if(containSubParam == null){
                return;
            }
            getModel().setValue("containsub", containSubParam);
            getView().updateView("containsub");
        }
    }

    /**
     * Entry-point check shared by setUserDisplayScheme and setContainsSub.
     */
    private boolean isShareReport(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String openFrom = (String)formShowParameter.getCustomParam("openFrom");
        return HRStringUtils.equals(openFrom, "share") ;
    }

}
