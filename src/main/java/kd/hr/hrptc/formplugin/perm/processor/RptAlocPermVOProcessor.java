/*
 * Builds the model of a user's report data permissions as groups of dimension rows. Rows come
 * either from a report's dimension map, which yields a template with one group named group_1 and
 * no values, or from stored permission entry rows, which are grouped by their permgroup value.
 * getPackageData builds both, copies the template once per saved group, puts saved rows in place
 * of template rows with the same key, and then orders the rows. Each build runs in the same order:
 * it loads the query field BOs, then display names for the stored ids, then admin-org structures,
 * and only then creates and merges the rows. The only state kept between calls is the plugin and
 * the metadata helper.
 */
package kd.hr.hrptc.formplugin.perm.processor;

import com.cronutils.utils.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.servicehelper.RptDimMapServiceHelper;
import kd.hr.hrptc.common.constant.perm.ReportUserPermConstants;
import kd.hr.hrptc.common.model.perm.AdminOrgFieldStructureVO;
import kd.hr.hrptc.common.model.perm.AdminOrgStructureVO;
import kd.hr.hrptc.common.model.perm.FieldDimType;
import kd.hr.hrptc.formplugin.perm.model.PermFieldData;
import kd.hr.hrptc.formplugin.perm.model.PermGroup;
import kd.hr.hrptc.formplugin.perm.model.RptAllotUserPermReturnVO;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * QUERY_FIELD_HELPER, used below but not declared here, is inherited from the implemented
 * constants interface.
 */
public class RptAlocPermVOProcessor implements ReportUserPermConstants {
    private static final Log LOGGER = LogFactory.getLog(RptAlocPermVOProcessor.class);
    /**
     * The owning form; only its view is used, to load admin-org structures.
     */
    private final AbstractFormPlugin plugin;
    /**
     * Resolves entity metadata by entity number for display names, name properties, primary keys
     * and field properties.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    public RptAlocPermVOProcessor(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the template from the report's dimension map: one group group_1 with one row per
     * merged dimension. Must-input comes from the map keyed by query field id, while no-limit and
     * include-sub are false and no value is set.
     */
    private RptAllotUserPermReturnVO getRptAllotUserPermReturnVO(Map<Long, Boolean> queryFieldMustMap) {
        RptAllotUserPermReturnVO returnVO = new RptAllotUserPermReturnVO();
        Map<String, QueryFieldBo> queryFieldBoMap = getQueryFieldBoMap(new ArrayList<>(queryFieldMustMap.keySet()));
        // 获取基础资料id - 显示值
        Map<String, Set<String>> entityNumberToIdsMap = getEntityNumberToIdsMap(queryFieldBoMap);
        // The id sets passed here are all empty, so this returns an empty map without querying,
        // and every show value in the template is empty.
        Map<String, String> baseDataIdToShowNameMap = getBaseDataIdToShowNameMap(entityNumberToIdsMap);
        // 获取行政组织的结构
        Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap = getAdminOrgFieldStructList(plugin.getView(), queryFieldBoMap.values());
        // 维度合并去重
        Map<String, PermFieldData> fieldDataMap = Maps.newHashMapWithExpectedSize(queryFieldBoMap.size());
        // mergeDimKeys records which group-and-dimension keys already have a row; fieldDataMap
        // finds that row again for admin-org duplicates.
        Set<String> mergeDimKeys = Sets.newHashSetWithExpectedSize(queryFieldBoMap.size());
        PermGroup permGroup = new PermGroup("group_1");
        for (QueryFieldBo queryFieldBo : queryFieldBoMap.values()) {
            String fieldDimType = getFieldDimType(queryFieldBo);
            // The template holds no stored value; data stays empty and the structure id null, so
            // admin-org rows expand to every structure of the field.
            String data = "";
            String mergeDimKey = getMergeDimKey(queryFieldBo, fieldDimType);
            // The fixed group_1 prefix is later rewritten to each saved group's key when the
            // template is copied in getPackageData.
            String dimUniqueKey = "group_1" + "&" + mergeDimKey;
            String dimSubGroupId = null;
            List<PermFieldData> userRepPermFieldData = permGroup.getUserRepPermFieldData();
            if (userRepPermFieldData == null) {
                userRepPermFieldData = Lists.newArrayListWithExpectedSize(queryFieldBoMap.size());
                permGroup.setUserRepPermFieldData(userRepPermFieldData);
            }

            // Set.add returns false for a key already seen: fields of the same merged dimension
            // collapse into the first row, and only admin-org duplicates add anything, as extra
            // sub-rows.
            if (mergeDimKeys.add(dimUniqueKey)) {
                // 不存在
                PermFieldData fieldData = buildPermFieldData(queryFieldMustMap.get(Long.parseLong(queryFieldBo.getId())),
                        false, false, fieldDimType, dimUniqueKey, mergeDimKey, queryFieldBo,
                        data, dimSubGroupId, baseDataIdToShowNameMap, adminOrgFieldStructureVOMap);
                userRepPermFieldData.add(fieldData);
                fieldDataMap.put(dimUniqueKey, fieldData);
            } else {
                if (isAdminOrg(fieldDimType)) {
                    // 设置子表信息
                    PermFieldData fieldData = fieldDataMap.get(dimUniqueKey);
                    // Structure id and data must be on the parent before buildSubGroupFields runs,
                    // because it copies them into the new sub-rows and then clears them on the
                    // parent.
                    fieldData.setDimSubGroupId(dimSubGroupId);
                    fieldData.setData(data);
                    fieldData.setSubGroupFields(buildSubGroupFields(fieldData, queryFieldBo, adminOrgFieldStructureVOMap));
                }
            }
        }
        // A single group is returned even when no query field was found, so getPackageData can
        // always read its first group.
        returnVO.setMergeRepPermData(Collections.singletonList(permGroup));
        return returnVO;
    }

