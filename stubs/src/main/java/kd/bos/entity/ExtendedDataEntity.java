package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's row of an operation as validators see it: the data entity
 * and its index among the operated rows.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** The bill number (the bill entity's number field, "billno"), or the base data number ("number"), or null. */
    public String getBillNo() {
        if (dataEntity.getDataEntityType() instanceof BillEntityType) {
            String field = ((BillEntityType) dataEntity.getDataEntityType()).getBillNo();
            if (field != null && hasProperty(field)) {
                return dataEntity.getString(field);
            }
        }
        if (hasProperty("billno")) {
            return dataEntity.getString("billno");
        }
        if (hasProperty("number")) {
            return dataEntity.getString("number");
        }
        return null;
    }

    public Object getValue(String propertyName) {
        return dataEntity.get(propertyName);
    }

    private boolean hasProperty(String name) {
        return dataEntity.getDataEntityType().getProperties().containsKey(name);
    }
}
