// Stand-in for the host platform's transaction handle (kd.bos): the in-memory store writes at once, so
// there is nothing held back to commit or release.
package kd.bos.db.tx;

public class TXHandle {

    public void commit() {
    }

    public void close() {
    }
}
