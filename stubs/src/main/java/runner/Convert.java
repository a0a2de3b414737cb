/*
 * Host stand-in's runner (see Runner): turns the script's JSON values into the Java values a
 * called method takes (its declared, possibly generic, parameter types; a DynamicObject from the
 * id of a named row), finds the method a call names, and prints returned values.
 */
package runner;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

final class Convert {

    private static final int MAX_SHOWN = 20000;

    private final Rows rows;

    Convert(Rows rows) {
        this.rows = rows;
    }

    /** The value as the given type. */
    Object to(Object value, Type type) {
        if (type == DynamicObject.class) {
            return row(value);
        }
        if (type == DynamicObject[].class) {
            JSONArray items = value instanceof JSONArray ? (JSONArray) value : new JSONArray(List.of(value));
            DynamicObject[] result = (DynamicObject[]) Array.newInstance(DynamicObject.class, items.size());
            for (int i = 0; i < result.length; i++) {
                result[i] = row(items.get(i));
            }
            return result;
        }
        if (value == null) {
            return type instanceof Class && ((Class<?>) type).isPrimitive() ? JSON.parseObject("0", type) : null;
        }
        if (type == String.class && value instanceof String) {
            return value;
        }
        // whole numbers are Long, as the host's serialization keeps the project's ids, where the
        // target leaves the type open (Object, a map or list of Object, such fields of a bean)
        Object v = longs(value);
        if (v instanceof JSONObject && ((JSONObject) v).get("@type") instanceof String) {
            // an object naming its class becomes that class, also where the type is open
            JSONObject fields = new JSONObject((JSONObject) v);
            String className = (String) fields.remove("@type");
            try {
                return to(fields, Class.forName(className, true, Thread.currentThread().getContextClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no class " + className);
            }
        }
        if (isOpen(type, v)) {
            return v;
        }
        if (v instanceof JSONObject || v instanceof JSONArray) {
            try {
                if (noDefaultConstructor(type)) {
                    throw new IllegalStateException("built field-based");
                }
                return v instanceof JSONObject ? ((JSONObject) v).toJavaObject(type) : ((JSONArray) v).toJavaObject(type);
            } catch (RuntimeException e) {
                // e.g. a class without a no-arg constructor: its fields set directly
                return com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(v), type,
                        com.alibaba.fastjson2.JSONReader.Feature.FieldBased);
            }
        }
        return JSON.parseObject(JSON.toJSONString(v), type);
    }

    /** Whether the type (or a type argument of it) is a class of the project without a no-arg constructor. */
    private static boolean noDefaultConstructor(Type type) {
        if (type instanceof ParameterizedType) {
            for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                if (noDefaultConstructor(arg)) {
                    return true;
                }
            }
            return false;
        }
        if (!(type instanceof Class) || ((Class<?>) type).isInterface() || ((Class<?>) type).getName().startsWith("java")) {
            return false;
        }
        Class<?> c = ((Class<?>) type).isArray() ? ((Class<?>) type).getComponentType() : (Class<?>) type;
        if (c.isPrimitive() || c.isEnum() || c.getName().startsWith("java")) {
            return false;
        }
        for (java.lang.reflect.Constructor<?> ctor : c.getDeclaredConstructors()) {
            if (ctor.getParameterCount() == 0) {
                return false;
            }
        }
        return true;
    }

