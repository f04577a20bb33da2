// Stand-in for the host platform: the type of a base data entity, whose rows are named by "name".
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String displayName) {
        super(name, displayName);
    }

    public String getNameProperty() {
        return "name";
    }
}
