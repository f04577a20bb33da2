/*
 * Mutable bean for the permission of one report. getPermGroupMap indexes its groups by group key,
 * and its JSONField annotation keeps fastjson from writing or reading that map as a property.
 */
package kd.hr.hrptc.formplugin.perm.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A user's permission on one report: its permission groups, whether the report is merged with the
 * other merged reports or shown on its own, and the validity dates.
 */
public class UserRepPermData {

    private String reportId;

    private String name;

    private String description;

    /**
     * Defaults to true, so the no-argument and three-argument constructors give a merged report;
     * only the four-argument constructor can set it false at creation.
     */
    private boolean merge = true;

    private List<PermGroup> permGroups = new ArrayList<>();

    /**
     * A field list kept alongside permGroups; nothing in this class derives one from the other.
     */
    private List<PermFieldData> userRepPermFieldData = new ArrayList<>();

    /**
     * The validity dates stay null until set.
     */
    private Date startDate;

    private Date endDate;

    public UserRepPermData() {
    }

    public UserRepPermData(String reportId, String name, String description) {
        this.reportId = reportId;
        this.name = name;
        this.description = description;
    }

    public UserRepPermData(String reportId, String name, String description, boolean isMerge) {
        // Delegates so the ids and texts are set in one place before merge is overridden.
        this(reportId, name, description);
        this.merge = isMerge;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public List<PermGroup> getPermGroups() {
        return permGroups;
    }

    public void setPermGroups(List<PermGroup> permGroups) {
        this.permGroups = permGroups;
    }

    /**
     * The groups keyed by group key, built from the list on each call.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<String, PermGroup> getPermGroupMap() {
        // Rebuilt on each call in list order; a repeated group key keeps the last group, and
        // changes to the map do not reach the list.
        Map<String, PermGroup> map = new LinkedHashMap<>();
        for (PermGroup permGroup : permGroups) {
            map.put(permGroup.getGroupKey(), permGroup);
        }
        return map;
    }

    public List<PermFieldData> getUserRepPermFieldData() {
        return userRepPermFieldData;
    }

    public void setUserRepPermFieldData(List<PermFieldData> userRepPermFieldData) {
        this.userRepPermFieldData = userRepPermFieldData;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
