/*
 * Host stand-in's runner: starts the project's jobs the way the host platform would, from a
 * script file, and prints each job's result. Usage: java runner.Runner <script>
 *
 * A script is lines; '#' starts a comment line; a JSON value may go on over several lines until
 * its brackets close; "$name" in JSON stands for the id of the stored row of that name.
 *   context {"user": 1, "org": 2}            who runs the jobs (request context)
 *   store $name <entity> {fields}            builds a row (references by id, entries and
 *                                            multi-value references as arrays, "$as" names an
 *                                            entry row) and stores it
 *   new $name <entity> {fields}              builds a row without storing it (for a save op)
 *   op <entity> <operation> $row|id... [{option variables}]   runs an entity operation
 *   task <class> [{params}]                  runs a scheduled task (AbstractTask) with a plain view of
 *                                            the current page open; or clicks a task entry
 *                                            (AbstractTaskClick; params taskId or running: true,
 *                                            appId, caption, parentPageId)
 *   mq <queue> <messageClass> <json>         publishes a message to the queue's consumer
 *   openapi <path> <json body>               calls the OpenAPI controller method of the path
 *                                            (controllers listed in openapi-controllers.txt)
 *   rpc <class> <method> [[json args]]       calls a service method
 *   upgrade <class> [[ver, iteration, dbKey, sqlFileName]]   runs a host upgrade service
 *   view page <id> | view cache <key> <text> | view answer <method> <json> | view clear
 *                                            what the plain view of later mvc calls answers
 *   mvc <controllerClass> <method> [[json args]]   calls a controller made with a plain view
 *   show <entity>                            prints the stored rows of the entity
 * Exit code: 0, 1 when a job threw, 2 for a mistake in the script (the run stops there).
 */
package runner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationExecutor;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.IFormView;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import olapserver.OlapServer;

public final class Runner {

    /** Settings file naming the OpenAPI controller classes, one per line. */
    static final String OPENAPI_CONTROLLERS = "openapi-controllers.txt";

    private final PrintStream out;
    private final Rows rows = new Rows();
    private final Convert convert = new Convert(rows);
    private String pageId = "page1";
    private final Map<String, Object> viewAnswers = new HashMap<>();
    private boolean jobFailed;
    private String lastTaskId;
    private List<OperationExecutor.Run> recorded = new ArrayList<>();

    /** A script mistake: the run stops. */
    static final class ScriptException extends RuntimeException {
        ScriptException(String message) {
            super(message);
        }
    }

    /** One command of the script: its line, the words before the JSON value and that value. */
    static final class Command {
        int line;
        List<String> words;
        String json;

