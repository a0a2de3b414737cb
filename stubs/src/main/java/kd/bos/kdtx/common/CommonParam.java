package kd.bos.kdtx.common;

import java.util.HashMap;

/**
 * Stand-in for the host platform's parameters of a distributed-transaction service call: a map
 * of named values.
 */
public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
