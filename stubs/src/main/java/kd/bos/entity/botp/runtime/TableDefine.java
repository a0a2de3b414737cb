package kd.bos.entity.botp.runtime;

import java.io.Serializable;

/**
 * Stand-in for the host platform's table definition of bill links: which entity a table id in a
 * link row stands for.
 */
public class TableDefine implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
