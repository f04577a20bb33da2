/*
 * Backs a dialog that copies one user's report permission record to other users. Choosing a source
 * user, either by hand or through the record id passed in the custom parameter, loads that user's
 * stored record and shows one grid row per selected report, with a readable text of its row
 * permissions and validity dates. On confirm, the dialog validates the input and clones the stored
 * record once for each target user. Each clone keeps only the entries of the reports ticked in the
 * grid and gets the target user, the current user and the chosen dates, and all clones are saved
 * in one call before the dialog closes. Every event handler catches and logs its exceptions
 * instead of rethrowing them, so a failure leaves the dialog open with nothing saved.
 */
package kd.hr.hrptc.formplugin.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrptc.common.constant.perm.ReportUserPermConstants;
import kd.hr.hrptc.common.model.perm.FieldDimType;
import kd.hr.hrptc.formplugin.perm.model.PermFieldData;
import kd.hr.hrptc.formplugin.perm.model.PermGroup;
import kd.hr.hrptc.formplugin.perm.model.UserRepPermData;
import kd.hr.hrptc.formplugin.perm.utils.ReportUserPermFormUtils;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * 拷贝用户报表权限编辑
 */
public class ReportUserPermCopyEdit extends HRDataBaseEdit implements ReportUserPermConstants, BeforeF7SelectListener {
    /**
     * Shared by the catch block of every handler; errors only reach the log and are never shown to
     * the user.
     */
    private static final Log LOGGER = LogFactory.getLog(ReportUserPermCopyEdit.class);

    private static final String FIELD_SOURCE_USER = "sourceuser";

    private static final String FIELD_TARGET_USER = "targetuser";

    /**
     * The start and end date keys are also written onto the copied row permission entries in
     * click, so they double as field names of that entry.
     */
    private static final String FIELD_START_DATE = "startdate";

    private static final String FIELD_END_DATE = "enddate";

    /**
     * Grid with one row per report of the source user; the rows selected in it decide which
     * reports are copied.
     */
    private static final String ENTRY_REPORT_PERM_ENTRY = "reportpermentry";

    private static final String FIELD_REPORT = "report";

    private static final String FIELD_DATA_RANGE = "datarange";

    private static final String FIELD_DATE_RANGE_START = "daterangestart";

    private static final String FIELD_DATE_RANGE_END = "daterangeend";

    /**
     * Confirm button key; click ignores every other control.
     */
    private static final String CONTROL_OK = "btnok";


