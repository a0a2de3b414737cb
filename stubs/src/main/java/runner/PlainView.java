/*
 * Host stand-in's runner (see Runner): the plain form view an MVC controller is given. Implements
 * the view interface the controller's constructor takes (a java.lang.reflect.Proxy): the page id
 * and the page cache (kd.bos.mvc.cache.PageCache of that page) come from the script's "view"
 * lines, other methods answer what the script gave for them (converted to the return type; a
 * platform interface not given, such as the data model, by a plain object of the same kind) and
 * every call the form would show or be asked (messages, refreshed models) is recorded.
 */
package runner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

final class PlainView implements InvocationHandler {

    private final String pageId;
    private final Map<String, Object> answers;
    private final Convert convert;
    private final List<String> calls = new ArrayList<>();
    /** While a call is being printed (the runner is single-threaded). */
    private static boolean showing;

    PlainView(String pageId, Map<String, Object> answers, Convert convert) {
        this.pageId = pageId;
        this.answers = answers;
        this.convert = convert;
    }

    Object create(Class<?> viewInterface) {
        return Proxy.newProxyInstance(viewInterface.getClassLoader(), new Class<?>[]{viewInterface}, this);
    }

    /** The calls the controller made on the view, as "name(args) -> answer". */
    List<String> getCalls() {
        return calls;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class<?> ret = method.getReturnType();
        if (method.getDeclaringClass() == Object.class) {
            switch (name) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "PlainView[" + pageId + "]";
            }
        }
        if (IPageCache.class.isAssignableFrom(ret) && (args == null || args.length == 0)) {
            return new PageCache(pageId);
        }
        if ("getPageId".equals(name) && ret == String.class) {
            return pageId;
        }
        Object answer;
        if (answers.containsKey(name)) {
            answer = convert.to(answers.get(name), method.getGenericReturnType());
        } else if (ret.isInterface() && ret.getName().startsWith("kd.")) {
            answer = create(ret); // e.g. the view's data model, answering from the same script lines
        } else if (method.isDefault()) {
            answer = InvocationHandler.invokeDefault(proxy, method, args);
        } else {
            answer = ret.isPrimitive() && ret != void.class ? convert.to(null, ret) : null;
        }
        if (showing) {
            return answer; // asked while a call is printed (a view among the arguments): not a call of the code
        }
        showing = true;
        try {
            List<Object> argList = new ArrayList<>();
            for (Object arg : args == null ? new Object[0] : args) {
                argList.add(arg != null && Proxy.isProxyClass(arg.getClass()) ? arg.toString() : arg);
            }
            String shownArgs = args == null ? "" : convert.show(argList);
            if (shownArgs.startsWith("[") && shownArgs.endsWith("]")) {
                shownArgs = shownArgs.substring(1, shownArgs.length() - 1);
            }
            String shownAnswer = answer != null && Proxy.isProxyClass(answer.getClass()) ? answer.toString() : convert.show(answer);
            calls.add(name + "(" + shownArgs + ")" + (ret == void.class ? "" : " -> " + shownAnswer));
        } finally {
            showing = false;
        }
        return answer;
    }
}
