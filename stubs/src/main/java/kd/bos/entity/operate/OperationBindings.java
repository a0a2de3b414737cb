package kd.bos.entity.operate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operation settings the host platform's form metadata holds: which kind of
 * operation an entity's operation key is, and which op services and validators run for it.
 * Read from every "operation-bindings.txt" on the class path; one line per operation:
 * <pre>
 * entity.operationKey = type ; opServiceClass, ... ; validatorClass, ...
 * </pre>
 * type is one of save, delete, submit, unsubmit, audit, unaudit, enable, disable, donothing.
 * Either class list may be empty. Lines starting with # are comments. An operation without a
 * line runs with no op service and no validator, as the type its key names (save, delete, ...)
 * or else as donothing.
 */
public final class OperationBindings {

    public static final String RESOURCE = "operation-bindings.txt";

    private static volatile Map<String, Binding> bindings;

    private OperationBindings() {
    }

    /** One operation's settings. */
    public static final class Binding {
        private final String type;
        private final List<String> opServices;
        private final List<String> validators;

        Binding(String type, List<String> opServices, List<String> validators) {
            this.type = type;
            this.opServices = opServices;
            this.validators = validators;
        }

        public String getType() {
            return type;
        }

        public List<String> getOpServices() {
            return opServices;
        }

        public List<String> getValidators() {
            return validators;
        }
    }

    public static Binding get(String entity, String operationKey) {
        Binding b = all().get(entity + "." + operationKey);
        if (b != null) {
            return b;
        }
        String type = OperationExecutor.STANDARD_TYPES.contains(operationKey) ? operationKey : "donothing";
        return new Binding(type, Collections.emptyList(), Collections.emptyList());
    }

    private static Map<String, Binding> all() {
        if (bindings == null) {
            synchronized (OperationBindings.class) {
                if (bindings == null) {
                    bindings = load();
                }
            }
        }
        return bindings;
    }

    private static Map<String, Binding> load() {
        Map<String, Binding> map = new HashMap<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = OperationBindings.class.getClassLoader();
            }
            Enumeration<URL> urls = cl.getResources(RESOURCE);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    int no = 0;
                    while ((line = reader.readLine()) != null) {
                        no++;
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        int eq = line.indexOf('=');
                        if (eq < 0) {
                            throw new IllegalStateException(url + ":" + no + ": missing '='");
                        }
                        String key = line.substring(0, eq).trim();
                        String[] parts = line.substring(eq + 1).split(";", -1);
                        String type = parts[0].trim();
                        if (!OperationExecutor.STANDARD_TYPES.contains(type) && !"donothing".equals(type)) {
                            throw new IllegalStateException(url + ":" + no + ": unknown operation type " + type);
                        }
                        map.put(key, new Binding(type, names(parts, 1), names(parts, 2)));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        return map;
    }

    private static List<String> names(String[] parts, int index) {
        List<String> list = new ArrayList<>();
        if (parts.length > index) {
            for (String n : Arrays.asList(parts[index].split(","))) {
                if (!n.trim().isEmpty()) {
                    list.add(n.trim());
                }
            }
        }
        return list;
    }
}
