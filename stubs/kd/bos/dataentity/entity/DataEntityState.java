// Stand-in for the host platform's data entity state (kd.bos): the properties changed since the record was loaded.
package kd.bos.dataentity.entity;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private final List<String> changedNames;

    DataEntityState(List<String> changedNames) {
        this.changedNames = changedNames;
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return changedNames.stream().map(name -> (IDataEntityProperty) () -> name).collect(Collectors.toList());
    }
}
