/*
 * Extends FormulaProcessV3Action for reports whose summaries draw on period-start and period-end
 * values, changing which subjects count as such and how cells are reset.
 * getPeriodStartEndSubjectIds keeps the parent's set for common templates and otherwise maps the
 * subject dimension's member scope through the inherited periodStartEndMap. For a Report whose
 * period type has a detail period type, getResetConsumer ties each column to a period header and
 * rebuilds each cell's sum formula from the data of the first detail period under that header.
 * Cells with no header, header value or data become "--" text through setTextEmptyValue.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 期初期末数据存储小合计或总合计补充公式处理类
 */

public class PeriodStartEndSummaryFormulaProcessAction extends FormulaProcessV3Action {
	private static final Log logger = LogFactory.getLog(PeriodStartEndSummaryFormulaProcessAction.class);

	public PeriodStartEndSummaryFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
		super(system, report);
	}

	@Override
	protected Set<Long> getPeriodStartEndSubjectIds() {
		ReportTemplate template = report.getTemplate();
		// Only a template that is not analysis, not statistic and not a detail type counts as
		// common and keeps the parent's subject set.
		if (isCommonTemplate()) {
			return super.getPeriodStartEndSubjectIds();
		}

		// Only the first subject dimension found is used.
		Optional<TemplateDim> first = template.getAllTemplateDim().stream()
				.filter(templateDim -> templateDim.getDimType() == DimensionType.SUBJECTS).findFirst();
		if (!first.isPresent()) {
			logger.info("不存在科目维度");
			return Collections.emptySet();
		}

		TemplateDim templateDim = first.get();
		List<Long> memberScope = templateDim.getMemberScope();

		// Scope members missing from periodStartEndMap or mapped to null are dropped; the set
		// holds the ids of the mapped members, not the scope ids.
		return memberScope.stream().filter(periodStartEndMap::containsKey)
				.map(periodStartEndMap::get).filter(Objects::nonNull)
				.map(DimMember::getId).collect(Collectors.toSet());
	}

	/**
	 * Returns false for analysis or statistic use or a detail template type, and true in every
	 * other case.
	 */
	private boolean isCommonTemplate() {
		ReportTemplate template = report.getTemplate();
		if (template.getTemplateUse() == TemplateUseType.ANALYSIS) {
			return false;
		}

		if (template.getTemplateUse() == TemplateUseType.STATISTIC) {
			return false;
		}

		if (template.getTemplateType() == TemplateType.DETAIL) {
			return false;
		}

		return true;
	}


	@Override
	protected Consumer<ReportCalcVal> getResetConsumer(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
		// Without a detail period type, or for a data source that is not a Report, the parent's
		// reset applies unchanged.
		if (Objects.isNull(report.getReportPeriodType().getDetailPeriodType())) {
			return super.getResetConsumer(reportCalcModel, queryIndex);
		}

		if (!Report.class.isInstance(report)) {
			return super.getResetConsumer(reportCalcModel, queryIndex);
		}

		Report periodReport = (Report) report;

		// 区间期间行圈定的行期间维度成员
		Set<Long> periodMembers = new HashSet<>(16);
		// Sorting by start date puts the earliest member first, and that member is always in the
		// set; get(0) throws IndexOutOfBoundsException if the member list is empty.
		List<PeriodMember> periodMemberList = periodReport.getPeriodMemberList().stream()
				.sorted(Comparator.comparing(PeriodMember::getStartDate))
				.collect(Collectors.toList());
		periodMembers.add(periodMemberList.get(0).getId());

		// When isRollContainsDetail is true, the remaining members are added too; otherwise only
		// the earliest one counts.
		if (periodReport.isRollContainsDetail()) {
			periodMembers.addAll(periodMemberList.subList(1, periodMemberList.size())
					.stream().map(DimMember::getId).collect(Collectors.toSet()));
		}

		// 取到区间期间表头期间维度
		List<ReportCalcVal> upperPeriodDimList = reportCalcModel.getColDimValList().stream()
				.filter(reportCalcVal -> Objects.equals(periodDimensionId, reportCalcVal.getDimensionId()))
				.filter(rcv -> periodMembers.contains(rcv.getValue()))
				.collect(Collectors.toList());

		// Period column headers whose value is one of those members are mapped to every column
		// they span, e.g. a header at column 3 with colSpan 2 serves columns 3 and 4; a later
		// header for the same column overwrites an earlier one.
		Map<Integer, ReportCalcVal> upperPeriodColIndexMap = new HashMap<>(128);
		for (ReportCalcVal reportCalcVal : upperPeriodDimList) {
			for (int i = reportCalcVal.getCol(); i < reportCalcVal.getCol() + reportCalcVal.getColSpan(); i++) {
				upperPeriodColIndexMap.put(i, reportCalcVal);
			}
		}

		ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
		Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();

		// The consumer reuses the header map, sorted member list and indexes captured here, so
		// they are built once per model and not per cell.
		Consumer<ReportCalcVal> resetFunction = reportCalcVal -> {
			int col = reportCalcVal.getCol();

			Integer colKey = col;
			if (!upperPeriodColIndexMap.containsKey(colKey)) { //不存在表头期间维度
				// 设置成空的文本
				setTextEmptyValue(reportCalcVal);
			} else {
				// 取到表头期间维度
				ReportCalcVal upperPeriodDim = upperPeriodColIndexMap.get(colKey);

				// A header whose value is empty is treated like a missing header.
				if (Objects.isNull(upperPeriodDim) || EmptyUtil.isEmpty(upperPeriodDim.getValue())) {
					// 设置成空的文本
					setTextEmptyValue(reportCalcVal);
					return;
				}

				// 取到数据格子的维度成员
				DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, reportCalcVal.getRow());
				List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
				// 期间维度在数据格子的成员中的索引
				int index = dimensionIdList.indexOf(periodDimensionId);

				// 期望的明细期间维度成员的父期间成员
				Object periodMemberId = upperPeriodDim.getValue();

				// 区间期间的第一个明细期间成员
				Long detailFirstPeriodMemberId = periodMemberList.stream()
						.filter(periodMember -> Objects.equals(periodMember.getId(), periodMemberId))
						.map(DimMember::getAllChildMember).filter(Objects::nonNull).flatMap(Collection::stream)
						.map(PeriodMember.class::cast)
						.sorted(Comparator.comparing(PeriodMember::getStartDate))
						.map(DimMember::getId)
						.findFirst().get();

				// 设置期间维度的成员为明细的第一个期间
				if (index == -1) {
					// The detail member is the child with the earliest start date of the period
					// member named by the header, and findFirst().get() above throws
					// NoSuchElementException if that member has no children; a cell without a
					// period dimension gets the pair appended so both lists stay aligned.
					dimensionIdList.add(periodDimensionId);
					dimensionInfo.getMemberIdList().add(detailFirstPeriodMemberId);
				} else {
					// Otherwise the existing period member is replaced at the same index.
					dimensionInfo.getMemberIdList().set(index, detailFirstPeriodMemberId);
				}

				// 计算数据格子公式
				// 查询聚合公式
				List<String> list = indexQueryMap.findList(dimensionInfo);
				// No matching data leaves the cell as empty text with no formula.
				if (EmptyUtil.isEmpty(list)) {
					// 设置成空的文本
					setTextEmptyValue(reportCalcVal);
					return;
				}

				// Keys not found in dataMap are dropped; the cell becomes an amount cell whose
				// formula comes from getSumFormula over the remaining cells and their currency
				// information.
				List<ReportCalcVal> dataList = list.stream().map(dataMap::get).filter(Objects::nonNull).collect(Collectors.toList());
				reportCalcVal.getValueType().setReportCellType(ReportCellType.AMOUNT);

				Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, dataList);
				reportCalcVal.setFormula(getSumFormula(reportCalcVal, dataList, currencyInfoMap));

			}
		};

		return resetFunction;
	}


	/**
	 * 设置成空的文本
	 *
	 * @param reportCalcVal 当前计算格子
	 */
	private void setTextEmptyValue(ReportCalcVal reportCalcVal) {
		// Value and formula are both cleared so no earlier amount or formula survives, and the
		// cell shows "--" as text.
		reportCalcVal.setValue(null);
		reportCalcVal.setDisplayVal("--");
		reportCalcVal.getValueType().setReportCellType(ReportCellType.TEXT);
		reportCalcVal.setFormula(null);
	}
}
