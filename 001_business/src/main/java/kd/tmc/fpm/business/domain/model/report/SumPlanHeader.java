/*
 * Serializable view settings for a summary plan header: whether approved amounts show, a data
 * status, and lists of metric and page-dimension member IDs.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

public class SumPlanHeader implements Serializable {


	//拆分前数据，用于支持追溯 
	public static int DATA_STATUS_INNER_CANCEL_BEFORE=1;
	
	//拆分后的数据 
	public static int DATA_STATUS_INNER_CANCEL_AFTER=2;
	
	/**
	 * This is a boxed Boolean, so isShowApprovedAmt returns null when the value was never set.
	 * Unboxing that result straight into a boolean would throw.
	 */
	private Boolean showApprovedAmt;
	/**
	 * The class constants give 1 (before split) and 2 (after split). A header whose status was
	 * never set reads 0, which equals neither.
	 */
	private int dataStatus;
	private List<Long> MetricMemberIds;
	private List<Long> pageDimMemberIds;

	public Boolean isShowApprovedAmt() {
		return showApprovedAmt;
	}
	public void setShowApprovedAmt(Boolean showApprovedAmt) {
		this.showApprovedAmt = showApprovedAmt;
	}
	public int getDataStatus() {
		return dataStatus;
	}
	public void setDataStatus(int dataStatus) {
		this.dataStatus = dataStatus;
	}
	public List<Long> getMetricMemberIds() {
		return MetricMemberIds;
	}
	public void setMetricMemberIds(List<Long> metricMemberIds) {
		MetricMemberIds = metricMemberIds;
	}
	public List<Long> getPageDimMemberIds() {
		return pageDimMemberIds;
	}
	public void setPageDimMemberIds(List<Long> pageDimMemberIds) {
		this.pageDimMemberIds = pageDimMemberIds;
	}
}
