package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.impl.H2Database;
import kd.bos.db.impl.IdGenerator;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's object-relational layer, on the embedded database: flat
 * queries (one row per head, or per entry row when entry fields are selected), loading whole
 * objects with their entries and multi-value rows, saving new and changed objects (changed
 * values only for stored objects, also a new object with a stored id; entry rows added, changed
 * and, for loaded objects, removed), deleting, counting.
 * All work runs on the thread's current transaction when there is one.
 */
public final class OrmEngine {

    private static final int CHUNK = 500;

    private OrmEngine() {
    }

    // ---- selectors ----

    /** A selected field: its path and the name it gets in the result. */
    public static final class Selector {
        public final String path;
        public final String label;

        Selector(String path, String label) {
            this.path = path;
            this.label = label;
        }
    }

    public static List<Selector> parseSelectors(String selectFields) {
        List<Selector> out = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            out.add(new Selector("id", "id"));
            return out;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                out.add(new Selector(words[0], words[2]));
            } else if (words.length == 2) {
                out.add(new Selector(words[0], words[1]));
            } else {
                out.add(new Selector(s, s));
            }
        }
        return out;
    }

    // ---- flat queries ----

    /** The rows of a flat query, with the result names and value types. */
    public static final class FlatResult {
        public final List<String> labels = new ArrayList<>();
        /** The full paths of the selected fields (a bare entry field as "entry.field"). */
        public final List<String> paths = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    public static FlatResult queryFlat(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return queryFlat(entityName, selectFields, filters, orderBy, 0, top, false);
    }

    /** Flat query rows from "from" (0-based), at most "length" of them (length &lt;= 0: all). */
    public static FlatResult queryFlat(String entityName, String selectFields, QFilter[] filters, String orderBy, int from, int length, boolean distinct) {
        int top = length;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        QueryBuilder qb = new QueryBuilder(type);
        FlatResult result = new FlatResult();
        List<QueryBuilder.Column> cols = new ArrayList<>();
        for (Selector sel : parseSelectors(selectFields)) {
            QueryBuilder.Column c = qb.resolve(sel.path, true);
            cols.add(c);
            result.labels.add(sel.label);
            result.paths.add(qb.normalize(sel.path));
            result.types.add(flatType(c));
        }
        String order = qb.orderBy(orderBy);
        List<Object> params = new ArrayList<>();
        String where = qb.where(filters, params);
        StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i).sql);
        }
        sql.append(" FROM ").append(qb.fromClause());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        if (from > 0) {
            sql.append(top > 0 ? "" : " LIMIT ALL").append(" OFFSET ").append(from);
        }
        H2Database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                H2Database.bind(ps, params.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Object[] row = new Object[cols.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = flatValue(cols.get(i), rs.getObject(i + 1));
                        }
                        result.rows.add(row);
                    }
                }
            }
            return null;
        });
        return result;
    }

    private static Class<?> flatType(QueryBuilder.Column c) {
        if (c.prop instanceof LongProp) {
            return Long.class;
        }
        if (c.prop instanceof IntegerProp) {
            return Integer.class;
        }
        if (c.prop instanceof DecimalProp) {
            return BigDecimal.class;
        }
        if (c.prop instanceof BooleanProp) {
            return Boolean.class;
        }
        if (c.prop instanceof DateProp) {
            return Date.class;
        }
        return String.class;
    }

    private static Object flatValue(QueryBuilder.Column c, Object raw) {
        if (raw == null) {
            return null;
        }
        if (c.prop instanceof BooleanProp) {
            return "1".equals(raw.toString().trim()) || "true".equalsIgnoreCase(raw.toString().trim());
        }
        if (raw instanceof Timestamp || raw instanceof java.sql.Date) {
            return new Date(((Date) raw).getTime());
        }
        return DynamicSimpleProperty.convert(raw, flatType(c));
    }

    /** Flat query as plain objects whose property names are the selected names. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        FlatResult r = queryFlat(entityName, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (int i = 0; i < r.labels.size(); i++) {
            if (!rowType.getProperties().containsKey(r.labels.get(i))) {
                DynamicSimpleProperty p = new DynamicSimpleProperty(r.labels.get(i), r.types.get(i), null);
                p.setEnableNull(true);
                rowType.registerSimpleProperty(p);
            }
        }
        DynamicProperty pk = rowType.getProperty("id");
        if (pk != null) {
            rowType.setPrimaryKey(pk);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] row : r.rows) {
            DynamicObject obj = new DynamicObject(rowType);
            for (int i = 0; i < row.length; i++) {
                rowType.getProperty(r.labels.get(i)).setValueFast(obj, row[i]);
            }
            obj.getDataEntityState().setFromDatabase(true);
            out.add(obj);
        }
        return out;
    }

    /** Flat query as a data set whose columns are the selected names. */
    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return queryDataSet(entityName, selectFields, filters, orderBy, 0, top, false);
    }

    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy, int from, int length, boolean distinct) {
        FlatResult r = queryFlat(entityName, selectFields, filters, orderBy, from, length, distinct);
        DataType[] types = new DataType[r.types.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = DataType.of(r.types.get(i));
        }
        MemDataSet ds = MemDataSet.of(r.labels.toArray(new String[0]), types, r.rows);
        for (int i = 0; i < types.length; i++) {
            if (!r.paths.get(i).equals(r.labels.get(i))) {
                // a column selected by a bare entry field name also answers to its full path
                ds.getRowMeta().addAlias(r.paths.get(i), i);
            }
        }
        return ds;
    }

    /** Ids of the heads matching the filters, in the given order, each once. */
    public static List<Object> queryIds(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        return queryIds(type, filters, orderBy, 0, top);
    }

    /** Ids of the matching heads from position "from" (0-based), at most "top" of them (top &lt;= 0: all). */
    public static List<Object> queryIds(MainEntityType type, QFilter[] filters, String orderBy, int from, int top) {
        QueryBuilder qb = new QueryBuilder(type);
        String order = qb.orderBy(orderBy);
        List<Object> params = new ArrayList<>();
        String where = qb.where(filters, params);
        StringBuilder sql = new StringBuilder("SELECT ").append(qb.pkColumn());
        if (order != null) {
            for (String part : order.split(", ")) {
                sql.append(", ").append(part.replace(" DESC", ""));
            }
        }
        sql.append(" FROM ").append(qb.fromClause());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        } else {
            sql.append(" ORDER BY ").append(qb.pkColumn());
        }
        Set<Object> ids = new LinkedHashSet<>();
        int wanted = top <= 0 ? Integer.MAX_VALUE : Math.max(from, 0) + top;
        H2Database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                H2Database.bind(ps, params.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next() && ids.size() < wanted) {
                        ids.add(key(rs.getObject(1)));
                    }
                }
            }
            return null;
        });
        List<Object> all = new ArrayList<>(ids);
        return from <= 0 ? all : all.subList(Math.min(from, all.size()), all.size());
    }

    public static int count(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        QueryBuilder qb = new QueryBuilder(type);
        List<Object> params = new ArrayList<>();
        String where = qb.where(filters, params);
        String sql = "SELECT COUNT(DISTINCT " + qb.pkColumn() + ") FROM " + qb.fromClause() + (where == null ? "" : " WHERE " + where);
        return H2Database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                H2Database.bind(ps, params.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        });
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return count(entityName, filters) > 0;
    }

    // ---- loading objects ----

    public static DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        return loadByIds(type, queryIds(type, filters, orderBy, 0, top));
    }

    public static DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int from, int length) {
        return loadByIds(type, queryIds(type, filters, orderBy, from, length));
    }

    /** Loads whole objects by id, in the order of the ids; ids not found are left out. */
    public static DynamicObject[] loadByIds(MainEntityType type, Collection<?> ids) {
        List<Object> keys = new ArrayList<>(new LinkedHashSet<>(keys(ids)));
        if (keys.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> loaded = new HashMap<>();
        LoadGroup group = new LoadGroup();
        H2Database.withConnection(c -> {
            for (List<Object> chunk : chunks(keys)) {
                String sql = rowSource(type) + " WHERE T." + type.getPkColumn() + " IN (" + marks(chunk.size()) + ")";
                readRows(c, type, sql, pkParams(type, chunk), row -> {
                    loaded.put(key(row.getPkValue()), row);
                    group.add(row);
                });
            }
            loadChildren(c, type, loaded, group);
            return null;
        });
        List<DynamicObject> out = new ArrayList<>();
        for (Object k : keys) {
            DynamicObject obj = loaded.get(k);
            if (obj != null) {
                markLoaded(obj);
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The referenced object of a reference property, or null when it is not stored. */
    public static DynamicObject loadReference(DynamicObjectType refType, Object id) {
        if (!(refType instanceof MainEntityType)) {
            return null;
        }
        DynamicObject[] found = loadByIds((MainEntityType) refType, Collections.singletonList(id));
        return found.length == 0 ? null : found[0];
    }

    /** The extension table holding a property's column, or null when it is in the entity's table. */
    public static String extTable(IDataEntityProperty p) {
        return p instanceof kd.bos.entity.property.FieldProp ? ((kd.bos.entity.property.FieldProp) p).getExtTable() : null;
    }

    private static Set<String> extTables(EntityType type) {
        Set<String> tables = new LinkedHashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (extTable(p) != null) {
                tables.add(extTable(p));
            }
        }
        return tables;
    }

    /** "SELECT ... FROM" the rows of a type: its table as T, with its extension tables joined by key. */
    private static String rowSource(EntityType type) {
        StringBuilder select = new StringBuilder("SELECT T.*");
        StringBuilder from = new StringBuilder(" FROM " + type.getAlias() + " T");
        int n = 0;
        for (String ext : extTables(type)) {
            String alias = "E" + (n++);
            for (IDataEntityProperty p : type.getProperties()) {
                if (ext.equals(extTable(p))) {
                    select.append(", ").append(alias).append('.').append(p.getAlias());
                }
            }
            from.append(" LEFT JOIN ").append(ext).append(' ').append(alias).append(" ON ").append(alias).append('.')
                    .append(type.getPkColumn()).append(" = T.").append(type.getPkColumn());
        }
        return select.append(from).toString();
    }

    private interface RowSink {
        void accept(DynamicObject row) throws SQLException;
    }

    private static void readRows(Connection c, EntityType type, String sql, List<Object> params, RowSink sink) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            H2Database.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Integer> index = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    index.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
                }
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (IDataEntityProperty p : type.getProperties()) {
                        if (p instanceof DynamicCollectionProperty || p.isDbIgnore()) {
                            continue;
                        }
                        Integer i = index.get(p.getAlias().toLowerCase(Locale.ROOT));
                        if (i != null) {
                            ((DynamicProperty) p).setValueFast(obj, objectValue(p, rs.getObject(i)));
                        }
                    }
                    if (type.getParentColumn() != null) {
                        Integer i = index.get(type.getParentColumn().toLowerCase(Locale.ROOT));
                        obj.setParent(i == null ? null : key(rs.getObject(i)));
                    }
                    sink.accept(obj);
                }
            }
        }
    }

    private static void loadChildren(Connection c, EntityType parentType, Map<Object, DynamicObject> parents, LoadGroup group) throws SQLException {
        if (parents.isEmpty()) {
            return;
        }
        List<Object> parentIds = new ArrayList<>(parents.keySet());
        for (IDataEntityProperty p : parentType.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
            EntityType item = (EntityType) cp.getItemType();
            String order = (item.getProperties().containsKey("seq") ? "T." + item.getProperties().get("seq").getAlias() + ", T." : "T.") + item.getPkColumn();
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (List<Object> chunk : chunks(parentIds)) {
                String sql = rowSource(item) + " WHERE T." + item.getParentColumn() + " IN (" + marks(chunk.size()) + ") ORDER BY " + order;
                readRows(c, item, sql, chunk, row -> {
                    DynamicObject parent = parents.get(row.getParent());
                    if (parent != null) {
                        ((DynamicObjectCollection) cp.getValue(parent)).add(row);
                        rows.put(key(row.getPkValue()), row);
                        group.add(row);
                    }
                });
            }
            loadChildren(c, item, rows, group);
        }
    }

    private static Object objectValue(IDataEntityProperty p, Object raw) {
        if (p instanceof BooleanProp) {
            return raw != null && ("1".equals(raw.toString().trim()) || "true".equalsIgnoreCase(raw.toString().trim()));
        }
        if (p instanceof MuliLangTextProp) {
            return raw == null ? null : new OrmLocaleValue(raw.toString());
        }
        if (raw instanceof Timestamp || raw instanceof java.sql.Date) {
            return new Date(((Date) raw).getTime());
        }
        if (raw == null) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        return DynamicSimpleProperty.convert(raw, p.getPropertyType());
    }

    private static void markLoaded(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setDirty(false);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                Object coll = obj.getValueByOrdinal(p.getOrdinal());
                if (coll instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) coll) {
                        markLoaded(row);
                    }
                }
            }
        }
    }

    // ---- saving ----

    /** Saves the objects (heads with all their rows) in one transaction; returns their ids. */
    public static Object[] save(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return new Object[0];
        }
        Object[] pks = new Object[objects.length];
        try (TXHandle tx = TX.required("orm.save")) {
            try {
                H2Database.withConnection(c -> {
                    for (int i = 0; i < objects.length; i++) {
                        DynamicObject obj = objects[i];
                        if (!(obj.getDynamicObjectType() instanceof MainEntityType)) {
                            throw new KDBizException("cannot save an object of type " + obj.getDynamicObjectType().getName() + " (not an entity)");
                        }
                        pks[i] = saveRow(c, obj, (EntityType) obj.getDynamicObjectType(), null);
                    }
                    return null;
                });
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject obj : objects) {
            markLoaded(obj);
        }
        return pks;
    }

    private static Object saveRow(Connection c, DynamicObject obj, EntityType type, Object parentPk) throws SQLException {
        DynamicProperty pkProp = type.getPrimaryKey();
        Object pk = obj.getPkValue();
        boolean fromDb = obj.getDataEntityState().getFromDatabase();
        boolean generated = false;
        if (DynamicComplexProperty.isEmptyId(pk)) {
            pk = IdGenerator.next();
            pkProp.setValueFast(obj, DynamicSimpleProperty.convert(pk, pkProp.getPropertyType()));
            fromDb = false;
            generated = true;
        } else {
            pk = key(pk);
            if (pk instanceof Long) {
                IdGenerator.seen((Long) pk);
            }
        }
        pk = pkParams(type, Collections.singletonList(pk)).get(0);
        boolean exists = fromDb || (!generated && rowExists(c, type, pk));
        List<IDataEntityProperty> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Map<Integer, DynamicComplexProperty> refs = refOwners(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.isDbIgnore() || p == pkProp) {
                continue;
            }
            if (exists && !obj.getDataEntityState().isDirty(p.getOrdinal())) {
                continue;
            }
            DynamicComplexProperty ref = refs.get(p.getOrdinal());
            Object v = ref != null ? ref.getRefId(obj) : obj.getValueByOrdinal(p.getOrdinal());
            cols.add(p);
            values.add(dbValue(p, v));
        }
        String table = type.getAlias();
        if (!exists) {
            StringBuilder names = new StringBuilder(type.getPkColumn());
            List<Object> params = new ArrayList<>();
            params.add(pk);
            if (type.getParentColumn() != null) {
                names.append(", ").append(type.getParentColumn());
                params.add(parentPk);
            }
            for (int i = 0; i < cols.size(); i++) {
                if (extTable(cols.get(i)) == null) {
                    names.append(", ").append(cols.get(i).getAlias());
                    params.add(values.get(i));
                }
            }
            execute(c, "INSERT INTO " + table + " (" + names + ") VALUES (" + marks(params.size()) + ")", params);
        } else {
            StringBuilder sets = new StringBuilder();
            List<Object> params = new ArrayList<>();
            if (type.getParentColumn() != null && !fromDb) {
                sets.append(type.getParentColumn()).append(" = ?");
                params.add(parentPk);
            }
            for (int i = 0; i < cols.size(); i++) {
                if (extTable(cols.get(i)) == null) {
                    sets.append(sets.length() == 0 ? "" : ", ").append(cols.get(i).getAlias()).append(" = ?");
                    params.add(values.get(i));
                }
            }
            if (sets.length() > 0) {
                params.add(pk);
                execute(c, "UPDATE " + table + " SET " + sets + " WHERE " + type.getPkColumn() + " = ?", params);
            }
        }
        // the extension tables' row (1:1 by key): written with a new row, else its changed columns
        for (String ext : extTables(type)) {
            StringBuilder names = new StringBuilder(type.getPkColumn());
            List<Object> params = new ArrayList<>(Collections.singletonList(pk));
            for (int i = 0; i < cols.size(); i++) {
                if (ext.equals(extTable(cols.get(i)))) {
                    names.append(", ").append(cols.get(i).getAlias());
                    params.add(values.get(i));
                }
            }
            if (!exists || params.size() > 1) {
                execute(c, "MERGE INTO " + ext + " (" + names + ") KEY (" + type.getPkColumn() + ") VALUES (" + marks(params.size()) + ")", params);
            }
        }
        saveChildren(c, obj, type, pk);
        return pk;
    }

    private static void saveChildren(Connection c, DynamicObject obj, EntityType type, Object pk) throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            EntityType item = (EntityType) ((DynamicCollectionProperty) p).getItemType();
            DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(obj);
            Set<Object> keep = new HashSet<>();
            for (DynamicObject row : rows) {
                if (!DynamicComplexProperty.isEmptyId(row.getPkValue())) {
                    keep.add(key(row.getPkValue()));
                }
            }
            List<Object> stale = new ArrayList<>();
            // a new object's rows are added to the stored ones; only a loaded object's removed rows go
            for (Object id : obj.getDataEntityState().getFromDatabase() ? childIds(c, item, Collections.singletonList(pk)) : List.of()) {
                if (!keep.contains(id)) {
                    stale.add(id);
                }
            }
            deleteRows(c, item, stale);
            IDataEntityProperty seq = item.getProperties().get("seq");
            int index = 0;
            for (DynamicObject row : rows) {
                index++;
                if (seq != null) {
                    Object current = row.getValueByOrdinal(seq.getOrdinal());
                    if (!(current instanceof Number) || ((Number) current).intValue() != index) {
                        seq.setValue(row, index);
                    }
                }
                saveRow(c, row, item, pk);
            }
        }
    }

    private static boolean rowExists(Connection c, EntityType type, Object pk) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + type.getAlias() + " WHERE " + type.getPkColumn() + " = ?")) {
            ps.setObject(1, pk);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static final Map<EntityType, Map<Integer, DynamicComplexProperty>> REF_OWNERS = Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** The reference properties of a type by the ordinal of their id property. */
    private static Map<Integer, DynamicComplexProperty> refOwners(EntityType type) {
        return REF_OWNERS.computeIfAbsent(type, t -> {
            Map<Integer, DynamicComplexProperty> m = new HashMap<>();
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProp() != null) {
                    m.put(((DynamicComplexProperty) p).getRefIdProp().getOrdinal(), (DynamicComplexProperty) p);
                }
            }
            return m;
        });
    }

    private static Object dbValue(IDataEntityProperty p, Object v) {
        if (p instanceof BooleanProp) {
            return Boolean.TRUE.equals(DynamicSimpleProperty.convert(v, Boolean.class)) ? "1" : "0";
        }
        if (p instanceof LongProp) {
            Object n = DynamicSimpleProperty.convert(v, Long.class);
            return n == null ? 0L : n;
        }
        if (p instanceof IntegerProp) {
            Object n = DynamicSimpleProperty.convert(v, Integer.class);
            return n == null ? 0 : n;
        }
        if (p instanceof DecimalProp) {
            Object n = DynamicSimpleProperty.convert(v, BigDecimal.class);
            return n == null ? BigDecimal.ZERO : n;
        }
        if (p instanceof DateProp) {
            return v == null ? null : H2Database.toDbValue(v);
        }
        if (v == null) {
            return "";
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        return H2Database.toDbValue(v);
    }

    // ---- deleting ----

    /** Deletes heads by id with all their rows; returns the number of heads deleted. */
    public static int delete(MainEntityType type, Collection<?> ids) {
        List<Object> keys = new ArrayList<>(new LinkedHashSet<>(keys(ids)));
        if (keys.isEmpty()) {
            return 0;
        }
        try (TXHandle tx = TX.required("orm.delete")) {
            try {
                return H2Database.withConnection(c -> deleteRows(c, type, keys));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static int deleteRows(Connection c, EntityType type, List<Object> ids) throws SQLException {
        if (ids.isEmpty()) {
            return 0;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntityType item = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                deleteRows(c, item, childIds(c, item, ids));
            }
        }
        int count = 0;
        for (List<Object> chunk : chunks(ids)) {
            for (String ext : extTables(type)) {
                execute(c, "DELETE FROM " + ext + " WHERE " + type.getPkColumn() + " IN (" + marks(chunk.size()) + ")", pkParams(type, chunk));
            }
            count += execute(c, "DELETE FROM " + type.getAlias() + " WHERE " + type.getPkColumn() + " IN (" + marks(chunk.size()) + ")", pkParams(type, chunk));
        }
        return count;
    }

    private static List<Object> childIds(Connection c, EntityType item, List<Object> parentIds) throws SQLException {
        List<Object> ids = new ArrayList<>();
        for (List<Object> chunk : chunks(parentIds)) {
            try (PreparedStatement ps = c.prepareStatement("SELECT " + item.getPkColumn() + " FROM " + item.getAlias()
                    + " WHERE " + item.getParentColumn() + " IN (" + marks(chunk.size()) + ")")) {
                H2Database.bind(ps, chunk.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(key(rs.getObject(1)));
                    }
                }
            }
        }
        return ids;
    }

    // ---- helpers ----

    private static int execute(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            H2Database.bind(ps, params.toArray());
            return ps.executeUpdate();
        }
    }

    /** An id in the form rows are keyed by (whole numbers as Long). */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number && !(id instanceof BigDecimal && ((BigDecimal) id).scale() > 0 && ((BigDecimal) id).stripTrailingZeros().scale() > 0)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) id).trim());
        }
        return id;
    }

    private static List<Object> keys(Collection<?> ids) {
        List<Object> out = new ArrayList<>();
        if (ids != null) {
            for (Object id : ids) {
                if (id != null) {
                    out.add(key(id));
                }
            }
        }
        return out;
    }

    /** Ids as the key column takes them: text for an entity with a text key ("pkType": "text"). */
    private static List<Object> pkParams(EntityType type, List<Object> ids) {
        if (!(type.getPrimaryKey() instanceof kd.bos.entity.property.TextProp)) {
            return ids;
        }
        List<Object> out = new ArrayList<>();
        for (Object id : ids) {
            out.add(id == null ? null : String.valueOf(id));
        }
        return out;
    }

    private static List<List<Object>> chunks(List<Object> ids) {
        List<List<Object>> out = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += CHUNK) {
            out.add(ids.subList(i, Math.min(ids.size(), i + CHUNK)));
        }
        return out;
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }
}
