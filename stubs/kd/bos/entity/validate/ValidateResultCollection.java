// Stand-in for the host platform's validate results of one operation (kd.bos), shared by its validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ValidateResultCollection {

    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        results.add(result);
    }

    /** The results that hold an error. */
    public List<ValidateResult> getValidateErrors() {
        return results.stream().filter(r -> !r.getAllErrorInfo().isEmpty()).collect(Collectors.toList());
    }

    /** The indexes of the rows with an error. */
    public Set<Integer> getErrorDataIndexs() {
        Set<Integer> indexes = new TreeSet<>();
        results.forEach(r -> r.getAllErrorInfo().forEach(e -> indexes.add(e.getDataEntityIndex())));
        return indexes;
    }
}
