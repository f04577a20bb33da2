/*
 * Backs a dialog for sharing a report with other users. Before binding, it fills the notice
 * channel choices from the enabled message channels and stores a default share config in the page
 * cache. When the user picks receivers, the picker excludes the current user. On the "ok"
 * operation, it builds a ReportShareConfigBo from this form's fields, the custom parameters the
 * dialog was opened with, and the filter values currently entered on the parent report view. It
 * then saves that config inside a new transaction, and any failure cancels the operation.
 */
package kd.hr.hrptc.formplugin.share;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrptc.business.share.ReportShareConfigService;
import kd.hr.hrptc.common.constant.share.ReportShareConstants;
import kd.hr.hrptmc.business.repdesign.hisversion.ReportHisVersionService;
import kd.hr.hrptmc.common.constant.repdesign.filter.FilterType;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareConfigBo;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareFilterRangeBo;

/**
 * @Description : 报表分享设置插件
 */
public class ReportShareConfigPlugin extends HRDataBaseEdit implements ReportShareConstants, BeforeF7SelectListener {

    /**
     * Service that supplies the enabled message channels and persists the assembled share config.
     */
    private final ReportShareConfigService shareService = new ReportShareConfigService();
    /**
     * Page cache key under which doBeforeBindData stores the default config (query-results-only
     * plus the default expiration) as JSON.
     */
    private final String CONFIG_CACHE = "configCache";
    /**
     * Serves both as the control key looked up on the parent report view and as the field alias
     * recorded for that entry in the share filter list.
     */
    private static final String CONTAIN_SUB = "containsub";

    private static final Log LOGGER = LogFactory.getLog(ReportShareConfigPlugin.class);

    /**
     * Only an operation with this key triggers building and saving the share; every other
     * operation passes through doBeforeDoOperation untouched.
     */
    private static final String OP_OK = "ok";

    /**
     * Registers this plugin as the before-F7 listener of the receiveuser field, so beforeF7Select
     * runs each time that picker opens.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        MulBasedataEdit receiveUserEdit = this.getView().getControl("receiveuser");
        receiveUserEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Exceptions from doBeforeBindData are logged and swallowed, so the form still opens, possibly
     * without the channel items or the default expiration.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            doBeforeBindData();
        } catch (Exception exception) {
            LOGGER.error("ReportShareConfigPlugin beforeBindData error: ", exception);
        }
    }

    /**
     * Only the receiveuser picker is changed: it gets a filter "id != current user id", so the
     * sharer cannot pick themselves. On error the picker opens without that filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        try {
            IDataEntityProperty property = evt.getProperty();
            if (HRStringUtils.equals(property.getName(), "receiveuser")) {
                // The cast relies on the receiveuser picker opening a list form.
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "!=", RequestContext.get().getCurrUserId()));
            }
        } catch (Exception exception) {
            LOGGER.error("ReportShareConfigPlugin beforeF7Select error: ", exception);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            doBeforeDoOperation(args);
        } catch (Exception exception) {
            // Cancelled on failure, so a share that was not saved does not end as if it were.
            args.setCancel(true);
            LOGGER.error("ReportShareConfigPlugin beforeDoOperation error: ", exception);
        }
    }

    /**
     * Replaces the noticetype combo items only when at least one channel is enabled; with an empty
     * map the control keeps its designed items and only the default expiration is set.
     */
    private void doBeforeBindData() {
        // 渠道选择框
        Map<String, String> msgCenterEnableMsgChannels = shareService.getMsgCenterEnableMsgChannels();
        if (msgCenterEnableMsgChannels.size() > 0) {
            MulComboEdit noticeTypeControl = getControl("noticetype");
            List<ComboItem> items = Lists.newArrayListWithCapacity(msgCenterEnableMsgChannels.size());
            // Items follow the map's iteration order, so their display order depends on the map
            // the service returns.
            msgCenterEnableMsgChannels.forEach((number, name) -> {
                // 跳过系统消息
                if (number.equals(MessageChannels.SYSNOTICE.getNumber())) {
                    return;
                }
                items.add(new ComboItem(new LocaleString(name), number));
            });
            // 追加消息中心渠道
            ComboItem mcItem = new ComboItem(new LocaleString(MessageChannels.MC.getName()), MessageChannels.MC.getNumber());
            items.add(mcItem);
            noticeTypeControl.setComboItems(items);
        }
        // 默认失效日为2099.12.30，仅可查看结果
        ReportShareConfigBo reportShareConfigBo = new ReportShareConfigBo();
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so 11 means December; only the date is set, so the time
        // of day stays that of the current moment.
        calendar.set(2099, 11, 30);
        getModel().setValue("expiration", calendar.getTime());
        reportShareConfigBo.setOnlyQueryResult(true);
        reportShareConfigBo.setExpiration(calendar.getTime());
        // The same default is written to the model field and to the cached config, so both start
        // out agreeing.
        this.getPageCache().put(CONFIG_CACHE, SerializationUtils.toJsonString(reportShareConfigBo));
    }

