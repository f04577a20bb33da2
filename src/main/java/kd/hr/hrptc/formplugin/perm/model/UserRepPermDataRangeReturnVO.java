package kd.hr.hrptc.formplugin.perm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Payload of the data-range control: the merged permission groups, the reports shown on their own
 * and the number of selected reports.
 */
public class UserRepPermDataRangeReturnVO {

    private List<PermGroup> mergeRepPermData = new ArrayList<>();

    private List<UserRepPermData> independentRepPermData = new ArrayList<>();

    private int selectReportSize;

    public List<PermGroup> getMergeRepPermData() {
        return mergeRepPermData;
    }

    public void setMergeRepPermData(List<PermGroup> mergeRepPermData) {
        this.mergeRepPermData = mergeRepPermData;
    }

    public List<UserRepPermData> getIndependentRepPermData() {
        return independentRepPermData;
    }

    public void setIndependentRepPermData(List<UserRepPermData> independentRepPermData) {
        this.independentRepPermData = independentRepPermData;
    }

    public int getSelectReportSize() {
        return selectReportSize;
    }

    public void setSelectReportSize(int selectReportSize) {
        this.selectReportSize = selectReportSize;
    }
}
