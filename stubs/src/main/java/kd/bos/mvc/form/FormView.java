package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

/**
 * Stand-in for the host platform's form view, kept plainly in memory: a page id, the data entity
 * of its model, its page cache and services; messages shown and forms opened are recorded so the
 * caller can read them; an opened form gets a view of its own. A new view registers itself with the current session.
 */
public class FormView implements IFormView {

    private final String pageId;
    private DynamicObject dataEntity;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView(String pageId, DynamicObject dataEntity) {
        this.pageId = pageId;
        this.dataEntity = dataEntity;
        services.put(IPageCache.class, new PageCache(pageId));
        SessionManager.getCurrent().addView(this);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public IDataModel getModel() {
        return () -> dataEntity;
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    @Override
    public synchronized <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    public synchronized <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    @Override
    public synchronized void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        synchronized (this) {
            shownForms.add(parameter);
        }
        // the opened form gets a view of its own, under the parameter's page id
        new FormView(parameter.getPageId(), null);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the plain view has no client to send actions to; the opened forms stay recorded
    }

    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<FormShowParameter> getShownForms() {
        return new ArrayList<>(shownForms);
    }
}
