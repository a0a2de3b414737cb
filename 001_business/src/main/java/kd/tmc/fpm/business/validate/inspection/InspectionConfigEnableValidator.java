/*
 * Prevents enabling an inspection configuration when another enabled configuration already shares
 * its body system, inspection type and inspection scope. First it loads every enabled
 * configuration for the body systems in the batch. It groups them by a combined key. Then it
 * checks each not-yet-enabled entity against that map, adding accepted entities so that duplicates
 * within the batch are caught too.
 */
package kd.tmc.fpm.business.validate.inspection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 启用巡检配置
 *
 *已经存在相同主体体系、巡检类型和巡检范围的启用的配置时不允许启用
 */
public class InspectionConfigEnableValidator extends AbstractTmcBizOppValidator {

	@Override//定义参与运算的字段（取值字段）
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("bodysys");
		selector.add("inspectionscope");
		selector.add("inspectiontype");
		selector.add("number");
		selector.add("name");
		selector.add("enable");
		return selector;
	}
	
	@Override//校验执行的方法
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// The body system primary keys from the whole batch limit the query to the configurations
		// that can clash.
		Set<Object> bodySysSet = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity)
				.map(dy -> dy.getDynamicObject("bodysys").getPkValue()).collect(Collectors.toSet());

		QFilter qFilter = new QFilter("bodysys", "in", bodySysSet);
		qFilter.and(new QFilter("enable", "=", "1"));
		String selectFields = String.join(",", "id","name","bodysys","number","inspectiontype","inspectionscope");
		DynamicObject[] enableConfigList = TmcDataServiceHelper.load("fpm_inspection_config",
				selectFields, new QFilter[] { qFilter });

		// The key concatenates the body system id, type and scope with no separator. For example,
		// id 100, type "A" and scope "B" give "100AB". The same formula is used for batch entities
		// below, so keys built from the same values match.
		Map<String, List<DynamicObject>> enableConfigMap = Arrays.stream(enableConfigList)
				.collect(Collectors.groupingBy(dy -> dy.getLong("bodysys.id") + dy.getString("inspectiontype")
						+ dy.getString("inspectionscope")));
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();

			// Entities whose enable value is already "1" are skipped. They are neither checked nor
			// added to the map.
			if(!"1".equals(dataEntity.getString("enable")) ) {
				String inspectionType = dataEntity.getString("inspectiontype");
				String inspectionScope = dataEntity.getString("inspectionscope");
				DynamicObject bodySys = dataEntity.getDynamicObject("bodysys");

				// The body system id is read from the reference object, matching the "bodysys.id"
				// used when the map was built.
				String key = bodySys.getLong("id") + inspectionType + inspectionScope;

				// Entities accepted earlier in the batch are added to the map, so a later entity
				// with the same key is blocked as well.
				List<DynamicObject> enableConfigs = enableConfigMap.get(key);
				if(CollectionUtils.isNotEmpty(enableConfigs)) {
					this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("编码为【%1$s】的配置启用失败，系统不允许同时启用多个巡检类型及检查范围一致的配置，请确认。",
							"InspectionConfigEnableValidator_0", "tmc-fpm-business"),dataEntity.getString("number") ));
				} else {
					enableConfigMap.computeIfAbsent(key, k -> new ArrayList<>()).add(dataEntity);
				}
			}
		}
	}

}
