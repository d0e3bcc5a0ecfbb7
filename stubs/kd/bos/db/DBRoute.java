// Stand-in for the host platform: the database route a statement runs on (one database here).
package kd.bos.db;

public class DBRoute {
    public DBRoute(String route) {
    }

    public static DBRoute of(String route) {
        return new DBRoute(route);
    }
}
