// Stand-in for the host platform's database route (kd.bos): every route reaches the one embedded database.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
