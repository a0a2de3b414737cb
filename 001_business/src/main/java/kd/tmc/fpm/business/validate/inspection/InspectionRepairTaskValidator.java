/*
 * Blocks the repair operation on inspection records that need no repair. That means records whose
 * execution result is SUCCESS, or whose repair result is REPAIRED. Each record is tested against
 * both conditions separately.
 */
package kd.tmc.fpm.business.validate.inspection;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

public class InspectionRepairTaskValidator extends AbstractTmcBizOppValidator {

	@Override//定义参与运算的字段（取值字段）
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("repairresult");
		selector.add("execresult");
		return selector;
	}
	
	@Override//校验执行的方法
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// Results are compared by their number codes as strings. A null field matches neither
			// code and passes.
			if(InspectionExecResult.SUCCESS.getNumber().equals(dataEntity.getString("execresult"))) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("执行修复失败，当前巡检记录数据无异常。", "InspectionRepairTaskValidator_1", "tmc-fpm-business"));
			}
			// This is not an else branch, so a record that is both successful and repaired
			// collects both messages.
			if(InspectionRepairResult.REPAIRED.getNumber().equals(dataEntity.getString("repairresult"))) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("执行修复失败，当前巡检记录异常数据已全部修复完成。", "InspectionRepairTaskValidator_0", "tmc-fpm-business"));
			}
		}
	}

}
