package kd.hr.hrptc.formplugin.perm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Change of the report selection: permission data of newly selected reports and the ids of
 * reports no longer selected.
 */
public class UserRepPermFieldReturnVO {

    private List<UserRepPermData> addUserRepPermFields = new ArrayList<>();

    private List<String> deleteIds = new ArrayList<>();

    public List<UserRepPermData> getAddUserRepPermFields() {
        return addUserRepPermFields;
    }

    public void setAddUserRepPermFields(List<UserRepPermData> addUserRepPermFields) {
        this.addUserRepPermFields = addUserRepPermFields;
    }

    public List<String> getDeleteIds() {
        return deleteIds;
    }

    public void setDeleteIds(List<String> deleteIds) {
        this.deleteIds = deleteIds;
    }
}
