package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the host platform's base data field property: a reference to a base data (or any
 * main) entity; the referenced id is stored in the column of the companion "&lt;name&gt;_id"
 * property. The referenced type is looked up by name when first needed.
 */
public class BasedataProp extends DynamicComplexProperty {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    public BasedataProp() {
    }

    /** The name of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null && !baseEntityId.isEmpty()) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    @Override
    public DynamicObjectType getComplexType(kd.bos.dataentity.entity.DynamicObject owner) {
        return getComplexType();
    }
}
