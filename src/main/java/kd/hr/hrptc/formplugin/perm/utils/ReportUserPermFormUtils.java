/*
 * Helpers for the user report permission form. They reconcile the report selection held in two
 * entry grids of the form model, cache the resulting report ids in the page cache, and load query
 * field and base data display details. getSelectedReportIsMergeMap reads the model and also writes
 * to it, and getTransSelectNodeIds calls it only when the page cache has no stored id list. The
 * last two methods each load records in batches and key the results by id strings.
 */
package kd.hr.hrptc.formplugin.perm.utils;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.LongProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.common.constant.perm.ReportUserPermConstants;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * 人员报表权限表单-工具类
 */
public class ReportUserPermFormUtils implements ReportUserPermConstants {
    private static final Log LOGGER = LogFactory.getLog(ReportUserPermFormUtils.class);

    /**
     * Maps each report pk to its merge flag, reading rptpermdataentry first and then
     * selectreportentry; the first row seen for a report wins. For example, permission rows
     * A(true), A(false) and selection rows A(false), B(true) give {A:true, B:true}. As a side
     * effect, any report found only in rptpermdataentry gets a new selectreportentry row, so
     * afterwards the selection grid lists every key of the map.
     */
    public static Map<Object, Boolean> getSelectedReportIsMergeMap(IDataModel model) {
        DynamicObjectCollection permDataEntry = model.getEntryEntity("rptpermdataentry");
        Map<Object, Boolean> selectReportIsMergeMap = Maps.newHashMapWithExpectedSize(permDataEntry.size());
        for (DynamicObject permDataDy : permDataEntry) {
            DynamicObject reportDy = permDataDy.getDynamicObject("report");
            if (null == reportDy) {
                continue;
            }
            Object pkValue = reportDy.getPkValue();
            if (selectReportIsMergeMap.containsKey(pkValue)) {
                continue;
            }
            boolean isMerge = permDataDy.getBoolean("ismerge");
            selectReportIsMergeMap.put(pkValue, isMerge);
        }
        DynamicObjectCollection selectReportEntry = model.getEntryEntity("selectreportentry");
        Set<Object> selectReportIds = Sets.newHashSetWithExpectedSize(selectReportEntry.size());
        for (DynamicObject selectReportEntryDy : selectReportEntry) {
            DynamicObject selectReportDy = selectReportEntryDy.getDynamicObject("selectreport");
            if (null == selectReportDy) {
                continue;
            }
            Object pkValue = selectReportDy.getPkValue();
            // The selection grid's own flag is used only when the permission grid gave no flag for
            // that report.
            if (!selectReportIsMergeMap.containsKey(pkValue)) {
                selectReportIsMergeMap.put(pkValue, selectReportEntryDy.getBoolean("selectreportismerge"));
            }
            selectReportIds.add(pkValue);
        }

        for (Object reportId : selectReportIsMergeMap.keySet()) {
            if (!selectReportIds.contains(reportId)) {
                // The new row gets only its report value; its selectreportismerge is not set here.
                int newEntryRow = model.createNewEntryRow("selectreportentry");
                model.setValue("selectreport", reportId, newEntryRow);
            }
        }

        return selectReportIsMergeMap;
    }

    /**
     * Updates the first selection row whose report id matches; later duplicates keep their old
     * flag. updateEntryCache runs even when no row matched.
     */
    public static void changeSelectReportIsMerge(IDataModel model, Object reportId, boolean isMerge) {
        if (null == reportId || null == model) {
            return;
        }

        DynamicObjectCollection selectReportEntry = model.getEntryEntity("selectreportentry");
        for (DynamicObject selectReportEntryDy : selectReportEntry) {
            DynamicObject selectReportDy = selectReportEntryDy.getDynamicObject("selectreport");
            if (null == selectReportDy) {
                continue;
            }
            // Comparing String.valueOf values lets the caller pass the id either as a number or as
            // its string form.
            if (!String.valueOf(reportId).equals(selectReportDy.getString("id"))) {
                continue;
            }
            selectReportEntryDy.set("selectreportismerge", isMerge);
            break;
        }
        model.updateEntryCache(selectReportEntry);
    }

