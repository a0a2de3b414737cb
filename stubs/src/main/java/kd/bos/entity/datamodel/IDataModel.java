package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's form data model: the data entity a form shows.
 */
public interface IDataModel {

    DynamicObject getDataEntity();
}