    /**
     * Replaces each group's row list with a reordered one; the groups themselves keep their order.
     */
    private RptAllotUserPermReturnVO sort(RptAllotUserPermReturnVO vo) {
        for (PermGroup permGroup : vo.getMergeRepPermData()) {
            permGroup.setUserRepPermFieldData(sort(permGroup.getUserRepPermFieldData()));
        }
        return vo;
    }

    /**
     * Splits rows into three bands, keeping input order inside each: admin-org rows, then other
     * rows with a value or no-limit, then other empty rows. Example: [empty combo, admin-org, base
     * data with data 5] becomes [admin-org, base data, empty combo].
     */
    private List<PermFieldData> sort(List<PermFieldData> sortData) {
        // 排序 结构>非空>未配置
        List<PermFieldData> userRepPermFieldData = new ArrayList<>(sortData.size());
        LOGGER.info("sortData:{}", sortData);
        userRepPermFieldData.addAll(sortData.stream().filter(da -> isAdminOrg(da.getFieldDimType())).collect(Collectors.toList()));
        // Sub-rows are reordered on the same row objects, filled before empty, so the caller's
        // rows change too.
        for (PermFieldData permFieldData : userRepPermFieldData) {
            List<PermFieldData> subDataList = new ArrayList<>(sortData.size());
            subDataList.addAll(permFieldData.getSubGroupFields().stream().filter(sub -> !isNull(sub)).collect(Collectors.toList()));
            subDataList.addAll(permFieldData.getSubGroupFields().stream().filter(this::isNull).collect(Collectors.toList()));
            permFieldData.setSubGroupFields(subDataList);
        }
        LOGGER.info("sortData:{}", sortData);
        userRepPermFieldData.addAll(sortData.stream().filter(da -> !isAdminOrg(da.getFieldDimType()) && !isNull(da)).collect(Collectors.toList()));
        LOGGER.info("sortData:{}", sortData);
        userRepPermFieldData.addAll(sortData.stream().filter(da -> !isAdminOrg(da.getFieldDimType()) && isNull(da)).collect(Collectors.toList()));
        LOGGER.info("sortData:{}", sortData);
        return userRepPermFieldData;
    }

    /**
     * A row counts as empty when it is not marked no-limit and its data is empty; a no-limit row
     * with no data counts as filled.
     */
    private boolean isNull(PermFieldData permFieldData) {
        return !permFieldData.isNoLimit() && StringUtils.isEmpty(permFieldData.getData());
    }

    private boolean isAdminOrg(String fieldDimType) {
        // The constant's value is the receiver, so a null type yields false instead of throwing.
        return FieldDimType.ADMIN_ORG.getValue().equals(fieldDimType);
    }

