/*
 * Host stand-in's runner (see Runner): the rows a script names. Builds entity rows from the
 * script's JSON (fields, references by id, multi-value references, entries), stores them, keeps
 * their names ("$r1") and prints the stored rows of an entity.
 */
package runner;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class Rows {

    /** A named row: its entity, and the object while it is not stored yet. */
    static final class Row {
        final String name;
        final String entity;
        final DynamicObject object;

        Row(String name, String entity, DynamicObject object) {
            this.name = name;
            this.entity = entity;
            this.object = object;
        }

        Object pk() {
            Object pk = object.getPkValue();
            return DynamicComplexProperty.isEmptyId(pk) ? null : pk;
        }

        /** Whether the row is in the database (stored, or saved by an operation since). */
        boolean stored() {
            return object.getDataEntityState().getFromDatabase();
        }
    }

    private static final Pattern NAME = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");
    /** Key of an entry row's JSON that names the row. */
    static final String AS = "$as";

    private final Map<String, Row> byName = new LinkedHashMap<>();

    /** Builds a row of the entity from the JSON fields; stores it when asked. */
    Row create(String name, String entity, JSONObject fields, boolean store) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        List<Object[]> named = new ArrayList<>();
        fill(obj, fields, named);
        if (store) {
            SaveServiceHelper.save(new DynamicObject[]{obj});
        } else if (DynamicComplexProperty.isEmptyId(obj.getPkValue())) {
            // as the host's form model, a new row has its id from the start (saving then inserts it)
            obj.set("id", DB.genGlobalLongId());
        }
        Row row = new Row(name, entity, obj);
        byName.put(name, row);
        for (Object[] n : named) {
            byName.put((String) n[0], new Row((String) n[0], entity + "." + n[2], (DynamicObject) n[1]));
        }
        return row;
    }

    private void fill(DynamicObject obj, JSONObject fields, List<Object[]> named) {
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (AS.equals(key)) {
                named.add(new Object[]{String.valueOf(value), obj, type.getName()});
                continue;
            }
            IDataEntityProperty p = type.getProperties().get(key);
            if (p == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + key);
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(key);
                JSONArray items = value instanceof JSONArray ? (JSONArray) value : new JSONArray(List.of(value));
                boolean multiRef = ((DynamicCollectionProperty) p).getItemType().getProperties().containsKey("fbasedataid");
                for (Object item : items) {
                    DynamicObject child = coll.addNew();
                    if (multiRef && !(item instanceof JSONObject)) {
                        child.set("fbasedataid", ref(item));
                    } else {
                        fill(child, (JSONObject) item, named);
                    }
                }
            } else if (p instanceof DynamicComplexProperty) {
                obj.set(key, ref(value));
            } else if (Date.class.isAssignableFrom(p.getPropertyType()) && value instanceof String) {
                obj.set(key, parseDate((String) value));
            } else {
                obj.set(key, value);
            }
        }
    }

    /** A reference to a named row not stored yet holds that row's object, as the host's form model does. */
    private Object ref(Object value) {
        Row row = value instanceof Number || value instanceof String ? byId(value) : null;
        return row != null && !row.stored() ? row.object : value;
    }

    private static Date parseDate(String text) {
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (" + pattern + "): " + text);
        }
    }

    Row get(String token) {
        String name = token.startsWith("$") ? token.substring(1) : token;
        Row row = byName.get(name);
        if (row == null) {
            throw new IllegalArgumentException("no row named $" + name);
        }
        return row;
    }

    /** The named row with this id, or null. */
    Row byId(Object id) {
        if (id == null) {
            return null;
        }
        for (Row row : byName.values()) {
            if (row.pk() != null && String.valueOf(row.pk()).equals(String.valueOf(id))) {
                return row;
            }
        }
        return null;
    }

    /** Replaces each "$name" of a named, stored row with its id. */
    String substitute(String text) {
        Matcher m = NAME.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Row row = byName.get(m.group(1));
            String replacement = m.group();
            if (row != null) {
                if (row.pk() == null) {
                    throw new IllegalArgumentException("row $" + row.name + " is not stored yet");
                }
                replacement = String.valueOf(row.pk());
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The label of an id: "$name" when a named row has it, else the id. */
    String label(Object id) {
        Row row = byId(id);
        return row == null ? String.valueOf(id) : "$" + row.name;
    }

    /** Prints the stored rows of the entity, by id. */
    List<String> show(String entity) {
        DynamicObject[] stored = BusinessDataServiceHelper.load(entity, "id", new QFilter[0], "id");
        List<String> lines = new ArrayList<>();
        lines.add(entity + ": " + stored.length + " row(s)");
        for (DynamicObject obj : stored) {
            lines.add("  " + label(obj.getPkValue()) + " " + JSON.toJSONString(describe(obj),
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat));
        }
        return lines;
    }

    /** A row as an ordered map: its set fields (empty values left out), references as "$name"/id, entries as lists. */
    Map<String, Object> describe(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        DynamicObjectType type = obj.getDataEntityType();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (isRefIdCompanion(type, name)) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(name);
                if (coll.isEmpty()) {
                    continue;
                }
                List<Object> items = new ArrayList<>();
                boolean multiRef = ((DynamicCollectionProperty) p).getItemType().getProperties().containsKey("fbasedataid");
                for (DynamicObject child : coll) {
                    items.add(multiRef ? refLabel((DynamicComplexProperty) child.getDataEntityType().getProperties().get("fbasedataid"), child)
                            : describe(child));
                }
                map.put(name, items);
            } else if (p instanceof DynamicComplexProperty) {
                Object ref = refLabel((DynamicComplexProperty) p, obj);
                if (ref != null) {
                    map.put(name, ref);
                }
            } else {
                Object v = obj.get(p);
                if (v instanceof ILocaleString) {
                    v = ((ILocaleString) v).getLocaleValue();
                }
                if (v instanceof BigDecimal) {
                    v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
                }
                if (!isEmpty(v)) {
                    map.put(name, v);
                }
            }
        }
        return map;
    }

    /** Values left out when a row is printed: null, "", zero numbers and false. */
    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || Boolean.FALSE.equals(v) || "0".equals(v.toString()) && v instanceof Number;
    }

    private Object refLabel(DynamicComplexProperty p, DynamicObject owner) {
        Object id = p.getRefId(owner);
        if (DynamicComplexProperty.isEmptyId(id)) {
            return null;
        }
        Row row = byId(id);
        return row == null ? id : "$" + row.name;
    }

    private static boolean isRefIdCompanion(DynamicObjectType type, String name) {
        if (!name.endsWith("_id")) {
            return false;
        }
        IDataEntityProperty owner = type.getProperties().get(name.substring(0, name.length() - 3));
        return owner instanceof DynamicComplexProperty
                && name.equals(((DynamicComplexProperty) owner).getRefIdPropName());
    }
}