    private void doBeforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the operation key is read here; the source is assumed to be an AbstractOperate.
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 获取操作标识
        String operateKey = op.getOperateKey();
        if (!HRStringUtils.equals(operateKey, OP_OK)) {
            return;
        }
        ReportShareConfigBo reportShareConfigBo = new ReportShareConfigBo();
        // reportId comes from the dialog's opening parameters; when it is absent, the report
        // lookup below receives null.
        Long reportId = (Long) this.getView().getFormShowParameter().getCustomParam("reportId");
        reportShareConfigBo.setReportId(reportId);

        // 分享的报表名称和报表编码
        Map<String, Object> reportNumberAndName = ReportHisVersionService.getInstance().getReportNumberAndName(reportId, new Date());
        reportShareConfigBo.setReportName((LocaleString) reportNumberAndName.get("name"));
        reportShareConfigBo.setReportNumber((String) reportNumberAndName.get("number"));

        // 分享人
        reportShareConfigBo.setShareUserId(RequestContext.get().getCurrUserId());

        // 接收人
        List<Long> receiveUsers = ((DynamicObjectCollection) this.getModel().getValue("receiveuser")).stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(bd -> bd.getLong("id"))
                .collect(Collectors.toList());
        reportShareConfigBo.setReceiveUsers(receiveUsers);

        // 仅可查看结果
        String onlyQueryResult = (String) getModel().getValue("onlyqueryresult");
        // Only the string "1" maps to true; null or any other value gives false.
        reportShareConfigBo.setOnlyQueryResult(HRStringUtils.equals(onlyQueryResult, "1"));

        // 失效日期
        reportShareConfigBo.setExpiration((Date) getModel().getValue("expiration"));

        // 消息渠道
        reportShareConfigBo.setNoticeType((String) getModel().getValue("noticetype"));

        // 备注
        OrmLocaleValue content = (OrmLocaleValue) getModel().getValue("content");
        if (content != null) {
            reportShareConfigBo.setContent(AnalyseObjectUtil.getLocaleString(content));
        }

