package kd.hr.hrptc.common.model.perm;

/**
 * An administrative organization structure (its id and name) that an admin-org dimension field
 * is divided by.
 */
public class AdminOrgStructureVO {

    private String id;

    private String name;

    public AdminOrgStructureVO(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
