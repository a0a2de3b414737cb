/*
 * Describes the inflow and outflow sides of the internal-offset configuration. Each constant holds
 * an entry field key and overrides methods for its store field, its localized caption and its flow
 * value, the last taken from FlowEnum. getByField finds the side from an entry field key.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public enum InternalCancelConfigFlowEnum {
	IN("entry_inconfig") {
		@Override
		public String getStoreField() {
			// The store field is the entry field key plus "real_tag", e.g. "entry_inconfig"
			// becomes "entry_inconfigreal_tag"; OUT follows the same pattern.
			return "entry_inconfigreal_tag";
		}

		@Override
		public String getCaption() {
			return ResManager.loadKDString("流入方计划科目及抵消顺序设置",
					"InternalCancelConfigFlowEnum_0", "tmc-fpm-common");
		}

		@Override
		public String getFlow() {
			// Delegates to FlowEnum, so this value follows whatever FlowEnum's inflow value is.
			return FlowEnum.INFLOW.getValue();
		}
	},
	OUT("entry_outconfig") {
		@Override
		public String getStoreField() {
			return "entry_outconfigreal_tag";
		}

		@Override
		public String getCaption() {
			return ResManager.loadKDString("流出方计划科目及抵消顺序设置",
					"InternalCancelConfigFlowEnum_1", "tmc-fpm-common");
		}

		@Override
		public String getFlow() {
			return FlowEnum.OUTFLOW.getValue();
		}
	};

	private String field;

	InternalCancelConfigFlowEnum(String key) {
		this.field = key;
	}

	public String getField() {
		return field;
	}

	public abstract String getStoreField();

	public abstract String getCaption();

	public abstract String getFlow();

	public static InternalCancelConfigFlowEnum getByField(String field) {
		InternalCancelConfigFlowEnum[] values = InternalCancelConfigFlowEnum.values();
		for (InternalCancelConfigFlowEnum item : values) {
			// Only the entry field is compared, not the store field; when nothing matches the
			// method returns null.
			if (StringUtils.equals(item.getField(), field)) {
				return item;
			}
		}
		return null;
	}
}