    private static Object longs(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof JSONObject) {
            ((JSONObject) v).replaceAll((k, x) -> longs(x));
        } else if (v instanceof JSONArray) {
            ((JSONArray) v).replaceAll(Convert::longs);
        }
        return v;
    }

    /** Object, or a Map / List / Collection of Object (String keys) that the value already is. */
    private static boolean isOpen(Type type, Object v) {
        if (type == Object.class) {
            return true;
        }
        Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        if (!(raw == Map.class || raw == List.class || raw == Collection.class) || !((Class<?>) raw).isInstance(v)) {
            return false;
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        for (int i = 0; i < args.length; i++) {
            boolean any = args[i] == Object.class || (args[i] instanceof WildcardType
                    && ((WildcardType) args[i]).getUpperBounds()[0] == Object.class);
            if (!any && !(raw == Map.class && i == 0 && args[i] == String.class)) {
                return false;
            }
        }
        return true;
    }

    /** The named row with this id (the unsaved object of a new row), loaded fresh when stored. */
    private DynamicObject row(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String && ((String) value).startsWith("$")) {
            Rows.Row row = rows.get((String) value);
            if (!row.stored()) {
                return row.object;
            }
            value = row.pk();
        }
        Rows.Row row = rows.byId(value);
        if (row == null) {
            throw new IllegalArgumentException("no named row has id " + value);
        }
        if (row.entity.contains(".") || !row.stored()) {
            return row.object;
        }
        return BusinessDataServiceHelper.loadSingle(row.pk(), row.entity);
    }

    /** The public method of the class with this name that takes the arguments; invokes it. */
    Object call(Object target, Class<?> cls, String methodName, JSONArray args) throws Throwable {
        List<String> tried = new ArrayList<>();
        // overloads: those whose parameter kinds fit the JSON kinds, the best covered bean first
        List<Method> candidates = new ArrayList<>();
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()
                    && (target == null) == Modifier.isStatic(m.getModifiers()) && fits(m, args)) {
                candidates.add(m);
            }
        }
        candidates.sort(java.util.Comparator.comparingInt(m -> -coverage(m, args)));
        for (Method m : candidates) {
            Object[] values;
            try {
                values = arguments(m.getGenericParameterTypes(), args);
            } catch (RuntimeException e) {
                tried.add(m + ": " + e.getMessage());
                continue;
            }
            try {
                return m.invoke(target, values);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new IllegalArgumentException("no method " + cls.getName() + "." + methodName + " takes " + args.size()
                + " argument(s) " + args.toJSONString() + (tried.isEmpty() ? "" : " " + tried));
    }

    /** No JSON object for a collection or array parameter, no JSON array for a bean or map. */
    private static boolean fits(Method m, JSONArray args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            boolean many = Collection.class.isAssignableFrom(types[i]) || types[i].isArray();
            if ((args.get(i) instanceof JSONObject && many)
                    || (args.get(i) instanceof JSONArray && !many && types[i] != Object.class)) {
                return false;
            }
        }
        return true;
    }

    /** How many keys of the JSON object arguments are fields (or setters) of the declared classes. */
    private static int coverage(Method m, JSONArray args) {
        int n = 0;
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (!(args.get(i) instanceof JSONObject) || Map.class.isAssignableFrom(types[i])) {
                continue;
            }
            for (String key : ((JSONObject) args.get(i)).keySet()) {
                String setter = "set" + (key.isEmpty() ? "" : Character.toUpperCase(key.charAt(0)) + key.substring(1));
                boolean found = false;
                for (Class<?> c = types[i]; c != null && c != Object.class && !found; c = c.getSuperclass()) {
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        found |= f.getName().equals(key);
                    }
                }
                for (Method setterMethod : types[i].getMethods()) {
                    found |= setterMethod.getName().equals(setter) && setterMethod.getParameterCount() == 1;
                }
                n += found ? 1 : 0;
            }
        }
        return n;
    }

    Object[] arguments(Type[] types, JSONArray args) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = to(args.get(i), types[i]);
        }
        return values;
    }

    /** A value as printed: rows as their fields, text as is, the rest as JSON. */
    String show(Object value) {
        String text;
        if (value == null) {
            text = "null";
        } else if (value instanceof String) {
            text = (String) value;
        } else if (value instanceof DynamicObject) {
            text = json(rows.describe((DynamicObject) value));
        } else if (value instanceof DynamicObject[] || (value instanceof Collection && isRows((Collection<?>) value))) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object o : value instanceof Collection ? (Collection<?>) value : List.of((Object[]) value)) {
                list.add(rows.describe((DynamicObject) o));
            }
            text = json(list);
        } else {
            text = json(value);
        }
        if (text.length() > MAX_SHOWN) {
            text = text.substring(0, MAX_SHOWN) + "... (" + text.length() + " chars)";
        }
        return text;
    }

    private static boolean isRows(Collection<?> c) {
        return !c.isEmpty() && c.stream().allMatch(o -> o instanceof DynamicObject);
    }

    private static String json(Object value) {
        try {
            return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect,
                    SerializerFeature.WriteDateUseDateFormat);
        } catch (RuntimeException | StackOverflowError e) {
            return String.valueOf(value);
        }
    }
}
