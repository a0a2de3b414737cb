/*
 * Prevents deletion of inspection configurations that are flagged as system preset. Each such
 * configuration gets an error, and the others may still be deleted.
 */
package kd.tmc.fpm.business.validate.inspection;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class InspectionConfigDeleteValidator extends AbstractTmcBizOppValidator {

	@Override//定义参与运算的字段（取值字段）
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("systempreset");
		return selector;
	}
	
	@Override//校验执行的方法
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// Only the "systempreset" flag decides the outcome. The "id" field added to the
			// selector is not read here.
			boolean isSystemPreset = dataEntity.getBoolean("systempreset");
			if(isSystemPreset) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("删除失败，系统预置的巡检配置不允许删除。", "InspectionConfigDeleteValidator_0", "tmc-fpm-business"));
			}
		}
	}

}