    /**
     * Builds the saved view from stored entry rows: rows are grouped by permgroup, rows of one
     * group and merged dimension collapse into one, and each admin-org row becomes a sub-row tied
     * to its stored structure.
     */
    private RptAllotUserPermReturnVO getRptAllotUserPermReturnVO(DynamicObjectCollection reportPermDataEntry) {
        RptAllotUserPermReturnVO returnVO = new RptAllotUserPermReturnVO();
        Map<String, QueryFieldBo> queryFieldBoMap = getQueryFieldBoMap(reportPermDataEntry);
        // 获取基础资料id - 显示值
        Map<String, Set<String>> entityNumberToIdsMap = getEntityNumberToIdsMap(reportPermDataEntry, queryFieldBoMap);
        Map<String, String> baseDataIdToShowNameMap = getBaseDataIdToShowNameMap(entityNumberToIdsMap);
        // 获取行政组织的结构
        Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap = getAdminOrgFieldStructList(plugin.getView(), queryFieldBoMap.values());
        // The linked map keeps groups in the order their first row appears.
        Map<String, PermGroup> mergeGroupMap = Maps.newLinkedHashMapWithExpectedSize(reportPermDataEntry.size());
        // 维度合并去重
        Map<String, PermFieldData> fieldDataMap = Maps.newHashMapWithExpectedSize(reportPermDataEntry.size());
        Set<String> mergeDimKeys = Sets.newHashSetWithExpectedSize(reportPermDataEntry.size());
        for (DynamicObject dy : reportPermDataEntry) {
            DynamicObject queryField = dy.getDynamicObject("queryfield");
            // Rows without a query field are skipped, as in getQueryFieldBoMap.
            if (queryField == null) {
                continue;
            }
            String fieldId = String.valueOf(queryField.getPkValue());
            QueryFieldBo queryFieldBo = queryFieldBoMap.get(fieldId);
            String fieldDimType = getFieldDimType(queryFieldBo);
            String data = dy.getString("data");
            String groupKey = dy.getString("permgroup");
            String mergeDimKey = getMergeDimKey(queryFieldBo, fieldDimType);
            // The key includes the group, so one dimension in two groups stays separate even
            // though mergeDimKeys spans all groups. Example: group g1 and base data entity E give
            // g1&E.
            String dimUniqueKey = groupKey + "&" + mergeDimKey;
            DynamicObject adminOrgStructDy = dy.getDynamicObject("adminorgstruct");
            // A row with no stored structure leaves this null, which makes buildSubGroupFields
            // copy the row's value into every structure of the field.
            String dimSubGroupId = adminOrgStructDy == null ? null : String.valueOf(adminOrgStructDy.getPkValue());

            PermGroup permGroup = mergeGroupMap.get(groupKey);
            if (permGroup == null) {
                permGroup = new PermGroup(groupKey);
                mergeGroupMap.put(groupKey, permGroup);
            }
            List<PermFieldData> userRepPermFieldData = permGroup.getUserRepPermFieldData();
            if (userRepPermFieldData == null) {
                userRepPermFieldData = Lists.newArrayListWithExpectedSize(reportPermDataEntry.size());
                permGroup.setUserRepPermFieldData(userRepPermFieldData);
            }
            // First row for this group and dimension; for admin-org fields buildPermFieldData
            // already creates one sub-row from this row's values. Later non-admin-org rows with
            // the same key are dropped.
            if (mergeDimKeys.add(dimUniqueKey)) {
                // 不存在
                PermFieldData fieldData = buildPermFieldData(dy.getBoolean("mustinput"), dy.getBoolean("nolimit"),
                        dy.getBoolean("includesub"), fieldDimType, dimUniqueKey, mergeDimKey, queryFieldBo,
                        data, dimSubGroupId, baseDataIdToShowNameMap, adminOrgFieldStructureVOMap);
                userRepPermFieldData.add(fieldData);
                fieldDataMap.put(dimUniqueKey, fieldData);
            } else {
                if (isAdminOrg(fieldDimType)) {
                    // 设置子表信息
                    PermFieldData fieldData = fieldDataMap.get(dimUniqueKey);
                    // Same ordering rule: the row's structure id, data, display text, include-sub
                    // and no-limit flags go on the parent first, so buildSubGroupFields copies them
                    // into the new sub-row.
                    fieldData.setDimSubGroupId(dimSubGroupId);
                    fieldData.setData(data);
                    fieldData.setShowData(getShowName(data, baseDataIdToShowNameMap, dy.getBoolean("includesub")));
                    fieldData.setIncludeSub(dy.getBoolean("includesub"));
                    fieldData.setNoLimit(dy.getBoolean("nolimit"));
                    fieldData.setSubGroupFields(buildSubGroupFields(fieldData, queryFieldBo, adminOrgFieldStructureVOMap));
                }
            }
            // Reassigned after every row with a fresh list of all groups seen so far; with an
            // empty entry collection it is never set.
            returnVO.setMergeRepPermData(Lists.newArrayList(mergeGroupMap.values()));
        }
        return returnVO;
    }