        String word(int i) {
            if (i >= words.size()) {
                throw new ScriptException("line " + line + ": " + words.get(0) + " needs more words");
            }
            return words.get(i);
        }
    }

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        if (args.length != 1) {
            out.println("usage: java runner.Runner <script file>");
            System.exit(2);
        }
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        try {
            OlapServer.startFromSettings();
        } catch (RuntimeException e) {
            System.err.println("runner: OLAP stand-in not started: " + e.getMessage());
        }
        System.exit(new Runner(out).run(lines));
    }

    /** Runs the script's lines; returns the exit code. */
    public int run(List<String> lines) {
        List<Command> commands;
        try {
            commands = parse(lines);
        } catch (ScriptException e) {
            out.println("script error: " + e.getMessage());
            return 2;
        }
        for (Command c : commands) {
            try {
                execute(c);
            } catch (ScriptException e) {
                out.println("script error: " + e.getMessage());
                return 2;
            } catch (RuntimeException e) {
                out.println("script error: line " + c.line + ": " + describe(e));
                e.printStackTrace();
                return 2;
            }
        }
        return jobFailed ? 1 : 0;
    }

    static List<Command> parse(List<String> lines) {
        List<Command> commands = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i).trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            Command c = new Command();
            c.line = i + 1;
            int start = jsonStart(text);
            String head = start < 0 ? text : text.substring(0, start);
            c.words = Arrays.asList(head.trim().split("\\s+"));
            if (start >= 0) {
                StringBuilder json = new StringBuilder(text.substring(start));
                while (depth(json) > 0 && i + 1 < lines.size()) {
                    json.append('\n').append(lines.get(++i));
                }
                if (depth(json) != 0) {
                    throw new ScriptException("line " + c.line + ": brackets of the JSON value do not close");
                }
                c.json = json.toString();
            }
            commands.add(c);
        }
        return commands;
    }

    private static int jsonStart(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch == '{' || ch == '[' || ch == '"') && (i == 0 || Character.isWhitespace(text.charAt(i - 1)))) {
                return i;
            }
        }
        return -1;
    }

    private static int depth(CharSequence json) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (inString) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    inString = false;
                }
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{' || ch == '[') {
                depth++;
            } else if (ch == '}' || ch == ']') {
                depth--;
            }
        }
        return depth;
    }

    private void execute(Command c) {
        String cmd = c.words.get(0);
        switch (cmd) {
            case "store":
            case "new":
                store(c, "store".equals(cmd));
                return;
            case "context":
                context(c);
                return;
            case "view":
                view(c);
                return;
            case "show":
                for (String line : rows.show(c.word(1))) {
                    out.println(line);
                }
                return;
            case "op":
            case "task":
            case "mq":
            case "openapi":
            case "rpc":
            case "upgrade":
            case "mvc":
                break;
            default:
                throw new ScriptException("line " + c.line + ": unknown command " + cmd);
        }
        out.println("== line " + c.line + ": " + String.join(" ", c.words));
        boolean record = "task".equals(cmd) || "mq".equals(cmd) || "rpc".equals(cmd);
        if (record) {
            OperationExecutor.startRecording();
        }
        try {
            switch (cmd) {
                case "op":
                    operation(c);
                    break;
                case "task":
                    task(c);
                    break;
                case "mq":
                    mq(c);
                    break;
                case "openapi":
                    openapi(c);
                    break;
                case "rpc":
                    rpc(c);
                    break;
                case "upgrade":
                    upgrade(c);
                    break;
                default:
                    mvc(c);
                    break;
            }
        } catch (ScriptException e) {
            throw e;
        } catch (Throwable e) {
            jobFailed = true;
            out.println("   exception: " + describe(e));
            e.printStackTrace();
        } finally {
            if (record) {
                recorded = OperationExecutor.stopRecording();
                printRecorded();
            }
        }
    }

    // ---- rows and settings ----

    private void store(Command c, boolean save) {
        String name = c.word(1);
        if (!name.startsWith("$")) {
            throw new ScriptException("line " + c.line + ": a row name starts with $: " + name);
        }
        Rows.Row row = rows.create(name.substring(1), c.word(2), object(c), save);
        out.println((save ? "stored " : "new ") + name + " " + row.entity + (save ? " id=" + row.pk() : " (not stored)"));
    }

    private void context(Command c) {
        JSONObject json = object(c);
        RequestContext ctx = RequestContext.get().copy();
        if (json.containsKey("user")) {
            ctx.setCurrUserId(json.getLongValue("user"));
        }
        if (json.containsKey("userName")) {
            ctx.setUserName(json.getString("userName"));
        }
        if (json.containsKey("org")) {
            ctx.setOrgId(json.getLongValue("org"));
        }
        RequestContext.set(ctx);
        out.println("context: user=" + rows.label(ctx.getCurrUserId()) + " org=" + rows.label(ctx.getOrgId()));
    }

    private void view(Command c) {
        switch (c.word(1)) {
            case "page":
                pageId = c.word(2);
                break;
            case "cache":
                String value = rows.substitute(c.json != null ? c.json
                        : String.join(" ", c.words.subList(Math.min(3, c.words.size()), c.words.size())));
                new PageCache(pageId).put(c.word(2), value);
                break;
            case "answer":
                viewAnswers.put(c.word(2), value(c, 3));
                break;
            case "clear":
                viewAnswers.clear();
                PageCache.release(pageId);
                break;
            default:
                throw new ScriptException("line " + c.line + ": view page|cache|answer|clear");
        }
    }

    private Object value(Command c) {
        return value(c, c.json);
    }

    /** The JSON value of the command, or else the JSON in its word at the index (a number, a name). */
    private Object value(Command c, int index) {
        return value(c, c.json != null ? c.json : index < c.words.size() ? c.words.get(index) : null);
    }

    private Object value(Command c, String json) {
        if (json == null) {
            throw new ScriptException("line " + c.line + ": a JSON value is missing");
        }
        try {
            return JSON.parse(rows.substitute(json), Feature.OrderedField);
        } catch (IllegalArgumentException e) {
            throw new ScriptException("line " + c.line + ": " + e.getMessage());
        } catch (RuntimeException e) {
            throw new ScriptException("line " + c.line + ": bad JSON: " + e.getMessage());
        }
    }

    private JSONObject object(Command c) {
        Object v = value(c);
        if (!(v instanceof JSONObject)) {
            throw new ScriptException("line " + c.line + ": a JSON object {...} is expected");
        }
        return (JSONObject) v;
    }

    private JSONArray array(Command c) {
        if (c.json == null) {
            return new JSONArray();
        }
        Object v = value(c);
        if (!(v instanceof JSONArray)) {
            throw new ScriptException("line " + c.line + ": a JSON array [...] of arguments is expected");
        }
        return (JSONArray) v;
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    }

    // ---- jobs ----

    private void operation(Command c) {
        String entity = c.word(1);
        String key = c.word(2);
        List<Rows.Row> selected = new ArrayList<>();
        for (String w : c.words.subList(3, c.words.size())) {
            try {
                // a stored row without a name by its id
                DynamicObject[] byPk = w.matches("\\d+") ? BusinessDataServiceHelper.load(entity, "id",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(w))}) : new DynamicObject[0];
                selected.add(byPk.length > 0 ? new Rows.Row(w, entity, byPk[0]) : rows.get(w));
            } catch (IllegalArgumentException e) {
                throw new ScriptException("line " + c.line + ": " + e.getMessage());
            }
        }
        OperateOption option = OperateOption.create();
        if (c.json != null) {
            for (Map.Entry<String, Object> e : object(c).entrySet()) {
                option.setVariableValue(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        boolean allStored = selected.stream().allMatch(Rows.Row::stored);
        OperationResult result;
        OperationExecutor.startRecording();
        try {
            if (allStored) {
                result = OperationServiceHelper.executeOperate(key, entity, selected.stream().map(Rows.Row::pk).toArray(), option);
            } else {
                DynamicObject[] objects = selected.stream()
                        .map(r -> r.stored() ? BusinessDataServiceHelper.loadSingle(r.pk(), r.entity) : r.object)
                        .toArray(DynamicObject[]::new);
                result = OperationServiceHelper.executeOperate(key, entity, objects, option);
            }
        } finally {
            recorded = OperationExecutor.stopRecording();
        }
        printResult("   ", result, info -> rowOf(info, selected));
        for (OperationExecutor.Run run : recorded) {
            if (run.result == result && !run.plainBillNos.equals(result.getBillNos())) {
                List<String> nos = new ArrayList<>();
                result.getBillNos().forEach((k, v) -> nos.add(rows.label(k) + " -> " + rows.label(v)));
                out.println("   bill nos: " + String.join(", ", nos));
            }
        }
        for (Object pk : result.getSuccessPkIds()) {
            DynamicObject[] now = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "=", pk)});
            out.println("   " + rows.label(pk) + " now: " + (now.length == 0 ? "(not stored)" : convert.show(now[0])));
        }
    }

    /** Success, the validators' and the operation's messages (row labels by the function) and the success ids. */
    private void printResult(String indent, OperationResult result, java.util.function.Function<OperateErrorInfo, String> rowOf) {
        out.println(indent + "success: " + result.isSuccess());
        for (ValidateResult vr : result.getValidateResult().getValidateErrors()) {
            String validator = vr.getValidatorKey().substring(vr.getValidatorKey().lastIndexOf('.') + 1);
            for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                out.println(indent + validator + ": " + info.getLevel() + " " + rowOf.apply(info) + ": " + info.getMessage());
            }
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            out.println(indent + "operation: " + info.getLevel() + " " + rowOf.apply(info) + ": " + info.getMessage());
        }
        List<String> ok = new ArrayList<>();
        for (Object pk : result.getSuccessPkIds()) {
            ok.add(rows.label(pk));
        }
        out.println(indent + "success ids: " + (ok.isEmpty() ? "(none)" : String.join(" ", ok)));
    }

    /** Prints the operations a job (task, mq, rpc) ran meanwhile. */
    private void printRecorded() {
        for (OperationExecutor.Run run : recorded) {
            out.println("   operation " + run.entityName + "." + run.operationKey + ":");
            printResult("     ", run.result, info -> {
                Object pk = info.getPkValue();
                Integer i = info.getDataEntityIndex();
                if ((pk == null || "0".equals(String.valueOf(pk))) && i != null && i < run.rows.length) {
                    pk = run.rows[i].getPkValue();
                }
                return pk == null || "0".equals(String.valueOf(pk)) ? "-" : rows.label(pk);
            });
        }
    }

    private String rowOf(OperateErrorInfo info, List<Rows.Row> selected) {
        Object pk = info.getPkValue();
        if (pk != null && !"0".equals(String.valueOf(pk))) {
            return rows.label(pk);
        }
        Integer index = info.getDataEntityIndex();
        return index != null && index < selected.size() ? "$" + selected.get(index).name : "-";
    }

    private void task(Command c) throws ReflectiveOperationException {
        Object instance = load(c.word(1)).getDeclaredConstructor().newInstance();
        Map<String, Object> params = c.json == null ? new HashMap<>() : object(c);
        // the id of a stored row as Long, as the form that starts a job puts it; other numbers as
        // the scheduler's JSON gives them
        params.replaceAll((k, v) -> v instanceof Integer && rows.byId(v) != null ? Long.valueOf((Integer) v) : v);
        if (instance instanceof AbstractTaskClick) {
            taskClick((AbstractTaskClick) instance, params);
            return;
        }
        // the form that started the task: a plain view of the current page while the task runs
        PlainView view = new PlainView(pageId, viewAnswers, convert);
        SessionManager.getCurrent().addView((IFormView) view.create(IFormView.class));
        TaskInfo info;
        try {
            info = AbstractTask.run((AbstractTask) instance, params);
        } finally {
            SessionManager.getCurrent().removeView(pageId);
            printCalls("view.", view);
        }
        lastTaskId = info.getId();
        out.println("   status: " + info.getStatus() + ", progress: " + info.getProgress());
        if (info.getFeedbackMessage() != null) {
            out.println("   message: " + info.getFeedbackMessage());
        }
        if (!info.getCustomData().isEmpty()) {
            out.println("   custom data: " + convert.show(info.getCustomData()));
        }
        if (info.getErrorMessage() != null) {
            jobFailed = true;
            out.println("   error: " + info.getErrorMessage());
        }
    }

    /** A click on a background task entry: the task of params.taskId, else the last task the script ran. */
    private void taskClick(AbstractTaskClick click, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setAppId((String) params.get("appId"));
        JobFormInfo jobForm = new JobFormInfo(job);
        jobForm.setCaption((String) params.get("caption"));
        PlainView main = new PlainView(pageId, viewAnswers, convert);
        String parentPageId = (String) params.get("parentPageId");
        // the page that started the task is open when its id is given
        PlainView parent = parentPageId == null ? null : new PlainView(parentPageId, viewAnswers, convert);
        // "running": a task just started that has not ended
        String taskId = Boolean.TRUE.equals(params.get("running")) ? AbstractTask.start(click.getClass().getName()).getId()
                : params.containsKey("taskId") ? String.valueOf(params.get("taskId")) : lastTaskId;
        click.init(taskId, jobForm,
                (IFormView) main.create(IFormView.class), parentPageId);
        if (parent != null) {
            SessionManager.getCurrent().addView((IFormView) parent.create(IFormView.class));
        }
        ClickEventArgs e = new ClickEventArgs();
        try {
            click.click(e);
            out.println("   clear task: " + e.isClearTask());
        } finally {
            if (parent != null) {
                SessionManager.getCurrent().removeView(parentPageId);
                printCalls("parent view.", parent);
            }
            printCalls("view.", main);
        }
    }

    private void printCalls(String prefix, PlainView view) {
        for (String call : view.getCalls()) {
            out.println("   " + prefix + call);
        }
    }

    private void mq(Command c) throws ReflectiveOperationException {
        String queue = c.word(1);
        Object message = convert.to(value(c, 3), load(c.word(2)));
        int kept = MQFactory.get().getUndelivered(queue).size();
        try (MessagePublisher publisher = MQFactory.get().createSimplePublisher(null, queue)) {
            publisher.publish(message);
        }
        if (MQFactory.get().getUndelivered(queue).size() > kept) {
            out.println("   kept undelivered: no consumer is bound to " + queue);
            return;
        }
        String id = MQFactory.get().getLastMessageId(queue);
        String state = MQFactory.get().getAckState(id);
        out.println("   delivered to the consumer of " + queue + ": " + (state == null ? "not acknowledged" : state));
        if (MQFactory.get().getFailure(id) != null) {
            jobFailed = true;
            out.println("   consumer exception: " + describe(MQFactory.get().getFailure(id)));
        }
    }

    private void openapi(Command c) throws Throwable {
        String path = normalize(c.word(1));
        for (String className : settings(OPENAPI_CONTROLLERS)) {
            Class<?> cls = load(className);
            ApiController api = cls.getAnnotation(ApiController.class);
            if (api == null) {
                throw new IllegalStateException(className + " (in " + OPENAPI_CONTROLLERS + ") is no @ApiController");
            }
            for (Method m : cls.getMethods()) {
                ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
                if (post == null || !path.equals(normalize(api.value() + "/" + post.value()))) {
                    continue;
                }
                Object controller = cls.getDeclaredConstructor().newInstance();
                Object[] args = m.getParameterCount() == 0 ? new Object[0]
                        : convert.arguments(m.getGenericParameterTypes(), new JSONArray(List.of(value(c))));
                Object result;
                try {
                    result = m.invoke(controller, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
                out.println("   returned: " + convert.show(result));
                return;
            }
        }
        throw new IllegalArgumentException("no OpenAPI controller method answers " + path);
    }

    private static String normalize(String path) {
        String p = ("/" + path).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** The lines of every copy of a settings file on the class path (comments and blanks skipped). */
    private static Set<String> settings(String resource) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(resource);
        while (urls.hasMoreElements()) {
            try (InputStream in = urls.nextElement().openStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        names.add(line);
                    }
                }
            }
        }
        return names;
    }

    private void rpc(Command c) throws Throwable {
        Class<?> cls = load(c.word(1));
        Object service = cls.getDeclaredConstructor().newInstance();
        Object result = convert.call(service, cls, c.word(2), array(c));
        out.println("   returned: " + convert.show(result));
    }

    private void upgrade(Command c) throws ReflectiveOperationException {
        Class<?> cls = load(c.word(1));
        if (!IUpgradeService.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException(cls.getName() + " is no " + IUpgradeService.class.getName()
                    + " (an upgrade step the project runs itself is reached through its rpc service)");
        }
        JSONArray args = array(c);
        String[] values = new String[4];
        for (int i = 0; i < values.length && i < args.size(); i++) {
            values[i] = args.getString(i);
        }
        IUpgradeService service = (IUpgradeService) cls.getDeclaredConstructor().newInstance();
        UpgradeResult result = service.afterExecuteSqlWithResult(values[0], values[1], values[2], values[3]);
        out.println("   returned: " + convert.show(result));
        if (result != null && !result.isSuccess()) {
            jobFailed = true;
        }
    }

    private void mvc(Command c) throws Throwable {
        Class<?> cls = load(c.word(1));
        PlainView view = new PlainView(pageId, viewAnswers, convert);
        Object controller = null;
        for (Constructor<?> ctor : cls.getConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            if (types.length == 1 && types[0].isInterface()) {
                controller = ctor.newInstance(view.create(types[0]));
                break;
            }
        }
        if (controller == null) {
            controller = cls.getDeclaredConstructor().newInstance();
        }
        try {
            Object result = convert.call(controller, cls, c.word(2), array(c));
            if (result != null) {
                out.println("   returned: " + convert.show(result));
            }
        } finally {
            printCalls("view.", view);
        }
    }

    private static String describe(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (sb.length() > 0) {
                sb.append(" / caused by ");
            }
            sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        return sb.toString();
    }
}
