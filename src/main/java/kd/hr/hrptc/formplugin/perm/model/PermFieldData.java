/*
 * Mutable bean carried to and from the data-range control. Its subGroupFields hold further
 * instances of the same class, so an admin-org field forms a tree of sub-group fields, and
 * _getSubGroupFieldMap indexes them by sub-group id. That map is rebuilt on each call and holds
 * the same objects as the list, so changing an entry changes the list, while adding to or removing
 * from the map does not.
 */
package kd.hr.hrptc.formplugin.perm.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One dimension field of a permission group and the data range granted on it. An administrative
 * organization field holds one sub-group field per organization structure instead of data.
 */
public class PermFieldData {

    /**
     * Key used by the field map of PermGroup; two fields with the same id in one group leave only
     * the last one in that map.
     */
    private String fieldId;

    /** Merge key of the dimension; fields of different reports with the same key are merged. */
    private String dimNumber;

    private String dimName;

    private String dimSubGroupId;

    private String dimSubGroupName;

    /** Granted values, comma separated. */
    private String data;

    private String showData;

    private String dimUniqueKey;

    /**
     * Holds one of the FieldDimType values, such as combo or adminorg.
     */
    private String fieldDimType;

    private String baseDataNumber;

    private String orgViewSchemeNumber;

    private String orgFuncId;

    /**
     * Untyped, so the items pass through as whatever object was set.
     */
    private Object comboItems;

    /**
     * Defaults to false, as do includeSub and mustInput.
     */
    private boolean noLimit;

    private boolean includeSub;

    private boolean mustInput;

    /**
     * Defaults to true, so a field is open unless something sets it false.
     */
    private boolean open = true;

    /**
     * Set separately from subGroupFields; nothing in this class keeps the two in step.
     */
    private boolean hasSubGroup;

    /**
     * Starts empty, so it is never null unless the setter is given null.
     */
    private List<PermFieldData> subGroupFields = new ArrayList<>();

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimSubGroupId() {
        return dimSubGroupId;
    }

    public void setDimSubGroupId(String dimSubGroupId) {
        this.dimSubGroupId = dimSubGroupId;
    }

    public String getDimSubGroupName() {
        return dimSubGroupName;
    }

    public void setDimSubGroupName(String dimSubGroupName) {
        this.dimSubGroupName = dimSubGroupName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getShowData() {
        return showData;
    }

    public void setShowData(String showData) {
        this.showData = showData;
    }

    public String getDimUniqueKey() {
        return dimUniqueKey;
    }

    public void setDimUniqueKey(String dimUniqueKey) {
        this.dimUniqueKey = dimUniqueKey;
    }

    public String getFieldDimType() {
        return fieldDimType;
    }

    public void setFieldDimType(String fieldDimType) {
        this.fieldDimType = fieldDimType;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public String getOrgViewSchemeNumber() {
        return orgViewSchemeNumber;
    }

    public void setOrgViewSchemeNumber(String orgViewSchemeNumber) {
        this.orgViewSchemeNumber = orgViewSchemeNumber;
    }

    public String getOrgFuncId() {
        return orgFuncId;
    }

    public void setOrgFuncId(String orgFuncId) {
        this.orgFuncId = orgFuncId;
    }

    public Object getComboItems() {
        return comboItems;
    }

    public void setComboItems(Object comboItems) {
        this.comboItems = comboItems;
    }

    public boolean isNoLimit() {
        return noLimit;
    }

    public void setNoLimit(boolean noLimit) {
        this.noLimit = noLimit;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isHasSubGroup() {
        return hasSubGroup;
    }

    public void setHasSubGroup(boolean hasSubGroup) {
        this.hasSubGroup = hasSubGroup;
    }

    public List<PermFieldData> getSubGroupFields() {
        return subGroupFields;
    }

    /**
     * Replaces the list reference itself, so later changes to the passed list show here.
     */
    public void setSubGroupFields(List<PermFieldData> subGroupFields) {
        this.subGroupFields = subGroupFields;
    }

    /**
     * The sub-group fields keyed by sub-group id, built from the list on each call.
     */
    public Map<String, PermFieldData> _getSubGroupFieldMap() {
        // A LinkedHashMap keeps list order; a repeated sub-group id keeps its first position but
        // the last field as value, and a null id becomes a null key.
        Map<String, PermFieldData> map = new LinkedHashMap<>();
        for (PermFieldData subGroupField : subGroupFields) {
            map.put(subGroupField.getDimSubGroupId(), subGroupField);
        }
        return map;
    }
}
