// Stand-in for the host platform: a reference to a business unit, with its organisation function and view scheme.
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends BasedataProp {
    private final String orgFunc;
    private final OrgViewSchemeProp orgViewScheme;

    public OrgProp(String name, String displayName, String refEntity, String orgFunc, String viewScheme) {
        super(name, "org", displayName, refEntity);
        this.orgFunc = orgFunc;
        this.orgViewScheme = viewScheme == null ? null : new OrgViewSchemeProp(viewScheme);
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return orgViewScheme;
    }
}
