/*
 * Attaches position-based formulas to the cells of each calculation model in a report. For one
 * model it builds a single index from dimension members to plain data cells. It then gives
 * formula-input and summary-input subjects their formulas and gives each summary cell a sum (or
 * average) over the data cells chosen through that index and the row and column trees. Finally,
 * period-direction subjects get their totals replaced by one edge-period cell, and opening cells
 * are set from the previous period's closing cell. Later steps overwrite earlier formulas on the
 * same cell, so the order of steps matters.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.poi.ss.util.CellReference;

/**
 * 报表公式处理（v3）：为计算模型中的单元格配置公式（单元格位置形式，如 C5 = C3 + C4），公式的值由公式管理器计算。
 * 1、科目汇总及公式：模板科目设置为汇总填报的科目 = 下级科目之和，公式填报的科目按设置的公式计算；
 * 2、合计单元格：合计节点不带所在维度的成员，按单元格的其余维度在数据单元格索引中查出同组的数据单元格，
 *    限定在合计节点的同级范围内（只取范围内的顶层成员），合计 = 其和；跨币别汇总时按汇率折算；
 * 3、期初期末科目：跨期间的合计取首期（期初）或末期（期末）的值，而不是各期之和；期初取上一期期末的值。
 */
public class FormulaProcessV3Action implements IReportDataProcessAction {

    /**
     * Tokens are a bracketed subject id (captured in group 1), an integer or decimal constant, or
     * one operator or bracket; "([101]+2.5)" gives "(", "[101]", "+", "2.5", ")". Characters that
     * match none of these are passed over by find().
     */
    private static final Pattern FORMULA_TOKEN = Pattern.compile("\\[(\\d+)]|\\d+(\\.\\d+)?|[+\\-*/()]");

    protected FundPlanSystem system;

    protected ReportDataSource report;

    /**
     * Every dimension member of the system keyed by id, filled once in the constructor; when two
     * dimensions hold the same id, putIfAbsent keeps the first one seen.
     */
    protected Map<Long, DimMember> dimMemberMap;

    /**
     * 期间维度id
     */
    protected Long periodDimensionId;

    /**
     * 科目维度id
     */
    protected Long subjectDimensionId;

    /**
     * 币别维度id
     */
    protected Long currencyDimensionId;

    /**
     * 期初期末科目（设置了期间方向和关联科目）到其关联科目的映射
     */
    protected Map<Long, AccountMember> periodStartEndMap;

    /**
     * Precomputes what the per-model steps read: the member lookup, the ids of the period, subject
     * and currency main dimensions (each null when the system lacks that dimension, which later
     * steps treat as a reason to skip), and the period-direction subjects.
     */
    public FormulaProcessV3Action(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        this.dimMemberMap = new HashMap<>(256);
        for (Dimension dimension : system.getDimList()) {
            if (dimension.getAllDimMemberList() != null) {
                dimension.getAllDimMemberList().stream().filter(Objects::nonNull)
                        .forEach(member -> dimMemberMap.putIfAbsent(member.getId(), member));
            }
        }
        this.periodDimensionId = getMainDimensionId(DimensionType.PERIOD);
        this.subjectDimensionId = getMainDimensionId(DimensionType.SUBJECTS);
        this.currencyDimensionId = getMainDimensionId(DimensionType.CURRENCY);
        this.periodStartEndMap = new HashMap<>(16);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        if (subjectDim != null && subjectDim.getAllDimMemberList() != null) {
            // Only account members carrying both a period direction and an associated account
            // enter the map, keyed by their own id with the associated account as value.
            subjectDim.getAllDimMemberList().stream()
                    .filter(member -> member instanceof AccountMember)
                    .map(AccountMember.class::cast)
                    .filter(member -> member.getPeriodDirection() != null && member.getAssociateAccount() != null)
                    .forEach(member -> periodStartEndMap.put(member.getId(), member.getAssociateAccount()));
        }
    }

    /**
     * Returns null rather than failing when the system has no main dimension of the given type.
     */
    private Long getMainDimensionId(DimensionType dimType) {
        Dimension dimension = system.getMainDimensionByDimType(dimType);
        return dimension == null ? null : dimension.getId();
    }

