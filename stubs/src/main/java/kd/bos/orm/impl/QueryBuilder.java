package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.db.impl.H2Database;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query translation: turns property paths of an entity
 * ("entryentity.subject.name", "org.id", "usermanage.fbasedataid.id") into SQL columns with the
 * joins they need, and filters into a WHERE clause with parameters. Selected fields decide the
 * rows: a filter that reaches into an entry (or multi-value field) no selected field reaches
 * becomes an EXISTS test, so such filters pick rows without repeating them.
 */
public class QueryBuilder {

    /** A table in the query: an entity head, entry, link table or referenced entity. */
    static final class Node {
        final EntityType type;
        final String alias;

        Node(EntityType type, String alias) {
            this.type = type;
            this.alias = alias;
        }
    }

    /** A resolved path: its SQL expression and the property giving its value type. */
    static final class Column {
        final String sql;
        final IDataEntityProperty prop;
        /** For paths ending at a reference: the value is the referenced id. */
        final boolean refId;

        Column(String sql, IDataEntityProperty prop, boolean refId) {
            this.sql = sql;
            this.prop = prop;
            this.refId = refId;
        }
    }

    /** Thrown inside resolution when a filter path needs an entry the rows do not join. */
    private static final class NeedsSubquery extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Node outer;
        final DynamicCollectionProperty collection;
        final String rest;