    /**
     * Registers clicks on the confirm button and puts this plugin in as the F7 listener of the
     * source user field only, which is why beforeF7Select sees that field.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            this.addClickListeners(new String[]{CONTROL_OK});
            BasedataEdit sourceUserEdit = getView().getControl(FIELD_SOURCE_USER);
            sourceUserEdit.addBeforeF7SelectListener(this);
        } catch (Exception exception) {
            LOGGER.error("registerListener_error_", exception);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            // When present, the parameter holds the id of a user permission record; it goes
            // through its string form before parsing, so both "123" and 123L give the id 123.
            Object sourceId = this.getView().getFormShowParameter().getCustomParam("CUSTOM_PARAM_SOURCE_DATA_ID");
            if (sourceId != null) {
                // 用户报表权限数据
                DynamicObject userPermDy = USER_PERM_HELPER.loadSingle(Long.parseLong(String.valueOf(sourceId)));
                // If no record has that id, the source user stays empty and the grid stays empty.
                if (userPermDy != null) {
                    DynamicObject user = userPermDy.getDynamicObject("user");
                    // Setting the source user fires propertyChanged, which fills the entry.
                    this.getModel().setValue(FIELD_SOURCE_USER, user.getPkValue());
                }
            }
        } catch (Exception exception) {
            LOGGER.error("beforeBindData_error_", exception);
        }
    }

    /**
     * Reacts only to the source user field and reads only the first change in the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        try {
            super.propertyChanged(changedArgs);
            String fieldKey = changedArgs.getProperty().getName();
            ChangeData changeData = changedArgs.getChangeSet()[0];
            if (HRStringUtils.equals(FIELD_SOURCE_USER, fieldKey)) {
                Object newUser = changeData.getNewValue();
                // 清空分录数据
                clearEntry();
                if (newUser != null) {
                    // The record is looked up by the user's primary key, not by record id, and a
                    // user with no record simply gets an empty grid.
                    DynamicObject userPermDy = USER_PERM_HELPER.loadDynamicObject(new QFilter("user",
                            "=", ((DynamicObject) newUser).getPkValue()));
                    if (userPermDy != null) {
                        List<UserRepPermData> userRepPermDataList = this.buildPermDataList(userPermDy);
                        // 填充分录数据
                        setEntryData(userRepPermDataList);
                        // The rows were filled through the model, so the grid has to be refreshed
                        // to show them.
                        this.getView().updateView(ENTRY_REPORT_PERM_ENTRY);
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error("propertyChanged_error_", exception);
        }
    }

    /**
     * Limits the source user picker to users who already own a permission record.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        try {
            String fieldKey = beforeF7SelectEvent.getProperty().getName();
            if (HRStringUtils.equals(fieldKey, FIELD_SOURCE_USER)) {
                List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                // 已经设置过报表权限数据的用户
                DynamicObject[] userPermDys = USER_PERM_HELPER.queryOriginalArray("user", new QFilter[0]);
                // With no records at all, the always-false filter "1 != 1" makes the picker empty
                // instead of leaving it unfiltered.
                if (userPermDys == null || userPermDys.length == 0) {
                    customQFilters.add(QFilter.of("1 != 1"));
                } else {
                    // Collects the user id of every record; a repeated id does no harm inside an
                    // "in" filter.
                    List<Long> userIds = Lists.newArrayListWithExpectedSize(userPermDys.length);
                    for (DynamicObject userPermDy : userPermDys) {
                        userIds.add(userPermDy.getLong("user"));
                    }
                    customQFilters.add(new QFilter("id", "in", userIds));
                }
            }
        } catch (Exception exception) {
            LOGGER.error("beforeF7Select_error_", exception);
        }
    }

    /**
     * Runs the checks in a fixed order; the first failure shows a tip and returns, so nothing is
     * saved unless every check passes.
     */
    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control ctlSource = (Control) evt.getSource();
            String key = ctlSource.getKey();
            // 只响应确定功能
            if (!CONTROL_OK.equals(key)) {
                return;
            }
            // 校验数据
            IDataModel model = this.getModel();
            DynamicObject sourceUser = (DynamicObject) model.getValue(FIELD_SOURCE_USER);
            if (sourceUser == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的用户。",
                        "ReportUserPermCopyEdit_0", "hrmp-hrptc-formplugin", new Object[0]));
                return;
            }
            // Multi-select value whose elements are link rows; the actual user sits in each row's
            // "fbasedataid".
            MulBasedataDynamicObjectCollection targetUsers =
                    (MulBasedataDynamicObjectCollection) model.getValue(FIELD_TARGET_USER);
            if (targetUsers == null || targetUsers.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择目标用户。",
                        "ReportUserPermCopyEdit_1", "hrmp-hrptc-formplugin", new Object[0]));
                return;
            }
            // 校验用户是否存在报表权限的情况
            DynamicObject[] dbUserPerms = USER_PERM_HELPER.query("user",
                    new QFilter[]{
                            new QFilter("user", "in",
                                    targetUsers.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                                            .map(DataEntityBase::getPkValue)
                                            .collect(Collectors.toSet()))}
            );
            // Any target that already has a record blocks the whole copy; the names are joined
            // with "、", for example two such users A and B give "目标用户A、B已经存在权限数据。", in set order.
            if (dbUserPerms != null && dbUserPerms.length > 0) {
                Set<String> existUserNames = Arrays.stream(dbUserPerms)
                        .map(userPerm -> userPerm.getDynamicObject("user"))
                        .map(user -> user.getString("name"))
                        .collect(Collectors.toSet());
                this.getView().showTipNotification(MessageFormat
                        .format(ResManager.loadKDString("目标用户{0}已经存在权限数据。",
                                "ReportUserPermCopyEdit_2", "hrmp-hrptc-formplugin", new Object[0]),
                                String.join("、", existUserNames)));
                return;
            }
            EntryGrid control = this.getView().getControl(ENTRY_REPORT_PERM_ENTRY);
            // These are grid row indices; they are used below as positions in the entry
            // collection.
            int[] selectRows = control.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的报表权限数据。",
                        "ReportUserPermCopyEdit_3", "hrmp-hrptc-formplugin", new Object[0]));
                return;
            }
            // Both dates are required and either gap shows the same message key.
            Date startDate = (Date) this.getModel().getValue(FIELD_START_DATE);
            if (startDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择权限有效期。",
                        "ReportUserPermCopyEdit_4", "hrmp-hrptc-formplugin", new Object[0]));
                return;
            }
            Date endDate = (Date) this.getModel().getValue(FIELD_END_DATE);
            if (endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择权限有效期。",
                        "ReportUserPermCopyEdit_4", "hrmp-hrptc-formplugin", new Object[0]));
                return;
            }
            // 开始复制数据, 筛选所需要的报表信息开始逐个复制
            DynamicObjectCollection reportPermEntry = model.getEntryEntity(ENTRY_REPORT_PERM_ENTRY);
            List<Long> selectReportIds = Lists.newArrayListWithExpectedSize(reportPermEntry.size());
            for (int selectRow : selectRows) {
                DynamicObject entryDy = reportPermEntry.get(selectRow);
                DynamicObject reportDy = entryDy.getDynamicObject(FIELD_REPORT);
                selectReportIds.add(reportDy.getLong("id"));
            }
            // 查询源用户数据
            DynamicObject userPermDy = USER_PERM_HELPER.loadDynamicObject(new QFilter("user", "=", sourceUser.getPkValue()));
            // 待保存的数据
            List<DynamicObject> copyDys = Lists.newArrayListWithExpectedSize(targetUsers.size());
            for (DynamicObject targetUserEntry : targetUsers) {
                DynamicObject targetUser = targetUserEntry.getDynamicObject("fbasedataid");
                // Each target gets a fresh empty object filled from the source, so the clones
                // never share entry collections.
                DynamicObject copyDy = USER_PERM_HELPER.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(userPermDy, copyDy);
                // 设置用户为目标用户
                copyDy.set("user", targetUser);
                // 设置复制的报表权限数据的有效日期和修改人等信息, 需要筛选所需要拷贝的报表
                DynamicObjectCollection permDataEntry = copyDy.getDynamicObjectCollection("rptpermdataentry");
                long currUserId = RequestContext.get().getCurrUserId();
                // The iterator allows removal while walking; with selected reports {1, 3} and
                // entries for reports 1, 2, 3 plus one with no report, the entry for 2 is removed
                // and the other three are retargeted. Entries without a report are kept.
                Iterator<DynamicObject> iterator = permDataEntry.iterator();
                while (iterator.hasNext()) {
                    DynamicObject permDataEntryDy = iterator.next();
                    DynamicObject reportDy = permDataEntryDy.getDynamicObject(FIELD_REPORT);
                    if (reportDy != null) {
                        long reportId = reportDy.getLong("id");
                        if (!selectReportIds.contains(reportId)) {
                            // 没选中的，是要删除
                            iterator.remove();
                            continue;
                        }
                    }
                    permDataEntryDy.set("permuser", targetUser);
                    permDataEntryDy.set("modifyuser", currUserId);
                    permDataEntryDy.set(FIELD_START_DATE, startDate);
                    permDataEntryDy.set(FIELD_END_DATE, endDate);
                }
                // 选择的报表也设置
                DynamicObjectCollection selectReportEntry = copyDy.getDynamicObjectCollection("selectreportentry");
                Iterator<DynamicObject> selectReportEntryIterator = selectReportEntry.iterator();
                while (selectReportEntryIterator.hasNext()) {
                    DynamicObject selectReportEntryDy = selectReportEntryIterator.next();
                    DynamicObject reportDy = selectReportEntryDy.getDynamicObject("selectreport");
                    if (reportDy != null) {
                        long reportId = reportDy.getLong("id");
                        if (!selectReportIds.contains(reportId)) {
                            // 没选中的，是要删除
                            selectReportEntryIterator.remove();
                            continue;
                        }
                    }
                    selectReportEntryDy.set("selectuser", targetUser);
                    selectReportEntryDy.set("selectadminuser", currUserId);
                    selectReportEntryDy.set("selectstartdate", startDate);
                    selectReportEntryDy.set("selectenddate", endDate);
                }
                // Audit fields copied from the source are replaced with the current user and the
                // current time.
                copyDy.set("creator", currUserId);
                copyDy.set("createtime", HRDateTimeUtils.getNowDateTime());
                copyDy.set("modifier", currUserId);
                copyDy.set("modifytime", HRDateTimeUtils.getNowDateTime());
                copyDys.add(copyDy);
            }
            // 保存数据
            USER_PERM_HELPER.save(copyDys.toArray(new DynamicObject[0]));
            this.getView().close();
        } catch (Exception exception) {
            LOGGER.error("click_error_", exception);
        }
    }

    /**
     * Creates all rows in one batch, and row i is filled from list item i. The data range text
     * puts each field on its own line as "dim:data". Fields with sub groups instead list one line
     * per sub group field as "dim-subgroup:data", and fields without limit show "不限". A line "或"
     * goes between permission groups. For example, a group with 部门 "A、B" followed by a group with
     * a no-limit 公司 gives "部门:A、B\n或\n公司:不限\n". An empty or null list adds no rows.
     */
    private void setEntryData(List<UserRepPermData> userRepPermDataList) {
        if (userRepPermDataList != null && !userRepPermDataList.isEmpty()) {
            int[] rowIndices = this.getModel().batchCreateNewEntryRow(ENTRY_REPORT_PERM_ENTRY, userRepPermDataList.size());
            for (int index = 0; index < rowIndices.length; index++) {
                int rowIndex = rowIndices[index];
                UserRepPermData userRepPermData = userRepPermDataList.get(index);
                List<PermGroup> permGroups = userRepPermData.getPermGroups();
                StringBuilder showName = new StringBuilder();
                for (int groupIndex = 0; groupIndex < permGroups.size(); groupIndex++) {
                    PermGroup group = permGroups.get(groupIndex);
                    List<PermFieldData> permFieldData = group.getUserRepPermFieldData();
                    for (PermFieldData fieldData : permFieldData) {
                        if (fieldData.isHasSubGroup()) {
                            // 如果有分组，展示的时候加上分组名称
                            List<PermFieldData> subGroupFields = fieldData.getSubGroupFields();
                            for (PermFieldData subGroupField : subGroupFields) {
                                showName.append(subGroupField.getDimName()).append('-');
                                showName.append(subGroupField.getDimSubGroupName()).append(':');
                                showName.append(subGroupField.getShowData());
                                showName.append('\n');
                            }
                        } else {
                            // 展示数据
                            showName.append(fieldData.getDimName()).append(':');
                            if (fieldData.isNoLimit()) {
                                showName.append(ResManager.loadKDString("不限",
                                        "", "", new Object[0]));
                            } else {
                                showName.append(fieldData.getShowData());
                            }
                            showName.append('\n');
                        }
                    }
                    // 多个权限组，在每组的结尾加上"或"
                    if (groupIndex != permGroups.size() - 1) {
                        showName.append(ResManager.loadKDString("或",
                                "", "", new Object[0]));
                        showName.append('\n');
                    }
                }
                // The report id is kept as a string in the model object and parsed to a long to
                // set the report field by primary key.
                this.getModel().setValue(FIELD_REPORT, Long.parseLong(userRepPermData.getReportId()), rowIndex);
                this.getModel().setValue(FIELD_DATA_RANGE, showName.toString(), rowIndex);
                this.getModel().setValue(FIELD_DATE_RANGE_START, userRepPermData.getStartDate(), rowIndex);
                this.getModel().setValue(FIELD_DATE_RANGE_END, userRepPermData.getEndDate(), rowIndex);
            }
        }
    }

    /**
     * 通过报表用户权限对象，创建用户报表权限数据模型
     *
     * @param userPermDy 用户报表权限对象
     * @return 用户报表权限数据模型
     */
    private List<UserRepPermData> buildPermDataList(DynamicObject userPermDy) {
        // 以已选报表构建报表的名称和描述
        DynamicObjectCollection selectReportEntry = userPermDy.getDynamicObjectCollection("selectreportentry");
        // The linked map keeps the order of the selected report entry, so grid rows follow it. A
        // report listed twice keeps its first position, but the later entry's object and dates
        // replace the earlier one.
        Map<String, UserRepPermData> repPermDataMap =
                Maps.newLinkedHashMapWithExpectedSize(selectReportEntry.size());
        // Ids are held as Long because they are used in the "in" filter on the report management
        // field below.
        Set<Object> selectReportIds = Sets.newHashSetWithExpectedSize(selectReportEntry.size());
        for (DynamicObject selectReportEntryDy : selectReportEntry) {
            DynamicObject reportDy = selectReportEntryDy.getDynamicObject("selectreport");
            if (reportDy != null) {
                UserRepPermData repPermData = new UserRepPermData(
                        reportDy.getString("id"), reportDy.getString("name"),
                        reportDy.getString("description"));
                Date startDate = selectReportEntryDy.getDate("selectstartdate");
                Date endDate = selectReportEntryDy.getDate("selectenddate");
                repPermData.setStartDate(startDate);
                repPermData.setEndDate(endDate);
                repPermDataMap.put(repPermData.getReportId(), repPermData);
                selectReportIds.add(Long.parseLong(repPermData.getReportId()));
            }
        }
        // Shared by the name lookup and by every per-field entity lookup in this method.
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // 查询报表的字段信息
        DynamicObject[] fieldMapArray = REP_FIELD_MAP_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("rptmanage", "in", selectReportIds)
        });
        // 以字段ID为key
        // 需要字段的维度类型、字段的动态对象实体名称
        Map<String, QueryFieldBo> queryFieldBoMap = ReportUserPermFormUtils.initQueryFieldBoMap(fieldMapArray);
        // 报表数据行权限数据
        DynamicObjectCollection rptPermDataEntry = userPermDy.getDynamicObjectCollection("rptpermdataentry");
        // 需要查询名称的权限数据, 里面是需要的真实的ID
        Map<String, Set<String>> entityNumberToIdMap = Maps.newHashMapWithExpectedSize(rptPermDataEntry.size());
        // First pass: gathers the stored ids of each base data entity number, so all display names
        // can be fetched in a single call. The data field holds comma-separated ids, for example
        // "11,12" adds "11" and "12" to the set of that entity. Entries for the same entity merge
        // into one set.
        for (DynamicObject rptPermDataEntryDy : rptPermDataEntry) {
            DynamicObject fieldDy = rptPermDataEntryDy.getDynamicObject("queryfield");
            if (fieldDy != null) {
                String fieldId = fieldDy.getString("id");
                QueryFieldBo queryFieldBo = queryFieldBoMap.get(fieldId);
                // Only fields with a base data number take part; combo fields are resolved later
                // from the combo property itself.
                if (queryFieldBo != null && HRStringUtils.isNotEmpty(queryFieldBo.getBaseDataNum())) {
                    Set<String> ids = entityNumberToIdMap.get(queryFieldBo.getBaseDataNum());
                    if (ids == null) {
                        ids = Sets.newHashSetWithExpectedSize(rptPermDataEntry.size());
                    }
                    String data = rptPermDataEntryDy.getString("data");
                    if (HRStringUtils.isNotEmpty(data)) {
                        String[] idArray = data.split(",");
                        Collections.addAll(ids, idArray);
                    }
                    entityNumberToIdMap.put(queryFieldBo.getBaseDataNum(), ids);
                }
            }
        }
        // 查出名称，显示
        Map<String, String> baseDataIdToShowNameMap = ReportUserPermFormUtils
                .getBaseDataIdToShowNameMap(mainEntityTypeUtil, entityNumberToIdMap);
        // 过滤重复的字段信息
        Map<String, PermFieldData> fieldDataMap = Maps.newHashMapWithExpectedSize(rptPermDataEntry.size());
        // Second pass: builds the groups and fields of each report from the row permission
        // entries, skipping entries that lack a report or a query field.
        for (DynamicObject rptPermDataEntryDy : rptPermDataEntry) {
            DynamicObject reportDy = rptPermDataEntryDy.getDynamicObject(FIELD_REPORT);
            DynamicObject fieldDy = rptPermDataEntryDy.getDynamicObject("queryfield");
            if (reportDy != null && fieldDy != null) {
                // 拿到权限模型数据
                UserRepPermData userRepPermData = repPermDataMap.get(reportDy.getString("id"));
                // 设置对应的权限字段数据 需要考虑分组，不然不知道哪个部分属于哪个组
                Map<String, PermGroup> permGroupMap = userRepPermData.getPermGroupMap();
                // 构建权限组
                String groupKey = rptPermDataEntryDy.getString("permgroup");
                // The group key comes from the entry; when the map returns no group for it, a new
                // group is created and appended to the report's list, which keeps the display
                // order of groups.
                PermGroup group = permGroupMap.get(groupKey);
                if (group == null) {
                    group = new PermGroup(groupKey);
                    List<PermGroup> permGroups = userRepPermData.getPermGroups();
                    // 权限组按顺序存放，显示时保持顺序
                    permGroups.add(group);
                }
                // 组内添加权限字段
                String fieldId = fieldDy.getString("id");
                QueryFieldBo queryFieldBo = queryFieldBoMap.get(fieldId);
                // Fields with no mapping record for the report are skipped and are not shown.
                if (queryFieldBo != null) {
                    List<PermFieldData> permFieldDataList = group.getUserRepPermFieldData();
                    PermFieldData permFieldData = new PermFieldData();
                    String fieldDimType = getFieldDimType(queryFieldBo);
                    // 获取合并后的权限维度标识
                    String mergeDimKey = getMergeDimKey(mainEntityTypeUtil, queryFieldBo, fieldDimType);
                    permFieldData.setFieldId(fieldId);
                    permFieldData.setDimNumber(mergeDimKey);
                    // 字段的唯一性判断应该引入组本身
                    String fieldUniqueKey = userRepPermData.getReportId() + "|" + groupKey + "&" + mergeDimKey;
                    String data = rptPermDataEntryDy.getString("data");
                    permFieldData.setNoLimit(rptPermDataEntryDy.getBoolean("nolimit"));
                    String[] ids = data.split(",");
                    PermFieldData fieldData = fieldDataMap.get(fieldUniqueKey);
                    String entityNumber = queryFieldBo._getFieldEntityNumber();
                    MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
                    // Combo fields take the dimension name from the field property and show the
                    // combo item names of the stored values. Values without a name are dropped,
                    // and nothing is set when the property is not found.
                    if (FieldDimType.COMBO.getValue().equals(fieldDimType)) {
                        DynamicProperty fieldProperty = getFieldProperty(mainEntityType, queryFieldBo.getFieldPath());
                        if (fieldProperty != null) {
                            permFieldData.setDimName(fieldProperty.getDisplayName().getLocaleValue());
                            ComboProp comboProp = (ComboProp) fieldProperty;
                            List<String> showNames = Lists.newArrayListWithExpectedSize(ids.length);
                            for (String id : ids) {
                                String name = comboProp.getItemByName(id);
                                if (HRStringUtils.isNotEmpty(name)) {
                                    showNames.add(name);
                                }
                            }
                            permFieldData.setShowData(String.join("、", showNames));
                        }
                    } else {
                        // For the other fields, the dimension name is the display name of the
                        // field's entity, and the shown names come from the map built in the first
                        // pass. Ids without a name are left out.
                        permFieldData.setDimName(mainEntityType.getDisplayName().getLocaleValue());
                        List<String> showNames = Lists.newArrayListWithExpectedSize(ids.length);
                        for (String id : ids) {
                            String name = baseDataIdToShowNameMap.get(entityNumber + '_' + id);
                            if (HRStringUtils.isNotEmpty(name)) {
                                showNames.add(name);
                            }
                        }
                        permFieldData.setShowData(String.join("、", showNames));
                    }
                    // 设置行权限分组(HR组织角色)信息，如果存在，在展示的时候再进行处理
                    DynamicObject adminOrgStructDy = rptPermDataEntryDy.getDynamicObject("adminorgstruct");
                    // Entries with an admin org structure become sub group fields. Those sharing a
                    // unique key hang under one parent flagged as having sub groups, and that
                    // parent is added to the group's list only once.
                    if (adminOrgStructDy != null) {
                        permFieldData.setDimSubGroupName(adminOrgStructDy.getString("name"));
                        // 归属同一组的需要在一个对象里面，数据展示上也要在一行
                        if (fieldData == null) {
                            // 不存在就建一个新的
                            fieldData = new PermFieldData();
                            fieldData.setFieldId(permFieldData.getFieldId());
                            fieldData.setDimName(permFieldData.getDimName());
                            fieldData.setHasSubGroup(true);
                            permFieldDataList.add(fieldData);
                        }
                        List<PermFieldData> subGroupFields = fieldData.getSubGroupFields();
                        subGroupFields.add(permFieldData);
                        fieldDataMap.put(fieldUniqueKey, fieldData);
                    } else {
                        // Fields without a sub group are added directly, so a repeated dimension
                        // shows as separate lines.
                        permFieldDataList.add(permFieldData);
                    }
                }
            }
        }
        // 将源数据直接返回
        return Lists.newArrayList(repPermDataMap.values());
    }

    /**
     * 清空分录数据
     */
    private void clearEntry() {
        // The entry is cleared in place, then the model cache and the grid are refreshed, so later
        // row creation starts from an empty entry.
        DynamicObjectCollection reportPermDataEntry = this.getModel().getEntryEntity(ENTRY_REPORT_PERM_ENTRY);
        reportPermDataEntry.clear();
        this.getModel().updateEntryCache(reportPermDataEntry);
        this.getView().updateView(ENTRY_REPORT_PERM_ENTRY);
    }
}
