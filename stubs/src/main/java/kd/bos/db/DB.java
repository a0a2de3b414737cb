package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.db.impl.H2Database;
import kd.bos.db.impl.IdGenerator;

/**
 * Stand-in for the host platform's SQL access: statements on the embedded database (the tables
 * of the entities, see {@link H2Database}), run on the thread's current transaction when there
 * is one. Statements in the host's dialect are adapted; parameters are bound as the tables store
 * them. Also the id generator.
 */
public class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * The route is not used here: every statement in this stub runs on the one embedded database,
     * or on the connection of the thread's current transaction. The host platform's DB uses the
     * route to choose which logical database a statement runs on.
     */
    private static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(H2Database.adapt(sql))) {
                H2Database.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    private static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] names = new String[n];
            DataType[] types = new DataType[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
                types[i] = DataType.AnyType;
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
                    if (types[i] == DataType.AnyType && row[i] != null) {
                        types[i] = DataType.of(row[i] instanceof BigDecimal || !(row[i] instanceof Number) ? row[i].getClass()
                                : row[i] instanceof Integer ? Integer.class : Long.class);
                    }
                }
                rows.add(row);
            }
            return MemDataSet.of(names, types, rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return H2Database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(H2Database.adapt(sql))) {
                H2Database.bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    private static int update(DBRoute route, String sql, Object[] params) {
        return H2Database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(H2Database.adapt(sql))) {
                H2Database.bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return H2Database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(H2Database.adapt(sql))) {
                for (Object[] params : paramsList) {
                    H2Database.bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** Whether the table exists in the database. */
    public static boolean exitsTable(DBRoute route, String tableName) {
        return H2Database.withConnection(c -> tableExists(c, tableName));
    }

    private static boolean tableExists(Connection c, String tableName) throws java.sql.SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?")) {
            ps.setString(1, tableName.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1) > 0;
            }
        }
    }

    public static long genGlobalLongId() {
        return IdGenerator.next();
    }

    public static long[] genGlobalLongIds(int count) {
        return IdGenerator.next(count);
    }

    /** An id for a row of the given table (ids are unique across tables). */
    public static long genLongId(String tableName) {
        return IdGenerator.next();
    }

    public static long[] genLongIds(String tableName, int count) {
        return IdGenerator.next(count);
    }
}
