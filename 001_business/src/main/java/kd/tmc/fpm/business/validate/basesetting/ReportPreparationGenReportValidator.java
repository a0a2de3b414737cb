/*
 * Stops report generation when the chosen organization report type is switched off in the selected
 * system. validate reads the system's applyrereportentry rows and keeps those whose report type id
 * matches the chosen type and whose status is anything other than "enable". It adds an error when
 * any such row remains.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * <p>编报准备生成报表校验器
 */
public class ReportPreparationGenReportValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {

        List<String> selector = super.getSelector();
        selector.add("orgreporttype");
        selector.add("bodysysmanage");

        return  selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException  {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // 用户选择的组织编报类型
            DynamicObject reportType = dataEntity.getDynamicObject("orgreporttype");

            // 体系
            DynamicObject model = dataEntity.getDynamicObject("bodysysmanage");

            // Entry rows pair a report type with its status inside the system.
            DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");

            // 获取体系中已经禁用编报类型
            List<DynamicObject> unEnableList = modelReportTypeColl.stream().filter(item -> reportType.getPkValue().equals(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(unEnableList)) {

                this.addErrorMessage(
                        extendedDataEntity,
                        ResManager.loadKDString("编报类型已在体系中禁用。","ReportPreparationGenReportValidator_0",
                                "tmc-fpm-business",
                                new Object[0]));
            }
        }
    }
}
