/*
 * Keeps the permission rows of a user's report-permission form in step with which reports are
 * selected, which report fields are switched on, and whether each report is merged or independent.
 * It reads and rewrites three model entries through the plugin's view: the disabled-field entry of
 * report and field pairs, the permission-data entry with one row per report, group, query field
 * and, for admin-org fields, structure, and the selected-report entry with its group-key
 * sub-entry. Old limits are carried into rebuilt rows by matching a dimension key of the form
 * group&mergeDimKey, with #structureId appended for admin-org sub-groups. Each method edits a
 * collection and then hands it back with updateEntryCache, while the page cache carries a change
 * flag and the order of independent reports between calls. updatePermDataEntry ends by rebuilding
 * the selected-report group sets from the rows it has just written.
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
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
import kd.hr.hrptc.formplugin.perm.utils.ReportUserPermFormUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * @Description 人报表下用户数据权限处理器
 */
public class ReportUserPermDataProcessor implements ReportUserPermConstants {
    /**
     * Only used as an argument to getMergeDimKey, which builds the part of a dimension key shared
     * by fields that should be matched across reports.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    /*
     human report user perm edit plugin
     */
    private final ReportUserPermEdit plugin;
    /*
     human report user perm vo processor
     */
    private final ReportUserPermVOProcessor voProcessor;

    /**
     * The model and view are not stored here; getModel and getView go through the plugin each
     * time, so every call works on the plugin's current view.
     */
    public ReportUserPermDataProcessor(ReportUserPermEdit plugin, ReportUserPermVOProcessor voProcessor) {
        this.plugin = plugin;
        this.voProcessor = voProcessor;
    }

    private IDataModel getModel() {
        return this.plugin.getView().getModel();
    }

    private IFormView getView() {
        return this.plugin.getView();
    }


    /**
     * update disable report field entry data
     *
     * @param reportId report id
     * @param fieldId  field id
     */
    public void updateDisableReportFieldEntry(Long reportId, Long fieldId, Boolean open) {
        // Walks the disabled-field entry once. Rows that lack a report or a field are dropped as a
        // side effect, whatever the arguments are. When open is true, every row matching the
        // report and field pair is removed. When open is false, nothing is removed.
        DynamicObjectCollection disableFieldEntry = this.getModel().getEntryEntity("fielddisableentry");
        Iterator<DynamicObject> iterator = disableFieldEntry.iterator();
        boolean find = false;
        while (iterator.hasNext()) {
            DynamicObject disableFieldEntryDy = iterator.next();
            DynamicObject disableReport = disableFieldEntryDy.getDynamicObject("disablefieldreport");
            DynamicObject disableField = disableFieldEntryDy.getDynamicObject("disablefield");
            // Removing a row through the iterator changes the collection in place;
            // updateEntryCache below is what hands the edited collection back to the model.
            if (disableReport == null || disableField == null) {
                iterator.remove();
                continue;
            }
            // Both sides are compared with equals on the boxed key, so the match depends on the
            // key having the same boxed type as the Long arguments.
            if (disableReport.getPkValue().equals(reportId) && disableField.getPkValue().equals(fieldId)) {
                if (open) {
                    //remove old data
                    iterator.remove();
                    find = true;
                }
            }
        }
        // Pushes the removals back to the model before any new row is created, so the new row is
        // appended to the cleaned collection.
        this.getModel().updateEntryCache(disableFieldEntry);
        // find is only set on the open path, so on close this branch always runs and appends a row
        // for the pair. On open with no matching row, nothing is added or removed.
        if (!find && !open) {
            int newEntryRow = this.getModel().createNewEntryRow("fielddisableentry");
            this.getModel().setValue("disablefieldreport", reportId, newEntryRow);
            this.getModel().setValue("disablefield", fieldId, newEntryRow);
            // The entry is fetched again because createNewEntryRow added a row after the first
            // collection was read.
            this.getModel().updateEntryCache(this.getModel().getEntryEntity("fielddisableentry"));
        }

    }

