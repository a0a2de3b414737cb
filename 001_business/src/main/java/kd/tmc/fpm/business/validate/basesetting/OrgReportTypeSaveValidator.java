/*
 * Keeps the combination of report cycle and detail period type unique among report types on save.
 * Only the first entity in the array is checked. Stored types with the same cycle and type are
 * loaded. An error naming the existing code is raised when a match has an id different from the
 * saved entity's, or when the entity has no id yet.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;

/**
 * <p>
 * 编报类型保存校验
 */
public class OrgReportTypeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
        DynamicObject dyObj = extendedDataEntity.getDataEntity();

        String cycle = (dyObj.getString("orgreportcycle"));
        String type = dyObj.getString("orgreporttype");

        List<QFilter> qFilterList = new ArrayList<>(2);

        qFilterList.add(new QFilter("orgreportcycle","=" ,cycle));

        // A null type is queried as a single space rather than as null.
        if (type == null) {
            qFilterList.add(new QFilter("orgreporttype", "=", " "));
        } else {
            qFilterList.add(new QFilter("orgreporttype","=" ,type));
        }

        final DynamicObject[] dbDataArr = TmcDataServiceHelper.load("fpm_orgreporttype"
                , "id,number"
                , qFilterList.toArray(new QFilter[]{}));

        if(dbDataArr.length > 0){
            DynamicObject dbData = dbDataArr[0];
            // Only the first match is compared. Re-saving an existing type matches itself and
            // passes.
            if(dyObj.get("id") == null || !dyObj.get("id").equals(dbData.get("id"))){

                // Falls back to the localized word for empty when the enum yields no name for the
                // type.
                String typeName = OrgReportTypeEnum.getName(type) == null ? ResManager.loadKDString("空",
                        "OrgReportTypeSaveValidator_0", "tmc-fpm-business", new Object[0]) : OrgReportTypeEnum.getName(type);

                addMessage(extendedDataEntity
                        ,String.format(ResManager.loadKDString("保存失败，系统已存在编报周期为“%1$s”，"+
                                        "且明细期间类型为“%2$s”的编报类型，对应编码为%3$s，请确认再保存",
                                "OrgReportTypeSaveValidator_1", "tmc-fpm-business", new Object[0]),
                                OrgReportTypeCycleEnum.getName(cycle)
                                , typeName, dbData.get("number"))
                        , ErrorLevel.Error);
            }
        }
    }

}
