package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Stand-in for the host platform's form view: its page id, data model, page cache, services,
 * the messages shown and the forms opened from it.
 */
public interface IFormView {

    String getPageId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> void addService(Class<T> type, T service);

    <T> T getService(Class<T> type);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);
}
