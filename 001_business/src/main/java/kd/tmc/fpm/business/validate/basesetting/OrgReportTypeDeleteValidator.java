/*
 * Blocks deleting a report type while any body system record (fpm_bodysysmanage) lists it in its
 * applyrereportentry rows. Each selected type is checked with its own query, and the names of all
 * referencing records are joined into one error.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * <p>
 * 编报类型删除校验
 */
public class OrgReportTypeDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // One load runs per entity, so the number of queries grows with the number of selected
        // types.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object id = dataEntity.get("id");
            Object reportName = dataEntity.get("name");
            DynamicObject[] modelArr = TmcDataServiceHelper.load("fpm_bodysysmanage", "id,name",
                    new QFilter[]{new QFilter("applyrereportentry.rerporttype", "=", id)});
            if (modelArr.length > 0) {
                // Example: a type referenced by systems S1 and S2 yields "S1,S2" in the message,
                // with the type's own name placed first.
                List<String> nameList = Stream.of(modelArr).map(e -> e.getString("name")).collect(Collectors.toList());
                addMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s已被体系'%2$s'引用，暂不允许删除。", "OrgReportTypeDeleteValidator_0",
                        "tmc-fpm-business", new Object[0]), reportName,String.join(",",nameList)), ErrorLevel.Error);
            }
        }
    }
}
