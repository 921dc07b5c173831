// Stand-in for the host platform's multi-language text property (kd.bos): "type" "muliLangText" in the schema.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name, String displayName) {
        super(name, displayName);
    }
}
