/*
 * Validator for importing plan change data from bills; validate runs no checks and adds no
 * messages, so every entity passes.
 */
package kd.tmc.fpm.business.validate.report;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 计划调整单-单据导入计划调整数据
 */
public class ReportImportFormsValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

    }
}
