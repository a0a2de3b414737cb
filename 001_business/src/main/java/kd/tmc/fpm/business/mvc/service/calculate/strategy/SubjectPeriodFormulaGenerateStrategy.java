/*
 * Builds cross-period formulas that point a cell at the cells of a linked account in the preceding
 * period. generateFormula maps each associate account to the account member that names it and has
 * a period direction. It also orders the report's periods by start date to find each period's
 * predecessor. Each non-auxiliary cell that passes the configured predicate and sits on an
 * associate account goes to findLastPeriodReportData. That method rewrites the cell's key to the
 * linked account and the previous period and reads the matching cells from the index tree. A
 * formula over those cell ids is recorded for the cell; cells with no predecessor or no match get
 * none.
 */
package kd.tmc.fpm.business.mvc.service.calculate.strategy;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.mvc.service.calculate.FormulaGenerateStrategy;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class SubjectPeriodFormulaGenerateStrategy implements FormulaGenerateStrategy{

    private static final Log LOGGER = LogFactory.getLog(SubjectPeriodFormulaGenerateStrategy.class);

    /**
     * Filter applied to every non-auxiliary cell before any lookup. The no-argument constructor
     * sets it to accept all cells.
     */
    private Predicate<ReportData> dataPredicate;

    public SubjectPeriodFormulaGenerateStrategy() {
        dataPredicate = rd -> true;
    }

    /**
     * Lets the caller limit which cells receive formulas. The predicate must not be null, because
     * test is called on it for every non-auxiliary cell.
     */
    public SubjectPeriodFormulaGenerateStrategy(Predicate<ReportData> predicate) {
        this.dataPredicate = predicate;
    }

    @Override
    public List<ReportDataFormula> generateFormula(Report report, FundPlanSystem system) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();

        // Every subject member is cast to AccountMember, so the dimension must hold only account
        // members. The key is the associate account's id and the value is the member that points
        // to it; when several members point to the same account, the first one wins.
        Map<Long, Long> beginEndPeriodMap = memberList.stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(accountMember -> accountMember.getAssociateAccount().getId(), DimMember::getId, (k1, k2) -> k1));
        // 没有关联科目时不生成公式
        if (MapUtils.isEmpty(beginEndPeriodMap)) {
            // With no links there is nothing to reference, so an empty list is returned before the
            // periods are sorted or the index tree is fetched.
            return Lists.newArrayListWithCapacity(0);
        }

        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream()
                .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        // Maps each period id to the id of the period just before it by start date, with 0L for
        // the earliest. Example: ids 11, 12 and 13 in date order give {11: 0, 12: 11, 13: 12}.
        // Duplicate period ids would make toMap throw IllegalStateException.
        Map<Long, Long> previousPeriodMap = IntStream.range(0, sortedPeriodList.size()).boxed()
                .collect(Collectors.toMap(i -> sortedPeriodList.get(i).getId(),
                        i -> i > 0 ? sortedPeriodList.get(i - 1).getId() : 0L));

        DimensionIndexTree indexTree = report.getIndexTree(system);
        List<ReportData> reportDataList = report.getReportDataList();
        List<ReportDataFormula> result = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            if(!this.dataPredicate.test(reportData)){
                continue;
            }
            Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Only cells on an associate account are targets, and the cast assumes the subject
            // value is a Long.
            if (Objects.isNull(accountId) || !beginEndPeriodMap.containsKey((Long) accountId)) {
                continue;
            }
            List<ReportData> lastPeriodReportData = findLastPeriodReportData(indexTree, reportData, reportDataList, beginEndPeriodMap, previousPeriodMap);
            // Null covers every way the lookup can fail, so those cells are skipped.
            if (Objects.isNull(lastPeriodReportData)) {
                continue;
            }
            List<String> idList = lastPeriodReportData.stream().map(item -> item.getId().toString()).collect(Collectors.toList());
            // The formula is built from the previous-period cell ids as strings, one per matched
            // cell.
            Formula formula = FormulaHelper.getFormula(idList, reportData);
            ReportDataFormula reportDataFormula = new ReportDataFormula();
            reportDataFormula.setReportDataId(reportData.getId());
            reportDataFormula.setFormula(formula);
            result.add(reportDataFormula);
        }

        return result;
    }


    private List<ReportData> findLastPeriodReportData(DimensionIndexTree indexTree,
                                                      ReportData reportData,
                                                      List<ReportData> reportDataList,
                                                      Map<Long, Long> beginEndPeriodMap,
                                                      Map<Long, Long> previousPeriodMap) {
        // Assumes the cell has both a SUBJECTS and a PERIOD dimension; Optional.get throws
        // NoSuchElementException otherwise.
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        TemplateDim subjectDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                .findFirst().get();
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
        // The subject value is read by the dimension's position in dimList, which must line up
        // with dimValList.
        int accountIndex = dimList.indexOf(subjectDim);
        Long subjectMemberId = (Long) dimValList.get(accountIndex);
        // The key now points at the linked account, which is the value stored for this cell's
        // account in beginEndPeriodMap.
        DimensionInfoHelper.replaceDimValue(dimensionInfoBean, subjectDim.getDimensionId(), beginEndPeriodMap.get(subjectMemberId));

        TemplateDim periodDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
        int periodIndex = dimList.indexOf(periodDim);
        Long periodMemberId = (Long) dimValList.get(periodIndex);
        Long previousPeriodMemberId = previousPeriodMap.get(periodMemberId);

        // Periods missing from the report's sorted list fall through to null, as does a
        // predecessor id that EmptyUtil treats as empty.
        if (previousPeriodMap.containsKey(periodMemberId) && EmptyUtil.isNoEmpty(previousPeriodMemberId)) {
            // The period is replaced by its position in the key's own dimension list, which may
            // not match dimList order. For that reason the indexOf is taken on the key's list.
            int dimPeriodIndex = dimensionInfoBean.getDimensionIdList().indexOf(periodDim.getDimensionId());
            dimensionInfoBean.getMemberIdList().set(dimPeriodIndex, previousPeriodMemberId);
            try {
                TreeNode treeNode = indexTree.find(dimensionInfoBean);
                // A missing node is logged and returns null, the same result as a thrown lookup
                // error below.
                if (treeNode == null) {
                    LOGGER.warn("ReportService findLastPeriodReportData tree node is null, reportData:{},dimId:{},targetDimValList:{}", reportData.getId(), dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
                    return null;
                }
                List<Object> dataList = treeNode.getDataList();
                // A node with no data skips this branch and ends in the final null return.
                if (CollectionUtils.isNotEmpty(dataList)) {
                    return dataList.stream().map(item -> (ReportData) item).collect(Collectors.toList());
                }
            } catch (Exception e) {
                LOGGER.warn("reportData:{},dimId:{},targetDimValList:{}", reportData.getId(), dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList(), e);
                return null;
            }
        }
        return null;
    }
}
