package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in for the host platform's entity object base: an object with a primary key.
 */
public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
