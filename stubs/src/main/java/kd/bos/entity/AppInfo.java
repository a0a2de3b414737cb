package kd.bos.entity;

import java.io.Serializable;

/**
 * Stand-in for the host platform's application info: the id of an app.
 */
public class AppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
