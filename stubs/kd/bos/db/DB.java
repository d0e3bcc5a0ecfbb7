// Stand-in for the host platform: the database, an embedded H2 in memory holding the host's link
// tables, and key generation. Statements take their values as parameters.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.orm.MemoryDataStore;

public class DB {
    private static final String[] LINK_TABLES = {"t_bd_project_tc", "t_bd_project_lk", "t_pmas_prosupervision_tc",
            "t_pmas_prosupervision_lk", "t_pmas_supervision_lk"};
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
            try (Statement st = connection.createStatement()) {
                for (String table : LINK_TABLES) {
                    st.execute("CREATE TABLE IF NOT EXISTS " + table
                            + " (fid BIGINT, fsentity VARCHAR(80), fsbillid BIGINT, ftentity VARCHAR(80), ftbillid BIGINT)");
                }
            }
        }
        return connection;
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryDataStore.newId();
        }
        return ids;
    }

    /**
     * The route argument is ignored, so every statement runs on the one in-memory H2 connection,
     * whereas the host platform sends each statement to the database its route names.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Empties the link tables. */
    public static void clearTables() {
        for (String table : LINK_TABLES) {
            execute(null, "DELETE FROM " + table, null);
        }
    }
}
