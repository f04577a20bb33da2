package kd.hr.hrptc.business.datamerge;

/**
 * The kinds of records that hold a data index, each with the entity it is kept in.
 */
public enum EsIdxRefConfigEnum {

    /** Results of subscription runs. */
    SUBSCRIBE("hrptmc_mysubscribe"),

    /** Share records. */
    SHARERE("hrptmc_sharerecord");

    private final String entityNumber;

    EsIdxRefConfigEnum(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
