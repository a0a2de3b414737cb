/*
 * Serializable header of an approved-amount record. It holds its id, number, plan system, summary
 * type, member, organization report type and period, exchange-rate table and date, amount unit and
 * the linked sum plan record. Its amount entries sit in a list that is created on first read, so
 * getAmountAmtInfoList never returns null.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;

public class ApprovedAmountRecord implements Serializable {
	private Long id;
	private String number;
	private Long systemId;
	private SumPlanSumType summaryt;
	private Long member;
	
	private Long orgReportType;
	private Long orgReportPeriod;
	/**
	 * Holds only the ID of the exchange-rate table. The date that goes with it is kept separately
	 * in exRateDate.
	 */
	private Long exRateTable;
	private Date exRateDate;
	
	private AmountUnit amountUnit;
	private Long sumPlanRecordId;
	private List<ApprovedAmountAmtInfo> amountAmtInfoList;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSystemId() {
		return systemId;
	}

	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}

	public Long getSumPlanRecordId() {
		return sumPlanRecordId;
	}

	public void setSumPlanRecordId(Long sumPlanRecordId) {
		this.sumPlanRecordId = sumPlanRecordId;
	}

	public List<ApprovedAmountAmtInfo> getAmountAmtInfoList() {
		// The empty list is created once and stored, so items added through the returned list stay
		// in the record. Setting null resets the list, and the next get creates a new empty one.
		if (amountAmtInfoList == null) {
			amountAmtInfoList = new ArrayList<>(2);
		}
		return amountAmtInfoList;
	}

	public void setAmountAmtInfoList(List<ApprovedAmountAmtInfo> amountAmtInfoList) {
		this.amountAmtInfoList = amountAmtInfoList;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Long getOrgReportType() {
		return orgReportType;
	}

	public void setOrgReportType(Long orgReportType) {
		this.orgReportType = orgReportType;
	}

	public Long getOrgReportPeriod() {
		return orgReportPeriod;
	}

	public void setOrgReportPeriod(Long orgReportPeriod) {
		this.orgReportPeriod = orgReportPeriod;
	}

	public Long getExRateTable() {
		return exRateTable;
	}

	public void setExRateTable(Long exRateTable) {
		this.exRateTable = exRateTable;
	}

	public SumPlanSumType getSummaryt() {
		return summaryt;
	}

	public void setSummaryt(SumPlanSumType summaryt) {
		this.summaryt = summaryt;
	}

	public AmountUnit getAmountUnit() {
		return amountUnit;
	}

	public void setAmountUnit(AmountUnit amountUnit) {
		this.amountUnit = amountUnit;
	}

	public Long getMember() {
		return member;
	}

	public void setMember(Long member) {
		this.member = member;
	}

	public Date getExRateDate() {
		return exRateDate;
	}

	public void setExRateDate(Date exRateDate) {
		this.exRateDate = exRateDate;
	}
}