    /**
     * update perm max range of one report field
     *
     * @param reportId  report id
     * @param fieldId   field id
     * @param open      report field open
     * @param mustInput must input flag
     */
    public void updateOnePermDataEntry(Long reportId, Long fieldId, boolean open, boolean mustInput) {
        // Open adds rows for one field to every relevant group of the report; close removes all
        // rows of that field for that report. Either way the page-cache change flag is set at the
        // end.
        DynamicObjectCollection repPermDataEntry = this.getModel().getEntryEntity("rptpermdataentry");
        if (open) {
            // when open, add one entry row.
            DynamicObject queryField = QUERY_FIELD_HELPER.loadSingle(fieldId);
            List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance()
                    .assembleQueryFields(new DynamicObject[]{queryField});
            // get all admin org field map
            Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap = getAdminOrgFieldStructList(this.getView(),
                    queryFieldBos);

            // Two candidate group sets: group keys used by any merged row, and group keys of rows
            // that belong to this report as an independent report.
            Set<String> mergeGroupKeySet = Sets.newHashSetWithExpectedSize(repPermDataEntry.size());
            Set<String> independentGroupKeySet = Sets.newHashSetWithExpectedSize(repPermDataEntry.size());
            boolean isIndependentReport = false;
            // A merged row adds its group key no matter which report it belongs to, because all
            // merged reports share the same groups. Only non-merged rows are tested against
            // reportId.
            for (DynamicObject repPermDataEntryDy : repPermDataEntry) {
                DynamicObject report = repPermDataEntryDy.getDynamicObject("report");
                boolean isMerge = repPermDataEntryDy.getBoolean("ismerge");
                // collect merge group map
                if (isMerge) {
                    mergeGroupKeySet.add(repPermDataEntryDy.getString("permgroup"));
                    continue;
                }
                //find current report in selected reports
                if (report.getLong("id") == reportId) {
                    isIndependentReport = true;
                    // collect current independent report group map
                    independentGroupKeySet.add(repPermDataEntryDy.getString("permgroup"));
                }
            }
            // For an independent report this map stays empty, so every group below is a fresh
            // PermGroup. Old values then come only from what that new group holds.
            Map<String, PermGroup> mergeGroupMap = Maps.newHashMapWithExpectedSize(0);
            if (!isIndependentReport) {
                // try to find current report in merge report if it isn't in selected report.
                UserRepPermDataRangeReturnVO rangeReturnVO = this.voProcessor.getUserRepPermDataRangeReturnVO();
                List<PermGroup> mergeRepPermData = rangeReturnVO.getMergeRepPermData();
                // Collectors.toMap throws IllegalStateException if two merged groups share a group
                // key.
                mergeGroupMap = mergeRepPermData.stream()
                        .collect(Collectors.toMap(PermGroup::getGroupKey, Function.identity()));
            }
            for (QueryFieldBo queryFieldBo : queryFieldBos) {
                String fieldDimType = getFieldDimType(queryFieldBo);
                UserRepPermData userRepPermData = new UserRepPermData();
                userRepPermData.setReportId(String.valueOf(reportId));
                // The report is treated as merged whenever no independent row for it was found, so
                // a report with no rows at all is added as merged.
                userRepPermData.setMerge(!isIndependentReport);
                // filter group
                Set<String> groupKeySet = isIndependentReport ? independentGroupKeySet : mergeGroupKeySet;
                // mock default group key if groupKeySet is empty
                if (groupKeySet.isEmpty()) {
                    groupKeySet.add("group_1");
                }
                // for every group
                for (String groupKey : groupKeySet) {
                    // Found only for merged reports whose group exists in the range data;
                    // otherwise a new group with this key is created and has no carried values.
                    PermGroup group = mergeGroupMap.get(groupKey);
                    // if not original group, new one
                    if (group == null) {
                        group = new PermGroup(groupKey);
                    }
                    // Flat lookup of the group's field data by dimension unique key. Admin-org
                    // fields contribute one entry per sub-group, and item fields contribute one
                    // entry each.
                    Map<String, PermFieldData> dimUniqueFieldMap = getDimUniqueFieldMap(group.getUserRepPermFieldData());
                    // merge dim key
                    String mergeDimKey = getMergeDimKey(mainEntityTypeUtil, queryFieldBo, fieldDimType);
                    // gen field dim unique key
                    String dimUniqueKey = groupKey + "&" + mergeDimKey;
                    // deal with org dim type
                    if (FieldDimType.ADMIN_ORG.getValue().equals(fieldDimType)) {
                        // Builds the same key that keys adminOrgFieldStructureVOMap, so the
                        // structures of this exact field can be found.
                        String adminOrgFieldUniqueKey = getAdminOrgFieldUniqueKey(queryFieldBo.getEntityNumber(),
                                queryFieldBo.getFieldNumber(), queryFieldBo._getFieldEntityNumber());
                        AdminOrgFieldStructureVO fieldStructureVO = adminOrgFieldStructureVOMap.get(adminOrgFieldUniqueKey);
                        // With no structure data, an admin-org field gets no rows, and the
                        // continue below still skips the item path.
                        if (fieldStructureVO != null) {
                            Collection<AdminOrgStructureVO> structureVOList = fieldStructureVO._getStructureVOList();
                            for (AdminOrgStructureVO structureVO : structureVOList) {
                                // gen new dim sub-group key
                                String subDimUniqueKey = dimUniqueKey + "#" + structureVO.getId();
                                // build sub group perm field
                                PermFieldData subGroupField = new PermFieldData();
                                subGroupField.setFieldId(String.valueOf(fieldId));
                                subGroupField.setDimSubGroupId(structureVO.getId());
                                subGroupField.setMustInput(mustInput);
                                PermFieldData oldField = dimUniqueFieldMap.get(subDimUniqueKey);
                                // new sub group filed data or new one
                                if (oldField != null) {
                                    // Only the no-limit flag, the data and the include-sub flag
                                    // are carried over. The must-input flag always comes from the
                                    // argument.
                                    subGroupField.setNoLimit(oldField.isNoLimit());
                                    subGroupField.setData(oldField.getData());
                                    subGroupField.setIncludeSub(oldField.isIncludeSub());
                                }
                                // add new dynamic object to entry collection
                                this.addNewPermFieldEntryData(userRepPermData, group, subGroupField, true);
                            }
                        }
                        // end org dim field deal
                        continue;
                    }
                    // deal with item dim type
                    PermFieldData oldField = dimUniqueFieldMap.get(dimUniqueKey);
                    PermFieldData userRepPermField = new PermFieldData();
                    userRepPermField.setFieldId(String.valueOf(fieldId));
                    userRepPermField.setMustInput(mustInput);
                    if (oldField != null) {
                        userRepPermField.setNoLimit(oldField.isNoLimit());
                        userRepPermField.setData(oldField.getData());
                        userRepPermField.setIncludeSub(oldField.isIncludeSub());
                    }
                    this.addNewPermFieldEntryData(userRepPermData, group, userRepPermField, false);
                }
            }
            // The entry is read again so the rows created by addNewPermFieldEntryData are included
            // in the cache update.
            this.getModel().updateEntryCache(this.getModel().getEntryEntity("rptpermdataentry"));
        } else {
            // when close, remove record in entry
            Iterator<DynamicObject> iterator = repPermDataEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject repPermDataEntryDy = iterator.next();
                DynamicObject queryFieldDy = repPermDataEntryDy.getDynamicObject("queryfield");
                DynamicObject reportDy = repPermDataEntryDy.getDynamicObject("report");
                if (reportDy == null || queryFieldDy == null) {
                    continue;
                }
                // Ids are compared as strings, so the check does not depend on the boxed type of
                // the key.
                if (!String.valueOf(reportId).equals(reportDy.getString("id"))) {
                    continue;
                }
                if (String.valueOf(fieldId).equals(queryFieldDy.getString("id"))) {
                    // remove entry
                    iterator.remove();
                }
            }
            this.getModel().updateEntryCache(repPermDataEntry);
        }
        // update cache key: Is perm data change.
        this.getView().getPageCache().put("CACHE_KEY_IS_PERM_DATA_CHANGE", "true");
    }

    /**
     * update perm data entry
     *
     * @param userRepPermDataList new rep perm data collection
     * @param updateData       is update perm data value
     */
    public void updatePermDataEntry(List<UserRepPermData> userRepPermDataList, boolean updateData) {
        // Reconciles the entry with the given list in stages: drop rows of deselected reports and
        // rows whose group or field no longer applies, optionally refresh values, add rows for new
        // reports, add rows for new groups of old reports, then rebuild the selected-report group
        // sets.
        DynamicObjectCollection repPermDataEntry = this.getModel().getEntryEntity("rptpermdataentry");
        // new rep perm data map
        Map<String, UserRepPermData> userRepPermDataMap = userRepPermDataList.stream()
                .collect(Collectors.toMap(UserRepPermData::getReportId, Function.identity()));
        // selected old report map
        Map<Object, Boolean> selectedReportIsMergeMap = ReportUserPermFormUtils.getSelectedReportIsMergeMap(this.getModel());
        // Keys are turned into strings so they can be compared with the string report ids read
        // from rows.
        Set<String> oldReportIdSet = selectedReportIsMergeMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
        // removed reports
        Set<String> deleteReportIdSet = Sets.newHashSet(oldReportIdSet);
        deleteReportIdSet.removeAll(userRepPermDataMap.keySet());
        // perm data change flag
        Iterator<DynamicObject> iterator = repPermDataEntry.iterator();
        boolean isChange = false;
        // Group keys that still have rows for each old report. Later it decides which groups of an
        // old report are new.
        Map<String, Set<String>> oldReportGroupMap = Maps.newHashMapWithExpectedSize(oldReportIdSet.size());

        while (iterator.hasNext()) {
            DynamicObject repPermData = iterator.next();
            DynamicObject reportDy = repPermData.getDynamicObject("report");
            // skip null report record
            if (reportDy == null) {
                continue;
            }
            String reportId = reportDy.getString("id");
            // delete unselect report data
            if (deleteReportIdSet.contains(reportId)) {
                iterator.remove();
                isChange = true;
                continue;
            }
            // get perm group
            PermGroup permGroup = this.getPermGroupByEntryDy(repPermData, userRepPermDataMap);
            // clear error data
            if (permGroup == null) {
                iterator.remove();
                isChange = true;
                continue;
            }
            // get UserRepPermData
            UserRepPermData userRepPermData = userRepPermDataMap.get(reportId);
            // get report-GroupKeys map.
            oldReportGroupMap.putIfAbsent(reportId, Sets.newHashSetWithExpectedSize(userRepPermData.getPermGroupMap().size()));
            oldReportGroupMap.computeIfPresent(reportId, (oldKey, oldValue) -> {
                oldValue.add(permGroup.getGroupKey());
                return oldValue;
            });
            // get perm field data dy
            PermFieldData permField = this.getPermFieldDataByEntryDy(repPermData, userRepPermDataMap);
            // A row is kept only if its field, or its admin-org sub-group, still exists and is
            // open.
            if (permField == null || !permField.isOpen()) {
                // delete data that shouldn't be open.
                iterator.remove();
                isChange = true;
            }
        }
        // Rows with a report that survive the loop above have a known group and an open field.
        // This loop and getPermFieldDataByEntryDy rely on that; rows without a report are skipped.
        if (updateData) {
            for (DynamicObject repPermData : repPermDataEntry) {
                DynamicObject reportDy = repPermData.getDynamicObject("report");
                if (reportDy == null) {
                    continue;
                }
                String reportId = reportDy.getString("id");
                UserRepPermData userRepPermData = userRepPermDataMap.get(reportId);
                PermFieldData permField = this.getPermFieldDataByEntryDy(repPermData, userRepPermDataMap);
                if (permField != null) {
                    //update it's report isMerge tag
                    repPermData.set("ismerge", userRepPermData.isMerge());
                    // update data
                    repPermData.set("data", permField.getData());
                    repPermData.set("nolimit", permField.isNoLimit());
                    repPermData.set("includesub", permField.isIncludeSub());
                    isChange = true;
                }
            }
        }
        this.getModel().updateEntryCache(repPermDataEntry);
        // add newly reports data
        Set<String> newRepPermReportIds = Sets.newHashSet(userRepPermDataMap.keySet());
        // exclude old reports
        newRepPermReportIds.removeAll(oldReportIdSet);
        // Every group of a new report gets one row per item field and one row per sub-group of
        // each admin-org field.
        for (String newReportId : newRepPermReportIds) {
            UserRepPermData userRepPermData = userRepPermDataMap.get(newReportId);
            List<PermGroup> permGroups = userRepPermData.getPermGroups();
            for (PermGroup permGroup : permGroups) {
                List<PermFieldData> userRepPermFieldData = permGroup.getUserRepPermFieldData();
                for (PermFieldData userRepPermField : userRepPermFieldData) {
                    if (userRepPermField.isHasSubGroup()) {
                        List<PermFieldData> subGroupFields = userRepPermField.getSubGroupFields();
                        for (PermFieldData subGroupField : subGroupFields) {
                            this.addNewPermFieldEntryData(userRepPermData, permGroup, subGroupField, true);
                            isChange = true;
                        }
                    } else {
                        this.addNewPermFieldEntryData(userRepPermData, permGroup, userRepPermField, false);
                        isChange = true;
                    }
                }
            }
        }
        // add newly groups data of old reports
        for (UserRepPermData userRepPermData : userRepPermDataList) {
            String reportId = userRepPermData.getReportId();
            // skip newly report
            if (newRepPermReportIds.contains(reportId)) {
                continue;
            }
            List<PermGroup> permGroups = userRepPermData.getPermGroups();
            Set<String> oldGroupKeys = oldReportGroupMap.get(reportId);
            // A report without rows, such as one whose fields are all disabled, gets none.
            if (oldGroupKeys == null) {
                continue;
            }
            for (PermGroup permGroup : permGroups) {
                String groupKey = permGroup.getGroupKey();
                // skip existing group
                if (oldGroupKeys.contains(groupKey)) {
                    continue;
                }
                List<PermFieldData> userRepPermFieldData = permGroup.getUserRepPermFieldData();
                for (PermFieldData userRepPermField : userRepPermFieldData) {
                    if (userRepPermField.isHasSubGroup()) {
                        List<PermFieldData> subGroupFields = userRepPermField.getSubGroupFields();
                        for (PermFieldData subGroupField : subGroupFields) {
                            this.addNewPermFieldEntryData(userRepPermData, permGroup, subGroupField, true);
                            isChange = true;
                        }
                    } else {
                        this.addNewPermFieldEntryData(userRepPermData, permGroup, userRepPermField, false);
                        isChange = true;
                    }
                }
            }
        }
        // Read again so the rows appended by addNewPermFieldEntryData are included.
        this.getModel().updateEntryCache(this.getModel().getEntryEntity("rptpermdataentry"));
        // set changed flag
        if (isChange) {
            this.getView().getPageCache().put("CACHE_KEY_IS_PERM_DATA_CHANGE", "true");
        }
        // update report field group set
        this.updateSelectReportGroups();
    }

    /**
     * The caller must have checked that the row has a report, since reportDy is used without a
     * null check. Returns null when the report is not in the map or the row's group key is not
     * among its groups.
     */
    private PermGroup getPermGroupByEntryDy(DynamicObject permDataEntryDy,
                                            Map<String, UserRepPermData> userRepPermDataMap) {
        DynamicObject reportDy = permDataEntryDy.getDynamicObject("report");
        String permGroupKey = permDataEntryDy.getString("permgroup");
        String reportId = reportDy.getString("id");
        UserRepPermData userRepPermData = userRepPermDataMap.get(reportId);
        if (userRepPermData == null) {
            return null;
        }
        Map<String, PermGroup> permGroupMap = userRepPermData.getPermGroupMap();
        return permGroupMap.get(permGroupKey);
    }

    /**
     * Precondition: the row's report is in the map and its group exists, as the caller checks
     * first. For admin-org fields the sub-group field keyed by the row's structure id is returned.
     * The result is null when the row has no query field, or no structure or an unknown one.
     */
    private PermFieldData getPermFieldDataByEntryDy(DynamicObject permDataEntryDy,
                                                    Map<String, UserRepPermData> userRepPermDataMap) {
        DynamicObject reportDy = permDataEntryDy.getDynamicObject("report");
        String permGroupKey = permDataEntryDy.getString("permgroup");
        String reportId = reportDy.getString("id");
        UserRepPermData userRepPermData = userRepPermDataMap.get(reportId);
        // No null checks follow: the report and group must exist in the map, as the caller ensures
        // by calling getPermGroupByEntryDy first.
        Map<String, PermGroup> permGroupMap = userRepPermData.getPermGroupMap();
        PermGroup permGroup = permGroupMap.get(permGroupKey);
        Map<String, PermFieldData> permFieldMap = permGroup.getUserRepPermFieldDataMap();
        DynamicObject queryFieldDy = permDataEntryDy.getDynamicObject("queryfield");
        if (queryFieldDy == null) {
            return null;
        }
        String fieldId = queryFieldDy.getString("id");
        // Looked up by the row's query field id, so the group's field map must contain that field
        // before isHasSubGroup is called.
        PermFieldData fieldData = permFieldMap.get(fieldId);
        if (fieldData.isHasSubGroup()) {
            DynamicObject adminOrgStructDy = permDataEntryDy.getDynamicObject("adminorgstruct");
            if (adminOrgStructDy == null) {
                return null;
            }
            Map<String, PermFieldData> subGroupFieldMap = fieldData._getSubGroupFieldMap();
            // Sub-groups are keyed by structure id string, so a row for a structure that is no
            // longer listed yields null and is removed by the caller.
            fieldData = subGroupFieldMap.get(adminOrgStructDy.getString("id"));
        }
        return fieldData;
    }

    private void addNewPermFieldEntryData(UserRepPermData userRepPermData,
                                          PermGroup permGroup,
                                          PermFieldData userRepPermFieldData,
                                          boolean isSubGroup) {
        // Report, field and sub-group ids are stored as strings and parsed with Long.parseLong,
        // which throws NumberFormatException for non-numeric values.
        String reportId = userRepPermData.getReportId();
        // Appends a row only. The caller must call updateEntryCache afterwards, which every caller
        // in this class does after its loop.
        int newEntryRow = this.getModel().createNewEntryRow("rptpermdataentry");
        this.getModel().setValue("report", Long.parseLong(reportId), newEntryRow);
        this.getModel().setValue("permgroup", permGroup.getGroupKey(), newEntryRow);
        this.getModel().setValue("queryfield", Long.parseLong(userRepPermFieldData.getFieldId()),
                newEntryRow);
        // set isMerge
        this.getModel().setValue("ismerge", userRepPermData.isMerge(), newEntryRow);
        this.getModel().setValue("data", userRepPermFieldData.getData(), newEntryRow);
        this.getModel().setValue("mustinput", userRepPermFieldData.isMustInput(), newEntryRow);
        this.getModel().setValue("nolimit", userRepPermFieldData.isNoLimit(), newEntryRow);
        this.getModel().setValue("includesub", userRepPermFieldData.isIncludeSub(), newEntryRow);
        // Item-field rows leave adminorgstruct empty. getPermFieldDataByEntryDy and the row keys
        // in initPermDataEntry both rely on that to separate item rows from sub-group rows.
        if (isSubGroup) {
            this.getModel().setValue("adminorgstruct", Long.parseLong(userRepPermFieldData.getDimSubGroupId()),
                    newEntryRow);
        }
    }


    /**
     * Update whether the report is merged or not
     *
     * @param independentReportId independent report id
     * @param mergeReportId       merge report id
     */
    public void updateReportMergeTag(Object independentReportId, Object mergeReportId) {
        // Either argument may be null. independentReportId is rebuilt as an independent report in
        // its own group_1, and mergeReportId is rebuilt inside the shared merged groups. Both ids
        // are parsed to Long for the database filter.
        Set<Object> invokeReportIdSet = Sets.newHashSetWithExpectedSize(2);
        if (independentReportId != null) {
            invokeReportIdSet.add(Long.parseLong(String.valueOf(independentReportId)));
        }
        if (mergeReportId != null) {
            invokeReportIdSet.add(Long.parseLong(String.valueOf(mergeReportId)));
        }
        // get perm data entry
        DynamicObjectCollection permDataEntry = this.getModel().getEntryEntity("rptpermdataentry");
        // get perm data return vo
        UserRepPermDataRangeReturnVO rangeReturnVO = this.voProcessor.getUserRepPermDataRangeReturnVO();
        // clear current report perm field data
        Iterator<DynamicObject> iterator = permDataEntry.iterator();
        while (iterator.hasNext()) {
            DynamicObject permDataDy = iterator.next();
            DynamicObject reportDy = permDataDy.getDynamicObject("report");
            // Every row of either report is removed before rebuilding. String.valueOf turns a null
            // argument into "null", which matches no real key.
            if (String.valueOf(reportDy.getPkValue()).equals(String.valueOf(independentReportId))
                    || String.valueOf(reportDy.getPkValue()).equals(String.valueOf(mergeReportId))) {
                iterator.remove();
            }
        }
        this.getModel().updateEntryCache(permDataEntry);
        // get UserRepPermData
        List<PermGroup> mergeRepPermData = rangeReturnVO.getMergeRepPermData();
        // get report field map dys
        Map<String, DynamicObject> reportIdToFieldMapDyMap = Maps.newHashMapWithExpectedSize(2);
        // One field-map record per report is expected. If several share a report, the last one
        // loaded wins in the map below.
        DynamicObject[] dbRepDimMapDys = REP_FIELD_MAP_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("rptmanage", "in", invokeReportIdSet)
        });
        for (DynamicObject dbRepDimMapDy : dbRepDimMapDys) {
            reportIdToFieldMapDyMap.put(dbRepDimMapDy.getDynamicObject("rptmanage").getString("id"),
                    dbRepDimMapDy);
        }
        // assemble question field bo map, <QueryFieldId,QueryFieldBo>
        Map<String, QueryFieldBo> queryFieldBoMap = ReportUserPermFormUtils.initQueryFieldBoMap(reportIdToFieldMapDyMap.values()
                .toArray(new DynamicObject[0]));
        // get all admin org field map
        Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap = getAdminOrgFieldStructList(this.getView(),
                queryFieldBoMap.values());
        // disable field ids
        Map<String, Set<String>> disableFieldMap = this.voProcessor.getDisableFieldMap();
        // Filled step by step, so the independent build below sees both the merge entry and its
        // own entry.
        Map<Object, Boolean> reportIdIsMergeMap = Maps.newHashMapWithExpectedSize(1);
        // mock merge report
        if (mergeReportId != null) {
            DynamicObject dimMapDy = reportIdToFieldMapDyMap.get(String.valueOf(mergeReportId));
            reportIdIsMergeMap.put(mergeReportId, true);
            UserRepPermData newMergeRepPermData = this.voProcessor.buildRepPermDimMap(dimMapDy, disableFieldMap,
                    reportIdIsMergeMap, queryFieldBoMap, adminOrgFieldStructureVOMap);
            // new merge report
            if (mergeRepPermData.isEmpty()) {
                PermGroup group = new PermGroup("group_1");
                List<PermFieldData> newFieldPermDataList = newMergeRepPermData.getUserRepPermFieldData();
                for (PermFieldData fieldData : newFieldPermDataList) {
                    if (!fieldData.isOpen()) {
                        continue;
                    }
                    if (fieldData.isHasSubGroup()) {
                        List<PermFieldData> subGroupFields = fieldData.getSubGroupFields();
                        for (PermFieldData subGroupField : subGroupFields) {
                            this.addNewPermFieldEntryData(newMergeRepPermData, group, subGroupField, true);
                        }
                    } else {
                        this.addNewPermFieldEntryData(newMergeRepPermData, group, fieldData, false);
                    }
                }
            } else {
                // merge old report's group key and max data (as possible)
                for (PermGroup mergeGroup : mergeRepPermData) {
                    List<PermFieldData> permFieldDataList = mergeGroup.getUserRepPermFieldData();
                    // Unique key(admin org) - perm field data
                    Map<String, PermFieldData> fieldDataMap = getDimUniqueFieldMap(permFieldDataList);
                    List<PermFieldData> newFieldPermDataList = newMergeRepPermData.getUserRepPermFieldData();
                    for (PermFieldData fieldData : newFieldPermDataList) {
                        if (!fieldData.isOpen()) {
                            continue;
                        }
                        // The query-field map was built from the same records as
                        // newMergeRepPermData, so each field id of the report is expected to be
                        // present.
                        QueryFieldBo queryFieldBo = queryFieldBoMap.get(fieldData.getFieldId());
                        String fieldDimType = getFieldDimType(queryFieldBo);
                        String mergeDimKey = getMergeDimKey(mainEntityTypeUtil, queryFieldBo, fieldDimType);
                        // gen field dim unique key
                        String dimUniqueKey = mergeGroup.getGroupKey() + "&" + mergeDimKey;
                        if (fieldData.isHasSubGroup()) {
                            // deal with dim admin org type
                            List<PermFieldData> subGroupFields = fieldData.getSubGroupFields();
                            for (PermFieldData subGroupField : subGroupFields) {
                                // gen sub dim unique key
                                String subDimUniqueKey = dimUniqueKey + "#" + subGroupField.getDimSubGroupId();
                                // get old data
                                PermFieldData oldFieldData = fieldDataMap.get(subDimUniqueKey);
                                // is old data
                                if (oldFieldData != null) {
                                    // Only data and the no-limit flag are copied here; include-sub
                                    // keeps the value built for the new field. The field object is
                                    // changed in place before the row is written.
                                    subGroupField.setData(oldFieldData.getData());
                                    // set no limit flag
                                    subGroupField.setNoLimit(oldFieldData.isNoLimit());
                                }
                                this.addNewPermFieldEntryData(newMergeRepPermData, mergeGroup, subGroupField, true);
                            }
                        } else {
                            // deal with dim item type
                            // get old data
                            PermFieldData oldFieldData = fieldDataMap.get(dimUniqueKey);
                            // is old data
                            if (oldFieldData != null) {
                                fieldData.setData(oldFieldData.getData());
                                // set no limit flag
                                fieldData.setNoLimit(oldFieldData.isNoLimit());
                            }
                            this.addNewPermFieldEntryData(newMergeRepPermData, mergeGroup, fieldData, false);
                        }
                    }
                }
            }
        }
        // mock independent report
        if (independentReportId != null) {
            DynamicObject dimMapDy = reportIdToFieldMapDyMap.get(String.valueOf(independentReportId));
            reportIdIsMergeMap.put(Long.parseLong(String.valueOf(independentReportId)), false);
            UserRepPermData newIndependentRepPermData = this.voProcessor.buildRepPermDimMap(dimMapDy, disableFieldMap,
                    reportIdIsMergeMap, queryFieldBoMap, adminOrgFieldStructureVOMap);
            PermGroup group = new PermGroup("group_1");
            List<PermFieldData> newFieldPermDataList = newIndependentRepPermData.getUserRepPermFieldData();
            for (PermFieldData fieldData : newFieldPermDataList) {
                if (!fieldData.isOpen()) {
                    continue;
                }
                if (fieldData.isHasSubGroup()) {
                    List<PermFieldData> subGroupFields = fieldData.getSubGroupFields();
                    for (PermFieldData subGroupField : subGroupFields) {
                        this.addNewPermFieldEntryData(newIndependentRepPermData, group, subGroupField, true);
                    }
                } else {
                    this.addNewPermFieldEntryData(newIndependentRepPermData, group, fieldData, false);
                }
            }
        }

        // Read again so the rows appended above are included.
        this.getModel().updateEntryCache(this.getModel().getEntryEntity("rptpermdataentry"));

        // independent report sort
        String sortReportIdStr = this.getView().getPageCache().get("CACHE_KEY_OF_INDEPENDENT_REPORT_SORT_INDEX");
        if (HRStringUtils.isNotEmpty(sortReportIdStr)) {
            List<String> sortReportIds = JSONArray.parseArray(sortReportIdStr, String.class);
            // A report that is only being merged leaves the independent order.
            if (independentReportId == null && mergeReportId != null) {
                sortReportIds.remove(String.valueOf(mergeReportId));
            } else if (independentReportId != null && mergeReportId != null) {
                Integer reportIndex = null;
                for (int index = 0; index < sortReportIds.size(); index++) {
                    String reportId = sortReportIds.get(index);
                    if (mergeReportId.equals(reportId)) {
                        reportIndex = index;
                        break;
                    }
                }
                if (reportIndex != null) {
                    sortReportIds.set(reportIndex, String.valueOf(independentReportId));
                }
            } else if (independentReportId != null) {
                sortReportIds.add(String.valueOf(independentReportId));
            }

            this.getView().getPageCache().put("CACHE_KEY_OF_INDEPENDENT_REPORT_SORT_INDEX",
                    JSONArray.toJSONString(sortReportIds));
        } else if (independentReportId != null && mergeReportId == null) {
            this.getView().getPageCache().put("CACHE_KEY_OF_INDEPENDENT_REPORT_SORT_INDEX",
                    JSONArray.toJSONString(Lists.newArrayList(String.valueOf(independentReportId))));
        }

        // set select report isMerge tag
        ReportUserPermFormUtils.changeSelectReportIsMerge(this.getModel(), mergeReportId, true);
        ReportUserPermFormUtils.changeSelectReportIsMerge(this.getModel(), independentReportId, false);
    }

    /**
     * Flattens a group's fields into dimension unique key to field data. Admin-org fields
     * contribute only their sub-groups, item fields themselves; a repeated key keeps the last
     * field.
     */
    private Map<String, PermFieldData> getDimUniqueFieldMap(List<PermFieldData> permFieldDataList) {
        Map<String, PermFieldData> map = Maps.newHashMapWithExpectedSize(permFieldDataList.size());
        for (PermFieldData fieldData : permFieldDataList) {
            if (fieldData.isHasSubGroup()) {
                List<PermFieldData> subGroupFields = fieldData.getSubGroupFields();
                for (PermFieldData subGroupField : subGroupFields) {
                    map.put(subGroupField.getDimUniqueKey(), subGroupField);
                }
            } else {
                map.put(fieldData.getDimUniqueKey(), fieldData);
            }
        }
        return map;
    }

    /**
     * update select report's group set
     */
    private void updateSelectReportGroups() {
        // get current report nodes from form
        Set<Long> transSelectNodeIds = ReportUserPermFormUtils.getTransSelectNodeIds(this.getView());
        // get perm data entry
        DynamicObjectCollection permDataEntry = this.getModel().getEntryEntity("rptpermdataentry");
        // reports groups map
        Map<String, Set<String>> reportIdToGroupSet = Maps.newHashMapWithExpectedSize(permDataEntry.size());
        // Only the first row seen for a report sets its merge flag, because putIfAbsent ignores
        // later rows.
        Map<String, Boolean> reportIdIsMerge = Maps.newHashMapWithExpectedSize(permDataEntry.size());
        // Builds each report's set of group keys from the permission rows; rows without a report
        // are skipped.
        for (int index = 0; index < permDataEntry.size(); index++) {
            DynamicObject permDataEntryDy = permDataEntry.get(index);
            DynamicObject reportDy = permDataEntryDy.getDynamicObject("report");
            if (reportDy == null) {
                continue;
            }
            String groupKey = permDataEntryDy.getString("permgroup");
            String reportId = reportDy.getString("id");
            reportIdToGroupSet.putIfAbsent(reportId, Sets.newHashSetWithExpectedSize(permDataEntry.size()));
            reportIdToGroupSet.computeIfPresent(reportId, (key, value) -> {
                value.add(groupKey);
                return value;
            });
            reportIdIsMerge.putIfAbsent(reportId, permDataEntryDy.getBoolean("ismerge"));
        }

        // load report field group key entry
        DynamicObjectCollection selectReportEntry = this.getModel().getEntryEntity("selectreportentry");
        // Rows without a report, or whose report is not selected in the tree, are dropped; the
        // others are refreshed in place.
        Iterator<DynamicObject> iterator = selectReportEntry.iterator();
        // clear removing reports field
        Set<Long> selectReportIds = Sets.newHashSetWithExpectedSize(selectReportEntry.size());
        while (iterator.hasNext()) {
            DynamicObject selectReportEntryDy = iterator.next();
            DynamicObject selectReportDy = selectReportEntryDy.getDynamicObject("selectreport");
            // clear record that no report associate with it.
            if (selectReportDy == null) {
                iterator.remove();
                continue;
            }
            String selectReportId = selectReportDy.getString("id");
            // Parsed to match the Long ids returned for the tree selection.
            long longReportId = Long.parseLong(selectReportId);
            // clear removing reports
            if (!transSelectNodeIds.contains(longReportId)) {
                iterator.remove();
                continue;
            }
            // collect reports that are already in.
            selectReportIds.add(longReportId);
            // get this report's group
            Set<String> groupKeys = reportIdToGroupSet.get(selectReportId);
            // A report with no permission rows keeps its old group sub-entry. initPermDataEntry
            // reads that sub-entry to restore groups for reports whose fields are all disabled.
            if (groupKeys != null) {
                DynamicObjectCollection groupKeyEntry = selectReportEntryDy.getDynamicObjectCollection("selectreportgroupentry");
                groupKeyEntry.clear();
                for (String groupKey : groupKeys) {
                    DynamicObject groupKeyEntryDy = groupKeyEntry.addNew();
                    groupKeyEntryDy.set("selectreportgroupkey", groupKey);
                }
            }
            // A report with no permission rows is marked as merged by default.
            Boolean isMerge = reportIdIsMerge.get(selectReportId);
            if (isMerge == null) {
                selectReportEntryDy.set("selectreportismerge", true);
            } else {
                selectReportEntryDy.set("selectreportismerge", isMerge);
            }
        }
        this.getModel().updateEntryCache(selectReportEntry);
        // collection new report
        transSelectNodeIds.removeAll(selectReportIds);
        // The sub-entry property is used to create group-key items for a newly created parent row.
        SubEntryProp subSelectGroupEntryProp = (SubEntryProp) this.getModel().getProperty("selectreportgroupentry");
        // add new reports and their fields
        for (Long newSelectId : transSelectNodeIds) {
            int newEntryRow = this.getModel().createNewEntryRow("selectreportentry");
            this.getModel().setValue("selectreport", newSelectId, newEntryRow);
            Boolean isMerge = reportIdIsMerge.get(String.valueOf(newSelectId));
            if (isMerge == null) {
                this.getModel().setValue("selectreportismerge", true, newEntryRow);
            } else {
                this.getModel().setValue("selectreportismerge", isMerge, newEntryRow);
            }
            Set<String> groupKeys = reportIdToGroupSet.get(String.valueOf(newSelectId));
            if (groupKeys != null) {
                // The sub-entry of the new row is read from the model, filled, and set back on the
                // same row.
                DynamicObjectCollection groupKeyEntry = (DynamicObjectCollection) this.getModel()
                        .getValue("selectreportgroupentry", newEntryRow);
                for (String groupKey : groupKeys) {
                    DynamicObject groupKeyEntryDy = ((DynamicObject) subSelectGroupEntryProp.getDynamicCollectionItemPropertyType().createInstance());
                    groupKeyEntryDy.set("selectreportgroupkey", groupKey);
                    groupKeyEntry.add(groupKeyEntryDy);
                }
                this.getModel().setValue("selectreportgroupentry", groupKeyEntry, newEntryRow);
            }
        }
        // Read again so the appended rows and their sub-entries are included.
        this.getModel().updateEntryCache(this.getModel().getEntryEntity("selectreportentry"));
    }

    /**
     * init perm data entry and the data from plugin
     */
    public void initPermDataEntry() {
        // Runs on load to reconcile stored rows with the current field definitions of the selected
        // reports. It refreshes must-input flags, adds rows for missing admin-org structures, and
        // rebuilds the disabled-field entry from which fields have rows.
        Map<Object, Boolean> selectedReportIsMergeMap = ReportUserPermFormUtils.getSelectedReportIsMergeMap(this.getModel());
        // disable field ids
        Map<String, Set<String>> disableFieldMap = this.voProcessor.getDisableFieldMap();
        // One field-map record set for all selected reports; each record becomes one
        // UserRepPermData below.
        DynamicObject[] fieldMapDys = REP_FIELD_MAP_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("rptmanage", "in", selectedReportIsMergeMap.keySet())});
        // assemble question field bo map, <QueryFieldId,QueryFieldBo>
        Map<String, QueryFieldBo> queryFieldBoMap = ReportUserPermFormUtils.initQueryFieldBoMap(fieldMapDys);
        // get all admin org field map
        Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap = getAdminOrgFieldStructList(this.getView(),
                queryFieldBoMap.values());
        // get perm data entry
        DynamicObjectCollection permDataEntry = this.getModel().getEntryEntity("rptpermdataentry");
        // reports groups map
        Map<String, Set<String>> reportIdToGroupSet = Maps.newHashMapWithExpectedSize(permDataEntry.size());
        // entry dy map
        Map<String, DynamicObject> entryDyMap = Maps.newHashMapWithExpectedSize(permDataEntry.size());
        // init entry dy map and group set
        for (int index = 0; index < permDataEntry.size(); index++) {
            DynamicObject permDataEntryDy = permDataEntry.get(index);
            DynamicObject reportDy = permDataEntryDy.getDynamicObject("report");
            // Rows without a report or a query field are skipped, as in updatePermDataEntry.
            if (reportDy == null || permDataEntryDy.getDynamicObject("queryfield") == null) {
                continue;
            }
            String reportId = reportDy.getString("id");
            String groupKey = permDataEntryDy.getString("permgroup");
            // collect group key by report id
            reportIdToGroupSet.putIfAbsent(reportId, Sets.newHashSetWithExpectedSize(permDataEntry.size()));
            reportIdToGroupSet.computeIfPresent(reportId, (key, value) -> {
                value.add(groupKey);
                return value;
            });
            // build entry key
            DynamicObject queryFieldDy = permDataEntryDy.getDynamicObject("queryfield");
            String fieldId = queryFieldDy.getString("id");
            DynamicObject admOrgStructDy = permDataEntryDy.getDynamicObject("adminorgstruct");
            StringBuilder mapKey = new StringBuilder();
            mapKey.append(reportId)
                    .append("_")
                    .append(groupKey)
                    .append("_")
                    .append(fieldId);
            if (admOrgStructDy != null) {
                mapKey.append("_").append(admOrgStructDy.getString("id"));
            }

            entryDyMap.put(mapKey.toString(), permDataEntryDy);
        }

        // Selected reports with no permission rows take their groups from the saved group
        // sub-entry; those without saved groups are treated as fully disabled.
        DynamicObjectCollection selectReportEntry = this.getModel().getEntryEntity("selectreportentry");
        // selected reports
        Set<String> disableReports = Sets.newHashSetWithExpectedSize(selectReportEntry.size());
        for (DynamicObject selectReportEntryDy : selectReportEntry) {
            DynamicObject selectReportDy = selectReportEntryDy.getDynamicObject("selectreport");
            String reportId = selectReportDy.getString("id");
            if (reportIdToGroupSet.containsKey(reportId)) {
                continue;
            }
            // load details data when it is disable.
            DynamicObjectCollection selectReportGroups = selectReportEntryDy.getDynamicObjectCollection("selectreportgroupentry");
            if (!selectReportGroups.isEmpty()) {
                // load report group
                Set<String> groupKeys = Sets.newHashSetWithExpectedSize(selectReportGroups.size());
                for (DynamicObject groupEntryDy : selectReportGroups) {
                    String groupKey = groupEntryDy.getString("selectreportgroupkey");
                    if (HRStringUtils.isNotEmpty(groupKey)) {
                        groupKeys.add(groupKey);
                    }
                }
                reportIdToGroupSet.put(reportId, groupKeys);
                continue;
            }

            // collect completely disabled reports
            disableReports.add(reportId);
        }

        // Keyed by report id string, the same form as the keys of reportIdToGroupSet.
        Map<String, UserRepPermData> repFieldMap = Maps.newHashMapWithExpectedSize(fieldMapDys.length);
        for (DynamicObject fieldMapDy : fieldMapDys) {
            UserRepPermData repPermData = this.voProcessor.buildRepPermDimMap(fieldMapDy, disableFieldMap, selectedReportIsMergeMap,
                    queryFieldBoMap, adminOrgFieldStructureVOMap);
            repFieldMap.put(repPermData.getReportId(), repPermData);
        }

        // leave reports and fields data
        Set<String> disableReportFields = Sets.newHashSetWithExpectedSize(permDataEntry.size());
        Set<String> enableReportFields = Sets.newHashSetWithExpectedSize(permDataEntry.size());

        // init perm data, inset or update
        for (Map.Entry<String, Set<String>> entry : reportIdToGroupSet.entrySet()) {
            String reportId = entry.getKey();
            Set<String> groupSet = entry.getValue();
            UserRepPermData repPermData = repFieldMap.get(reportId);
            List<PermFieldData> permFieldDataList = repPermData.getUserRepPermFieldData();
            // for every group of report
            for (String groupKey : groupSet) {
                PermGroup newGroup = new PermGroup(groupKey);
                for (PermFieldData permFieldData : permFieldDataList) {
                    // build key
                    String mapKey = reportId + "_" + groupKey + "_" + permFieldData.getFieldId();
                    // An admin-org field counts as enabled in a group if any of its structures has
                    // a row. Only then are missing structures given new rows in that group.
                    if (permFieldData.isHasSubGroup()) {
                        List<PermFieldData> subGroupFields = permFieldData.getSubGroupFields();
                        // mark not finding result when all sub group keys do not find result.
                        boolean find = false;
                        for (PermFieldData subGroupField : subGroupFields) {
                            // try to find valid data in entry with multiple sub record
                            String subMapKey = mapKey + "_" + subGroupField.getDimSubGroupId();
                            DynamicObject entryDy = entryDyMap.get(subMapKey);
                            if (entryDy != null) {
                                // set must input flag
                                entryDy.set("mustinput", subGroupField.isMustInput());
                                find = true;
                                // collect enable report and field
                                enableReportFields.add(reportId + "|" + permFieldData.getFieldId());
                            }
                        }
                        if (!find) {
                            disableReportFields.add(reportId + "|" + permFieldData.getFieldId());
                            continue;
                        }

                        // try to add new entry data
                        for (PermFieldData subGroupField : subGroupFields) {
                            String subMapKey = mapKey + "_" + subGroupField.getDimSubGroupId();
                            DynamicObject entryDy = entryDyMap.get(subMapKey);
                            if (entryDy == null) {
                                // The new row uses a fresh PermGroup with the same key, so only
                                // its group key is written to the row.
                                this.addNewPermFieldEntryData(repPermData, newGroup, subGroupField, true);
                            }
                        }
                        continue;
                    }
                    // fetch old data
                    DynamicObject entryDy = entryDyMap.get(mapKey);
                    if (entryDy == null) {
                        disableReportFields.add(reportId + "|" + permFieldData.getFieldId());
                        continue;
                    }
                    // set must input flag
                    entryDy.set("mustinput", permFieldData.isMustInput());
                    // collect enable report and field
                    enableReportFields.add(reportId + "|" + permFieldData.getFieldId());
                }
            }
        }

        // insert disable report and report field in entry
        for (String disableReportField : disableReportFields) {
            // Example: "10|20" splits into report 10 and field 20; a pipe is used so the pieces
            // can be separated.
            String[] keys = disableReportField.split("\\|");
            Set<String> fields = disableFieldMap.get(keys[0]);
            // directly new one entry data when it has no field
            if (fields == null) {
                int newEntryRow = this.getModel().createNewEntryRow("fielddisableentry");
                this.getModel().setValue("disablefieldreport", Long.parseLong(keys[0]), newEntryRow);
                this.getModel().setValue("disablefield", Long.parseLong(keys[1]), newEntryRow);
                continue;
            }
            if (!fields.contains(keys[1])) {
                int newEntryRow = this.getModel().createNewEntryRow("fielddisableentry");
                this.getModel().setValue("disablefieldreport", Long.parseLong(keys[0]), newEntryRow);
                this.getModel().setValue("disablefield", Long.parseLong(keys[1]), newEntryRow);
            }
        }

        // insert completely disable report and report all fields in entry
        for (String disableReport : disableReports) {
            UserRepPermData repPermData = repFieldMap.get(disableReport);
            List<PermFieldData> permFieldDataList = repPermData.getUserRepPermFieldData();
            for (PermFieldData permFieldData : permFieldDataList) {
                int newEntryRow = this.getModel().createNewEntryRow("fielddisableentry");
                this.getModel().setValue("disablefieldreport", Long.parseLong(disableReport), newEntryRow);
                this.getModel().setValue("disablefield", Long.parseLong(permFieldData.getFieldId()), newEntryRow);
            }
        }

        // clear enable
        DynamicObjectCollection disableFieldEntry = this.getModel().getEntryEntity("fielddisableentry");
        Iterator<DynamicObject> disableFieldEntryIterator = disableFieldEntry.iterator();
        while (disableFieldEntryIterator.hasNext()) {
            DynamicObject disableFieldEntryDy = disableFieldEntryIterator.next();
            DynamicObject reportDy = disableFieldEntryDy.getDynamicObject("disablefieldreport");
            DynamicObject fieldDy = disableFieldEntryDy.getDynamicObject("disablefield");
            // Rows missing a report or a field are dropped in the same pass.
            if (reportDy == null || fieldDy == null) {
                disableFieldEntryIterator.remove();
                continue;
            }
            String reportId = reportDy.getString("id");
            String fieldId = fieldDy.getString("id");
            if (enableReportFields.contains(reportId + "|" + fieldId)) {
                disableFieldEntryIterator.remove();
            }
        }
        // Both entries were edited in place and are handed back to the model together.
        this.getModel().updateEntryCache(disableFieldEntry);
        this.getModel().updateEntryCache(this.getModel().getEntryEntity("rptpermdataentry"));
    }

    /**
     * delete all data that associate with the select report
     *
     * @param reportIds ids of the removing reports
     */
    public void deleteSelectReport(Set<String> reportIds) {
        // A null or empty set changes nothing.
        if (reportIds == null || reportIds.isEmpty()) {
            return;
        }

        // Removes the selected-report rows of the given reports and then their disabled-field
        // rows; the permission-data entry is not touched here.
        DynamicObjectCollection selectReportEntry = this.getModel().getEntryEntity("selectreportentry");
        Iterator<DynamicObject> iterator = selectReportEntry.iterator();
        while (iterator.hasNext()) {
            DynamicObject selectReportEntryDy = iterator.next();
            DynamicObject reportDy = selectReportEntryDy.getDynamicObject("selectreport");
            if (reportDy != null && reportIds.contains(reportDy.getString("id"))) {
                iterator.remove();
            }
        }
        this.getModel().updateEntryCache(selectReportEntry);
        // remove user perm disable field
        DynamicObjectCollection disableFieldEntry = this.getModel().getEntryEntity("fielddisableentry");
        Iterator<DynamicObject> disableFieldIterator = disableFieldEntry.iterator();
        while (disableFieldIterator.hasNext()) {
            DynamicObject disableFieldEntryDy = disableFieldIterator.next();
            DynamicObject disableReport = disableFieldEntryDy.getDynamicObject("disablefieldreport");
            if (disableReport != null && reportIds.contains(disableReport.getString("id"))) {
                disableFieldIterator.remove();
            }
        }
        this.getModel().updateEntryCache(disableFieldEntry);
    }

    /**
     * update select report sort index
     */
    public void updateSelectReportSort() {
        // Orders the selected-report entry from the independent order stored by
        // updateReportMergeTag; without a stored order nothing is sorted.
        String sortReportStr = this.getView().getPageCache().get("CACHE_KEY_OF_INDEPENDENT_REPORT_SORT_INDEX");
        if (HRStringUtils.isNotEmpty(sortReportStr)) {
            List<String> sortReportIds = JSONArray.parseArray(sortReportStr, String.class);
            DynamicObjectCollection selectReportEntry = this.getModel().getEntryEntity("selectreportentry");

            // Maps each report id string to its position in the stored order.
            Map<String, Integer> sortReportIndexMap = Maps.newHashMapWithExpectedSize(sortReportIds.size());
            for (int index = 0; index < sortReportIds.size(); index++) {
                sortReportIndexMap.put(sortReportIds.get(index), index);
            }

            selectReportEntry.sort((x, y) -> {
                boolean xIsMerge = x.getBoolean("selectreportismerge");
                boolean yIsMerge = y.getBoolean("selectreportismerge");
                // Boolean.compare(y, x) puts merged rows before independent ones. Two merged rows
                // compare as equal and are not ordered further.
                if (xIsMerge || yIsMerge) {
                    return Boolean.compare(yIsMerge, xIsMerge);
                }
                DynamicObject xReportDy = x.getDynamicObject("selectreport");
                DynamicObject yReportDy = y.getDynamicObject("selectreport");
                if (xReportDy != null && yReportDy != null) {
                    String xReportId = xReportDy.getString("id");
                    String yReportId = yReportDy.getString("id");
                    Integer xIndex = sortReportIndexMap.get(xReportId);
                    Integer yIndex = sortReportIndexMap.get(yReportId);
                    // Listed reports come first in stored order, then unlisted ones. Example: with
                    // order ["5","3"], report 5 sorts before 3, and both sort before an unlisted
                    // report 8.
                    if (xIndex != null && yIndex != null) {
                        // Indexes are small non-negative list positions, so the subtraction cannot
                        // overflow.
                        return xIndex - yIndex;
                    } else if (xIndex != null) {
                        return -1;
                    } else if (yIndex != null) {
                        return 1;
                    }
                } else if (xReportDy != null) {
                    return -1;
                } else if (yReportDy != null) {
                    return 1;
                }
                return 0;
            });
            // The sorted collection is handed back to the model so the new order is kept.
            this.getModel().updateEntryCache(selectReportEntry);

        }
    }
}
