package kd.hr.hrptc.formplugin.perm.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A permission group: the dimension fields whose ranges apply together. Several groups of one
 * report are alternatives.
 */
public class PermGroup {

    private String groupKey;

    private List<PermFieldData> userRepPermFieldData = new ArrayList<>();

    public PermGroup() {
    }

    public PermGroup(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public List<PermFieldData> getUserRepPermFieldData() {
        return userRepPermFieldData;
    }

    public void setUserRepPermFieldData(List<PermFieldData> userRepPermFieldData) {
        this.userRepPermFieldData = userRepPermFieldData;
    }

    /**
     * The fields keyed by field id, built from the list on each call.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<String, PermFieldData> getUserRepPermFieldDataMap() {
        Map<String, PermFieldData> map = new LinkedHashMap<>();
        for (PermFieldData fieldData : userRepPermFieldData) {
            map.put(fieldData.getFieldId(), fieldData);
        }
        return map;
    }
}
