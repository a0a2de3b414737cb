/*
 * Maps a DynamicObject that defines an auxiliary field onto an AuxiliaryField, taking the id from
 * the primary key and the system id from the bodysys reference.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldType;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

public class AuxiliaryFieldConverter implements Converter<AuxiliaryField> {

    @Override
    public AuxiliaryField convert(DynamicObject dynamicObject) {
        AuxiliaryField auxiliaryField = new AuxiliaryField();
        auxiliaryField.setId((Long) dynamicObject.getPkValue());
        // The bodysys reference must be present, since its primary key is read directly.
        auxiliaryField.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        auxiliaryField.setName(dynamicObject.getString("name"));
        auxiliaryField.setNumber(dynamicObject.getString("number"));
        auxiliaryField.setPreSet(dynamicObject.getBoolean("ispreset"));
        // Use type and type are stored as number text and resolved through ITypeEnum.getByNumber
        // against the given enum class.
        auxiliaryField.setUseType(ITypeEnum.getByNumber(dynamicObject.getString("usetype"), AuxiliaryFieldsUseType.class));
        auxiliaryField.setType(ITypeEnum.getByNumber(dynamicObject.getString("type"),AuxiliaryFieldType.class));
        auxiliaryField.setEnable(dynamicObject.getBoolean("enable"));
        return auxiliaryField;
    }
}
