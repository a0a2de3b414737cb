/*
 * Bundles an approved-amount record with the context needed to process it: the plan system,
 * evaluation report rows, a currency map, the summary report, parameter config, sub-organization
 * IDs, a quick-summary flag and a custom dimension order. The getters differ in how they treat
 * empty values, so callers must know which ones can return null and which return lists or maps
 * they may modify.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;

public class ApprovedAmountRecordMore {
	private ApprovedAmountRecord record;
	private FundPlanSystem fundPlanSystem;
	private List<EvalReportData> reportDataList;
	private Map<Long, List<Long>> currencyListMap;
	private Report sumPlanReport;
	private SumPlanParamConfig sumPlanParamConfig;
	private List<Long> allSubOrgIds;
	/**
	 * 是否启用快速汇总
	 */
	private boolean enable;
	/**
	 * 页面维度和行维度的自定义顺序。
	  key: 维度Id
	 */
	private Map<Long,Integer> customDimSeqMap;

	public ApprovedAmountRecord getRecord() {
		return record;
	}

	public void setRecord(ApprovedAmountRecord record) {
		this.record = record;
	}

	public FundPlanSystem getFundPlanSystem() {
		return fundPlanSystem;
	}

	public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
		this.fundPlanSystem = fundPlanSystem;
	}

	public List<EvalReportData> getReportDataList() {
		// A null or empty field gives Collections.emptyList(), which is not stored and cannot be
		// modified. Adding to it throws UnsupportedOperationException, so use setReportDataList
		// instead.
		return EmptyUtil.isEmpty(reportDataList)?Collections.emptyList():reportDataList;
	}

	public void setReportDataList(List<EvalReportData> reportDataList) {
		this.reportDataList = reportDataList;
	}

	public Map<Long, List<Long>> getCurrencyListMap() {
		// Unlike the list getters, this creates a HashMap and stores it in the field, so entries
		// put through the returned map persist.
		if (currencyListMap == null) {
			currencyListMap = new HashMap<>(2);
		}
		return currencyListMap;
	}

	public void setCurrencyListMap(Map<Long, List<Long>> currencyListMap) {
		this.currencyListMap = currencyListMap;
	}

	public Report getSumPlanReport() {
		return sumPlanReport;
	}

	public void setSumPlanReport(Report sumPlanReport) {
		this.sumPlanReport = sumPlanReport;
	}

	public SumPlanParamConfig getSumPlanParamConfig() {
		return sumPlanParamConfig;
	}

	public void setSumPlanParamConfig(SumPlanParamConfig sumPlanParamConfig) {
		this.sumPlanParamConfig = sumPlanParamConfig;
	}

	public List<Long> getAllSubOrgIds() {
		// Returns an immutable empty list without storing it, so a caller cannot add IDs through
		// the result while the field is null.
		if(Objects.isNull(allSubOrgIds)){
			return Collections.emptyList();
		}
		return allSubOrgIds;
	}

	public void setAllSubOrgIds(List<Long> allSubOrgIds) {
		this.allSubOrgIds = allSubOrgIds;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public Map<Long, Integer> getCustomDimSeqMap() {
		// This getter applies no default, so it returns null until setCustomDimSeqMap is called.
		return customDimSeqMap;
	}

	public void setCustomDimSeqMap(Map<Long, Integer> customDimSeqMap) {
		this.customDimSeqMap = customDimSeqMap;
	}
}
