/*
 * Lets a user find and delete stored result data of either report subscriptions or report shares.
 * The data type field decides which side is used: it limits the report lookup to reports that have
 * such data, picks the query that fills the entry grid, and picks the clear target on deletion.
 * Changing the report or either date reloads the grid, and changing the data type empties the
 * report, the dates and the grid. The delete operation is always cancelled and replaced by a
 * confirm box; the actual clearing runs in the confirm callback, after which the grid is reloaded.
 * The delete button stays disabled unless the last load returned rows.
 */
package kd.hr.hrptc.formplugin.subscribe;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptc.business.datamerge.EsIdxRefConfigEnum;
import kd.hr.hrptc.business.datamerge.SubscribeDataClearService;
import kd.hr.hrptc.business.share.ReportShareService;
import kd.hr.hrptc.business.subscribe.SubscribeRecordService;
import kd.hr.hrptc.business.subscribe.SubscribeService;

public class SubDataClearPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(SubDataClearPlugin.class);

    /**
     * Keys of the operation, the controls and the fields used here, plus the two data type values
     * "sub" and "share".
     */
    private String opDelSubData = "delsubdata";
    private String btnDelete = "btndelete";
    private String fieldReport = "report";
    private String fieldStartDate = "startdate";
    private String fieldEndDate = "enddate";
    private String fieldEntityEntry = "entryentity";
    private String fieldDataType = "datatype";
    private String dataTypeSub = "sub";
    private String dataTypeShare = "share";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Nothing is loaded when the form opens, so deleting starts out disabled.
        this.getView().setEnable(false, btnDelete);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //报表控件前置校验
        BasedataEdit control = this.getView().getControl(fieldReport);
        // Lets beforeF7Select restrict the report lookup by data type.
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // A new data type makes the current report, dates and rows meaningless, so they are all
        // cleared and deletion is disabled.
        if (fieldDataType.equals(propertyName)) {
            this.getView().setEnable(false, btnDelete);
            this.getModel().setValue(fieldReport, null);
            this.getModel().setValue(fieldStartDate, null);
            this.getModel().setValue(fieldEndDate, null);
            this.getModel().deleteEntryData(fieldEntityEntry);
        }

        // Any change to these query inputs reloads the grid from scratch.
        if (fieldReport.equals(propertyName)
                || fieldStartDate.equals(propertyName)
                || fieldEndDate.equals(propertyName)) {
            loadDetailData();
        }
    }

    /**
     * Disables deletion first, and only a load that returns rows turns it back on. Without a
     * report nothing is queried, and an unset or unknown data type only shows a tip.
     */
    private void loadDetailData() {
        this.getView().setEnable(false, btnDelete);
        String dataType = (String) this.getModel().getValue(fieldDataType);
        DynamicObject reportDyo = (DynamicObject) this.getModel().getValue(fieldReport);
        if (reportDyo == null) {
            this.getView().setEnable(false, btnDelete);
            return;
        }

        if (dataTypeSub.equals(dataType)) {
            initSubData(reportDyo); //加载订阅结果
        } else if (dataTypeShare.equals(dataType)) {
            initSareData(reportDyo); //加载分享结果
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择数据类型。", "SubDataClearPlugin_3", "hrmp-hrptc-formplugin", new Object[]{}));
        }
    }

    /**
     * Fills the grid with the report's share results between the two dates; the dates are passed
     * as they are, even when not entered.
     */
    private void initSareData(DynamicObject reportDyo) {
        Long reportId = reportDyo.getLong("id");
        Date startdate = (Date) this.getModel().getValue(fieldStartDate);
        Date enddate = (Date) this.getModel().getValue(fieldEndDate);

        DynamicObject[] shareDayaDyoArr = ReportShareService.getInstance().queryShareData(reportId, startdate, enddate);

        // Old rows are removed before the empty check, so a search with no hits leaves an empty
        // grid.
        this.getModel().deleteEntryData(fieldEntityEntry);
        if (shareDayaDyoArr.length == 0) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("未找到需要清理的分享数据。", "SubDataClearPlugin_4", "hrmp-hrptc-formplugin", new Object[]{}));
            this.getView().setEnable(false, btnDelete);
            return;
        }
        // Creates one row per record, so grid row i holds record i.
        this.getModel().batchCreateNewEntryRow(fieldEntityEntry, shareDayaDyoArr.length);
        this.getView().setEnable(true, btnDelete);
        for (int i = 0; i < shareDayaDyoArr.length; i++) {
            DynamicObject shareDayaDyo = shareDayaDyoArr[i];
            // subid and index are read back by confirmCallBack to build the clear map; the other
            // columns are for display.
            this.getModel().setValue("subid", shareDayaDyo.getLong("id"), i);
            this.getModel().setValue("username", shareDayaDyo.getString("shareuser.name"), i);
            this.getModel().setValue("name", shareDayaDyo.getString("reportname"), i);
            this.getModel().setValue("createdate", shareDayaDyo.getDate("createtime"), i);
            this.getModel().setValue("index", shareDayaDyo.getString("esindex"), i);
            this.getModel().setValue("count", shareDayaDyo.getLong("count"), i);
        }
    }

    /**
     * Works like initSareData but on subscription results, whose user and name come from the
     * user.name and name fields.
     */
    private void initSubData(DynamicObject reportDyo) {
        Long reportId = reportDyo.getLong("id");
        Date startdate = (Date) this.getModel().getValue(fieldStartDate);
        Date enddate = (Date) this.getModel().getValue(fieldEndDate);
        DynamicObject[] dynamicObjects = SubscribeService.getInstance().querySubData(reportId, startdate, enddate);
        this.getModel().deleteEntryData(fieldEntityEntry);
        if (dynamicObjects.length == 0) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("未找到需要清理的订阅数据。", "SubDataClearPlugin_1", "hrmp-hrptc-formplugin", new Object[]{}));
            this.getView().setEnable(false, btnDelete);
            return;
        }
        this.getModel().batchCreateNewEntryRow(fieldEntityEntry, dynamicObjects.length);
        this.getView().setEnable(true, btnDelete);
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            this.getModel().setValue("subid", dynamicObject.getLong("id"), i);
            this.getModel().setValue("username", dynamicObject.getString("user.name"), i);
            this.getModel().setValue("name", dynamicObject.getString("name"), i);
            this.getModel().setValue("createdate", dynamicObject.getDate("createtime"), i);
            this.getModel().setValue("index", dynamicObject.getString("esindex"), i);
            this.getModel().setValue("count", dynamicObject.getLong("count"), i);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        if (opDelSubData.equals(operateKey)) {
            EntryGrid entryGrid = this.getControl(fieldEntityEntry);
            // These are the row indexes of the checked rows, not record ids.
            int[] entrySelRowIndexs = entryGrid.getSelectRows();

            if (entrySelRowIndexs.length == 0) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请选择要清理的数据。", "SubDataClearPlugin_0", "hrmp-hrptc-formplugin", new Object[]{}));
                return;
            }

            // "delCallBackId" is the callback id that confirmCallBack matches on.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delCallBackId", this);
            // Example: with 3 rows checked, the message shows 3 in place of %s.
            this.getView().showConfirm(String.format(Locale.ROOT, ResManager
                            .loadKDString("已勾选%s条数据，请确认是否删除数据，如删除将执行数据清理，清理后无法恢复。", "SubDataClearPlugin_2", "hrmp-hrptc-formplugin", new Object[]{}),
                            entrySelRowIndexs.length), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            // Always cancels the operation, so nothing is deleted until the user answers Yes.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        if (event.getCallBackId().equals("delCallBackId")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                EntryGrid entryGrid = this.getControl(fieldEntityEntry);
                // The selection is read again because the user answers later; an empty selection
                // stops here.
                int[] entrySelRowIndexs = entryGrid.getSelectRows();

                if (entrySelRowIndexs.length == 0) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请选择要清理的数据。", "SubDataClearPlugin_0", "hrmp-hrptc-formplugin", new Object[]{}));
                    return;
                }

                // Keyed by record id: each selected row adds its id and index name, and two rows
                // with the same id keep only the later index.
                Map<Long, String> subIdIdxMap = new HashMap<>(entrySelRowIndexs.length);

                for (int entrySelRowIndex : entrySelRowIndexs) {
                    Long subId = (Long)this.getModel().getValue("subid", entrySelRowIndex);
                    String esIndex = (String)this.getModel().getValue("index", entrySelRowIndex);
                    subIdIdxMap.put(subId, esIndex);
                }

                String dataType = (String) this.getModel().getValue(fieldDataType);

                // The data type picks the clear target: SUBSCRIBE for subscription rows, SHARERE
                // for share rows.
                if (dataTypeSub.equals(dataType)) {
                    LOGGER.info("start delete sub data subidList:{}", subIdIdxMap);
                    SubscribeDataClearService.doClear(EsIdxRefConfigEnum.SUBSCRIBE, subIdIdxMap);
                } else if (dataTypeShare.equals(dataType)) {
                    LOGGER.info("start delete share data subidList:{}", subIdIdxMap);
                    SubscribeDataClearService.doClear(EsIdxRefConfigEnum.SHARERE, subIdIdxMap);
                } else {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择数据类型。", "SubDataClearPlugin_3", "hrmp-hrptc-formplugin", new Object[]{}));
                }

                // Reloads with the same inputs so that cleared rows disappear and the delete
                // button state follows the new result.
                loadDetailData();
                this.getView().showSuccessNotification("success");
            }
        }
    }

    /**
     * F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();

        if (fieldReport.equals(propertyName)) {
            // The lookup shows only reports that have data of the chosen type.
            String dataType = (String) this.getModel().getValue(fieldDataType);

            if (dataTypeSub.equals(dataType)) {
                List<Long> reportIdList = SubscribeRecordService.querySubRefAllReportId();
                event.getCustomQFilters().add(new QFilter("id", "in", reportIdList));
                return;
            }

            if (dataTypeShare.equals(dataType)) {
                List<Long> reportIdList = ReportShareService.getInstance().queryShareRefAllReportId();
                event.getCustomQFilters().add(new QFilter("id", "in", reportIdList));
                return;
            }

            // Without a data type no filter is added, and a tip asks the user to pick one.
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择数据类型。", "SubDataClearPlugin_3", "hrmp-hrptc-formplugin", new Object[]{}));
        }
    }
}
