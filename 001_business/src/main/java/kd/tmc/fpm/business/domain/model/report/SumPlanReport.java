/*
 * Extends Report with a report period, the bill status recorded before summarising, an
 * inner-offset flag and a list of per-sub-report summary records. Each nested record pairs a
 * sub-report ID with its summary status. This subclass answers false to needSplit.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;

public class SumPlanReport extends Report {
	private Long reportPeriodId;
	//原单据汇总状态
	private BillStatus recordBillStatus;
	/**
	 * 是否抵消合并结果
	 */
	private boolean innerOffset;
	/**
	 * 报表记录分录 
	 */
	private List<SunReportSumRecord> sunReportSumRecordList;

	public Long getReportPeriodId() {
		return reportPeriodId;
	}
	public void setReportPeriodId(Long reportPeriodId) {
		this.reportPeriodId = reportPeriodId;
	}
	public boolean isInnerOffset() {
		return innerOffset;
	}
	public void setInnerOffset(boolean innerOffset) {
		this.innerOffset = innerOffset;
	}
	public BillStatus getRecordBillStatus() {
		return recordBillStatus;
	}
	public void setRecordBillStatus(BillStatus recordBillStatus) {
		this.recordBillStatus = recordBillStatus;
	}
	public List<SunReportSumRecord> getSunReportSumRecordList() {
		return sunReportSumRecordList;
	}
	public void setSunReportSumRecordList(List<SunReportSumRecord> sunReportSumRecordList) {
		this.sunReportSumRecordList = sunReportSumRecordList;
	}
	
	/**
	 * A nested value with no checks that holds one sub-report's ID and summary status. Its
	 * toString prints both fields, showing null for any that are unset.
	 */
	public static class SunReportSumRecord{
		private Long sunReportId;
		private SunReportSumStatus sumStatus;
		public Long getSunReportId() {
			return sunReportId;
		}
		public void setSunReportId(Long sunReportId) {
			this.sunReportId = sunReportId;
		}
		public SunReportSumStatus getSumStatus() {
			return sumStatus;
		}
		public void setSumStatus(SunReportSumStatus sumStatus) {
			this.sumStatus = sumStatus;
		}
		@Override
		public String toString() {
			return "SunReportSumRecord{" +
					"sunReportId=" + sunReportId +
					", sumStatus=" + sumStatus +
					'}';
		}
	}
	/**
	 * Always returns false for this subclass, whatever the parent's needSplit would return.
	 */
	@Override
	public boolean needSplit() {
		return false;
	} 
}
