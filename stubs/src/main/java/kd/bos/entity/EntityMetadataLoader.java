/*
 * Builds entity types from the classpath resource "metadata/<name>.json" (context class loader
 * first), giving null when the file is absent and throwing IllegalStateException when a required
 * key is blank. The "kind" key picks a plain, bill or base data head; each head, entry and
 * multi-value row gets an "id" or "pkid" key property, and entries nest recursively, with deeper
 * levels built as sub-entries and an integer "seq" added unless declared. Each reference registers
 * a second "<name>_id" property whose type is text when the referenced file's "pkType" is text, a
 * check cached per referenced name. listEntityNames gathers top-level JSON files from folders and
 * jars, sorted.
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * Stand-in for the host platform's metadata store: reads an entity's metadata from the resource
 * file "metadata/&lt;entity&gt;.json" on the classpath and builds its types (format: see
 * README.md, "The host stand-in"). Also lists every entity file on the classpath.
 */
public final class EntityMetadataLoader {

    public static final String FOLDER = "metadata";

    private EntityMetadataLoader() {
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : EntityMetadataLoader.class.getClassLoader();
    }

    /** Reads and builds the entity; null when there is no file for it. */
    public static MainEntityType load(String entityName) {
        String path = FOLDER + "/" + entityName + ".json";
        JSONObject json;
        try (InputStream in = loader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        return build(entityName, json);
    }

    static MainEntityType build(String entityName, JSONObject json) {
        String kind = json.getString("kind") == null ? "entity" : json.getString("kind").toLowerCase(Locale.ROOT);
        MainEntityType type;
        if ("bill".equals(kind) || "basedata".equals(kind)) {
            BillEntityType bill = "bill".equals(kind) ? new BillEntityType() : new BasedataEntityType();
            if (json.getString("billNo") != null) {
                bill.setBillNo(json.getString("billNo"));
            }
            if (json.getString("billStatus") != null) {
                bill.setBillStatus(json.getString("billStatus"));
            }
            type = bill;
        } else {
            type = new MainEntityType();
        }
        type.setName(entityName);
        type.setAlias(required(json, "table", entityName));
        type.setMainOrg(json.getString("mainOrg"));
        if (json.getString("dbRoute") != null) {
            type.setDBRouteKey(json.getString("dbRoute"));
        }
        if (json.getString("displayName") != null) {
            type.setDisplayName(new LocaleString(json.getString("displayName")));
        }
        type.setPkColumn(json.getString("pkColumn") == null ? "fid" : json.getString("pkColumn"));
        addKey(type, "id", type.getPkColumn(), "text".equalsIgnoreCase(json.getString("pkType")));
        addFields(entityName, type, json.getJSONArray("fields"));
        addEntries(entityName, type, json.getJSONArray("entries"), 1);
        return type;
    }

    private static void addKey(EntityType type, String name, String column, boolean text) {
        FieldProp pk = text ? new TextProp() : new LongProp();
        pk.setName(name);
        pk.setAlias(column);
        type.registerProperty(pk);
        type.setPrimaryKey(pk);
    }

    private static void addEntries(String entityName, EntityType parent, JSONArray entries, int level) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String name = required(e, "name", entityName);
            EntryType entry = level > 1 ? new SubEntryType(name) : ("link".equalsIgnoreCase(e.getString("kind")) ? new LinkEntryType(name) : new EntryType(name));
            entry.setAlias(required(e, "table", entityName + "." + name));
            entry.setParent(parent);
            entry.setDBRouteKey(parent.getDBRouteKey());
            if (e.getString("pkColumn") != null) {
                entry.setPkColumn(e.getString("pkColumn"));
            }
            if (e.getString("parentColumn") != null) {
                entry.setParentColumn(e.getString("parentColumn"));
            }
            if (e.getString("displayName") != null) {
                entry.setDisplayName(new LocaleString(e.getString("displayName")));
            }
            addKey(entry, "id", entry.getPkColumn(), false);
            JSONArray fields = e.getJSONArray("fields");
            if (!declares(fields, "seq")) {
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                entry.registerProperty(seq);
            }
            addFields(entityName, entry, fields);
            addEntries(entityName, entry, e.getJSONArray("entries"), level + 1);
            EntryProp prop = new EntryProp();
            prop.setName(name);
            prop.setItemType(entry);
            if (entry.getDisplayName() != null) {
                prop.setDisplayName(entry.getDisplayName());
            }
            parent.registerProperty(prop);
        }
    }

    private static boolean declares(JSONArray fields, String name) {
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                if (name.equals(fields.getJSONObject(i).getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void addFields(String entityName, EntityType type, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            addField(entityName, type, fields.getJSONObject(i));
        }
    }

    private static void addField(String entityName, EntityType type, JSONObject f) {
        String name = required(f, "name", entityName);
        String fieldType = f.getString("type") == null ? "text" : f.getString("type").toLowerCase(Locale.ROOT);
        String column = f.getString("column");
        LocaleString display = f.getString("displayName") == null ? null : new LocaleString(f.getString("displayName"));
        switch (fieldType) {
            case "basedata":
            case "itemclass": {
                BasedataProp ref;
                if ("itemclass".equals(fieldType)) {
                    ItemClassProp item = new ItemClassProp();
                    item.setTypePropName(f.getString("typeField"));
                    ref = item;
                } else {
                    ref = new BasedataProp();
                }
                ref.setName(name);
                ref.setBaseEntityId(f.getString("ref"));
                ref.setDisplayName(display);
                type.registerProperty(ref);
                FieldProp id = refIdProp(f.getString("ref"));
                id.setName(name + "_id");
                id.setAlias(column == null ? "f" + name + "id" : column);
                id.setExtTable(f.getString("table"));
                type.registerProperty(id);
                ref.setRefIdProp(id);
                return;
            }
            case "mulbasedata": {
                MulBasedataProp mul = new MulBasedataProp();
                mul.setName(name);
                mul.setBaseEntityId(required(f, "ref", entityName + "." + name));
                mul.setDisplayName(display);
                EntityType item = new EntityType(name);
                item.setAlias(f.getString("table") == null ? type.getAlias() + "_" + name : f.getString("table"));
                item.setPkColumn("fpkid");
                item.setParentColumn(f.getString("parentColumn") == null ? type.getPkColumn() : f.getString("parentColumn"));
                item.setParent(type);
                item.setDBRouteKey(type.getDBRouteKey());
                addKey(item, "pkid", "fpkid", false);
                BasedataProp ref = new BasedataProp();
                ref.setName("fbasedataid");
                ref.setBaseEntityId(mul.getBaseEntityId());
                item.registerProperty(ref);
                FieldProp id = refIdProp(mul.getBaseEntityId());
                id.setName("fbasedataid_id");
                id.setAlias(column == null ? "fbasedataid" : column);
                item.registerProperty(id);
                ref.setRefIdProp(id);
                mul.setItemType(item);
                type.registerProperty(mul);
                return;
            }
            default:
                break;
        }
        FieldProp prop;
        switch (fieldType) {
            case "text":
            case "largetext":
                prop = new TextProp();
                break;
            case "localetext":
            case "multilangtext":
                prop = new MuliLangTextProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "integer":
            case "int":
                prop = new IntegerProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            case "amount":
                prop = new AmountProp();
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "date":
                prop = new DateProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "combo":
                prop = new ComboProp();
                break;
            case "billstatus":
                prop = new BillStatusProp();
                break;
            case "itemclasstype":
                prop = new ItemClassTypeProp();
                break;
            default:
                throw new IllegalStateException("metadata of " + entityName + ": field " + name + " has unknown type " + fieldType);
        }
        prop.setName(name);
        prop.setAlias(column == null ? "f" + name : column);
        prop.setExtTable(f.getString("table"));
        prop.setDisplayName(display);
        if (prop instanceof TextProp && f.containsKey("maxLength")) {
            ((TextProp) prop).setMaxLenth(f.getIntValue("maxLength"));
        }
        if (f.containsKey("default")) {
            prop.setDefaultValue(DynamicSimpleProperty.convert(f.get("default"), prop.getPropertyType()));
        }
        type.registerProperty(prop);
    }

    private static final java.util.Map<String, Boolean> TEXT_KEYS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The property holding a reference's id: text when the referenced entity has a text key ("pkType": "text"). */
    private static FieldProp refIdProp(String ref) {
        boolean text = ref != null && TEXT_KEYS.computeIfAbsent(ref, r -> {
            try (InputStream in = loader().getResourceAsStream(FOLDER + "/" + r + ".json")) {
                return in != null && "text".equalsIgnoreCase(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("pkType"));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata of " + r, e);
            }
        });
        return text ? new TextProp() : new LongProp();
    }

    private static String required(JSONObject json, String key, String where) {
        String v = json.getString(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalStateException("metadata of " + where + ": \"" + key + "\" missing");
        }
        return v.trim();
    }

    /** The names of all entity files on the classpath. */
    public static Set<String> listEntityNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader().getResources(FOLDER);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().endsWith(".json")) {
                                names.add(file.getName().substring(0, file.getName().length() - 5));
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection conn = url.openConnection();
                    if (conn instanceof JarURLConnection) {
                        JarFile jar = ((JarURLConnection) conn).getJarFile();
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String n = entries.nextElement().getName();
                            if (n.startsWith(FOLDER + "/") && n.endsWith(".json") && n.indexOf('/', FOLDER.length() + 1) < 0) {
                                names.add(n.substring(FOLDER.length() + 1, n.length() - 5));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot list metadata files", e);
        }
        return names;
    }
}
