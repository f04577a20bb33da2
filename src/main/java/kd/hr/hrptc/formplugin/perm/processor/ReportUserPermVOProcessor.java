/*
 * Turns the report user-permission form's entry rows into view objects and back, so that
 * permission data can be shown per dimension instead of per stored row. getReportPermFieldReturnVO
 * compares the reports already in the model with those chosen in the selection tree, and returns
 * the ids to delete plus newly built field data for the added reports. mergeUserRepPermFieldData
 * then folds that result into the existing rptpermdataentry rows and seeds the added reports from
 * the merged groups. getUserRepPermDataRangeReturnVO reads the same rows into shared merged groups
 * and per-report independent data, and buildPermDataListByReturnVO spreads the merged groups back
 * onto each selected report. Both directions share an independent-report order kept in the view's
 * page cache, and all model and view access goes through the owning plugin.
 */
package kd.hr.hrptc.formplugin.perm.processor;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.common.constant.perm.ReportUserPermConstants;
import kd.hr.hrptc.common.model.perm.AdminOrgFieldStructureVO;
import kd.hr.hrptc.common.model.perm.AdminOrgStructureVO;
import kd.hr.hrptc.common.model.perm.FieldDimType;
import kd.hr.hrptc.formplugin.perm.ReportUserPermEdit;
import kd.hr.hrptc.formplugin.perm.model.PermFieldData;
import kd.hr.hrptc.formplugin.perm.model.PermGroup;
import kd.hr.hrptc.formplugin.perm.model.UserRepPermData;
import kd.hr.hrptc.formplugin.perm.model.UserRepPermDataRangeReturnVO;
import kd.hr.hrptc.formplugin.perm.model.UserRepPermFieldReturnVO;
import kd.hr.hrptc.formplugin.perm.utils.ReportUserPermFormUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * @description: 处理报表用户权限VO逻辑
 */
public class ReportUserPermVOProcessor implements ReportUserPermConstants {

    /**
     * Shared logger; the range and show-name methods log their intermediate id and name maps at
     * info level.
     */
    private static final Log LOGGER = LogFactory.getLog(ReportUserPermVOProcessor.class);;

    /**
     * Resolves entity numbers to MainEntityType metadata for dimension names and field properties,
     * and is also passed to the merge-key and show-name helpers.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    /**
     * Owning form plugin; the processor keeps no view of its own and reads the model and view
     * through it on each call.
     */
    private final ReportUserPermEdit plugin;

