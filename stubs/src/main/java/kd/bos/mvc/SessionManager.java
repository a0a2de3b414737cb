package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * Stand-in for the host platform's session manager: the open form views of the session, by
 * page id, kept in memory.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void removeView(String pageId) {
        views.remove(pageId);
    }
}