        NeedsSubquery(Node outer, DynamicCollectionProperty collection, String rest) {
            super(null, null, false, false);
            this.outer = outer;
            this.collection = collection;
            this.rest = rest;
        }
    }

    private final MainEntityType entity;
    private final EntityType rootType;
    private final Node root;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final String aliasPrefix;
    private int aliasCount;
    private final int[] subCounter;

    public QueryBuilder(MainEntityType entity) {
        this(entity, entity, "T", new int[1]);
    }

    private QueryBuilder(MainEntityType entity, EntityType rootType, String aliasPrefix, int[] subCounter) {
        this.entity = entity;
        this.rootType = rootType;
        this.aliasPrefix = aliasPrefix;
        this.subCounter = subCounter;
        this.root = new Node(rootType, aliasPrefix + (aliasCount++));
        nodes.put("", root);
    }

    public String fromClause() {
        return rootType.getAlias() + " " + root.alias + joins;
    }

    public String pkColumn() {
        return root.alias + "." + rootType.getPkColumn();
    }

    // ---- paths ----

    /** Rewrites a head path whose first part is an entry field (or a column name) to a full path. */
    String normalize(String path) {
        String p = path.trim();
        int dot = p.indexOf('.');
        String first = dot < 0 ? p : p.substring(0, dot);
        String rest = dot < 0 ? "" : p.substring(dot);
        if ("id".equals(first) || rootType.getProperties().containsKey(first)) {
            return p;
        }
        for (IDataEntityProperty prop : rootType.getProperties()) {
            if (!prop.isDbIgnore() && prop.getAlias().equalsIgnoreCase(first)) {
                return prop.getName() + rest;
            }
        }
        String viaEntry = findInEntries(rootType, first, "");
        return viaEntry == null ? p : viaEntry + rest;
    }

    private static String findInEntries(EntityType type, String name, String prefix) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntityType entry = (EntityType) ((EntryProp) prop).getItemType();
                String path = prefix + prop.getName() + ".";
                if (entry.getProperties().containsKey(name)) {
                    return path + name;
                }
                String deeper = findInEntries(entry, name, path);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    /** Resolves a path, joining what it needs (collections only when allowed). */
    Column resolve(String rawPath, boolean joinCollections) {
        String path = normalize(rawPath);
        String[] segs = path.split("\\.");
        Node node = root;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            String s = segs[i];
            boolean last = i == segs.length - 1;
            EntityType type = node.type;
            if ("id".equals(s) && type.getPrimaryKey() != null
                    && ("id".equals(type.getPrimaryKey().getName()) || !type.getProperties().containsKey(s))) {
                if (!last) {
                    throw error(rawPath);
                }
                return new Column(node.alias + "." + type.getPkColumn(), type.getPrimaryKey(), false);
            }
            IDataEntityProperty p = type.getProperties().get(s);
            if (p == null) {
                for (IDataEntityProperty candidate : type.getProperties()) {
                    if (!candidate.isDbIgnore() && candidate.getAlias().equalsIgnoreCase(s)) {
                        p = candidate;
                        break;
                    }
                }
            }
            if (p == null) {
                throw error(rawPath);
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty coll = (DynamicCollectionProperty) p;
                String key = prefix + s;
                Node child = nodes.get(key);
                if (child == null) {
                    if (!joinCollections) {
                        String rest = last ? "" : path.substring(prefix.length() + s.length() + 1);
                        throw new NeedsSubquery(node, coll, rest);
                    }
                    EntityType itemType = (EntityType) coll.getItemType();
                    child = new Node(itemType, aliasPrefix + (aliasCount++));
                    joins.append(" LEFT JOIN ").append(itemType.getAlias()).append(' ').append(child.alias)
                            .append(" ON ").append(child.alias).append('.').append(itemType.getParentColumn())
                            .append(" = ").append(node.alias).append('.').append(type.getPkColumn());
                    nodes.put(key, child);
                }
                node = child;
                if (last) {
                    if (p instanceof MulBasedataProp) {
                        DynamicComplexProperty ref = (DynamicComplexProperty) node.type.getProperties().get("fbasedataid");
                        return new Column(node.alias + "." + ref.getRefIdProp().getAlias(), ref.getRefIdProp(), true);
                    }
                    return new Column(node.alias + "." + node.type.getPkColumn(), node.type.getPrimaryKey(), false);
                }
            } else if (p instanceof DynamicComplexProperty) {
                DynamicComplexProperty ref = (DynamicComplexProperty) p;
                String idSql = column(node, ref.getRefIdProp());
                if (last || (i == segs.length - 2 && "id".equals(segs[i + 1]))) {
                    return new Column(idSql, ref.getRefIdProp(), true);
                }
                if (p instanceof ItemClassProp && ref.getComplexType() == null) {
                    throw error(rawPath);
                }
                String key = prefix + s;
                Node child = nodes.get(key);
                if (child == null) {
                    EntityType refType = (EntityType) ref.getComplexType();
                    child = new Node(refType, aliasPrefix + (aliasCount++));
                    joins.append(" LEFT JOIN ").append(refType.getAlias()).append(' ').append(child.alias)
                            .append(" ON ").append(child.alias).append('.').append(refType.getPkColumn())
                            .append(" = ").append(idSql);
                    nodes.put(key, child);
                }
                node = child;
            } else {
                if (!last) {
                    throw error(rawPath);
                }
                return new Column(column(node, p), p, false);
            }
            prefix.append(s).append('.');
        }
        throw error(rawPath);
    }

    /** A column of a node's rows: in its table, or in the extension table holding it (joined once by key). */
    private String column(Node node, IDataEntityProperty p) {
        String ext = OrmEngine.extTable(p);
        if (ext == null) {
            return node.alias + "." + p.getAlias();
        }
        String key = node.alias + "#" + ext;
        Node extNode = nodes.get(key);
        if (extNode == null) {
            extNode = new Node(node.type, aliasPrefix + (aliasCount++));
            joins.append(" LEFT JOIN ").append(ext).append(' ').append(extNode.alias).append(" ON ").append(extNode.alias)
                    .append('.').append(node.type.getPkColumn()).append(" = ").append(node.alias).append('.').append(node.type.getPkColumn());
            nodes.put(key, extNode);
        }
        return extNode.alias + "." + p.getAlias();
    }

    private KDBizException error(String path) {
        return new KDBizException(String.format("实体%s中不存在属性%s", entity.getName(), path));
    }

    // ---- filters ----

    /** The WHERE condition of the filters (joined by AND), or null when there are none. */
    public String where(QFilter[] filters, List<Object> params) {
        if (filters == null) {
            return null;
        }
        List<QFilter> parts = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null) {
                andParts(f, parts);
            }
        }
        return parts.isEmpty() ? null : allOf(parts, params);
    }

    /** The filters a filter ANDs (itself and its "and" nests), when it has no "or" nest; else itself. */
    private static void andParts(QFilter f, List<QFilter> out) {
        List<QFilter.QFilterNest> nests = f.getNests(true);
        if (nests.isEmpty() || !nests.stream().allMatch(n -> "and".equalsIgnoreCase(n.getOp()))) {
            out.add(f);
            return;
        }
        out.add(new QFilter(f.getProperty(), f.getCP(), f.getValue()));
        for (QFilter.QFilterNest n : nests) {
            andParts(n.getFilter(), out);
        }
    }

    /**
     * The filters ANDed. Plain filters reaching into the same entry share one EXISTS: one entry
     * row must meet them all, as with the host's join of the entry.
     */
    private String allOf(List<QFilter> filters, List<Object> params) {
        Map<String, List<Object[]>> groups = new LinkedHashMap<>();
        List<Object> items = new ArrayList<>();
        for (QFilter f : filters) {
            String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase(Locale.ROOT);
            boolean plain = f.getNests(true).isEmpty() && f.getProperty() != null && !f.getProperty().trim().matches("-?\\d+")
                    && !QCP.is_null.equals(cp) && !(f.getValue() == null && ("=".equals(cp) || "==".equals(cp)));
            NeedsSubquery sub = null;
            if (plain) {
                try {
                    resolve(f.getProperty().trim(), false);
                } catch (NeedsSubquery e) {
                    sub = e.rest.isEmpty() ? null : e;
                }
            }
            if (sub == null) {
                items.add(f);
                continue;
            }
            String key = sub.outer.alias + "|" + sub.collection.getName();
            if (!groups.containsKey(key)) {
                items.add(key);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new Object[]{f, sub});
        }
        List<String> parts = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof QFilter) {
                parts.add("(" + condition((QFilter) item, params) + ")");
                continue;
            }
            List<Object[]> group = groups.get(item);
            NeedsSubquery first = (NeedsSubquery) group.get(0)[1];
            EntityType itemType = (EntityType) first.collection.getItemType();
            QueryBuilder inner = new QueryBuilder(entity, itemType, "S" + (subCounter[0]++) + "_", subCounter);
            List<String> conds = new ArrayList<>();
            for (Object[] g : group) {
                QFilter f = (QFilter) g[0];
                try {
                    Column c = inner.resolve(((NeedsSubquery) g[1]).rest, true);
                    conds.add("(" + inner.compare(c.sql, c, f.getCP(), f.getValue(), params) + ")");
                } catch (KDBizException e) {
                    throw error(f.getProperty());
                }
            }
            String link = inner.root.alias + "." + itemType.getParentColumn() + " = " + first.outer.alias + "." + first.outer.type.getPkColumn();
            parts.add("(EXISTS (SELECT 1 FROM " + inner.fromClause() + " WHERE " + link + " AND " + String.join(" AND ", conds) + "))");
        }
        return String.join(" AND ", parts);
    }

    private String condition(QFilter f, List<Object> params) {
        List<QFilter> and = new ArrayList<>();
        andParts(f, and);
        if (and.size() > 1) {
            return allOf(and, params);
        }
        String sql = leaf(f, params);
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            sql = "(" + sql + ") " + ("or".equalsIgnoreCase(nest.getOp()) ? "OR" : "AND") + " (" + condition(nest.getFilter(), params) + ")";
        }
        return sql;
    }

    private String leaf(QFilter f, List<Object> params) {
        String property = f.getProperty() == null ? "" : f.getProperty().trim();
        if (property.matches("-?\\d+")) {
            // constant conditions such as "1 = 1"
            List<Object> own = new ArrayList<>();
            String cond = compare(property, null, f.getCP(), f.getValue(), own);
            params.addAll(own);
            return cond;
        }
        try {
            Column c = resolve(property, false);
            return compare(c.sql, c, f.getCP(), f.getValue(), params);
        } catch (NeedsSubquery sub) {
            return exists(sub, f, params);
        }
    }

    private String exists(NeedsSubquery sub, QFilter f, List<Object> params) {
        EntityType itemType = (EntityType) sub.collection.getItemType();
        QueryBuilder inner = new QueryBuilder(entity, itemType, "S" + (subCounter[0]++) + "_", subCounter);
        String cond;
        if (sub.rest.isEmpty()) {
            Column c = sub.collection instanceof MulBasedataProp
                    ? inner.resolve("fbasedataid", true)
                    : new Column(inner.pkColumn(), itemType.getPrimaryKey(), false);
            cond = inner.compare(c.sql, c, f.getCP(), f.getValue(), params);
        } else {
            try {
                Column c = inner.resolve(sub.rest, true);
                cond = inner.compare(c.sql, c, f.getCP(), f.getValue(), params);
            } catch (KDBizException e) {
                throw error(f.getProperty());
            }
        }
        String link = inner.root.alias + "." + itemType.getParentColumn() + " = " + sub.outer.alias + "." + sub.outer.type.getPkColumn();
        String exists = "EXISTS (SELECT 1 FROM " + inner.fromClause() + " WHERE " + link + " AND (" + cond + "))";
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase(Locale.ROOT);
        if (QCP.is_null.equals(cp) || (f.getValue() == null && ("=".equals(cp) || "==".equals(cp)))) {
            // the host joins entries with LEFT JOIN: a row without entry rows reads null there
            return "(" + exists + " OR NOT EXISTS (SELECT 1 FROM " + itemType.getAlias() + " " + inner.root.alias + " WHERE " + link + "))";
        }
        return exists;
    }

    private String compare(String sql, Column c, String cp, Object value, List<Object> params) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        boolean text = c != null && (c.prop instanceof TextProp || c.prop instanceof ComboProp);
        boolean number = c != null && (c.prop instanceof LongProp || c.prop instanceof IntegerProp);
        switch (op) {
            case QCP.is_null:
                return text ? "(" + sql + " IS NULL OR " + sql + " = '')" : number ? "(" + sql + " IS NULL OR " + sql + " = 0)" : sql + " IS NULL";
            case QCP.is_notnull:
                return text ? "(" + sql + " IS NOT NULL AND " + sql + " <> '')" : number ? "(" + sql + " IS NOT NULL AND " + sql + " <> 0)" : sql + " IS NOT NULL";
            case QCP.in:
            case QCP.not_in: {
                List<Object> values = flatten(value);
                if (values.isEmpty()) {
                    return QCP.in.equals(op) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(sql).append(QCP.in.equals(op) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    params.add(param(c, values.get(i)));
                }
                return sb.append(')').toString();
            }
            case QCP.like:
            case QCP.ftlike:
                params.add(param(c, value));
                return sql + " LIKE ?";
            case QCP.not_like:
                params.add(param(c, value));
                return sql + " NOT LIKE ?";
            case "=":
            case "==":
                if (value == null) {
                    return sql + " IS NULL";
                }
                params.add(param(c, single(value)));
                return sql + " = ?";
            case "!=":
            case "<>":
                if (value == null) {
                    return sql + " IS NOT NULL";
                }
                params.add(param(c, single(value)));
                return sql + " <> ?";
            case ">":
            case ">=":
            case "<":
            case "<=":
                params.add(param(c, single(value)));
                return sql + " " + op + " ?";
            default:
                throw new KDBizException("unsupported filter operator: " + cp);
        }
    }

    private static Object single(Object value) {
        List<Object> values = flatten(value);
        return values.size() == 1 && (value instanceof Collection || (value != null && value.getClass().isArray())) ? values.get(0) : value;
    }

    static List<Object> flatten(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    /** Converts a filter value to what the column stores. */
    private static Object param(Column c, Object value) {
        Object v = H2Database.toDbValue(value);
        if (c == null || v == null) {
            return v;
        }
        if (c.prop instanceof BooleanProp && !(v instanceof String && ("1".equals(v) || "0".equals(v)))) {
            String s = v.toString().trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s) ? "1" : "0";
        }
        if ((c.prop instanceof LongProp || c.prop instanceof IntegerProp) && v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("-?\\d+")) {
                return Long.valueOf(s);
            }
            return s.isEmpty() ? 0L : s;
        }
        if ((c.prop instanceof TextProp || c.prop instanceof ComboProp) && v instanceof Number) {
            return v.toString();
        }
        return v;
    }

    // ---- order by ----

    /** The ORDER BY list of "path [asc|desc], ..." (null when empty). */
    public String orderBy(String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String item : orderBys.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Column c = resolve(words[0], true);
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            parts.add(c.sql + (desc ? " DESC" : ""));
        }
        return parts.isEmpty() ? null : String.join(", ", parts);
    }
}
