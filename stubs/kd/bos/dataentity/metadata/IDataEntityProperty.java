// Stand-in for the host platform's entity property (kd.bos): known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
