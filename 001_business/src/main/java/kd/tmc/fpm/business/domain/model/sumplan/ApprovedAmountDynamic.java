/*
 * Pairs a platform DynamicObject holding an approved amount with a Boolean saying whether
 * sub-entries are needed. That Boolean may be null when unset.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class ApprovedAmountDynamic implements Serializable {
	private DynamicObject approvedAmount;
	private Boolean needSubEntry;

	public DynamicObject getApprovedAmount() {
		return approvedAmount;
	}

	public void setApprovedAmount(DynamicObject approvedAmount) {
		this.approvedAmount = approvedAmount;
	}

	public Boolean getNeedSubEntry() {
		return needSubEntry;
	}

	public void setNeedSubEntry(Boolean needSubEntry) {
		this.needSubEntry = needSubEntry;
	}

}