    /**
     * Each calculation model is processed on its own; a report model without calculation models is
     * left untouched.
     */
    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModelList)) {
            return;
        }
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            processCalcModel(reportCalcModel);
        }
    }

    /**
     * 处理一个计算模型的公式
     */
    protected void processCalcModel(ReportCalcModel reportCalcModel) {
        // A model without data cells has nothing to attach formulas to, so no index is built.
        if (EmptyUtil.isEmpty(reportCalcModel.getDataValList())) {
            return;
        }
        // The summary list and the index are taken before any formula is set; the index holds only
        // non-summary data cells, so formulas set later do not change what it finds.
        List<ReportCalcVal> summaryDataList = getSummaryDataList(reportCalcModel);
        CalcValColQueryIndex queryIndex = buildDataIndex(reportCalcModel);
        // When the hook returns true, subject formulas and the opening-from-closing step are
        // skipped, and only summary and period-edge formulas are rebuilt.
        boolean onlyResetSummary = onlyNeedResetSummaryCell();
        if (!onlyResetSummary) {
            processSummaryAndFormulaIfNeed(reportCalcModel, queryIndex);
        }
        Set<Integer> rowLittleSumIndex = new HashSet<>(16);
        Set<Integer> colLittleSumIndex = new HashSet<>(16);
        fillRowAndColIndex(rowLittleSumIndex, colLittleSumIndex, reportCalcModel, null);
        // Every summary cell is handled; the second predicate tells processSummary which cells lie
        // on a subtotal column.
        processSummary(reportCalcModel, summaryDataList, queryIndex, ReportCalcVal::isSummary,
                reportCalcVal -> colLittleSumIndex.contains(reportCalcVal.getCol()));
        // Must run after processSummary, because it overwrites the plain sums of period-direction
        // subjects with the value of one edge period.
        resetPeriodStartEndSummary(reportCalcModel, summaryDataList, queryIndex);
        if (!onlyResetSummary) {
            // Only runs when some closing subject is linked to an opening subject; the callback
            // then rewrites opening cells and their cross-period totals.
            Map<Long, AccountMember> periodEndMap = getPeriodEndMap();
            if (!periodEndMap.isEmpty()) {
                getProcessPeriodStartEndCallBack(reportCalcModel, summaryDataList, queryIndex).accept(periodEndMap);
            }
        }
    }

    /**
     * 只处理期初期末科目的跨期间合计单元格
     */
    public void processPeriodStartEndSummary(ReportModel reportModel) {
        // Unlike processCalcModel, this only rewrites the summary formulas of period-direction
        // subjects; subject formulas, sums and opening values are not rebuilt.
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModelList)) {
            return;
        }
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            if (EmptyUtil.isEmpty(reportCalcModel.getDataValList())) {
                continue;
            }
            resetPeriodStartEndSummary(reportCalcModel, getSummaryDataList(reportCalcModel), buildDataIndex(reportCalcModel));
        }
    }

    /**
     * 需要配置合计公式的单元格
     */
    protected List<ReportCalcVal> getSummaryDataList(ReportCalcModel reportCalcModel) {
        // Keeps summary cells that are data cells or of amount or percent type, and drops
        // reference cells.
        return reportCalcModel.getDataValList().stream()
                .filter(ReportCalcVal::isSummary)
                .filter(reportCalcVal -> reportCalcVal.isDataCell() || isNumberType(reportCalcVal))
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .collect(Collectors.toList());
    }

    /**
     * 非合计、非引用的数据单元格索引
     */
    protected CalcValColQueryIndex buildDataIndex(ReportCalcModel reportCalcModel) {
        // Only plain data cells enter the index, so a summary does not sum another summary or a
        // reference cell.
        List<CalcValColRowInfo> infoList = reportCalcModel.getDataValList().stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        return build(infoList, reportCalcModel);
    }

    /**
     * 按单元格的维度成员建立索引
     */
    protected CalcValColQueryIndex build(List<CalcValColRowInfo> infoList, ReportCalcModel reportCalcModel) {
        ReportDataIndexQueryMap<String> indexQueryMap = new ReportDataIndexQueryMap<>(infoList.size());
        Map<String, ReportCalcVal> dataMap = new HashMap<>(infoList.size());
        // Each cell is registered under every (dimension, member) pair it has, keyed by its
        // col_row string (column 3, row 5 gives "3_5"); the data map resolves that key back to the
        // cell.
        for (CalcValColRowInfo info : infoList) {
            ReportCalcVal reportCalcVal = info.getReportCalcVal();
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
            // Members that cannot be read as a non-zero id are removed first, so every pair
            // indexed below is numeric.
            filterNullIfNeed(dimensionInfo);
            List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
            List<Object> memberIdList = dimensionInfo.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); i++) {
                indexQueryMap.addData(dimensionIdList.get(i), Long.valueOf(memberIdList.get(i).toString()), info.getColRow());
            }
            dataMap.put(info.getColRow(), reportCalcVal);
        }
        return new CalcValColQueryIndex(indexQueryMap, dataMap);
    }

    /**
     * 去掉维度信息中不能作为索引的成员：空值、0、非数值（文本等明细值）
     */
    protected void filterNullIfNeed(DimensionInfoBean dimensionInfo) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        // Walks backwards so that removing index i does not shift entries still to be checked;
        // both lists are shortened together to keep dimension and member aligned by position.
        for (int i = dimensionIdList.size() - 1; i >= 0; i--) {
            Object memberId = memberIdList.get(i);
            // A pair is dropped when its dimension id is null or toMemberId rejects the member,
            // e.g. null, 0 or "abc".
            if (dimensionIdList.get(i) == null || toMemberId(memberId) == null) {
                dimensionIdList.remove(i);
                memberIdList.remove(i);
            }
        }
    }

    /**
     * Parses a member value into an id: " 42 " gives 42 and "-7" gives -7, while null, text such
     * as "A1", decimals and 0 give null.
     */
    private Long toMemberId(Object memberId) {
        if (memberId == null) {
            return null;
        }
        String memberStr = memberId.toString().trim();
        if (!memberStr.matches("^-?[0-9]+$")) {
            return null;
        }
        long id = Long.parseLong(memberStr);
        // An id of 0 is treated as no member.
        return id == 0L ? null : id;
    }

    /**
     * 小计（合计）所在的行、列
     *
     * @param summaryFilter 参与统计的合计维度单元格，为空时全部
     */
    protected void fillRowAndColIndex(Set<Integer> rowLittleSumIndex, Set<Integer> colLittleSumIndex, ReportCalcModel reportCalcModel,
                                      Predicate<ReportCalcVal> summaryFilter) {
        // A null filter counts every summary header.
        Predicate<ReportCalcVal> filter = summaryFilter == null ? reportCalcVal -> true : summaryFilter;
        reportCalcModel.getRowDimValList().stream()
                .filter(ReportCalcVal::isSummary).filter(filter)
                .forEach(reportCalcVal -> {
                    // A header spanning rows 4 to 6 marks all of 4, 5 and 6, because a merged
                    // header covers several data rows.
                    for (int row = reportCalcVal.getRow(); row <= reportCalcVal.getEndRow(); row++) {
                        rowLittleSumIndex.add(row);
                    }
                });
        reportCalcModel.getColDimValList().stream()
                .filter(ReportCalcVal::isSummary).filter(filter)
                .forEach(reportCalcVal -> {
                    for (int col = reportCalcVal.getCol(); col <= reportCalcVal.getEndCol(); col++) {
                        colLittleSumIndex.add(col);
                    }
                });
    }

    /**
     * 是否只需要重新设置合计单元格的公式（不处理科目公式及期初期末）
     */
    protected boolean onlyNeedResetSummaryCell() {
        // The base class runs every step; an override returning true limits processCalcModel to
        // summary and period-edge formulas.
        return false;
    }

    /**
     * 编制模板按科目设置处理汇总填报、公式填报的科目
     */
    protected void processSummaryAndFormulaIfNeed(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        // Subject input types only apply to planning templates; for other template uses this step
        // changes nothing.
        if (report.getTemplate().getTemplateUse() != TemplateUseType.PLANING) {
            return;
        }
        Map<Integer, ReportCalcVal> subjectRowMap = getSubjectRowInfo(reportCalcModel);
        doProcessSummaryAndFormula(subjectRowMap, reportCalcModel, queryIndex);
    }

    /**
     * 各行对应的科目行头单元格
     */
    protected Map<Integer, ReportCalcVal> getSubjectRowInfo(ReportCalcModel reportCalcModel) {
        Map<Integer, ReportCalcVal> subjectRowMap = new HashMap<>(64);
        if (subjectDimensionId == null) {
            return subjectRowMap;
        }
        // Each row spanned by a non-summary subject header whose value is a member id maps to that
        // header, so row 7 under a header spanning rows 6 to 8 finds it.
        reportCalcModel.getRowDimValList().stream()
                .filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDimensionId))
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .filter(reportCalcVal -> reportCalcVal.getValue() instanceof Long)
                .forEach(reportCalcVal -> {
                    for (int row = reportCalcVal.getRow(); row <= reportCalcVal.getEndRow(); row++) {
                        subjectRowMap.put(row, reportCalcVal);
                    }
                });
        return subjectRowMap;
    }

    /**
     * 汇总填报的科目 = 下级科目之和；公式填报的科目按公式（如 ([id1]+[id2])-[id3]）计算，公式中任一科目找不到单元格时不设置公式
     */
    protected void doProcessSummaryAndFormula(Map<Integer, ReportCalcVal> subjectRowMap, ReportCalcModel reportCalcModel,
                                              CalcValColQueryIndex queryIndex) {
        // Nothing to do without subject rows or account settings.
        if (subjectRowMap.isEmpty() || EmptyUtil.isEmpty(report.getTemplate().getAccountSettings())) {
            return;
        }
        // Keeps only summary-input and formula-input settings that have an account id; for a
        // duplicate account id the first setting wins.
        Map<Long, TemplateAccountSetting> settingMap = report.getTemplate().getAccountSettings().stream()
                .filter(Objects::nonNull)
                .filter(setting -> setting.getInputType() == ReportInputType.SUMMARY || setting.getInputType() == ReportInputType.FORMULA)
                .filter(setting -> setting.getAccountMemId() != null)
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, o -> o, (a, b) -> a));
        if (settingMap.isEmpty()) {
            return;
        }
        // Only plain data cells in a configured subject's row get a subject formula; summary cells
        // are left for processSummary.
        for (ReportCalcVal reportCalcVal : reportCalcModel.getDataValList()) {
            if (!reportCalcVal.isDataCell() || reportCalcVal.isSummary()) {
                continue;
            }
            ReportCalcVal subjectCell = subjectRowMap.get(reportCalcVal.getRow());
            if (subjectCell == null) {
                continue;
            }
            TemplateAccountSetting setting = settingMap.get((Long) subjectCell.getValue());
            if (setting == null) {
                continue;
            }
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
            filterNullIfNeed(dimensionInfo);
            // Returning true from either hook skips the cell; by default only reference cells are
            // skipped.
            if (filterAdjustMember(reportCalcVal, dimensionInfo) || filterNotActAmtMetricAndResetForReference(reportCalcVal, dimensionInfo)) {
                continue;
            }
            Formula formula = setting.getInputType() == ReportInputType.SUMMARY
                    ? buildSubjectSummaryFormula(reportCalcVal, dimensionInfo, setting, queryIndex)
                    : buildSubjectFormula(reportCalcVal, dimensionInfo, setting.getFormula(), queryIndex);
            // A formula-driven cell is made read-only; when no formula can be built the cell stays
            // editable with its own value.
            if (formula != null) {
                reportCalcVal.setFormula(formula);
                reportCalcVal.setEnable(false);
            }
        }
    }

    /**
     * Builds "self = child1 + child2 ..." from the child settings, skipping children with no cell
     * in the same column; children 11 and 12 with only 12 present give a formula over 12 alone,
     * and none found gives null.
     */
    private Formula buildSubjectSummaryFormula(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo,
                                               TemplateAccountSetting setting, CalcValColQueryIndex queryIndex) {
        if (EmptyUtil.isEmpty(setting.getChildren())) {
            return null;
        }
        List<ReportCalcVal> childCells = new ArrayList<>(setting.getChildren().size());
        for (TemplateAccountSetting child : setting.getChildren()) {
            ReportCalcVal childCell = findSubjectCell(reportCalcVal, dimensionInfo, child.getAccountMemId(), queryIndex);
            if (childCell != null) {
                childCells.add(childCell);
            }
        }
        if (childCells.isEmpty()) {
            return null;
        }
        return getSumFormula(reportCalcVal, childCells, Collections.emptyMap());
    }

    /**
     * Turns a setting formula such as "([11]+[12])-[13]" into an operator sequence for this cell's
     * column, replacing each [id] with that subject cell's position; unlike the summary case, one
     * missing subject makes the whole result null.
     */
    private Formula buildSubjectFormula(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, String formulaStr,
                                        CalcValColQueryIndex queryIndex) {
        if (EmptyUtil.isEmpty(formulaStr)) {
            return null;
        }
        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Spaces are removed first, so "[11] + [12]" and "[11]+[12]" give the same tokens.
        Matcher matcher = FORMULA_TOKEN.matcher(formulaStr.replace(" ", ""));
        while (matcher.find()) {
            String token = matcher.group();
            // Group 1 is set only for the bracketed-id alternative.
            if (matcher.group(1) != null) {
                ReportCalcVal subjectCell = findSubjectCell(reportCalcVal, dimensionInfo, Long.valueOf(matcher.group(1)), queryIndex);
                if (subjectCell == null) {
                    return null;
                }
                operator.add(createPositionOperand(subjectCell));
            } else if (token.matches("[+\\-*/()]")) {
                // Operators and brackets are mapped to their symbol enum by their text.
                operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(token)));
            } else {
                // Any other token is a numeric literal, kept as a constant whose name and value
                // are both the literal text.
                FormulaOperationVal constant = new FormulaOperationVal(token, token);
                constant.setValType(FormulaOperationValType.CONSTANT);
                operator.add(constant);
            }
        }
        // A string with no recognised token yields no formula.
        if (operator.isEmpty()) {
            return null;
        }
        Formula formula = new Formula();
        // The left side is this cell's own position; its value is left null.
        formula.setLeftVal(new FormulaOperationVal(toPosition(reportCalcVal), null));
        formula.setOperator(operator);
        return formula;
    }

    /**
     * 同一列上、其余维度相同的指定科目单元格
     */
    private ReportCalcVal findSubjectCell(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, Long subjectId,
                                          CalcValColQueryIndex queryIndex) {
        // A child setting without an account id cannot be located.
        if (subjectId == null) {
            return null;
        }
        // Works on a copy so the caller's dimension info is not changed; only the subject member
        // is swapped, and all other members stay as they are.
        DimensionInfoBean subjectDimInfo = dimensionInfo.copy();
        subjectDimInfo.replaceValueIfContains(subjectDimensionId, subjectId);
        // Restricted to the same column and to a cell other than the target, so a subject cell
        // does not refer to itself; the first match is used.
        return queryIndex.getIndexQueryMap().findList(subjectDimInfo).stream()
                .map(queryIndex.getDataMap()::get)
                .filter(Objects::nonNull)
                .filter(cell -> cell.getCol() == reportCalcVal.getCol())
                .filter(cell -> cell != reportCalcVal)
                .findFirst().orElse(null);
    }

    /**
     * 不参与科目公式的单元格：引用单元格展示被引用的数据
     */
    protected boolean filterNotActAmtMetricAndResetForReference(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        // The default excludes only reference cells; returning true makes the caller skip the
        // cell.
        return reportCalcVal.isReferenceCell();
    }

    /**
     * 不参与科目公式的调整数成员单元格，默认全部参与
     */
    protected boolean filterAdjustMember(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        // The default keeps every cell; returning true makes the subject-formula and opening-value
        // steps skip the cell.
        return false;
    }

    /**
     * 为合计单元格配置求和公式
     *
     * @param sumPredicate           需要处理的合计单元格
     * @param colLittleSumCellFilter 位于小计列上的单元格
     */
    protected void processSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex,
                                  Predicate<ReportCalcVal> sumPredicate, Predicate<ReportCalcVal> colLittleSumCellFilter) {
        // Nothing to do when the model has no summary data cells.
        if (EmptyUtil.isEmpty(summaryDataList)) {
            return;
        }
        // Subtotal row positions are collected here so the level filter can test whether a cell's
        // row is a subtotal row.
        Set<Integer> rowLittleSumIndex = new HashSet<>(16);
        Set<Integer> colLittleSumIndex = new HashSet<>(16);
        fillRowAndColIndex(rowLittleSumIndex, colLittleSumIndex, reportCalcModel, null);
        for (ReportCalcVal reportCalcVal : summaryDataList) {
            if (!sumPredicate.test(reportCalcVal)) {
                continue;
            }
            List<ReportCalcVal> sourceList = findSummarySourceList(reportCalcModel, reportCalcVal, queryIndex);
            // 小计列上的单元格（不在小计行上）只汇总同一层级内的数据
            boolean isSum = reportCalcVal.isTotalSummary() || !colLittleSumCellFilter.test(reportCalcVal)
                    || rowLittleSumIndex.contains(reportCalcVal.getRow());
            // isSum is true for total summaries, for cells not on a subtotal column, and for cells
            // on a subtotal row; the hook gets it with the current cell and returns a filter for
            // the sources, which by default accepts all.
            Predicate<ReportCalcVal> oneLevelFilter = getPeriodSummaryOnOneLevelFilter(reportCalcModel, rowLittleSumIndex::contains, isSum)
                    .apply(reportCalcVal);
            sourceList = sourceList.stream().filter(oneLevelFilter).collect(Collectors.toList());
            // Exchange rates are added only when the sources span more than one currency.
            reportCalcVal.setFormula(getSumFormula(reportCalcVal, sourceList, getCurrencyInfoMap(reportCalcModel, sourceList)));
            // For a percent cell this replaces the sum just set with an average.
            handlePercentVal(reportCalcVal, sourceList);
        }
    }

    /**
     * 小计单元格在同一层级内的取数范围，默认不再限定
     */
    protected Function<ReportCalcVal, Predicate<ReportCalcVal>> getPeriodSummaryOnOneLevelFilter(ReportCalcModel reportCalcModel,
                                                                                             Predicate<Integer> rowLittleSumFilter, boolean isSum) {
        // Accepts every source whatever the arguments.
        return currentLittleSumCell -> reportCalcVal -> true;
    }

    /**
     * 合计单元格的取数单元格：按合计单元格的维度信息（不含被合计的维度）查出数据单元格，
     * 限定在合计节点父节点的行列范围内，并且被合计维度只取范围内的顶层成员
     */
    protected List<ReportCalcVal> findSummarySourceList(ReportCalcModel reportCalcModel, ReportCalcVal summaryCell, CalcValColQueryIndex queryIndex) {
        // The index is queried with the summary cell's own members after filterNullIfNeed; no
        // match returns an empty list that callers may still modify.
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(summaryCell.getCol(), summaryCell.getRow());
        filterNullIfNeed(dimensionInfo);
        List<String> keyList = queryIndex.getIndexQueryMap().findList(dimensionInfo);
        if (EmptyUtil.isEmpty(keyList)) {
            return new ArrayList<>(0);
        }
        // Keys are de-duplicated before lookup, and the summary cell itself and any other summary
        // cells are dropped.
        List<ReportCalcVal> sourceList = keyList.stream().distinct().map(queryIndex.getDataMap()::get)
                .filter(Objects::nonNull)
                .filter(cell -> cell != summaryCell)
                .filter(cell -> !cell.isSummary())
                .collect(Collectors.toList());

        // Both range calls fill this with the dimensions of every summary node on the cell's
        // column and row paths.
        Set<Long> summaryDimIds = new HashSet<>(4);
        int[] colRange = getSummaryRange(reportCalcModel.getColTree(), summaryCell.getCol(), true, summaryDimIds);
        int[] rowRange;
        // Without a row tree, a total summary row covers the whole column and any other summary
        // row covers only its own row.
        if (reportCalcModel.getRowTree() != null) {
            rowRange = getSummaryRange(reportCalcModel.getRowTree(), summaryCell.getRow(), false, summaryDimIds);
        } else if (summaryCell.isTotalSummary()) {
            // 明细表的合计行汇总同一列的全部明细行
            rowRange = new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE};
        } else {
            rowRange = new int[]{summaryCell.getRow(), summaryCell.getRow()};
        }
        // Example: a column range of 2 to 6 with a row range of just row 9 keeps only sources in
        // row 9, columns 2 to 6.
        sourceList.removeIf(cell -> cell.getCol() < colRange[0] || cell.getCol() > colRange[1]
                || cell.getRow() < rowRange[0] || cell.getRow() > rowRange[1]);
        // Applied once per summed dimension, so a member and its descendant are not both counted.
        for (Long summaryDimId : summaryDimIds) {
            keepTopMember(reportCalcModel, sourceList, summaryDimId);
        }
        return sourceList;
    }

    /**
     * 合计单元格在一个方向上的取数范围：路径上最外层合计节点的父节点范围（父节点为根时为整个方向）；
     * 该方向上不是合计时只取自身所在行（列）
     */
    private int[] getSummaryRange(ReportCalcTree tree, int index, boolean isCol, Set<Long> summaryDimIds) {
        // With no tree or no leaves, the range is just the given row or column.
        if (tree == null || tree.getLeafList() == null) {
            return new int[]{index, index};
        }
        // Takes the first leaf whose span covers the index, checking columns or rows according to
        // isCol.
        Optional<ReportCalcValTreeNode> leafOptional = tree.getLeafList().stream()
                .filter(leaf -> isCol ? leaf.getCol() <= index && leaf.getColEnd() >= index : leaf.getRow() <= index && leaf.getRowEnd() >= index)
                .findFirst();
        if (!leafOptional.isPresent()) {
            return new int[]{index, index};
        }
        ReportCalcValTreeNode outerSummaryNode = null;
        ReportCalcValTreeNode node = leafOptional.get();
        // Climbs to just below the root, recording each summary node's dimension; the last summary
        // node met is the outermost.
        while (node != null && !tree.isRoot(node)) {
            if (node.isSummary()) {
                summaryDimIds.add(node.getCalcVal().getDimensionId());
                outerSummaryNode = node;
            }
            node = node.getParent();
        }
        // No summary node on the path: the cell is not summed in this direction.
        if (outerSummaryNode == null) {
            return new int[]{index, index};
        }
        ReportCalcValTreeNode parent = outerSummaryNode.getParent();
        // An outermost summary directly under the root, or with no parent, sums across the whole
        // direction.
        if (parent == null || tree.isRoot(parent)) {
            return new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE};
        }
        // Example: a summary column under a year node spanning columns 2 to 6 gets the range [2,
        // 6].
        return isCol ? new int[]{parent.getCol(), parent.getColEnd()} : new int[]{parent.getRow(), parent.getRowEnd()};
    }

    /**
     * 被合计维度只保留顶层成员：上级成员也在取数单元格中时，去掉其下级成员的单元格，避免重复合计
     */
    private void keepTopMember(ReportCalcModel reportCalcModel, List<ReportCalcVal> sourceList, Long dimensionId) {
        // Nothing to prune with fewer than two sources or without a dimension.
        if (dimensionId == null || sourceList.size() < 2) {
            return;
        }
        Map<ReportCalcVal, Object> memberMap = new HashMap<>(sourceList.size());
        for (ReportCalcVal cell : sourceList) {
            memberMap.put(cell, reportCalcModel.getDimensionInfo(cell.getCol(), cell.getRow()).getMemberByDimensionId(dimensionId));
        }
        // The member ids present among the sources, used to test ancestors.
        Set<Object> memberSet = new HashSet<>(memberMap.values());
        // Example: sources for member 10 and its child 11 in the summed dimension; 11 has ancestor
        // 10 in the set, so its cell is removed and only 10 is summed. Cells whose member is not a
        // Long or is not known are kept.
        sourceList.removeIf(cell -> {
            Object memberId = memberMap.get(cell);
            DimMember member = memberId instanceof Long ? dimMemberMap.get(memberId) : null;
            if (member == null) {
                return false;
            }
            // Checks every ancestor, not only the direct parent, so grandchildren of a present
            // member are removed too.
            DimMember parent = member.getParent();
            while (parent != null) {
                if (memberSet.contains(parent.getId())) {
                    return true;
                }
                parent = parent.getParent();
            }
            return false;
        });
    }

    /**
     * 取数单元格的币别汇率：取数单元格跨多个币别时，按报表汇率把各币别折算到汇总币别；同一币别时不折算（返回空）
     *
     * @return 单元格位置（列_行）到汇率的映射
     */
    protected Map<String, Object> getCurrencyInfoMap(ReportCalcModel reportCalcModel, List<ReportCalcVal> sourceList) {
        // Stays empty when no conversion applies: no currency dimension, no sources, a data source
        // that is not a Report, or no exchange rates.
        Map<String, Object> currencyInfoMap = new HashMap<>(sourceList.size());
        if (currencyDimensionId == null || EmptyUtil.isEmpty(sourceList) || !(report instanceof Report)) {
            return currencyInfoMap;
        }
        Map<Object, BigDecimal> exchangeRateMap = ((Report) report).getExchangeRateMap();
        if (exchangeRateMap == null || exchangeRateMap.isEmpty()) {
            return currencyInfoMap;
        }
        // Records each source's currency by its col_row key; sources without a valid currency id
        // get no entry.
        Map<String, Object> sourceCurrencyMap = new HashMap<>(sourceList.size());
        for (ReportCalcVal cell : sourceList) {
            Object currencyId = reportCalcModel.getDimensionInfo(cell.getCol(), cell.getRow()).getMemberByDimensionId(currencyDimensionId);
            if (toMemberId(currencyId) != null) {
                sourceCurrencyMap.put(new CalcValColRowInfo(cell).getColRow(), toMemberId(currencyId));
            }
        }
        // One or zero distinct currencies means no conversion.
        if (new HashSet<>(sourceCurrencyMap.values()).size() <= 1) {
            return currencyInfoMap;
        }
        // Sources whose currency has no rate get 1, which getSumFormula then does not multiply.
        sourceCurrencyMap.forEach((colRow, currencyId) -> currencyInfoMap.put(colRow, exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE)));
        return currencyInfoMap;
    }

    /**
     * 求和公式：左边为合计单元格，右边为各取数单元格之和；有汇率时各单元格乘以其汇率
     */
    protected Formula getSumFormula(ReportCalcVal leftCalcVal, List<ReportCalcVal> reportCalcValList, Map<String, Object> currencyInfoMap) {
        // Example: summary C6 with sources C5 and C4, where C4 has rate 7.2, gives the sequence C4
        // * 7.2 + C5 on the right side.
        Formula formula = new Formula();
        formula.setLeftVal(new FormulaOperationVal(toPosition(leftCalcVal), null));
        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Sorted by row, then column, so operand order does not depend on the order of the source
        // list.
        List<ReportCalcVal> sortedList = reportCalcValList.stream()
                .sorted(Comparator.comparingInt(ReportCalcVal::getRow).thenComparingInt(ReportCalcVal::getCol))
                .collect(Collectors.toList());
        for (ReportCalcVal reportCalcVal : sortedList) {
            // A plus goes before every operand but the first.
            if (!operator.isEmpty()) {
                operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS));
            }
            operator.add(createPositionOperand(reportCalcVal));
            // Rates are looked up by col_row key; a null map means no rates.
            Object rate = currencyInfoMap == null ? null : currencyInfoMap.get(new CalcValColRowInfo(reportCalcVal).getColRow());
            // A rate equal to 1 by value, such as "1.00", adds no multiplication.
            if (rate != null && new BigDecimal(rate.toString()).compareTo(BigDecimal.ONE) != 0) {
                operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.MULTI));
                // toPlainString keeps the constant free of exponent notation such as 1E+1.
                String rateStr = new BigDecimal(rate.toString()).toPlainString();
                FormulaOperationVal rateVal = new FormulaOperationVal(rateStr, rateStr);
                rateVal.setValType(FormulaOperationValType.CONSTANT);
                operator.add(rateVal);
            }
        }
        // An empty source list leaves only the left side, with an empty operator sequence.
        formula.setOperator(operator);
        return formula;
    }

    /**
     * 百分比合计单元格取各单元格的平均值
     */
    protected void handlePercentVal(ReportCalcVal reportCalcVal, List<ReportCalcVal> reportCalcValList) {
        // Only percent summary cells with at least one source are changed; exchange rates are not
        // applied here.
        if (reportCalcVal.getValueType().getReportCellType() != ReportCellType.PERCENT || EmptyUtil.isEmpty(reportCalcValList)) {
            return;
        }
        Formula formula = new Formula();
        formula.setLeftVal(new FormulaOperationVal(toPosition(reportCalcVal), null));
        Deque<IFormulaOperator> operator = new LinkedList<>();
        // The opening bracket takes the first slot, so size() > 1 means an operand is already
        // present.
        operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_LEFT));
        for (ReportCalcVal source : reportCalcValList) {
            if (operator.size() > 1) {
                operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS));
            }
            operator.add(createPositionOperand(source));
        }
        // Example: sources B2, B3 and B4 in list order give (B2 + B3 + B4) / 3.
        operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_RIGHT));
        operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.DIVI));
        // The divisor is the number of sources, added as a constant.
        String count = String.valueOf(reportCalcValList.size());
        FormulaOperationVal countVal = new FormulaOperationVal(count, count);
        countVal.setValType(FormulaOperationValType.CONSTANT);
        operator.add(countVal);
        formula.setOperator(operator);
        reportCalcVal.setFormula(formula);
    }

    /* ---------------- 期初期末 ---------------- */

    /**
     * 期初期末科目id，跨期间的合计单元格按期初、期末取值
     */
    protected Set<Long> getPeriodStartEndSubjectIds() {
        // Returns a new set, so callers may change it without touching periodStartEndMap.
        return new HashSet<>(periodStartEndMap.keySet());
    }

    /**
     * 期末科目id到其关联的期初科目的映射
     */
    protected Map<Long, AccountMember> getPeriodEndMap() {
        Map<Long, AccountMember> periodEndMap = new HashMap<>(8);
        for (Map.Entry<Long, AccountMember> entry : periodStartEndMap.entrySet()) {
            DimMember member = dimMemberMap.get(entry.getKey());
            // Only subjects whose direction is BEGINNING are included; opening subject 21 linked
            // to 31 gives the entry 31 → 21.
            if (member instanceof AccountMember && ((AccountMember) member).getPeriodDirection() == PeriodDirection.BEGINNING) {
                periodEndMap.put(entry.getValue().getId(), (AccountMember) member);
            }
        }
        return periodEndMap;
    }

    /**
     * 重置期初期末科目的跨期间合计单元格
     */
    protected void resetPeriodStartEndSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex) {
        Set<Long> periodSubjectIds = getPeriodStartEndSubjectIds();
        // Skipped without period-direction subjects, a period or subject dimension, or summary
        // cells.
        if (periodSubjectIds.isEmpty() || periodDimensionId == null || subjectDimensionId == null || EmptyUtil.isEmpty(summaryDataList)) {
            return;
        }
        // One consumer serves every matching summary cell.
        Consumer<ReportCalcVal> resetConsumer = getResetConsumer(reportCalcModel, queryIndex);
        for (ReportCalcVal summaryCell : summaryDataList) {
            Object subjectId = reportCalcModel.getDimensionInfo(summaryCell.getCol(), summaryCell.getRow()).getMemberByDimensionId(subjectDimensionId);
            // Only totals of period-direction subjects that are summed over periods are rewritten;
            // other totals keep their sum.
            if (periodSubjectIds.contains(subjectId) && isPeriodSummaryCell(reportCalcModel, summaryCell)) {
                resetConsumer.accept(summaryCell);
            }
        }
    }

    /**
     * 是否跨期间的合计单元格（行或列方向上有期间维度的合计节点）
     */
    protected boolean isPeriodSummaryCell(ReportCalcModel reportCalcModel, ReportCalcVal summaryCell) {
        // Both range calls are made only for the dimension ids they collect, and the ranges are
        // discarded; a summary node of the period dimension on either path makes this a period
        // summary.
        Set<Long> summaryDimIds = new HashSet<>(4);
        getSummaryRange(reportCalcModel.getColTree(), summaryCell.getCol(), true, summaryDimIds);
        getSummaryRange(reportCalcModel.getRowTree(), summaryCell.getRow(), false, summaryDimIds);
        return summaryDimIds.contains(periodDimensionId);
    }

    /**
     * 期初期末科目跨期间合计单元格的处理：期初科目取最早期间的值，期末科目取最晚期间的值
     */
    protected Consumer<ReportCalcVal> getResetConsumer(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        // Summary cells whose subject is not an account member with a period direction are left
        // alone.
        return summaryCell -> {
            Object subjectId = reportCalcModel.getDimensionInfo(summaryCell.getCol(), summaryCell.getRow()).getMemberByDimensionId(subjectDimensionId);
            DimMember subject = subjectId instanceof Long ? dimMemberMap.get(subjectId) : null;
            if (!(subject instanceof AccountMember) || ((AccountMember) subject).getPeriodDirection() == null) {
                return;
            }
            // Opening subjects take the earliest period's cell and others the latest, as a
            // one-operand formula; a quarter total of a closing subject over Jan, Feb and Mar
            // becomes just the Mar cell.
            boolean isBeginning = ((AccountMember) subject).getPeriodDirection().isBeginning();
            ReportCalcVal periodCell = findPeriodEdgeCell(reportCalcModel, findSummarySourceList(reportCalcModel, summaryCell, queryIndex), isBeginning);
            if (periodCell != null) {
                // With no source found, the existing sum formula stays.
                summaryCell.setFormula(getSumFormula(summaryCell, Collections.singletonList(periodCell), Collections.emptyMap()));
            }
        };
    }

    /**
     * 取数单元格中期间最早（或最晚）的单元格
     */
    private ReportCalcVal findPeriodEdgeCell(ReportCalcModel reportCalcModel, List<ReportCalcVal> sourceList, boolean earliest) {
        // Orders by the period's start date with undated cells placed last, then by column to
        // break ties.
        Comparator<ReportCalcVal> comparator = Comparator.comparing(cell -> getPeriodStartDate(reportCalcModel, cell),
                Comparator.nullsLast(Comparator.naturalOrder()));
        Optional<ReportCalcVal> edge = earliest ? sourceList.stream().min(comparator.thenComparingInt(ReportCalcVal::getCol))
                : sourceList.stream().max(comparator.thenComparingInt(ReportCalcVal::getCol));
        return edge.orElse(null);
    }

    /**
     * Returns null when the cell's period member is not a Long id or not a period member.
     */
    private Date getPeriodStartDate(ReportCalcModel reportCalcModel, ReportCalcVal cell) {
        Object periodId = reportCalcModel.getDimensionInfo(cell.getCol(), cell.getRow()).getMemberByDimensionId(periodDimensionId);
        DimMember period = periodId instanceof Long ? dimMemberMap.get(periodId) : null;
        return period instanceof PeriodMember ? ((PeriodMember) period).getStartDate() : null;
    }

    /**
     * 期初期末处理：期初取上一期期末的值，并重置期初的跨期间合计单元格
     */
    protected Consumer<Map<Long, AccountMember>> getProcessPeriodStartEndCallBack(ReportCalcModel reportCalcModel,
                                                                                 List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex) {
        return periodEndMap -> {
            // Does nothing unless the data source is a Report.
            if (!(report instanceof Report)) {
                return;
            }
            // Opening cells get their formulas first; then the cross-period totals of opening
            // subjects are set again to their earliest period cell.
            Map<Integer, ReportCalcVal> subjectDimRowMap = getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodEndMap);
            doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, queryIndex, periodEndMap, subjectDimRowMap);
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
        };
    }

    /**
     * 期末科目所在的行
     */
    protected Map<Integer, ReportCalcVal> getAllPeriodEndSubjectRowDimInfo(ReportCalcModel reportCalcModel, Map<Long, AccountMember> periodEndMap) {
        // Starts from all subject rows and keeps those whose subject is a closing subject in
        // periodEndMap.
        Map<Integer, ReportCalcVal> subjectRowMap = getSubjectRowInfo(reportCalcModel);
        subjectRowMap.entrySet().removeIf(entry -> !periodEndMap.containsKey((Long) entry.getValue().getValue()));
        return subjectRowMap;
    }

    /**
     * 期初科目单元格取上一期间期末科目单元格的值（上一期间不在表中时保留原值）
     */
    protected void doProcessSetPeriodStartByPeriodEndValue(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex,
                                                           Map<Long, AccountMember> periodEndMap, Map<Integer, ReportCalcVal> subjectDimRowMap) {
        // Nothing to do without a period dimension or closing-subject rows in the table.
        if (periodDimensionId == null || subjectDimRowMap.isEmpty()) {
            return;
        }
        Map<Long, Long> previousPeriodMap = getPreviousPeriodMap();
        Map<Long, Long> startToEndMap = new HashMap<>(periodEndMap.size());
        // Reverses the map for the closing subjects shown in rows: with 31 → 21 in periodEndMap
        // this holds 21 → 31, opening id to closing id.
        subjectDimRowMap.values().stream().map(cell -> (Long) cell.getValue()).distinct()
                .forEach(endId -> startToEndMap.put(periodEndMap.get(endId).getId(), endId));
        // All subject rows are fetched again, because the target cells sit in opening-subject
        // rows, which the closing-only map does not hold.
        Map<Integer, ReportCalcVal> subjectRowMap = getSubjectRowInfo(reportCalcModel);
        for (ReportCalcVal reportCalcVal : reportCalcModel.getDataValList()) {
            if (!reportCalcVal.isDataCell() || reportCalcVal.isSummary() || reportCalcVal.isReferenceCell()) {
                continue;
            }
            ReportCalcVal subjectCell = subjectRowMap.get(reportCalcVal.getRow());
            // Only cells in an opening subject's row go on.
            Long endSubjectId = subjectCell == null ? null : startToEndMap.get((Long) subjectCell.getValue());
            if (endSubjectId == null) {
                continue;
            }
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
            filterNullIfNeed(dimensionInfo);
            if (filterAdjustMember(reportCalcVal, dimensionInfo)) {
                continue;
            }
            // The cell's period is mapped to the previous one; the first period has none, so its
            // cells keep their own value.
            Long previousPeriodId = previousPeriodMap.get(toMemberId(dimensionInfo.getMemberByDimensionId(periodDimensionId)));
            if (previousPeriodId == null) {
                continue;
            }
            // Example: opening subject 21 in Feb looks for subject 31 in Jan with all other
            // members equal.
            DimensionInfoBean endDimInfo = dimensionInfo.copy();
            endDimInfo.replaceValueIfContains(subjectDimensionId, endSubjectId);
            endDimInfo.replaceValueIfContains(periodDimensionId, previousPeriodId);
            // Takes the first indexed data cell matching the swapped members; if none is found the
            // cell stays editable.
            Optional<ReportCalcVal> endCell = queryIndex.getIndexQueryMap().findList(endDimInfo).stream()
                    .map(queryIndex.getDataMap()::get).filter(Objects::nonNull).findFirst();
            if (endCell.isPresent()) {
                reportCalcVal.setFormula(getSumFormula(reportCalcVal, Collections.singletonList(endCell.get()), Collections.emptyMap()));
                // The opening cell becomes a read-only one-operand formula pointing at that
                // closing cell.
                reportCalcVal.setEnable(false);
            }
        }
    }

    /**
     * 期初科目的跨期间合计单元格取最早期间的值
     */
    protected void resetSummaryCellForPeriodStart(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList,
                                                  Map<Long, AccountMember> periodEndMap, CalcValColQueryIndex queryIndex) {
        if (periodDimensionId == null || EmptyUtil.isEmpty(summaryDataList)) {
            return;
        }
        // Opening subject ids are the values of periodEndMap.
        Set<Long> startSubjectIds = periodEndMap.values().stream().map(DimMember::getId).collect(Collectors.toSet());
        for (ReportCalcVal summaryCell : summaryDataList) {
            Object subjectId = reportCalcModel.getDimensionInfo(summaryCell.getCol(), summaryCell.getRow()).getMemberByDimensionId(subjectDimensionId);
            // The raw member is compared with Long ids, so only Long members can match.
            if (!startSubjectIds.contains(subjectId) || !isPeriodSummaryCell(reportCalcModel, summaryCell)) {
                continue;
            }
            // The earliest period is chosen the same way getResetConsumer does for opening
            // subjects.
            ReportCalcVal firstPeriodCell = findPeriodEdgeCell(reportCalcModel, findSummarySourceList(reportCalcModel, summaryCell, queryIndex), true);
            if (firstPeriodCell != null) {
                summaryCell.setFormula(getSumFormula(summaryCell, Collections.singletonList(firstPeriodCell), Collections.emptyMap()));
            }
        }
    }

    /**
     * 各期间的上一期间（按开始日期排序）
     */
    private Map<Long, Long> getPreviousPeriodMap() {
        // Periods without a start date sort last; a null period list gives an empty map.
        List<PeriodMember> periodList = report.getCurrentAllPeriodMembers() == null ? Collections.emptyList()
                : report.getCurrentAllPeriodMembers().stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(PeriodMember::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        Map<Long, Long> previousPeriodMap = new HashMap<>(periodList.size());
        // Example: Jan, Feb and Mar give Feb → Jan and Mar → Feb; the first period has no entry.
        for (int i = 1; i < periodList.size(); i++) {
            previousPeriodMap.put(periodList.get(i).getId(), periodList.get(i - 1).getId());
        }
        return previousPeriodMap;
    }

    /* ---------------- 公式工具 ---------------- */

    private FormulaOperationVal createPositionOperand(ReportCalcVal reportCalcVal) {
        // The name is the cell's position and the value is the cell's current value as text, or
        // null; the type keeps its POSITION default.
        FormulaOperationVal operand = new FormulaOperationVal();
        operand.setName(toPosition(reportCalcVal));
        if (reportCalcVal.getValue() != null) {
            operand.setValue(reportCalcVal.getValue().toString());
        }
        return operand;
    }

    /**
     * Row and column are zero-based as in POI's CellReference: row 2, column 2 gives "C3".
     */
    private String toPosition(ReportCalcVal reportCalcVal) {
        return new CellReference(reportCalcVal.getRow(), reportCalcVal.getCol()).formatAsString();
    }

    /**
     * Only AMOUNT and PERCENT cells count as numeric.
     */
    private boolean isNumberType(ReportCalcVal reportCalcVal) {
        ReportCellType cellType = reportCalcVal.getValueType().getReportCellType();
        return cellType == ReportCellType.AMOUNT || cellType == ReportCellType.PERCENT;
    }

    /**
     * 单元格索引：维度成员到单元格位置（列_行）的索引，以及位置到单元格的映射
     */
    public static class CalcValColQueryIndex {

        /**
         * Maps dimension members to the col_row keys of plain data cells.
         */
        private ReportDataIndexQueryMap<String> indexQueryMap;

        /**
         * Resolves a col_row key back to its cell; lookups here can return null for unknown keys,
         * which callers filter out.
         */
        private Map<String, ReportCalcVal> dataMap;

        /**
         * Built once per model by build and shared by every step for that model.
         */
        public CalcValColQueryIndex(ReportDataIndexQueryMap<String> indexQueryMap, Map<String, ReportCalcVal> dataMap) {
            this.indexQueryMap = indexQueryMap;
            this.dataMap = dataMap;
        }

        public ReportDataIndexQueryMap<String> getIndexQueryMap() {
            return indexQueryMap;
        }

        public Map<String, ReportCalcVal> getDataMap() {
            return dataMap;
        }
    }

    /**
     * 单元格及其位置键（列_行）
     */
    public static class CalcValColRowInfo {

        private ReportCalcVal reportCalcVal;

        private String colRow;

        public CalcValColRowInfo(ReportCalcVal reportCalcVal) {
            this.reportCalcVal = reportCalcVal;
            // Column first, then row: column 3, row 5 gives "3_5"; the same format keys the
            // exchange rate map.
            this.colRow = reportCalcVal.getCol() + "_" + reportCalcVal.getRow();
        }

        public ReportCalcVal getReportCalcVal() {
            return reportCalcVal;
        }

        public String getColRow() {
            return colRow;
        }
    }
}