    /**
     * The first call works the ids out from the model, which can add selection rows, and stores
     * them as a JSON array in the page cache. Later calls parse the cached array, so later model
     * changes are not seen until that key is changed. Each map key must parse as a long, or
     * parseLong throws NumberFormatException.
     */
    public static Set<Long> getTransSelectNodeIds(IFormView formView) {
        String reportRangeSelectIdStr = formView.getPageCache().get("CACHE_KEY_OF_REPORT_RANGE_SELECT_IDS");
        LOGGER.info("getTransSelectNodeIds_selectedData_{}", reportRangeSelectIdStr);

        if (HRStringUtils.isNotEmpty(reportRangeSelectIdStr)) {
            return Sets.newHashSet(JSONArray.parseArray(reportRangeSelectIdStr, Long.class));
        }
        Map<Object, Boolean> selectedReportIsMergeMap = getSelectedReportIsMergeMap(formView.getModel());
        Set<Long> selectIds = selectedReportIsMergeMap.keySet().stream().map(String::valueOf).map(Long::parseLong).collect(Collectors.toSet());
        formView.getPageCache().put("CACHE_KEY_OF_REPORT_RANGE_SELECT_IDS", JSONArray.toJSONString(selectIds));
        return selectIds;
    }

    /**
     * 初始化 查询字段id：查询字段bo
     */
    public static Map<String, QueryFieldBo> initQueryFieldBoMap(DynamicObject[] fieldMapArray) {
        // Collects the aoqfield pk of every entryentity row across all mapping objects. It then
        // loads them in one batch, turns them into QueryFieldBo objects and keys them by id.
        // Collectors.toMap throws IllegalStateException if two returned objects share an id.
        List<Object> repQueryFieldIds = Lists.newArrayListWithExpectedSize(fieldMapArray.length);
        for (DynamicObject dimMapDy : fieldMapArray) {
            DynamicObjectCollection fieldEntry = dimMapDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject fieldEntryDy : fieldEntry) {
                if (null == fieldEntryDy) {
                    continue;
                }

                DynamicObject aoqFieldDy = fieldEntryDy.getDynamicObject("aoqfield");
                if (null != aoqFieldDy) {
                    repQueryFieldIds.add(aoqFieldDy.getPkValue());
                }
            }
        }
        // QUERY_FIELD_HELPER is the constant inherited from ReportUserPermConstants.
        DynamicObject[] reqFieldDys = QUERY_FIELD_HELPER.loadDynamicObjectArray(repQueryFieldIds.toArray());

        List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance().assembleQueryFields(reqFieldDys);
        return queryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getId, Function.identity()));
    }

    /**
     * 初始化 实体标识_主键id：名称
     */
    public static Map<String, String> getBaseDataIdToShowNameMap(MainEntityTypeUtil mainEntityTypeUtil,
        Map<String, Set<String>> entityNumberToIdsMap) {
        // Runs one query per entity number whose type is base data and whose id set is non-empty.
        // Each query reads the pk and name property, and results are keyed as entityNumber_id. For
        // example, {"X": {"1","2"}} yields "X_1" and "X_2" mapped to their names. Ids with no
        // matching row get no entry.
        Map<String, String> showMap = Maps.newHashMapWithExpectedSize(entityNumberToIdsMap.size());
        for (Map.Entry<String, Set<String>> dataMapEntry : entityNumberToIdsMap.entrySet()) {
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(dataMapEntry.getKey());
            Set<String> value = dataMapEntry.getValue();
            // A null type fails instanceof, so entity numbers with no metadata are skipped along
            // with non-base-data types.
            if (!(mainEntityType instanceof BasedataEntityType) || value.isEmpty()) {
                continue;
            }
            String nameProperty = ((BasedataEntityType) mainEntityType).getNameProperty();
            ISimpleProperty primaryKey = mainEntityType.getPrimaryKey();
            Set<Object> ids;
            // The incoming ids are strings; for a long primary key they are parsed first so the
            // "in" filter compares numbers.
            if (primaryKey instanceof LongProp) {
                ids = value.stream().map(Long::parseLong).collect(Collectors.toSet());
            } else {
                ids = Sets.newHashSet(value);
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(mainEntityType.getName());
            String selectFieldStr = primaryKey.getName() + "," + nameProperty;
            DynamicObject[] dbDys = helper.queryOriginalArray(selectFieldStr,
                new QFilter[] {new QFilter(primaryKey.getName(), "in", ids)});
            for (DynamicObject dbDy : dbDys) {
                showMap.put(dataMapEntry.getKey() + "_" + dbDy.getString(primaryKey.getName()), dbDy.getString(nameProperty));
            }
        }
        LOGGER.info("getBaseDataIdToShowNameMap_data_{}", showMap);
        return showMap;
    }
}
