// Stand-in for the host platform's base-data entity type (kd.bos): a main entity type with its main org property.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private String mainOrg;

    public BasedataEntityType(String name) {
        super(name);
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
