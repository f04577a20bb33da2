// Stand-in for the host platform: a long field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name, String displayName) {
        super(name, "long", displayName);
    }
}
