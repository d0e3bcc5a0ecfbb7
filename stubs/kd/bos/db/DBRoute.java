// Stand-in for the host platform: the database route a statement runs on (one database here).
package kd.bos.db;

public class DBRoute {
    private final String route;

    public DBRoute(String route) {
        this.route = route;
    }

    public static DBRoute of(String route) {
        return new DBRoute(route);
    }

    public String getRoute() {
        return route;
    }
}
