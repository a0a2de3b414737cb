/*
 * Serializable approved-amount entry for one report data row, grouping its detail rows. The detail
 * list is created on first read.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ApprovedAmountAmtInfo implements Serializable {
	private Long id;
	private Long mainDimEntryId;
	/**
	 * The data row ID is held twice, once as a Long and once as reportDataIdStr. Each is set
	 * separately and neither updates the other.
	 */
	private Long reportDataId;
	private String reportDataIdStr;
	private BigDecimal approvedAmt;
	private List<ApprovedAmountAmtDetailInfo> amtDetailInfoList;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public BigDecimal getApprovedAmt() {
		return approvedAmt;
	}

	public void setApprovedAmt(BigDecimal approvedAmt) {
		this.approvedAmt = approvedAmt;
	}

	public Long getMainDimEntryId() {
		return mainDimEntryId;
	}

	public void setMainDimEntryId(Long mainDimEntryId) {
		this.mainDimEntryId = mainDimEntryId;
	}

	public List<ApprovedAmountAmtDetailInfo> getAmtDetailInfoList() {
		// Lazily creates and stores an empty list, so callers can add to it at once. After
		// setAmtDetailInfoList(null), the next get returns a fresh empty list rather than null.
		if (amtDetailInfoList == null) {
			amtDetailInfoList = new ArrayList<>(2);
		}
		return amtDetailInfoList;
	}

	public void setAmtDetailInfoList(List<ApprovedAmountAmtDetailInfo> amtDetailInfoList) {
		this.amtDetailInfoList = amtDetailInfoList;
	}

	public String getReportDataIdStr() {
		return reportDataIdStr;
	}

	public void setReportDataIdStr(String reportDataIdStr) {
		this.reportDataIdStr = reportDataIdStr;
	}

	public Long getReportDataId() {
		return reportDataId;
	}

	public void setReportDataId(Long reportDataId) {
		this.reportDataId = reportDataId;
	}
}
