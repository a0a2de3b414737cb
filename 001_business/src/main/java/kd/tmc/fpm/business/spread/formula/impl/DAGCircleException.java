/*
 * Unchecked exception, an IllegalStateException, that signals the dependency graph has formed a
 * cycle; its constructors only pass their arguments to the parent.
 */
package kd.tmc.fpm.business.spread.formula.impl;

/**
 * DAG成环异常
 *
 **/
public class DAGCircleException extends IllegalStateException {
    public DAGCircleException() {
        super();
    }

    public DAGCircleException(String s) {
        super(s);
    }

    public DAGCircleException(String message, Throwable cause) {
        super(message, cause);
    }

    public DAGCircleException(Throwable cause) {
        super(cause);
    }
}