    /**
     * Takes the plugin whose view and model every method works on, so the processor must not be
     * used before that view exists.
     */
    public ReportUserPermVOProcessor(ReportUserPermEdit plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolves the model afresh through the plugin's view each time, so calls always see the
     * form's current data.
     */
    private IDataModel getModel(){
        return this.plugin.getView().getModel();
    }

    private IFormView getView(){
        return this.plugin.getView();
    }

    /**
     * <p>获取用户权限维度字段返回VO,字段维度报表</p>
     * <p>用于字段维度报表转换修改</p>
     */
    public UserRepPermFieldReturnVO getReportPermFieldReturnVO(){
        // The returned VO gets its add list only when there are reports to add; its delete list is
        // always set.
        UserRepPermFieldReturnVO repPermDimReturnVO = new UserRepPermFieldReturnVO();

        // 获取已选字段维度报表
        Map<Object, Boolean> selectedReportIsMergeMap = ReportUserPermFormUtils.getSelectedReportIsMergeMap(getModel());

        // 需要删除的字段维度报表id
        List<String> deleteIds = Lists.newArrayListWithExpectedSize(selectedReportIsMergeMap.size());
        // 需要新增的报表字段映射(当前字段维度报表)
        Map<String, DynamicObject> currentReportIdToFieldMap = Maps.newLinkedHashMapWithExpectedSize(selectedReportIsMergeMap.size());
        // 原始字段维度报表id
        Set<String> oldReportIds = selectedReportIsMergeMap.keySet().stream()
                .map(String::valueOf).collect(Collectors.toSet());

        // 选择的字段维度报表转换
        Set<Long> transSelectNodeIds = ReportUserPermFormUtils.getTransSelectNodeIds(getView());
        // 字段禁用维度映射
        Map<String, Set<String>> disableFieldMap = getDisableFieldMap();

        // An empty tree selection means every report that was previously held is deleted and
        // nothing is added.
        if(transSelectNodeIds.isEmpty()){
           deleteIds.addAll(oldReportIds);
        } else {
            // 新选择字段维度报表
            Set<String> selectIds = transSelectNodeIds.stream().map(String::valueOf).collect(Collectors.toSet());
            // 需要添加的字段维度报表权限映射
            List<UserRepPermData> addRepPermDataList
                    = Lists.newArrayListWithExpectedSize(selectIds.size());
            // An unchanged selection leaves deleteIds empty and adds nothing. For example, old
            // {1,2} and selected {2,3} give deleteIds [1] and an added report 3.
            if(!oldReportIds.equals(selectIds)){
                // 获取当前字段维度报表信息
                DynamicObject[] dbRepDimMapDys = REP_FIELD_MAP_HELPER.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("rptmanage","in",transSelectNodeIds)
                });
                // Keys each loaded field-map row by the id of its rptmanage report, so that the
                // old ids can be taken out below and the new ids remain.
                for (DynamicObject dbRepDimMapDy : dbRepDimMapDys) {
                    currentReportIdToFieldMap.put(dbRepDimMapDy.getDynamicObject("rptmanage").getString("id"), dbRepDimMapDy);
                }
                // 待删除的展示模型
                deleteIds = Lists.newArrayList(oldReportIds);
                // deleteIds becomes the old ids minus the selected ids, replacing the empty list
                // created above.
                deleteIds.removeAll(selectIds);

                // 待新增的字段维度报表
                for (String oldReportId : oldReportIds) {
                    // After this loop only reports that are newly selected remain, and these are
                    // the ones that get fresh permission data.
                    currentReportIdToFieldMap.remove(oldReportId);
                }

                // Query-field BOs and admin-org structures are loaded once for all added reports
                // and then shared by each buildRepPermDimMap call.
                if(!currentReportIdToFieldMap.isEmpty()){
                    Map<String, QueryFieldBo> queryFieldBoMap
                            = ReportUserPermFormUtils.initQueryFieldBoMap(currentReportIdToFieldMap.values().toArray(new DynamicObject[0]));
                    Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap
                            = getAdminOrgFieldStructList(getView(), queryFieldBoMap.values());
                    for (DynamicObject dimMapDy : currentReportIdToFieldMap.values()) {
                        // 新的字段维度报表权限数据(拼接)
                        addRepPermDataList.add(
                                buildRepPermDimMap(dimMapDy, disableFieldMap,selectedReportIsMergeMap,
                                        queryFieldBoMap,adminOrgFieldStructureVOMap));
                    }
                    // Each added report carries its field list flat on UserRepPermData;
                    // mergeUserRepPermFieldData later spreads that list into permission groups.
                    repPermDimReturnVO.setAddUserRepPermFields(addRepPermDataList);
                }
            }
        }
        // Old ids are compared as strings, because the keys of the selected-report map are of type
        // Object and are converted with String.valueOf.
        repPermDimReturnVO.setDeleteIds(deleteIds);
        return repPermDimReturnVO;
    }

    /**
     * <p>拼接字段维度报表权限数据</p>
     * 用于字段维度报表转换修改
     */
    public List<UserRepPermData> mergeUserRepPermFieldData(UserRepPermFieldReturnVO userRepPermFieldReturnVO){

        // Rebuilds the whole permission list from the stored rows plus the added reports; this
        // needs the output of getReportPermFieldReturnVO.
        DynamicObjectCollection reportPermDataEntry = this.getModel().getEntryEntity("rptpermdataentry");

        // Deleted ids go into a hash set for the per-row contains check in the loop below.
        Set<String> deleteIds = Sets.newHashSet(userRepPermFieldReturnVO.getDeleteIds());
        List<UserRepPermData> addUserRepPermFields = userRepPermFieldReturnVO.getAddUserRepPermFields();

        int expectSize = reportPermDataEntry.size() + addUserRepPermFields.size();
        // 字段匹配
        List<UserRepPermData> dataList = Lists.newArrayListWithExpectedSize(expectSize);

        Map<String, UserRepPermData> userRepPermDataMap = Maps.newHashMapWithExpectedSize(expectSize);
        Set<String> mergeGroupKey = Sets.newHashSetWithExpectedSize(expectSize);
        Map<String, PermFieldData> permFieldDataMap = Maps.newHashMapWithExpectedSize(expectSize);

        Map<String, PermFieldData> mergeReportFieldDimKeyMap = Maps.newHashMapWithExpectedSize(expectSize);

        // Added report ids are parsed as longs so they can join the selected-report keys in the
        // field-map query; an id that is not numeric throws NumberFormatException.
        Set<Long> addNewReportIds = addUserRepPermFields.stream().map(UserRepPermData::getReportId).map(Long::parseLong)
                .collect(Collectors.toSet());

        // 已选中的字段维度报表
        Map<Object, Boolean> selectedReportIsMergeMap = ReportUserPermFormUtils.getSelectedReportIsMergeMap(getModel());
        // Added reports are marked as merged in this local map so that their field maps are loaded
        // together with the existing ones.
        for (Long newReportId : addNewReportIds) {
            selectedReportIsMergeMap.put(newReportId, true);
        }

        // One query loads the field maps of all existing and added reports; queryFieldBoMap is
        // then keyed by query-field id.
        DynamicObject[] dbRepDimMapDys
                = REP_FIELD_MAP_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("rptmanage","in",selectedReportIsMergeMap.keySet())
        });

        Map<String, QueryFieldBo> queryFieldBoMap = ReportUserPermFormUtils.initQueryFieldBoMap(dbRepDimMapDys);

        // 初始化现有字段维度报表权限数据
        for (DynamicObject repPermDataEntryDy : reportPermDataEntry) {
            DynamicObject reportDy = repPermDataEntryDy.getDynamicObject("report");

            // permgroup names the permission group that the row belongs to, and rows with the same
            // value are gathered into one PermGroup for each report.
            String groupKey = repPermDataEntryDy.getString("permgroup");
            String reportId = reportDy.getString("id");
            // Rows of reports removed from the selection are dropped here and never reach the
            // result.
            if(deleteIds.contains(reportId)) {
                continue;
            }

            // The first row of a report creates its UserRepPermData and takes the merge flag from
            // that row.
            UserRepPermData userRepPermData = userRepPermDataMap.get(reportId);
            if(userRepPermData == null){
                userRepPermData = new UserRepPermData(reportId, reportDy.getString("name"),
                        reportDy.getString("description"),
                        repPermDataEntryDy.getBoolean("ismerge"));
                userRepPermDataMap.put(reportId, userRepPermData);
            }

            // 权限组
            Map<String, PermGroup> groupMap = userRepPermData.getPermGroupMap();
            List<PermGroup> permGroups = userRepPermData.getPermGroups();
            // Groups are kept both in a map for lookup and in an ordered list, so the list keeps
            // the order in which groups first appear.
            PermGroup permGroup = groupMap.get(groupKey);
            if(permGroup == null){
                permGroup = new PermGroup(groupKey);
                groupMap.put(groupKey, permGroup);
                permGroups.add(permGroup);
            }

            List<PermFieldData> userRepPermFieldData = permGroup.getUserRepPermFieldData();

            DynamicObject queryFieldDy = repPermDataEntryDy.getDynamicObject("queryfield");
            String fieldId = queryFieldDy.getString("id");
            QueryFieldBo queryFieldBo = queryFieldBoMap.get(fieldId);
            // The key reportId|groupKey&fieldId makes several rows for the same field in one
            // group, such as one per admin-org structure, share one PermFieldData.
            PermFieldData fieldData = permFieldDataMap.get(reportId + "|" + groupKey + "&" + fieldId);

            // 处理合并维度逻辑
            String fieldDimType = getFieldDimType(queryFieldBo);
            // The merge key identifies the dimension without regard to the report, so that equal
            // dimensions of different merged reports can share values through dimUniqueKey.
            String mergeDimKey = getMergeDimKey(mainEntityTypeUtil, queryFieldBo, fieldDimType);
            String dimUniqueKey = groupKey + "&" + mergeDimKey;

            // 构建合并权限数据
            if(fieldData == null){
                // Only the first row for a field sets data, nolimit and includesub on the parent;
                // later rows with the same key only add sub-groups.
                fieldData = new PermFieldData();
                fieldData.setFieldId(fieldId);
                fieldData.setDimUniqueKey(dimUniqueKey);

                // 权限数据
                fieldData.setData(repPermDataEntryDy.getString("data"));
                fieldData.setNoLimit(repPermDataEntryDy.getBoolean("nolimit"));
                fieldData.setIncludeSub(repPermDataEntryDy.getBoolean("includesub"));
                userRepPermFieldData.add(fieldData);
                permFieldDataMap.put(reportId + "|" + groupKey + "&" + fieldId, fieldData);
            }

            DynamicObject adminOrgStruct = repPermDataEntryDy.getDynamicObject("adminorgstruct");
            // Every group key of a merged report is recorded, and later every added report gets
            // one copy of each such group.
            if(userRepPermData.isMerge()){
                // 构建合并权限组
                mergeGroupKey.add(groupKey);
                // A plain merged field is indexed by group&dimension. Admin-org rows are indexed
                // per sub-group below, so the parent is not indexed.
                if(adminOrgStruct == null) {
                    mergeReportFieldDimKeyMap.put(dimUniqueKey, fieldData);
                }
            }

            // 主数据维度
            if(adminOrgStruct != null) {
                // Each row that carries an admin-org structure adds one sub-group entry keyed as
                // dimUniqueKey#structureId, which holds that row's own data, nolimit and
                // includesub.
                fieldData.setHasSubGroup(true);
                List<PermFieldData> subGroupFields = fieldData.getSubGroupFields();
                PermFieldData subFieldData = new PermFieldData();
                subFieldData.setFieldId(fieldId);
                subFieldData.setDimUniqueKey(dimUniqueKey + "#" + adminOrgStruct.getString("id"));
                subFieldData.setDimSubGroupId(adminOrgStruct.getString("id"));
                // 权限数据
                subFieldData.setData(repPermDataEntryDy.getString("data"));
                subFieldData.setNoLimit(repPermDataEntryDy.getBoolean("nolimit"));
                subFieldData.setIncludeSub(repPermDataEntryDy.getBoolean("includesub"));
                subGroupFields.add(subFieldData);
                // 构建合并权限组
                if(userRepPermData.isMerge()){
                    // For example, group_1 with merge key k and structure 100 is indexed as
                    // group_1&k#100, and an added report can copy its value from there.
                    mergeReportFieldDimKeyMap.put(subFieldData.getDimUniqueKey(), subFieldData);
                }
            }
        }

        // Existing reports come first in the result, in the iteration order of the hash map, and
        // added reports follow.
        dataList.addAll(userRepPermDataMap.values());
        // 处理新增的字段维度报表
        if(mergeGroupKey.isEmpty()){
            // With no merged group left, added reports still get one default group named group_1
            // and keep the values buildRepPermDimMap gave them.
            mergeGroupKey.add("group_1");
        }

        // An added report's own grouping is replaced by the merged group keys collected above.
        for (UserRepPermData addUserRepPermField : addUserRepPermFields) {
            List<PermFieldData> userRepPermFieldData = addUserRepPermField.getUserRepPermFieldData();
            // A new report gets one group per merged group key, each on its own copy of the field
            // list from buildRepPermDimMap (sub-group fields included), so each takes its group's values.
            List<PermGroup> permGroups = Lists.newArrayListWithExpectedSize(mergeGroupKey.size());
            for (String groupKey : mergeGroupKey) {
                PermGroup permGroup = new PermGroup(groupKey);
                List<PermFieldData> groupFieldData = JSONArray.parseArray(JSONArray.toJSONString(userRepPermFieldData), PermFieldData.class);
                permGroup.setUserRepPermFieldData(groupFieldData);
                permGroups.add(permGroup);

                // Each copied field looks up the stored merged value with the same group&dimension
                // key, so an added report inherits what the merged reports already grant.
                for (PermFieldData permFieldData : groupFieldData) {
                    String fieldId = permFieldData.getFieldId();
                    QueryFieldBo queryFieldBo = queryFieldBoMap.get(fieldId);
                    String fieldDimType = getFieldDimType(queryFieldBo);
                    String mergeDimKey = getMergeDimKey(mainEntityTypeUtil, queryFieldBo, fieldDimType);
                    String dimUniqueKey = groupKey + "&" + mergeDimKey;

                    // 处理合并权限数据
                    if(permFieldData.isHasSubGroup()) {
                        // Admin-org fields are matched per sub-group using the prefix plus the
                        // sub-group id, in the same form used when the stored rows were indexed.
                        List<PermFieldData> subGroupFields = permFieldData.getSubGroupFields();
                        String prefix = dimUniqueKey;
                        for (PermFieldData subGroupField : subGroupFields) {
                            dimUniqueKey = prefix + "#" + subGroupField.getDimSubGroupId();
                            PermFieldData oldData = mergeReportFieldDimKeyMap.get(dimUniqueKey);
                            if(oldData != null) {
                                subGroupField.setData(oldData.getData());
                                subGroupField.setNoLimit(oldData.isNoLimit());
                                subGroupField.setIncludeSub(oldData.isIncludeSub());
                            }
                        }
                        // Admin-org parents take no value of their own, because their values live
                        // only in the sub-groups.
                        continue;
                    }

                    // Without a stored match the field keeps the defaults from buildRepPermDimMap.
                    PermFieldData oldData = mergeReportFieldDimKeyMap.get(dimUniqueKey);
                    if(oldData != null) {
                        permFieldData.setData(oldData.getData());
                        permFieldData.setNoLimit(oldData.isNoLimit());
                        permFieldData.setIncludeSub(oldData.isIncludeSub());
                    }
                }
            }
            addUserRepPermField.setPermGroups(permGroups);
            dataList.add(addUserRepPermField);
        }
        return dataList;
    }

    /**
     * <p>构建权限数据,从返回VO中提取</p>
     * <pre>将数据转换为权限维度进行展示</pre>
     */
    public List<UserRepPermData> buildPermDataListByReturnVO(UserRepPermDataRangeReturnVO dataRangeReturnVO){
        // Expands the view's merged groups back to each selected report and then appends the
        // independent reports unchanged.
        List<PermGroup> mergeRepPermData = dataRangeReturnVO.getMergeRepPermData();
        // 独立展示模块
        List<UserRepPermData> independentRepPermData = dataRangeReturnVO.getIndependentRepPermData();

        // 已选中字段维度报表
        Set<Long> selectedReportIds
                = ReportUserPermFormUtils.getTransSelectNodeIds(getView());

        // 独立展示模块id map
        Set<Long> independentReportIds = Sets.newHashSetWithExpectedSize(independentRepPermData.size());
        // Independent entries with an empty report id are removed from the VO's own list, so they
        // are left out of the result as well.
        Iterator<UserRepPermData> iterator = independentRepPermData.iterator();
        while (iterator.hasNext()) {
            UserRepPermData userRepPermData = iterator.next();
            if(HRStringUtils.isNotEmpty(userRepPermData.getReportId())) {
                independentReportIds.add(Long.parseLong(userRepPermData.getReportId()));
            } else {
                iterator.remove();
            }
        }
        // 合并展示模块id
        selectedReportIds.removeAll(independentReportIds);

        // 最终数据列表,返回至视图
        List<UserRepPermData> permData = Lists.newArrayListWithExpectedSize(10);
        Map<String, Set<String>> disableFieldMap = getDisableFieldMap();

        // Reports that are selected but not independent take the merged groups; with nothing
        // selected or no merged groups, only the independent data is returned.
        if(!selectedReportIds.isEmpty()) {
            if (mergeRepPermData != null && !mergeRepPermData.isEmpty()) {
                // 获取字段维度报表信息
                Map<String, DynamicObject> currentReportIdToFieldMap =
                        Maps.newLinkedHashMapWithExpectedSize(selectedReportIds.size());
                // Field maps are loaded only for the merged reports and keyed by report id so that
                // each report can read its own field entries.
                DynamicObject[] dbRepFieldMapDys
                        = REP_FIELD_MAP_HELPER.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("rptmanage", "in", selectedReportIds)
                });

                for (DynamicObject dbRepFieldMapDy : dbRepFieldMapDys) {
                    currentReportIdToFieldMap.put(dbRepFieldMapDy.getDynamicObject("rptmanage").getString("id"), dbRepFieldMapDy);
                }

                Map<String, QueryFieldBo> queryFieldBoMap = ReportUserPermFormUtils.initQueryFieldBoMap(currentReportIdToFieldMap.values().toArray(new DynamicObject[0]));

                // 克隆字段维度报表到每个已选中展示模块
                for (Long mergeReportId : selectedReportIds) {
                    // Each merged report gets fresh group and field objects, so that later edits
                    // to one report do not change another report's data.
                    UserRepPermData userRepPermData = new UserRepPermData();
                    String reportId = String.valueOf(mergeReportId);
                    userRepPermData.setReportId(reportId);
                    DynamicObject repFieldMapDy = currentReportIdToFieldMap.get(reportId);
                    Set<String> disableFieldIdSet = disableFieldMap.get(reportId);
                    List<PermGroup> newGroups = Lists.newArrayListWithExpectedSize(mergeRepPermData.size());
                    // Merged fields are looked up by dimNumber, which buildPermFieldData sets to
                    // the merge key; Collectors.toMap throws IllegalStateException if two fields
                    // in one group share a dimNumber.
                    for (PermGroup permGroup : mergeRepPermData) {
                        PermGroup newPermGroup = new PermGroup(permGroup.getGroupKey());
                        List<PermFieldData> userRepPermFieldData = permGroup.getUserRepPermFieldData();
                        // 匹配字段
                        Map<String, PermFieldData> mergeDimKeyMap = userRepPermFieldData.stream()
                                .collect(Collectors.toMap(PermFieldData::getDimNumber, Function.identity()));

                        // The report's own field entries decide which fields it gets, so a merged
                        // dimension that the report lacks is never added to it.
                        DynamicObjectCollection fieldEntryDys = repFieldMapDy.getDynamicObjectCollection("entryentity");

                        List<PermFieldData> newFieldDataList = Lists.newArrayListWithExpectedSize(fieldEntryDys.size());
                        for (DynamicObject fieldEntryDy : fieldEntryDys) {
                            DynamicObject fieldDy = fieldEntryDy.getDynamicObject("aoqfield");
                            boolean mustInput = fieldEntryDy.getBoolean("ismust");
                            String fieldId = fieldDy.getString("id");
                            QueryFieldBo queryFieldBo = queryFieldBoMap.get(fieldId);

                            String fieldDimType = getFieldDimType(queryFieldBo);
                            String mergeDimKey = getMergeDimKey(mainEntityTypeUtil, queryFieldBo, fieldDimType);
                            // The report field's merge key is computed as in the reading
                            // direction, so it matches the dimNumber of the merged field that
                            // stands for the same dimension.
                            PermFieldData fieldData = mergeDimKeyMap.get(mergeDimKey);
                            // 合并维度中不存在该字段
                            if(fieldData == null) {
                                continue;
                            }

                            // The copy takes the report's own field id, because merged fields
                            // carry no field id.
                            PermFieldData newFieldData = new PermFieldData();
                            newFieldData.setFieldId(fieldId);
                            // 禁用字段维度
                            if(mustInput){
                                // A required field stays open even when it is listed as disabled;
                                // when it is neither required nor disabled, the flag is left as
                                // the object was built.
                                newFieldData.setOpen(true);
                            }else if(disableFieldIdSet != null && disableFieldIdSet.contains(fieldId)) {
                                newFieldData.setOpen(false);
                            }

                            // Sub-groups are copied one entry at a time, including the sub-group
                            // id and dimNumber, so that each report holds its own list.
                            if(fieldData.isHasSubGroup()) {
                                newFieldData.setHasSubGroup(true);

                                List<PermFieldData> subGroupFields = fieldData.getSubGroupFields();
                                List<PermFieldData> newSubGroupFields = Lists.newArrayListWithExpectedSize(subGroupFields.size());
                                for (PermFieldData subGroupField : subGroupFields) {
                                    PermFieldData newSubGroupFieldData = new PermFieldData();
                                    newSubGroupFieldData.setFieldId(newFieldData.getFieldId());
                                    newSubGroupFieldData.setData(subGroupField.getData());
                                    newSubGroupFieldData.setDimSubGroupId(subGroupField.getDimSubGroupId());
                                    newSubGroupFieldData.setDimNumber(subGroupField.getDimNumber());
                                    newSubGroupFieldData.setNoLimit(subGroupField.isNoLimit());
                                    newSubGroupFieldData.setIncludeSub(subGroupField.isIncludeSub());
                                    newSubGroupFields.add(newSubGroupFieldData);
                                }
                                newFieldData.setSubGroupFields(newSubGroupFields);
                            } else {
                                // A plain field copies only its data and its two flags; the
                                // dimension name and other metadata are not copied here.
                                newFieldData.setData(fieldData.getData());
                                newFieldData.setNoLimit(fieldData.isNoLimit());
                                newFieldData.setIncludeSub(fieldData.isIncludeSub());
                            }

                            newFieldDataList.add(newFieldData);
                        }
                        newPermGroup.setUserRepPermFieldData(newFieldDataList);
                        newGroups.add(newPermGroup);
                    }
                    userRepPermData.setPermGroups(newGroups);
                    permData.add(userRepPermData);
                }
            }
        }

        // Independent reports keep the data they came with and follow all the merged reports in
        // the result.
        permData.addAll(independentRepPermData);
        if(!independentRepPermData.isEmpty()){
            List<String> sortReportIds = independentRepPermData.stream()
                    .map(UserRepPermData::getReportId).collect(Collectors.toList());
            // Stores the current independent order as a JSON list of report ids, which
            // getUserRepPermDataRangeReturnVO reads back when it sorts.
            getView().getPageCache().put("CACHE_KEY_OF_INDEPENDENT_REPORT_SORT_INDEX", JSONArray.toJSONString(sortReportIds));
        }
        return permData;
    }

    /**
     * <p>获取用户权限数据范围返回VO(返回至视图)</p>
     * <pre>将数据转换为权限维度进行展示</pre>
     */
    public UserRepPermDataRangeReturnVO getUserRepPermDataRangeReturnVO() {
        // Reads the stored permission rows into merged groups and independent reports for display,
        // with names resolved for the stored ids.
        DynamicObjectCollection reportPermDataEntry = this.getModel().getEntryEntity("rptpermdataentry");

        UserRepPermDataRangeReturnVO returnVO = new UserRepPermDataRangeReturnVO();
        // 独立显示字段维度报表
        List<UserRepPermData> independentRepPermData = Lists.newArrayListWithExpectedSize(reportPermDataEntry.size());

        // 获取维度BO及维度对应的权限数据id
        Map<String, Set<String>> entityNumberToIdsMap = Maps.newHashMapWithExpectedSize(reportPermDataEntry.size());

        // 组装维度BO
        List<Object> queryFieldIds = Lists.newArrayListWithExpectedSize(reportPermDataEntry.size());
        // The first pass only collects query-field primary keys so that all of them can be loaded
        // in one call.
        for (DynamicObject reportPermDataEntryDy : reportPermDataEntry) {
            DynamicObject queryFieldDy = reportPermDataEntryDy.getDynamicObject("queryfield");
            if(queryFieldDy != null) {
                queryFieldIds.add(queryFieldDy.getPkValue());
            }
        }
        // 获取维度列表
        DynamicObject[] queryFieldDys
                = QUERY_FIELD_HELPER.loadDynamicObjectArray(queryFieldIds.toArray());

        // On duplicate ids the first BO wins, so repeated query fields do not make toMap throw.
        List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance().assembleQueryFields(queryFieldDys);
        Map<String, QueryFieldBo> queryFieldBoMap = queryFieldBos.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getId, Function.identity(), (oldValue, newValue) -> oldValue));

        // The second pass gathers, for each base-data entity, every id referenced by rows whose
        // data is not empty, so that names are resolved in one batch.
        for (DynamicObject reportPermDataEntryDy : reportPermDataEntry) {
            DynamicObject queryFieldDy = reportPermDataEntryDy.getDynamicObject("queryfield");
            String data = reportPermDataEntryDy.getString("data");
            // 不为空且数据不为空
            if(queryFieldDy != null && HRStringUtils.isNotEmpty(data)){
                QueryFieldBo queryFieldBo = queryFieldBoMap.get(queryFieldDy.getString("id"));
                if(queryFieldBo == null){
                    continue;
                }

                // 下拉字段不需要查询基础资料名称
                String fieldDimType = getFieldDimType(queryFieldBo);
                // Combo fields store option values, not base-data ids, so they need no name
                // lookup.
                if(FieldDimType.COMBO.getValue().equals(fieldDimType)){
                    continue;
                }

                String entityNumber = queryFieldBo._getFieldEntityNumber();
                // Data is a comma-separated id list; for example "11,12" on entity E adds 11 and
                // 12 to E's set.
                String[] ids = data.split(",");
                // putIfAbsent followed by computeIfPresent creates the set once for each entity
                // and then merges these ids into it.
                entityNumberToIdsMap.putIfAbsent(entityNumber, Sets.newHashSetWithExpectedSize(reportPermDataEntry.size()));
                entityNumberToIdsMap.computeIfPresent(entityNumber, (oldKey, set) -> {
                    set.addAll(Sets.newHashSet(ids));
                    return set;
                });
            }
        }

        LOGGER.info("getUserRepPermDataRangeReturnVO_entityNumberToIdsMap_{}", entityNumberToIdsMap);

        // 获取ID及对应的名称(实体名称_id,name)
        Map<String, String> baseDataIdToShowNameMap
                = ReportUserPermFormUtils.getBaseDataIdToShowNameMap(mainEntityTypeUtil, entityNumberToIdsMap);


        LOGGER.info("getUserRepPermDataRangeReturnVO_baseDataIdToShowNameMap_{}", baseDataIdToShowNameMap);

        // 查询行政组织维度
        Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap
                = getAdminOrgFieldStructList(getView(), queryFieldBoMap.values());

        // 拼接权限数据
        // 处理合并权限组
        Map<String, PermGroup> mergeGroupMap = Maps.newLinkedHashMapWithExpectedSize(reportPermDataEntry.size());
        // 处理独立展示模块
        Map<String, UserRepPermData> independentRepPermDataMap = Maps.newHashMapWithExpectedSize(reportPermDataEntry.size());
        // Holds merged fields under dimUniqueKey and independent fields under
        // reportId|dimUniqueKey, and the report prefix keeps the two apart.
        Map<String, PermFieldData> fieldDataMap = Maps.newHashMapWithExpectedSize(reportPermDataEntry.size());

        // mergeDimKeys makes only the first row of each merged group&dimension create a field, and
        // mergeDimSubKeys tracks which admin-org sub-groups of that field are already present.
        Set<String> mergeDimKeys = Sets.newHashSetWithExpectedSize(reportPermDataEntry.size());
        Set<String> mergeDimSubKeys = Sets.newHashSetWithExpectedSize(reportPermDataEntry.size());

        //  必填字段优先
        List<DynamicObject> reportPermDataEntryList = reportPermDataEntry
                .stream().sorted((x,y)->{
                    // Rows with mustinput set sort first, so a required row is the one that
                    // creates a merged field and gives it its mustinput flag; the stream sort is
                    // stable, so rows otherwise keep their order.
                    if(x.getBoolean("mustinput") && !y.getBoolean("mustinput")) {
                        return -1;
                    }
                    if(y.getBoolean("mustinput") && !x.getBoolean("mustinput")) {
                        return 1;
                    }
                    return 0;
                }).collect(Collectors.toList());

        // Each row is routed by its own ismerge flag: merged rows go into shared groups, and all
        // other rows go under their report.
        for (DynamicObject reportPermDataEntryDy : reportPermDataEntryList) {
            boolean isMerge = reportPermDataEntryDy.getBoolean("ismerge");
            DynamicObject queryField = reportPermDataEntryDy.getDynamicObject("queryfield");
            // Rows without a query field are skipped, as in the name lookup above.
            if(queryField == null) {
                continue;
            }
            // The field id here comes from the primary key, while the name-lookup pass above uses
            // the id property.
            String fieldId = String.valueOf(queryField.getPkValue());
            QueryFieldBo queryFieldBo = queryFieldBoMap.get(fieldId);
            // 获取维度
            String fieldDimType = getFieldDimType(queryFieldBo);

            // 获取权限数据(ids)
            String data = reportPermDataEntryDy.getString("data");

            // 组维度
            String groupKey = reportPermDataEntryDy.getString("permgroup");
            // 合并维度
            String mergeDimKey = getMergeDimKey(mainEntityTypeUtil, queryFieldBo, fieldDimType);
            // For example, group_1 with merge key k gives group_1&k, and a row with admin-org
            // structure 100 has the sub key group_1&k#100.
            String dimUniqueKey = groupKey + "&" + mergeDimKey;

            // 主数据子组
            DynamicObject adminOrgStructDy = reportPermDataEntryDy.getDynamicObject("adminorgstruct");
            // A null sub-group id means that the row has no admin-org structure.
            String dimSubGroupId = adminOrgStructDy == null ? null : String.valueOf(adminOrgStructDy.getPkValue());

            // 根据id获取show_name
            String showName = getShowName(queryFieldBo, data, baseDataIdToShowNameMap);

            // 合并展示模块处理
            if(isMerge) {
                // Merged groups keep first-seen order in a LinkedHashMap, and this becomes the
                // order of the returned merged list.
                PermGroup permGroup = mergeGroupMap.get(groupKey);
                if(permGroup == null) {
                    permGroup = new PermGroup(groupKey);
                    mergeGroupMap.put(groupKey, permGroup);
                }

                List<PermFieldData> userRepPermFieldData = permGroup.getUserRepPermFieldData();
                if(userRepPermFieldData == null) {
                    userRepPermFieldData = Lists.newArrayListWithExpectedSize(reportPermDataEntry.size());
                    permGroup.setUserRepPermFieldData(userRepPermFieldData);
                }

                // Set.add returns true only the first time, so later rows of the same merged
                // dimension do not create a second field.
                if(mergeDimKeys.add(dimUniqueKey)){
                    PermFieldData fieldData = buildPermFieldData(reportPermDataEntryDy, fieldDimType, dimUniqueKey, mergeDimKey,
                            queryFieldBo, data, dimSubGroupId, true, showName, adminOrgFieldStructureVOMap);
                    userRepPermFieldData.add(fieldData);
                    fieldDataMap.put(dimUniqueKey, fieldData);

                    // The first row's sub key is recorded so that a later row for the same
                    // structure does not add it again.
                    if(HRStringUtils.isNotEmpty(dimSubGroupId)) {
                        mergeDimSubKeys.add(dimUniqueKey + "#" + dimSubGroupId);
                    }
                } else {
                    // 主数据子组合并
                    if(FieldDimType.ADMIN_ORG.getValue().equals(fieldDimType)){
                        // A later admin-org row with a new structure adds one sub-group: the row's
                        // values are set on the parent, buildSubGroupFields copies them into the
                        // new entry, and then clears the parent again.
                        PermFieldData fieldData = fieldDataMap.get(dimUniqueKey);
                        // 主数据组与前一个主数据组维度不同，新增
                        if(mergeDimSubKeys.add(dimUniqueKey + "#" + dimSubGroupId)) {
                            // The sub-group id set here restricts buildSubGroupFields to this one
                            // structure, and the entry is appended to the existing list.
                            fieldData.setDimSubGroupId(dimSubGroupId);

                            fieldData.setIncludeSub(reportPermDataEntryDy.getBoolean("includesub"));
                            fieldData.setNoLimit(reportPermDataEntryDy.getBoolean("nolimit"));
                            fieldData.setData(data);
                            fieldData.setShowData(showName);
                            fieldData.setSubGroupFields(buildSubGroupFields(fieldData, queryFieldBo, adminOrgFieldStructureVOMap));
                        }
                    }
                }
                // Merged rows stop here, so no report-level data is built for them.
                continue;
            }

            // 独立展示模块
            DynamicObject reportDy = reportPermDataEntryDy.getDynamicObject("report");
            // Independent rows are grouped by their report, which is identified by the report's id
            // property.
            String reportId = reportDy.getString("id");
            // The report prefix keeps equal dimensions of different independent reports apart.
            String fieldUniqueKey = reportId + "|" + dimUniqueKey;
            // The merge flag is false for every report built here, as only rows with ismerge unset
            // reach this point.
            UserRepPermData userRepPermData = independentRepPermDataMap.get(reportId);
            if(userRepPermData == null){
                userRepPermData = new UserRepPermData(reportId, reportDy.getString("name"), reportDy.getString("description"),
                        false);
                independentRepPermDataMap.put(reportId, userRepPermData);
            }

            Map<String, PermGroup> permGroupMap = userRepPermData.getPermGroupMap();
            PermGroup permGroup = permGroupMap.get(groupKey);
            // A missing group is created and added to the report's ordered group list.
            if(permGroup == null){
                permGroup = new PermGroup(groupKey);
                userRepPermData.getPermGroups().add(permGroup);
            }
            List<PermFieldData> userRepPermFieldData = permGroup.getUserRepPermFieldData();
            // A repeated independent key adds a sub-group only for admin-org fields; repeated rows
            // of any other type are ignored.
            PermFieldData fieldData = fieldDataMap.get(fieldUniqueKey);
            if(fieldData == null){
                fieldData = buildPermFieldData(reportPermDataEntryDy, fieldDimType, dimUniqueKey, mergeDimKey,
                        queryFieldBo, data, dimSubGroupId, false, showName, adminOrgFieldStructureVOMap);
                userRepPermFieldData.add(fieldData);
            } else if(FieldDimType.ADMIN_ORG.getValue().equals(fieldDimType)) {
                // As in the merged case, the row's values are set on the parent, copied into a
                // single new sub-group entry, and then cleared from the parent.
                fieldData.setDimSubGroupId(dimSubGroupId);

                fieldData.setIncludeSub(reportPermDataEntryDy.getBoolean("includesub"));
                fieldData.setNoLimit(reportPermDataEntryDy.getBoolean("nolimit"));
                fieldData.setData(data);
                fieldData.setShowData(showName);
                fieldData.setSubGroupFields(buildSubGroupFields(fieldData, queryFieldBo, adminOrgFieldStructureVOMap));
            }
            // The field is put again even when it already exists, which keeps the key pointing at
            // the same object.
            fieldDataMap.put(fieldUniqueKey, fieldData);
        }

        // 已选中展示模块
        Set<Long> transSelectNodeIds = ReportUserPermFormUtils.getTransSelectNodeIds(getView());
        // The number of reports selected in the tree is reported so that the view knows how many
        // reports the merged groups cover.
        returnVO.setSelectReportSize(transSelectNodeIds.size());
        // 独立展示模块
        independentRepPermData.addAll(independentRepPermDataMap.values());
        // 需要排序
        if(!independentRepPermData.isEmpty()) {
            // A cached order from an earlier call, including one stored by
            // buildPermDataListByReturnVO, takes priority over the model's order.
            String sortIndexStr = getView().getPageCache().get("CACHE_KEY_OF_INDEPENDENT_REPORT_SORT_INDEX");
            List<String> sortIdList;
            // With no cache, the order comes from the non-merged rows of selectreportentry and is
            // cached for later calls.
            if(HRStringUtils.isEmpty(sortIndexStr)){
                DynamicObjectCollection selectReportEntry = getModel().getEntryEntity("selectreportentry");
                 sortIdList = Lists.newArrayListWithExpectedSize(selectReportEntry.size());
                for (DynamicObject selectReportEntryDy : selectReportEntry) {
                    // Merged reports are skipped because only independent reports are ordered by
                    // this list.
                    boolean isMerge = selectReportEntryDy.getBoolean("selectreportismerge");
                    if(isMerge){
                        continue;
                    }

                    DynamicObject reportDy = selectReportEntryDy.getDynamicObject("selectreport");
                    if(reportDy != null) {
                        sortIdList.add(reportDy.getString("id"));
                    }
                }
                getView().getPageCache().put("CACHE_KEY_OF_INDEPENDENT_REPORT_SORT_INDEX", JSONArray.toJSONString(sortIdList));
            } else {
                sortIdList = JSONArray.parseArray(sortIndexStr, String.class);
            }
            // putIfAbsent keeps the first position of a report id that is listed twice.
            Map<String, Integer> sortIndexMap = Maps.newHashMapWithExpectedSize(sortIdList.size());
            for (int index = 0; index < sortIdList.size(); index++) {
                String reportId = sortIdList.get(index);
                // For example, the list [7,3,7] maps 7 to 0 and 3 to 1.
                sortIndexMap.putIfAbsent(reportId, index);
            }

            // The stream sort is stable, so reports that are not listed keep their relative order
            // after the listed ones.
            independentRepPermData =  independentRepPermData.stream()
                    .sorted((x,y)->{
                        String xReportId = x.getReportId();
                        String yReportId = y.getReportId();
                        Integer xIndex = sortIndexMap.get(xReportId);
                        Integer yIndex = sortIndexMap.get(yReportId);
                        if(xIndex!= null && yIndex != null) {
                            // When both reports are listed they are ordered by position; for
                            // example, indexes 0 and 2 give -2, so x comes first. When only one
                            // is listed, it goes first.
                            return xIndex - yIndex;
                        }

                        if(xIndex != null) {
                            return -1;
                        }
                        if(yIndex != null) {
                            return 1;
                        }
                        return 0;
                    }).collect(Collectors.toList());
        }

        // Merged groups are returned in first-seen order as a new list.
        returnVO.setMergeRepPermData(Lists.newArrayList(mergeGroupMap.values()));
        returnVO.setIndependentRepPermData(independentRepPermData);
        return returnVO;
    }

    /**
     * 拼接字段维度报表权限数据(新建时拼接维度)
     */
    public UserRepPermData buildRepPermDimMap(DynamicObject dimMapDy, Map<String, Set<String>> disableDimMap,
                                               Map<Object, Boolean> selectedReportIsMergeMap,
                                               Map<String, QueryFieldBo> queryFieldBoMap,
                                               Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap) {
        // Builds the starting field data of one report from its field-map row, one PermFieldData
        // per field entry, before any stored values apply.
        DynamicObject rptManage = dimMapDy.getDynamicObject("rptmanage");
        UserRepPermData userRepPermData = new UserRepPermData(rptManage.getString("id"),
                rptManage.getString("name"), rptManage.getString("description"));
        // Reports missing from the selected map keep the merge flag set by the three-argument
        // constructor.
        Boolean isMerge = selectedReportIsMergeMap.get(rptManage.getPkValue());
        if(isMerge != null){
            userRepPermData.setMerge(isMerge);
        }

        // The entry order of the field map becomes the order of the field list.
        DynamicObjectCollection dimEntry = dimMapDy.getDynamicObjectCollection("entryentity");
        List<PermFieldData> dimList = Lists.newArrayListWithExpectedSize(dimEntry.size());

        for (DynamicObject dimDy : dimEntry) {
            PermFieldData permField = new PermFieldData();
            DynamicObject queryFieldDy = dimDy.getDynamicObject("aoqfield");
            boolean isMust = dimDy.getBoolean("ismust");
            // Each entry must have a query field with a BO in queryFieldBoMap, because the BO is
            // used below without a null check.
            String fieldId = queryFieldDy.getString("id");
            QueryFieldBo queryFieldBo = queryFieldBoMap.get(fieldId);
            permField.setFieldId(fieldId);
            permField.setMustInput(isMust);

            // 必填字段不可禁用
            Set<String> disableDim = disableDimMap.get(userRepPermData.getReportId());
            // A field is open unless the report lists it as disabled; for example, an optional
            // field in the report's disabled set gets false, and a required field gets true in any
            // case.
            permField.setOpen(isMust || disableDim == null || !disableDim.contains(fieldId));

            // 获取字段维度类型
            String fieldDimType = getFieldDimType(queryFieldBo);
            // Metadata comes from the field's target entity, except that the BU branch reads the
            // property from the BO's own entity number.
            String entityNumber = queryFieldBo._getFieldEntityNumber();
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
            // Combo fields take their name from the field's property and their options from the
            // BO's data, and get no base-data number.
            if(FieldDimType.COMBO.getValue().equals(fieldDimType)){
                DynamicProperty property = getFieldProperty(mainEntityType, queryFieldBo.getFieldPath());
                if(property != null) {
                    permField.setDimName(property.getDisplayName().getLocaleValue());
                    permField.setComboItems(queryFieldBo.getData());
                }
            } else if(FieldDimType.BU.getValue().equals(fieldDimType)) {
                // A BU field that is an OrgProp also records its org function and view scheme
                // number, with an empty string when there is no scheme.
                DynamicProperty property = getFieldProperty(mainEntityTypeUtil.getMainEntityType(queryFieldBo.getEntityNumber()), queryFieldBo.getFieldPath());
                if(property instanceof OrgProp) {
                    permField.setOrgFuncId(((OrgProp) property).getOrgFunc());
                    OrgViewSchemeProp orgViewScheme = ((OrgProp) property).getOrgViewScheme();
                    String orgViewSchemeNumber = orgViewScheme == null ? "" : orgViewScheme.getNumber();
                    permField.setOrgViewSchemeNumber(orgViewSchemeNumber);
                }
                permField.setDimName(mainEntityType.getDisplayName().getLocaleValue());
                permField.setBaseDataNumber(entityNumber);
            }
            else if(FieldDimType.ADMIN_ORG.getValue().equals(fieldDimType)) {
                // Admin-org fields are built with the full set of structure sub-groups, because a
                // new field has no sub-group id yet.
                permField.setDimName(mainEntityType.getDisplayName().getLocaleValue());
                permField.setHasSubGroup(true);
                permField.setSubGroupFields(buildSubGroupFields(permField, queryFieldBo, adminOrgFieldStructureVOMap));
                permField.setBaseDataNumber(entityNumber);
            }else {
                permField.setDimName(mainEntityType.getDisplayName().getLocaleValue());
                permField.setBaseDataNumber(entityNumber);
            }
            // The dimension type is recorded last for every branch, so the view can tell fields
            // apart.
            permField.setFieldDimType(fieldDimType);
            dimList.add(permField);
        }
        userRepPermData.setUserRepPermFieldData(dimList);
        return userRepPermData;
    }

    /**
     * 构建合并权限数据
     */
    private PermFieldData buildPermFieldData(DynamicObject reportPermDataEntryDy, String fieldDimType, String dimUniqueKey, String mergeDimKey,
                                             QueryFieldBo queryFieldBo, String permData,
                                             String dimSubGroupId, boolean isMerge, String showName,
                                             Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap) {
        // Builds one display field from a stored row; merged fields are identified by dimNumber,
        // which buildPermDataListByReturnVO matches against.
        PermFieldData fieldData = new PermFieldData();

        fieldData.setData(permData);
        fieldData.setFieldDimType(fieldDimType);
        // 维度唯一标识
        fieldData.setDimUniqueKey(dimUniqueKey);
        fieldData.setDimNumber(mergeDimKey);
        fieldData.setDimSubGroupId(dimSubGroupId);
        // Only independent fields carry the query-field id, because a merged field stands for a
        // dimension shared by several reports.
        if(!isMerge) {
            DynamicObject queryField = reportPermDataEntryDy.getDynamicObject("queryfield");
            fieldData.setFieldId(String.valueOf(queryField.getPkValue()));
        }
        boolean includeSub = reportPermDataEntryDy.getBoolean("includesub");
        fieldData.setMustInput(reportPermDataEntryDy.getBoolean("mustinput"));
        fieldData.setNoLimit(reportPermDataEntryDy.getBoolean("nolimit"));

        // The target entity's metadata supplies the dimension name and the base-data number below.
        String entityNumber = queryFieldBo._getFieldEntityNumber();
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);

        fieldData.setShowData(showName);
        // Combo options are set even when the field property cannot be resolved; only the
        // dimension name depends on it.
        if(FieldDimType.COMBO.getValue().equals(fieldDimType)) {
            DynamicProperty fieldProperty = getFieldProperty(mainEntityType, queryFieldBo.getFieldPath());
            if(fieldProperty != null) {
                fieldData.setDimName(fieldProperty.getDisplayName().getLocaleValue());
            }
            fieldData.setComboItems(queryFieldBo.getData());
        }else if(FieldDimType.ADMIN_ORG.getValue().equals(fieldDimType)){
            // includesub is kept only for admin-org fields, and the sub-groups are built from the
            // row's sub-group id, which may limit them to one structure.
            fieldData.setDimName(mainEntityType.getDisplayName().getLocaleValue());
            fieldData.setHasSubGroup(true);
            fieldData.setIncludeSub(includeSub);
            fieldData.setSubGroupFields(buildSubGroupFields(fieldData, queryFieldBo, adminOrgFieldStructureVOMap));
            fieldData.setBaseDataNumber(entityNumber);
        }else if(FieldDimType.BU.getValue().equals(fieldDimType)){
            // BU fields read the property from the BO's own entity, as in buildRepPermDimMap.
            DynamicProperty fieldProperty = getFieldProperty(mainEntityTypeUtil.getMainEntityType(queryFieldBo.getEntityNumber()), queryFieldBo.getFieldPath());
            if(fieldProperty instanceof OrgProp) {
                fieldData.setOrgFuncId(((OrgProp) fieldProperty).getOrgFunc());
                OrgViewSchemeProp orgViewScheme = ((OrgProp) fieldProperty).getOrgViewScheme();
                String orgViewSchemeNumber = orgViewScheme == null ? "" : orgViewScheme.getNumber();
                fieldData.setOrgViewSchemeNumber(orgViewSchemeNumber);
            }

            fieldData.setBaseDataNumber(entityNumber);
            fieldData.setDimName(mainEntityType.getDisplayName().getLocaleValue());
        }else {
            fieldData.setBaseDataNumber(entityNumber);
            fieldData.setDimName(mainEntityType.getDisplayName().getLocaleValue());
        }
        return fieldData;
    }

    private List<PermFieldData> buildSubGroupFields(PermFieldData parentField, QueryFieldBo queryFieldBo, Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap) {
        // Structures are found by a key built from the BO's entity number, field number and target
        // entity number, which must match the keys of adminOrgFieldStructureVOMap.
        String adminOrgFieldUniqueKey = getAdminOrgFieldUniqueKey(queryFieldBo.getEntityNumber(),
                queryFieldBo.getFieldNumber(), queryFieldBo._getFieldEntityNumber());
        // Without a matching structure VO no sub-group is added, but the parent's data is still
        // cleared below.
        AdminOrgFieldStructureVO adminOrgFieldStructureVO = adminOrgFieldStructureVOMap.get(adminOrgFieldUniqueKey);
        List<PermFieldData> subGroupFieldList = parentField.getSubGroupFields();
        // 维护子组
        if(adminOrgFieldStructureVO != null){
            // A set sub-group id yields just that structure, or none if it is unknown; an empty id
            // yields all of the field's structures.
            String dimSubGroupId = parentField.getDimSubGroupId();
            Collection<AdminOrgStructureVO> structures = null;
            if(HRStringUtils.isNotEmpty(dimSubGroupId)){
                Map<String, AdminOrgStructureVO> structureVOMap = adminOrgFieldStructureVO.getStructureVOMap();
                AdminOrgStructureVO structureVO = structureVOMap.get(dimSubGroupId);
                if(structureVO != null){
                    structures = Lists.newArrayList(structureVO);
                }
            } else {
                // Each structure found gets one sub-group entry.
                structures = adminOrgFieldStructureVO._getStructureVOList();
            }
            if(structures != null) {
                for (AdminOrgStructureVO structureVO : structures) {
                    PermFieldData subGroupField = new PermFieldData();
                    subGroupField.setMustInput(parentField.isMustInput());
                    subGroupField.setFieldId(parentField.getFieldId());
                    subGroupField.setDimName(parentField.getDimName());
                    subGroupField.setOpen(parentField.isOpen());
                    // A sub-group's key is the parent key plus # and the structure id, the same
                    // form the merge methods use to look values up.
                    subGroupField.setDimUniqueKey(parentField.getDimUniqueKey() + "#" + structureVO.getId());
                    subGroupField.setDimSubGroupId(structureVO.getId());
                    subGroupField.setDimSubGroupName(structureVO.getName());
                    subGroupField.setData(parentField.getData());
                    subGroupField.setShowData(parentField.getShowData());
                    subGroupField.setIncludeSub(parentField.isIncludeSub());
                    subGroupField.setNoLimit(parentField.isNoLimit());
                    subGroupFieldList.add(subGroupField);
                }
            }
        }

        // 父组不再展示
        parentField.setDimSubGroupId("");
        // The parent's data and sub-group id are cleared only after the children have copied them,
        // so the values live only in the sub-groups; clearing first would leave the children
        // empty.
        parentField.setData("");
        return subGroupFieldList;
    }

    /***
     * <p>获取字段禁用数据映射</p>
     */
    public Map<String, Set<String>> getDisableFieldMap() {
        // Maps each report id to the ids of the fields disabled for it, taken from
        // fielddisableentry.
        DynamicObjectCollection fieldDisableEntry = getModel().getEntryEntity("fielddisableentry");
        // 禁用字段/维度报表id
        Map<String, Set<String>> disableFieldMap = Maps.newHashMapWithExpectedSize(fieldDisableEntry.size());
        for (DynamicObject dimDisableDy : fieldDisableEntry) {
            // 禁用维度报表
            DynamicObject disableFieldReportDy = dimDisableDy.getDynamicObject("disablefieldreport");
            // 禁用维度
            DynamicObject disableFieldDy = dimDisableDy.getDynamicObject("disablefield");

            // Rows missing either the report or the field are skipped.
            if(disableFieldReportDy != null && disableFieldDy != null){
                String disableFieldReportId = disableFieldReportDy.getString("id");
                String disableFieldId = disableFieldDy.getString("id");
                // The set is created once for each report and each later row adds its field id to
                // it, so duplicate rows collapse.
                disableFieldMap.putIfAbsent(disableFieldReportId, Sets.newHashSetWithExpectedSize(fieldDisableEntry.size()));

                disableFieldMap.computeIfPresent(disableFieldReportId, (oldKey, oldValue) -> {
                    oldValue.add(disableFieldId);
                    return oldValue;
                });
            }
        }
        return disableFieldMap;
    }

    /**
     * Turns a comma-separated id list into a comma-separated list of display names, using keys of
     * the form entity number, underscore, id.
     */
    private String getShowName(QueryFieldBo queryFieldBo, String data, Map<String, String> baseDataIdToShowNameMap) {
        String entityNumber = queryFieldBo._getFieldEntityNumber();
        // 组装展示数据
        if(HRStringUtils.isNotEmpty(data)){
            // Null or empty data is returned as given, without any lookup.
            LOGGER.info("getUserRepPermDataRangeReturnVO_data_{}", data);
            String[] ids = data.split(",");
            List<String> showNames = Lists.newArrayListWithExpectedSize(ids.length);
            LOGGER.info("getUserRepPermDataRangeReturnVO_baseDataIdToShowNameMap_{}", baseDataIdToShowNameMap);
            for (String id : ids) {
                // For example, data "11,12" on entity E looks up E_11 and E_12; if only E_11 maps
                // to A, the result is "A".
                String showName = baseDataIdToShowNameMap.get(entityNumber + "_" + id);
                LOGGER.info("buildPermFieldData_baseDataIdKey_{}", entityNumber + "_" + id);
                if(HRStringUtils.isNotEmpty(showName)) {
                    showNames.add(showName);
                }
            }
            // Ids with no name are dropped instead of being shown raw, so the result can be an
            // empty string.
            return String.join(",", showNames);
        }
        return data;
    }
}
