/*
 * Allows control-trace inspection only for configurations whose inspection scope maps to the
 * bill-inspection enum value. Every other configuration gets an error naming its scope.
 */
package kd.tmc.fpm.business.validate.inspection;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.InspectionScopeEnum;

public class InspectControlTraceValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selectors = super.getSelector();
		selectors.add("inspectionscope");
		selectors.add("bodysys.id");
		return selectors;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// A null or empty batch returns with no errors added.
		if(Objects.isNull(dataEntity) || dataEntity.length == 0) {
			return;
		}

		for(ExtendedDataEntity extendedDataEntity : dataEntity) {
			DynamicObject entity = extendedDataEntity.getDataEntity();
			String inspectScope = entity.getString("inspectionscope");

			// getByValue may give null for an unknown scope value. The comparison below still
			// works in that case, and the message then falls back to the raw value.
			InspectionScopeEnum inspectionScopeEnum = InspectionScopeEnum.getByValue(inspectScope);
			if(inspectionScopeEnum != InspectionScopeEnum.BILL_INSPECTION) {
				// The scope's display name, or the raw value when it is unknown, is passed as the
				// %1$s argument of the localized message.
				String errorMsg = ResManager.loadKDString("执行失败，当前配置的巡检范围为：【%1$s】，不支持链路巡检。", "InspectControlTraceValidator_0", "tmc-fpm-business",
						Objects.isNull(inspectionScopeEnum) ? inspectScope : inspectionScopeEnum.getName());
				addErrorMessage(extendedDataEntity, errorMsg);
			}
		}
	}
}
