/*
 * Holds a requested method name and its parameters, with no setters. params is an untyped Object,
 * so the code handling the event must cast it to the shape that method uses.
 */
package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;

/**
 * 报表控件请求执行的事件，例如删除行时 params 为待删除的行号列表。
 */
public class AskExecuteEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 请求的方法
     */
    private String method;

    /**
     * 请求参数
     */
    private Object params;

    public AskExecuteEvent(String method, Object params) {
        this.method = method;
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public Object getParams() {
        return params;
    }
}
