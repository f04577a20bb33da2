package kd.hr.hrptc.common.model.perm;

/**
 * Kind of a report permission dimension field: enum, base data, administrative organization or
 * business unit. The value is sent to the data-range control as the field's dimension type.
 */
public enum FieldDimType {

    COMBO("combo"),
    BASE_DATA("basedata"),
    ADMIN_ORG("adminorg"),
    BU("bu");

    private final String value;

    FieldDimType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
