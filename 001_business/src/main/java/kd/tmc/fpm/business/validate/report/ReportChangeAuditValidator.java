/*
 * Validator for the plan change audit operation; its validate method runs no checks and adds no
 * messages, so every entity passes.
 */
package kd.tmc.fpm.business.validate.report;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ReportChangeAuditValidator extends AbstractTmcBizOppValidator {
	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {


	}
}
