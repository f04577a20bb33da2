// Stand-in for the host platform: the parent field of a tree base data; long numbers join with ".".
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, String displayName, String refEntity) {
        super(name, "parent", displayName, refEntity);
    }

    public String getLongNumberDLM() {
        return ".";
    }

    /** The tree's current node itself is listed with its descendants. */
    public boolean isShowTreeNow() {
        return true;
    }
}
