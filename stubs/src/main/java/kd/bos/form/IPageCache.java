package kd.bos.form;

import java.util.Map;

/**
 * Stand-in for the host platform's page cache: text values kept per form page.
 */
public interface IPageCache {

    String getPageId();

    /** Every entry of the page. */
    Map<String, String> getAll();

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
