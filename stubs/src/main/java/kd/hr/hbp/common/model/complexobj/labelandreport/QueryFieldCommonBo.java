// Stand-in for the HR base layer: the common part of an analysis object's query field.
package kd.hr.hbp.common.model.complexobj.labelandreport;

public class QueryFieldCommonBo {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
