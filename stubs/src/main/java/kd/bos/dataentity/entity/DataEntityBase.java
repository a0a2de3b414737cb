package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the host platform's entity object base: an object with a type, a primary key and
 * a state (loaded from the database or new; which values changed).
 */
public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();

    public abstract DataEntityState getDataEntityState();
}
