// Stand-in for the host platform's transactions (kd.bos): a handle over the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
