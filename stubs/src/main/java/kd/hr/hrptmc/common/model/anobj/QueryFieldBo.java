// Stand-in for the report-management application: a query field of an analysis object.
package kd.hr.hrptmc.common.model.anobj;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class QueryFieldBo extends QueryFieldCommonBo {
    private String entityNumber;
    private String fieldPath;
    private String fieldNumber;
    private String fieldEntityNumber;
    private String baseDataNum;
    private List<Map<String, String>> data;

    /** The root entity the field path starts from. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    /** The column alias. */
    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    /** The entity of the field's value: the referenced entity, or the entity holding a plain field. */
    public String _getFieldEntityNumber() {
        return fieldEntityNumber;
    }

    public void _setFieldEntityNumber(String fieldEntityNumber) {
        this.fieldEntityNumber = fieldEntityNumber;
    }

    /** The referenced entity of a reference field; null for a plain field. */
    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    /** A combo field's items ({"value", "caption"} maps); null for other fields. */
    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }
}
