package kd.bos.entity;

import java.io.Serializable;

/**
 * Stand-in for the host platform's application info: id, number and name of an app.
 */
public class AppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;

    public AppInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
