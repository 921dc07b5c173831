// Stand-in for the host platform's base-data property (kd.bos): a property the schema gives a "ref".
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name, String displayName) {
        super(name, displayName);
    }
}