    /**
     * 获取字段id，字段
     */
    private Map<String, QueryFieldBo> getQueryFieldBoMap(DynamicObjectCollection reportPermDataEntry) {
        // Rows without a query field contribute no id, so nothing is loaded for them.
        List<Object> queryFieldIds = Lists.newArrayListWithExpectedSize(reportPermDataEntry.size());
        for (DynamicObject reportPermDataEntryDy : reportPermDataEntry) {
            DynamicObject queryFieldDy = reportPermDataEntryDy.getDynamicObject("queryfield");
            if (queryFieldDy != null) {
                queryFieldIds.add(queryFieldDy.getPkValue());
            }
        }
        return getQueryFieldBoMap(queryFieldIds);
    }

    /**
     * Loads the query field records by id and assembles them into BOs keyed by id text.
     */
    private Map<String, QueryFieldBo> getQueryFieldBoMap(List<Object> queryFieldIds) {
        DynamicObject[] queryFieldDys = QUERY_FIELD_HELPER.loadDynamicObjectArray(queryFieldIds.toArray());
        List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance().assembleQueryFields(queryFieldDys);
        // The merge function keeps the first BO when two share an id, so duplicate ids don't
        // throw.
        return queryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getId, Function.identity(), (oldValue, newValue) -> oldValue));
    }

    /**
     * 获取基础资料id - 显示值
     */
    private Map<String, String> getBaseDataIdToShowNameMap(Map<String, Set<String>> entityNumberToIdsMap) {
        // Only base-data entities with at least one id are queried, one query per entity; the
        // result is keyed by primary key text, so ids from all entities share one map.
        Map<String, String> showMap = Maps.newHashMapWithExpectedSize(entityNumberToIdsMap.size());
        for (Map.Entry<String, Set<String>> dataMapEntry : entityNumberToIdsMap.entrySet()) {
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(dataMapEntry.getKey());
            Set<String> value = dataMapEntry.getValue();
            if (mainEntityType instanceof BasedataEntityType && !value.isEmpty()) {
                String nameProperty = ((BasedataEntityType) mainEntityType).getNameProperty();
                ISimpleProperty primaryKey = mainEntityType.getPrimaryKey();
                Set<Object> ids;
                // A long primary key needs the ids parsed for the in-filter; a non-numeric id here
                // throws NumberFormatException.
                if (primaryKey instanceof LongProp) {
                    ids = value.stream().map(Long::parseLong).collect(Collectors.toSet());
                } else {
                    ids = Sets.newHashSet(value);
                }
                HRBaseServiceHelper helper = new HRBaseServiceHelper(mainEntityType.getName());
                // Only the key and name columns are read.
                String selectFieldStr = primaryKey.getName() + "," + nameProperty;
                DynamicObject[] dbDys = helper.queryOriginalArray(selectFieldStr, new QFilter[]{new QFilter(primaryKey.getName(), "in", ids)});
                for (DynamicObject dbDy : dbDys) {
                    showMap.put(dbDy.getString(primaryKey.getName()), dbDy.getString(nameProperty));
                }
            }
        }
        return showMap;
    }

    /**
     * 重新获取维度key
     */
    private String getMergeDimKey(QueryFieldBo queryFieldBo, String fieldDimType) {
        //获取实体
        String entityNumber = queryFieldBo._getFieldEntityNumber();
        String fieldNumber = queryFieldBo.getFieldNumber();
        // Decides which fields share one row: combo fields stay apart per field, base data and
        // admin-org fields merge by the entity they point to, and business-unit fields merge only
        // when entity, org function and view scheme all match. Example: combo field f on entity E
        // gives E$f, base data on E gives E.
        if (FieldDimType.COMBO.getValue().equals(fieldDimType)) {
            return entityNumber + "$" + fieldNumber;
        } else if (FieldDimType.BASE_DATA.getValue().equals(fieldDimType)) {
            return entityNumber;
        } else if (isAdminOrg(fieldDimType)) {
            return entityNumber;
        } else if (FieldDimType.BU.getValue().equals(fieldDimType)) {
            // 获取顶级的对象去获取组织职能/组织视图参数
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(queryFieldBo.getEntityNumber());
            DynamicProperty fieldProperty = getFieldProperty(mainEntityType, queryFieldBo.getFieldPath());
            if (fieldProperty instanceof OrgProp) {
                OrgViewSchemeProp orgViewScheme = ((OrgProp) fieldProperty).getOrgViewScheme();
                String orgViewSchemeNumber = orgViewScheme == null ? null : orgViewScheme.getNumber();
                // A missing view scheme is concatenated as the text null; a business-unit property
                // that is not an OrgProp falls through to the bare entity number.
                return entityNumber + "#" + ((OrgProp) fieldProperty).getOrgFunc() + "#" + orgViewSchemeNumber;
            }
        }
        return entityNumber;
    }

    /**
     * 获取显示值
     */
    private String getShowName(String permData, Map<String, String> baseDataIdToShowNameMap, boolean includeSub) {
        // Maps each comma-separated id to its name, drops ids with no name, and joins the rest
        // with commas. Example: data 1,2,3 with names A for 1 and C for 3 gives A,C; with
        // include-sub each name is put into the localized including-subordinates format.
        if (HRStringUtils.isNotEmpty(permData)) {
            String[] ids = permData.split(",");
            List<String> showNames = Lists.newArrayListWithExpectedSize(ids.length);
            for (String id : ids) {
                String showName = baseDataIdToShowNameMap.get(id);
                if (HRStringUtils.isNotEmpty(showName)) {
                    if (includeSub) {
                        showName = String.format(ResManager.loadKDString("%s（包含下级）", "RptAlocPermVOProcessor_1", "hrmp-hrptc-formplugin")
                                , showName);
                    }
                    showNames.add(showName);
                }
            }
            return String.join(",", showNames);
        }
        // Empty data gives an empty string, never null.
        return "";
    }

    /**
     * 构建{@link PermFieldData}
     */
    private PermFieldData buildPermFieldData(boolean mustInput, boolean noLimit, boolean includeSub, String fieldDimType, String dimUniqueKey, String mergeDimKey,
                                             QueryFieldBo queryFieldBo, String permData, String dimSubGroupId, Map<String, String> baseDataIdToShowNameMap,
                                             Map<String, AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap) {

        // Fills the fields all rows share, then the type-specific ones; display text honours
        // includeSub for every type, although the include-sub flag itself is stored only on
        // admin-org rows.
        PermFieldData fieldData = new PermFieldData();
        fieldData.setFieldId(queryFieldBo.getId());
        fieldData.setData(permData);
        fieldData.setFieldDimType(fieldDimType);
        fieldData.setDimUniqueKey(dimUniqueKey);
        fieldData.setDimNumber(mergeDimKey);
        fieldData.setDimSubGroupId(dimSubGroupId);
        fieldData.setMustInput(mustInput);
        fieldData.setNoLimit(noLimit);
        // 获取实体
        String entityNumber = queryFieldBo._getFieldEntityNumber();
        // Metadata of the entity the field points to; it supplies the dimension name for every
        // type except combo.
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        // 设置字段的显示值
        fieldData.setShowData(getShowName(permData, baseDataIdToShowNameMap, includeSub));
        if (FieldDimType.COMBO.getValue().equals(fieldDimType)) {
            // Combo rows take their name from the field's own property; if the path resolves to no
            // property the name stays unset.
            DynamicProperty fieldProperty = getFieldProperty(mainEntityType, queryFieldBo.getFieldPath());
            if (fieldProperty != null) {
                fieldData.setDimName(fieldProperty.getDisplayName().getLocaleValue());
            }
            fieldData.setComboItems(queryFieldBo.getData());
        } else if (isAdminOrg(fieldDimType)) {
            // 维度名称
            fieldData.setDimName(mainEntityType.getDisplayName().getLocaleValue());
            // Include-sub and dimension name must be set before the sub-rows are built, since each
            // sub-row copies them from the parent.
            fieldData.setIncludeSub(includeSub);
            fieldData.setSubGroupFields(buildSubGroupFields(fieldData, queryFieldBo, adminOrgFieldStructureVOMap));
            fieldData.setBaseDataNumber(entityNumber);
        } else if (FieldDimType.BU.getValue().equals(fieldDimType)) {
            // 获取顶级的对象去获取组织职能/组织视图参数
            DynamicProperty fieldProperty = getFieldProperty(mainEntityTypeUtil.getMainEntityType(queryFieldBo.getEntityNumber()), queryFieldBo.getFieldPath());
            if (fieldProperty instanceof OrgProp) {
                fieldData.setOrgFuncId(((OrgProp) fieldProperty).getOrgFunc());
                OrgViewSchemeProp orgViewScheme = ((OrgProp) fieldProperty).getOrgViewScheme();
                // Here a missing scheme becomes an empty string, while getMergeDimKey writes it as
                // null inside the key.
                String orgViewSchemeNumber = orgViewScheme == null ? "" : orgViewScheme.getNumber();
                fieldData.setOrgViewSchemeNumber(orgViewSchemeNumber);
            }
            fieldData.setBaseDataNumber(entityNumber);
            fieldData.setDimName(mainEntityType.getDisplayName().getLocaleValue());
        } else {
            fieldData.setBaseDataNumber(entityNumber);
            fieldData.setDimName(mainEntityType.getDisplayName().getLocaleValue());
        }
        return fieldData;
    }

    /**
     * 构建子组分组维度
     */
    private List<PermFieldData> buildSubGroupFields(PermFieldData parentField, QueryFieldBo queryFieldBo, Map<String,
            AdminOrgFieldStructureVO> adminOrgFieldStructureVOMap) {
        // Finds the field's structure set by top entity, field number and field entity. Each
        // sub-row copies the parent's value, display text and flags, is never must-input, and is
        // appended to the parent's existing list, which is also returned.
        String adminOrgFieldUniqueKey = getAdminOrgFieldUniqueKey(queryFieldBo.getEntityNumber(), queryFieldBo.getFieldNumber(), queryFieldBo._getFieldEntityNumber());
        AdminOrgFieldStructureVO adminOrgFieldStructureVO = adminOrgFieldStructureVOMap.get(adminOrgFieldUniqueKey);
        List<PermFieldData> subGroupFieldList = parentField.getSubGroupFields();
        if (adminOrgFieldStructureVO != null) {
            String dimSubGroupId = parentField.getDimSubGroupId();
            Collection<AdminOrgStructureVO> structures = null;
            // With a structure id only that structure yields a sub-row, none if it is unknown;
            // without one every structure of the field yields a sub-row.
            if (HRStringUtils.isNotEmpty(dimSubGroupId)) {
                Map<String, AdminOrgStructureVO> structureVOMap = adminOrgFieldStructureVO.getStructureVOMap();
                AdminOrgStructureVO structureVO = structureVOMap.get(dimSubGroupId);
                if (structureVO != null) {
                    structures = Lists.newArrayList(structureVO);
                }
            } else {
                // Ids are parsed as longs for ordering, so 12 and 3 sort as 3, 12 rather than as
                // text; a non-numeric id throws.
                structures = adminOrgFieldStructureVO._getStructureVOList();
                //根据id排序
                structures = structures.stream().sorted(Comparator.comparingLong(vo -> Long.parseLong(vo.getId()))).collect(Collectors.toList());
            }
            if (structures != null) {
                for (AdminOrgStructureVO structureVO : structures) {
                    PermFieldData subGroupField = new PermFieldData();
                    subGroupField.setMustInput(false);
                    subGroupField.setFieldId(parentField.getFieldId());
                    subGroupField.setDimName(parentField.getDimName());
                    subGroupField.setOpen(parentField.isOpen());
                    subGroupField.setDimSubGroupId(structureVO.getId());
                    subGroupField.setDimSubGroupName(structureVO.getName());
                    subGroupField.setData(parentField.getData());
                    subGroupField.setShowData(parentField.getShowData());
                    subGroupField.setIncludeSub(parentField.isIncludeSub());
                    subGroupField.setNoLimit(parentField.isNoLimit());
                    // 获取结构数据
                    subGroupFieldList.add(subGroupField);
                }
            }
        }
        // 调整原有父级的
        parentField.setDimSubGroupId("");
        // The parent's value now lives only in its sub-rows; data and structure id are cleared
        // even when no structure matched, while the display text stays. A caller adding another
        // row must set both on the parent again first.
        parentField.setData("");
        return subGroupFieldList;
    }


    /**
     * 过滤掉枚举类型，其余类型数据收集具体维度的id
     */
    private Map<String, Set<String>> getEntityNumberToIdsMap(DynamicObjectCollection reportPermDataEntry, Map<String, QueryFieldBo> queryFieldBoMap) {
        // Collects per target entity the union of ids in the rows' comma-separated data, so names
        // are fetched once per entity. Rows with no query field, empty data or an unknown field
        // are skipped. Example: rows 1,2 and 2,3 on one entity give {1,2,3}.
        Map<String, Set<String>> entityNumberToIdsMap = Maps.newHashMapWithExpectedSize(reportPermDataEntry.size());
        for (DynamicObject reportPermDataEntryDy : reportPermDataEntry) {
            DynamicObject queryFieldDy = reportPermDataEntryDy.getDynamicObject("queryfield");
            String data = reportPermDataEntryDy.getString("data");
            if (queryFieldDy != null && HRStringUtils.isNotEmpty(data)) {
                QueryFieldBo queryFieldBo = queryFieldBoMap.get(queryFieldDy.getString("id"));
                if (queryFieldBo != null) {
                    String fieldDimType = getFieldDimType(queryFieldBo);
                    if (FieldDimType.COMBO.getValue().equals(fieldDimType)) {
                        // 枚举不用获取显示值
                        continue;
                    }
                    String entityNumber = queryFieldBo._getFieldEntityNumber();
                    String[] ids = data.split(",");
                    // putIfAbsent guarantees the set exists, so computeIfPresent always runs and
                    // adds the ids.
                    entityNumberToIdsMap.putIfAbsent(entityNumber, Sets.newHashSetWithExpectedSize(reportPermDataEntry.size()));
                    entityNumberToIdsMap.computeIfPresent(entityNumber, (oldKey, set) -> {
                        set.addAll(Sets.newHashSet(ids));
                        return set;
                    });
                }
            }
        }
        return entityNumberToIdsMap;
    }

    /**
     * 按字段实体初始化空的id集合
     */
    private Map<String, Set<String>> getEntityNumberToIdsMap(Map<String, QueryFieldBo> queryFieldBoMap) {
        // Gives each target entity an empty immutable id set, so the following name lookup queries
        // nothing.
        Map<String, Set<String>> entityNumberToIdsMap = Maps.newHashMapWithExpectedSize(queryFieldBoMap.size());
        for (QueryFieldBo queryFieldBo : queryFieldBoMap.values()) {
            String entityNumber = queryFieldBo._getFieldEntityNumber();
            entityNumberToIdsMap.putIfAbsent(entityNumber, Collections.emptySet());
        }
        return entityNumberToIdsMap;
    }

    /**
     * 获取原初始化数据
     */
    public RptAllotUserPermReturnVO getPermInitData(long rptManageId) {
        // Builds the template for a report from its dimension map, with must-input per query
        // field, and orders its rows.
        DynamicObject rptDimMapDy = RptDimMapServiceHelper.getRptDimByRptId(rptManageId);
        DynamicObjectCollection coll = rptDimMapDy.getDynamicObjectCollection("entryentity");
        // Collectors.toMap has no merge function here, so a query field listed twice throws
        // IllegalStateException.
        Map<Long, Boolean> queryFieldMustMap = coll.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("aoqfield.id"), dy -> dy.getBoolean("ismust")));
        return sort(getRptAllotUserPermReturnVO(queryFieldMustMap));
    }

    /**
     * 获取包装数据
     */
    public RptAllotUserPermReturnVO getPackageData(long rptManageId, DynamicObjectCollection reportPermDataEntry) {
        // Overlays saved values onto a copy of the template per saved group and orders the result;
        // saved dimensions absent from the template are dropped, and template rows without a saved
        // value keep empty data.
        RptAllotUserPermReturnVO initPermData = getPermInitData(rptManageId);
        RptAllotUserPermReturnVO permData = getRptAllotUserPermReturnVO(reportPermDataEntry);
        return sort(getPackageData(initPermData, permData));
    }

    /**
     * With no saved groups the template is returned unchanged; otherwise each saved group gets its
     * own copy of the template with matching saved rows put in.
     */
    private RptAllotUserPermReturnVO getPackageData(RptAllotUserPermReturnVO permInitData, RptAllotUserPermReturnVO permDataVO) {
        List<PermGroup> permGroups = permDataVO.getMergeRepPermData();
        if (!CollectionUtils.isEmpty(permGroups)) {
            // The template's single group is serialized once; each deserialization yields an
            // independent copy, so edits to one group never reach another.
            String cloneStr = SerializationUtils.toJsonString(permInitData.getMergeRepPermData().get(0));
            // Shared across groups; keys start with the group key, so entries from different
            // groups never collide.
            Map<String, PermFieldData> savedFieldDataMap = new HashMap<>(16);
            List<PermGroup> packageInitPermGroups = new ArrayList<>(10);
            for (PermGroup permGroup : permGroups) {
                // key savedFieldData.getDimUniqueKey() 或 savedFieldData.getDimUniqueKey() + "&" + savedSubFieldData.getDimSubGroupId()
                for (PermFieldData savedFieldData : permGroup.getUserRepPermFieldData()) {
                    if (CollectionUtils.isEmpty(savedFieldData.getSubGroupFields())) {
                        savedFieldDataMap.put(savedFieldData.getDimUniqueKey(), savedFieldData);
                    } else {
                        for (PermFieldData savedSubFieldData : savedFieldData.getSubGroupFields()) {
                            savedFieldDataMap.put(savedFieldData.getDimUniqueKey() + "&" + savedSubFieldData.getDimSubGroupId(), savedSubFieldData);
                        }
                    }
                }
                // Rewrites every group_1& prefix in the copy so its dimension keys match this
                // group's saved keys. Example: for group g2, group_1&E becomes g2&E.
                PermGroup initPermGroup = SerializationUtils.fromJsonString(cloneStr.replaceAll("group_1&", permGroup.getGroupKey() + "&"), PermGroup.class);
                initPermGroup.setGroupKey(permGroup.getGroupKey());
                List<PermFieldData> initPermFieldDataList = initPermGroup.getUserRepPermFieldData();
                for (int i = 0; i < initPermFieldDataList.size(); i++) {
                    PermFieldData initPermFieldData = initPermFieldDataList.get(i);
                    if (CollectionUtils.isEmpty(initPermFieldData.getSubGroupFields())) {
                        PermFieldData permData = savedFieldDataMap.get(initPermFieldData.getDimUniqueKey());
                        if (null != permData) {
                            // The saved row is used whole, but its must-input comes from the
                            // report's current dimension map.
                            permData.setMustInput(initPermFieldData.isMustInput());
                            initPermFieldDataList.set(i, permData);
                        }
                    } else {
                        List<PermFieldData> initSubGroupFieldList = initPermFieldData.getSubGroupFields();
                        for (int j = 0; j < initSubGroupFieldList.size(); j++) {
                            PermFieldData initSubPermFieldData = initSubGroupFieldList.get(j);
                            // Sub-rows match on parent key plus structure id; a structure with no
                            // saved row keeps the template's empty sub-row.
                            initSubPermFieldData = savedFieldDataMap.getOrDefault(initPermFieldData.getDimUniqueKey() + "&" + initSubPermFieldData.getDimSubGroupId(),
                                    initSubPermFieldData);
                            initSubGroupFieldList.set(j, initSubPermFieldData);
                        }
                        initPermFieldData.setSubGroupFields(initSubGroupFieldList);
                    }
                }
                initPermGroup.setUserRepPermFieldData(initPermFieldDataList);
                packageInitPermGroups.add(initPermGroup);
            }
            // The template's own group_1 is replaced by the rebuilt per-group copies.
            permInitData.setMergeRepPermData(packageInitPermGroups);
        }
        return permInitData;
    }
}
