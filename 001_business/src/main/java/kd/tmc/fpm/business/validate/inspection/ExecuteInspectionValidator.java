/*
 * Blocks running a single inspection when the configuration's boolean "enable" field is false. It
 * uses the same message key as the task variant of this check.
 */
package kd.tmc.fpm.business.validate.inspection;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 执行巡检（单个）
 *
 */
public class ExecuteInspectionValidator extends AbstractTmcBizOppValidator {

	@Override//定义参与运算的字段（取值字段）
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("enable");
		return selector;
	}
	
	@Override//校验执行的方法
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// The flag is read with getBoolean here, unlike the string comparison against "1" used
			// by the task variant.
			boolean isEnable = dataEntity.getBoolean("enable");
			if(!isEnable) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("执行失败，当前配置为禁用状态。", "ExecuteInspectionValidator_0", "tmc-fpm-business"));
			}
		}
	}
	
}