        // 来源
        String openFrom = (String) getView().getFormShowParameter().getCustomParam("openFrom");
        if (HRStringUtils.equals(openFrom, "reportCenter")) {
            reportShareConfigBo.setShareSource("ReportCenter");
        } else if (HRStringUtils.equals(openFrom, "mySubscribe")) {
            reportShareConfigBo.setShareSource("ReportSubscribe");
            // 订阅参数
            Long mySubscribeId = (Long) getView().getFormShowParameter().getCustomParam("mySubScribeId");
            reportShareConfigBo.setReportSubscribeId(mySubscribeId);
        }
        // 采集页面当前已填写的筛选条件
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                collectReportFilterValues(reportShareConfigBo);
                collectWhereQFilters(reportShareConfigBo);
                // The report index id from the opening parameters is passed to the save alongside
                // the config.
                String mySubscribeEsIndexId = (String) getView().getFormShowParameter().getCustomParam("reportEsIndexId");
                shareService.saveReportShareConfigBo(reportShareConfigBo, mySubscribeEsIndexId);
            } catch (Exception exception) {
                // The handle must be marked before the exception leaves the try-with-resources
                // block, so that closing it rolls back instead of committing. beforeDoOperation
                // logs the rethrown exception and cancels the operation.
                txHandle.markRollback();
                throw exception;
            }
        }
    }

    /**
     * Copies the raw filter string handed over by the opener as-is; if it is null or empty, the
     * config's filter string stays unset.
     */
    private void collectWhereQFilters(ReportShareConfigBo reportShareConfigBo) {
        String filterStr = (String) getView().getFormShowParameter().getCustomParam("reportFilters");
        if (HRStringUtils.isEmpty(filterStr)) {
            return;
        }
        reportShareConfigBo.setReportQFilterStr(filterStr);
    }

    /**
     * 收集报表页面当前已填写的筛选条件，保存在bo中
     *
     * @param reportShareConfigBo 收集报表的条件
     */
    private void collectReportFilterValues(ReportShareConfigBo reportShareConfigBo) {
        // The parent view is the report page being shared. Without one, no filter ranges are
        // collected at all.
        IFormView reportPreView = this.getView().getParentView();
        if (reportPreView == null) {
            return;
        }
        List<ReportShareFilterRangeBo> shareFilterRangeBoList = Lists.newArrayListWithCapacity(10);
        // The containsub entry goes into the list first. The list is attached to the config at
        // once, so it is still saved even when filterdata is empty and the method returns early.
        Control containSubControl = reportPreView.getControl(CONTAIN_SUB);
        if (containSubControl != null) {
            ReportShareFilterRangeBo containSubBo = new ReportShareFilterRangeBo();
            containSubBo.setFieldAlias(CONTAIN_SUB);
            containSubBo.setContainSub((Boolean) reportPreView.getModel().getValue(CONTAIN_SUB));
            shareFilterRangeBoList.add(containSubBo);
            // This is the same list instance that later filter entries are appended to, so setting
            // it again at the end does not lose this entry.
            reportShareConfigBo.setShareFilterRangeBoList(shareFilterRangeBoList);
        }

        FormShowParameter formShowParameter = reportPreView.getFormShowParameter();
        List<FilterBo> filters = Lists.newArrayListWithCapacity(10);
        String filterData = (String) formShowParameter.getCustomParam("filterdata");
        if (HRStringUtils.isNotEmpty(filterData)) {
            // filterdata is a JSON array of FilterBo; when it is missing or empty, filters stays
            // an empty list.
            filters = JSON.parseArray(filterData, FilterBo.class);
        }

        if (filters.isEmpty()) {
            return;
        }

        // Adds one range entry per filter, in filterdata order, each seeded with the filter's
        // alias and type.
        for (FilterBo filter : filters) {
            String fieldAlias = filter.getFieldAlias();
            String filterType = filter.getFilterType();
            ReportShareFilterRangeBo shareFilterRangeBo = new ReportShareFilterRangeBo(fieldAlias, filterType);

            handleFilterRangeAndDefault(filter, shareFilterRangeBo, reportPreView);

            shareFilterRangeBoList.add(shareFilterRangeBo);
        }

        reportShareConfigBo.setShareFilterRangeBoList(shareFilterRangeBoList);
    }

    /**
     * 处理筛选条件 filterRange 范围和 filterDefault 默认值
     *
     * @param filter              筛选条件
     * @param shareFilterRangeBo  分享筛选条件范围
     * @param reportPreView       报表预览界面
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleFilterRangeAndDefault(FilterBo filter,
                                             ReportShareFilterRangeBo shareFilterRangeBo, IFormView reportPreView) {
        String fieldAlias = filter.getFieldAlias();
        String filterType = filter.getFilterType();
        // Each filter type decides which of default, range, operator or date fields are taken from
        // the report view's current values.
        FilterType filterTypeByValue = FilterType.getFilterTypeByValue(filterType);
        switch (filterTypeByValue) {
            case NUMBER:
                // The number default is the decimal's string form, e.g. 12.50 gives "12.50". The
                // comparison operator is read even when no number is entered, e.g. from "age_opt"
                // for alias "age".
                BigDecimal numberValue = (BigDecimal) reportPreView.getModel().getValue(fieldAlias);
                if (numberValue != null) {
                    shareFilterRangeBo.setFilterDefault(numberValue.toString());
                }
                // 比较符存放在 字段别名_opt 字段中
                String opt = (String) reportPreView.getModel().getValue(fieldAlias + "_" + "opt");
                shareFilterRangeBo.setOpt(opt);
                break;
            case STRING:
                // Text filters record only a default, never a range, and only when the text is not
                // empty.
                String stringValue = (String) reportPreView.getModel().getValue(fieldAlias);
                if (HRStringUtils.isNotEmpty(stringValue)) {
                    shareFilterRangeBo.setFilterDefault(stringValue);
                }
                break;
            case ENUM:
                //默认值和范围均取筛选字段当前值
                String enumValue = (String) reportPreView.getModel().getValue(fieldAlias);
                if (HRStringUtils.isNotEmpty(enumValue)) {
                    shareFilterRangeBo.setFilterDefault(enumValue);
                    shareFilterRangeBo.setFilterRange(enumValue);
                }
                break;
            case DATE:
                // The date type and text come from the filter definition first; for dynamic dates,
                // handleVestDateFilter may overwrite them.
                String dateType = filter.getDateType();
                shareFilterRangeBo.setDateFilterType(filter.getDateFilterType());
                shareFilterRangeBo.setDateFilterText(filter.getDateFilterText());
                // dateType==0：动态日期
                if (HRStringUtils.equals(dateType, "0")) {
                    // 动态日期分 时间范围 指定日期
                    String vestDate = reportPreView.getPageCache().get(fieldAlias + "_vestdate");
                    if (HRStringUtils.isNotEmpty(vestDate)) {
                        handleVestDateFilter(vestDate, shareFilterRangeBo);
                    }
                }
                // 其他：指定日期
                else {
                    Date dateValue = (Date) reportPreView.getModel().getValue(fieldAlias);
                    if (dateValue != null) {
                        // A fixed date is stored as text in the user's date format, as the start
                        // default only; the end default is left unset.
                        DateFormat userDateFormat = ReportTimeZoneUtil.getUserDateFormat();
                        shareFilterRangeBo.setFilterStartDateDefault(userDateFormat.format(dateValue));
                    }
                }
                break;
            case BASE_DATA_ENUM:
                // 自定义sql的下拉
                String selectF7 = reportPreView.getPageCache().get(fieldAlias + "_selectF7");
                if (HRStringUtils.isNotEmpty(selectF7)) {
                    List<String> ids = SerializationUtils.fromJsonStringToList(selectF7, String.class);
                    String baseDataValue = String.join(",", ids);
                    shareFilterRangeBo.setFilterDefault(baseDataValue);
                    shareFilterRangeBo.setFilterRange(baseDataValue);
                }
                break;
            case BASE_DATA:
            case HIS_BASE_DATA:
            case ADMIN_ORG: {
                //用户显示方案特殊处理
                if (HRStringUtils.equals(fieldAlias, "userdispscm")) {
                    DynamicObject userDisplaySchemeDy = (DynamicObject) reportPreView.getModel().getValue("userdispscm");
                    if (userDisplaySchemeDy != null) {
                        shareFilterRangeBo.setUserDisplayScheme(userDisplaySchemeDy.getLong("id"));
                    }
                } else {
                    //基础资料字段
                    Object value = reportPreView.getModel().getValue(fieldAlias);
                    // A single basedata value's id string is used as both default and range.
                    if (value instanceof DynamicObject) {
                        DynamicObject baseDataValue = (DynamicObject) value;
                        shareFilterRangeBo.setFilterDefault(baseDataValue.getString("id"));
                        shareFilterRangeBo.setFilterRange(baseDataValue.getString("id"));
                    } else if (value instanceof MulBasedataDynamicObjectCollection) {
                        MulBasedataDynamicObjectCollection baseDataValues = (MulBasedataDynamicObjectCollection) value;
                        if (!baseDataValues.isEmpty()) {
                            List<String> baseDataIds = baseDataValues.stream().map(val -> {
                                //按下标取ID列
                                Object id = val.get(2);
                                if (id == null) {
                                    return "";
                                }
                                if (id instanceof Long) {
                                    return String.valueOf(id);
                                }
                                return id.toString();
                            }).collect(Collectors.toList());
                            String baseDataIdStr = String.join(",", baseDataIds);
                            shareFilterRangeBo.setFilterDefault(baseDataIdStr);
                            shareFilterRangeBo.setFilterRange(baseDataIdStr);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理动态日期类型
     *
     * @param vestDate           动态日期缓存内容
     * @param shareFilterRangeBo 分享筛选条件范围
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleVestDateFilter(String vestDate, ReportShareFilterRangeBo shareFilterRangeBo) {
        // Leaves the entry untouched when the content is an empty string, an empty list, or a list
        // with any empty element, or when the picker type is empty.
        Map<String, Object> vestDateMap = SerializationUtils.fromJsonString(vestDate, Map.class);
        String datePickerType = (String) vestDateMap.get("datePickerType");
        Object datePickerContent = vestDateMap.get("datePickerContent");
        if (datePickerContent instanceof String && HRStringUtils.isEmpty((String) datePickerContent)) {
            return;
        }
        if (datePickerContent instanceof List) {
            if (CollectionUtils.isEmpty((List<String>) datePickerContent)) {
                return;
            }
            List<String> list = (List<String>) datePickerContent;
            for (String str : list) {
                if (HRStringUtils.isEmpty(str)) {
                    return;
                }
            }
        }
        if (HRStringUtils.isEmpty(datePickerType)) {
            return;
        }
        // 动态日期：时间范围
        else if (HRStringUtils.isNotEmpty(datePickerType) && datePickerType.startsWith("timescope")) {
            List<String> datePickerContents = (List<String>) vestDateMap.get("datePickerContent");
            shareFilterRangeBo.setFilterStartDateDefault(datePickerContents.get(0));
            shareFilterRangeBo.setFilterEndDateDefault(datePickerContents.get(1));
            shareFilterRangeBo.setDateFilterType(datePickerType);
            shareFilterRangeBo.setDateFilterText(null);
        } else {
            // 动态日期：非时间范围
            shareFilterRangeBo.setDateFilterType(datePickerType);
            shareFilterRangeBo.setDateFilterText((String) vestDateMap.get("datePickerContent"));
            shareFilterRangeBo.setFilterStartDateDefault(null);
            shareFilterRangeBo.setFilterEndDateDefault(null);
        }
    }

}
