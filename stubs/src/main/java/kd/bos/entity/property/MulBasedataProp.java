package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * Stand-in for the host platform's multi-value base data field property: a collection of rows
 * stored in a link table (key "fpkid", owner key "fid"); each row references one base data
 * object through its "fbasedataid" property.
 */
public class MulBasedataProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
