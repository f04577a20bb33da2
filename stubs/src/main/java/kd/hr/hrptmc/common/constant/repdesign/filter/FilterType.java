// Stand-in for the report-management application: the kinds of a report filter.
package kd.hr.hrptmc.common.constant.repdesign.filter;

public enum FilterType {
    NUMBER("number"),
    STRING("string"),
    ENUM("enum"),
    DATE("date"),
    BASE_DATA_ENUM("basedataenum"),
    BASE_DATA("basedata"),
    HIS_BASE_DATA("hisbasedata"),
    ADMIN_ORG("adminorg");

    private final String value;

    FilterType(String value) {
        this.value = value;
    }

    /** The type with this value, or null. */
    public static FilterType getFilterTypeByValue(String value) {
        for (FilterType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
