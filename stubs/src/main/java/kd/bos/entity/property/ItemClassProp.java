package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the host platform's item class field property: a reference whose entity is named
 * by another field of the same row (an {@link ItemClassTypeProp}).
 */
public class ItemClassProp extends BasedataProp {

    private static final long serialVersionUID = 1L;

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public DynamicObjectType getComplexType(DynamicObject owner) {
        String entityName = owner == null || typePropName == null ? null : owner.getString(typePropName);
        if (entityName == null || entityName.trim().isEmpty()) {
            return getComplexType();
        }
        return EntityMetadataCache.getDataEntityType(entityName.trim());
    }
}
