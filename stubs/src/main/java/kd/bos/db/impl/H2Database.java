package kd.bos.db.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityMetadataLoader;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * Stand-in for the host platform's database: one embedded H2 database per JVM (URL from the
 * system property "fpm.db.url", in memory by default). On first use it creates the tables of
 * every entity whose metadata file is on the classpath (heads, entries, multi-value link tables).
 * Statements of the project written for the host's SQL dialect are adapted here to H2; values
 * are bound as the tables store them (flags as '1'/'0', dates as timestamps).
 */
public final class H2Database {

    public static final String DEFAULT_URL = "jdbc:h2:mem:fpm;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";

    private static volatile boolean ready;
    private static Connection keeper;
    private static final Set<String> ENSURED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private H2Database() {
    }

    public static String url() {
        return System.getProperty("fpm.db.url", DEFAULT_URL);
    }

    /** A new connection (auto-commit) to the database, created with its tables on first use. */
    public static Connection newConnection() throws SQLException {
        init();
        return DriverManager.getConnection(url(), "sa", "");
    }

    private static void init() throws SQLException {
        if (ready) {
            return;
        }
        synchronized (H2Database.class) {
            if (ready) {
                return;
            }
            try {
                Class.forName("org.h2.Driver");
            } catch (ClassNotFoundException e) {
                throw new SQLException("H2 driver missing", e);
            }
            keeper = DriverManager.getConnection(url(), "sa", "");
            ready = true;
            for (String name : EntityMetadataLoader.listEntityNames()) {
                try {
                    ensureTables(EntityMetadataCache.getDataEntityType(name));
                } catch (RuntimeException e) {
                    System.err.println("[stand-in db] tables of entity " + name + " not created: " + e.getMessage());
                }
            }
        }
    }

    /** Work with a connection: the current transaction's, or a new auto-commit one. */
    public interface SqlWork<T> {
        T run(Connection connection) throws Exception;
    }

    public static <T> T withConnection(SqlWork<T> work) {
        Connection tx = TX.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = newConnection()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new kd.bos.exception.KDException(e.getMessage(), e);
        }
    }

    // ---- schema ----

    /** Creates the tables (and missing columns) of an entity, its entries and link tables. */
    public static void ensureTables(MainEntityType type) {
        if (!ENSURED.add(type.getName())) {
            return;
        }
        try {
            init();
            try (Statement st = keeper.createStatement()) {
                ensure(st, type);
            }
        } catch (SQLException e) {
            ENSURED.remove(type.getName());
            throw new IllegalStateException("cannot create tables of " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    private static void ensure(Statement st, EntityType type) throws SQLException {
        String table = type.getAlias();
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
                .append(type.getPkColumn()).append(type.getPrimaryKey() instanceof TextProp ? " VARCHAR" : " BIGINT").append(" NOT NULL PRIMARY KEY");
        if (type.getParentColumn() != null) {
            create.append(", ").append(type.getParentColumn()).append(" BIGINT DEFAULT 0 NOT NULL");
        }
        st.execute(create.append(')').toString());
        if (type.getParentColumn() != null) {
            st.execute("CREATE INDEX IF NOT EXISTS IDX_" + table + "_" + type.getParentColumn() + " ON " + table + "(" + type.getParentColumn() + ")");
        }
        Set<String> done = new LinkedHashSet<>();
        done.add(type.getPkColumn().toLowerCase());
        if (type.getParentColumn() != null) {
            done.add(type.getParentColumn().toLowerCase());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                ensure(st, (EntityType) ((DynamicCollectionProperty) p).getItemType());
                continue;
            }
            if (p.isDbIgnore() || !done.add(p.getAlias().toLowerCase())) {
                continue;
            }
            String target = OrmEngine.extTable(p) == null ? table : OrmEngine.extTable(p);
            if (!target.equals(table)) {
                st.execute("CREATE TABLE IF NOT EXISTS " + target + " (" + type.getPkColumn()
                        + (type.getPrimaryKey() instanceof TextProp ? " VARCHAR" : " BIGINT") + " NOT NULL PRIMARY KEY)");
            }
            st.execute("ALTER TABLE " + target + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + columnType(p));
        }
    }

    static String columnType(IDataEntityProperty p) {
        if (p instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        }
        if (p instanceof IntegerProp) {
            return "INT DEFAULT 0";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(38,10) DEFAULT 0";
        }
        if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (p instanceof DateProp) {
            return "TIMESTAMP";
        }
        if (p instanceof MulBasedataProp) {
            return "BIGINT DEFAULT 0";
        }
        return "VARCHAR DEFAULT ''";
    }

    // ---- statements ----

    private static final Pattern KSQL_CREATE = Pattern.compile(
            "^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+TABLE\\s+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern KSQL_ALTERPK = Pattern.compile(
            "^\\s*EXEC\\s+P_ALTERPK\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'.*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DELETE_NO_FROM = Pattern.compile("^\\s*DELETE\\s+(?!FROM\\b)(\\w+)", Pattern.CASE_INSENSITIVE);

    /** Adapts a statement in the host's dialect to H2; other statements pass unchanged. */
    public static String adapt(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        Matcher m = KSQL_CREATE.matcher(s);
        if (m.find()) {
            s = "CREATE TABLE IF NOT EXISTS " + s.substring(m.end());
        }
        m = KSQL_ALTERPK.matcher(s);
        if (m.matches()) {
            s = "ALTER TABLE " + m.group(2) + " ADD CONSTRAINT IF NOT EXISTS " + m.group(1) + " PRIMARY KEY (" + m.group(3) + ")";
        }
        m = DELETE_NO_FROM.matcher(s);
        if (m.find()) {
            s = "DELETE FROM " + m.group(1) + s.substring(m.end());
        }
        return s;
    }

    /** Converts a parameter to the form the tables store. */
    public static Object toDbValue(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp) && !(v instanceof java.sql.Time)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return v;
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toDbValue(params[i]));
        }
    }
}
