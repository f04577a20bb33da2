package kd.hr.hrptc.formplugin.perm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission groups of one report allotted to one user.
 */
public class RptAllotUserPermReturnVO {

    private List<PermGroup> mergeRepPermData = new ArrayList<>();

    public List<PermGroup> getMergeRepPermData() {
        return mergeRepPermData;
    }

    public void setMergeRepPermData(List<PermGroup> mergeRepPermData) {
        this.mergeRepPermData = mergeRepPermData;
    }
}
