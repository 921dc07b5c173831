// Stand-in for the host platform's data set (kd.bos): the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** The rows were read when the query ran, so closing lets them go. */
    public void close() {
        rows.clear();
    }
}
