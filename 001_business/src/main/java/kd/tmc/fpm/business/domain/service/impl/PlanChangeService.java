/*
 * Prepares plan adjustment reports in two flows: loading one for display, and saving its
 * adjustments. On load, transfer rebuilds the report template with a generated virtual column
 * dimension whose members are the chosen reference indices. It merges detail-input rows of a
 * main-table source report, then syncs or trims the adjustment data and splits every data cell
 * into one cell per reference index. On save, beforeSave filters the adjustment rows and rolls
 * child-report adjustments into the main report's detail-input subjects through dimension index
 * trees. It then drops rows that are not entered by hand or by detail input, and totals
 * adjustments per currency and page-dimension combination by flow type. Templates, the system's
 * dimension list and the report data lists are changed in place, so the order of steps inside each
 * entry method matters.
 */
package kd.tmc.fpm.business.domain.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeManageServiceImpl;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.ReportHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AuxiliaryFieldTypeEnum;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no instance state. Every method works on the report, template and system objects passed in
 * and changes them in place, so callers see the results through those objects.
 */
public class PlanChangeService implements IPlanChangeService {

    /**
     * Shared static logger. Its output appears under the PlanChangeManageServiceImpl logger name,
     * not under this class.
     */
    private static Log logger = LogFactory.getLog(PlanChangeManageServiceImpl.class);

    /**
     * 流量合并成主表进行维护
     *
     * @param changeReport
     * @param report
     */
    @Override
    public void transfer(Report report, PlanChangeReport changeReport, FundPlanSystem system, PlanChangeHeader changeHeader) {
        // The span is closed by try-with-resources even when a step throws. Each tag marks the
        // stage being entered, so a trace shows where loading stopped.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(PlanChangeService.class.getSimpleName())) {
            //转换调整单模板
            Map<String, DimMember> virtMembers = new HashMap<>(16);
            span.addTag("Adjustment sheet loading-Create report template");
            // Must run first: it fills virtMembers and appends the ADJUSTDATATYPE column
            // dimension, and changeDataBuildByTpl throws if that dimension is missing. The
            // returned object is the same template instance, changed in place.
            ReportTemplate template = createTemplate(changeReport.getTemplate(), changeHeader, virtMembers, system);
            changeReport.setTemplate(template);
            span.addTag("Adjustment sheet report data merge if main table");
            // Runs before the trimming or copying below. Summed detail-input rows must already be
            // collapsed before subjects are checked or source rows are copied into the adjustment
            // report.
            mergeDetailInputReportDataAmtIfAdjustMainTable(system, changeReport, report);
            // For an audited bill, or when the header asks to show adjust subjects, no source rows
            // are copied in; the subject scope is only narrowed to subjects that have data.
            // Otherwise, rows for the current period are pulled in from the source report.
            if (changeReport.getRecordBillStatus() == BillStatus.AUDITED
                || changeHeader.getShowAdjustSubjects() ) {
                //删除无用的调整科目（编制数据里面没有的科目就不需要显示出来了）
                span.addTag("Adjustment sheet loading-Non-adjustment account removal");
                removeUnChangeAccount(template, changeReport);
            } else {
                //转换编制变动数据
                span.addTag("Adjustment sheet loading-Report data transfer");
                changeDataBuildByRD(changeReport, report);
            }
            //按照模板需求变更数据
            span.addTag("Adjustment sheet loading-Report template splitting");
            // Runs last because it replaces every non-auxiliary cell with one virtual cell per
            // reference index. Any step after it would see split cells, not the original rows.
            changeDataBuildByTpl(changeReport, template, changeHeader, virtMembers);
        }

    }

    /**
     * 保存前过滤调整数据，将子表汇总到主表，并生成调整金额信息
     *
     * @param changeData
     */
    @Override
    public void beforeSave(PlanChangeRecord changeData, Map<FlowType, Set<Long>> subjectFlowMap, FundPlanSystem fundPlanSystem) {
        // 过滤掉以下情况
        // 1. 没有过滤：全表没有任何一个数据的调整单据, 只要有一个单元格数据修改过了，所有单元格数据都要入库
        // 2. 主表外，去除调整金额为0的调整单据数据
        filterReportData(changeData, true, false);
        // The first pass above only narrows non-main reports to ReportChangeData rows. Zero rows
        // are kept so summing can still use them. After summing, the second pass, which does not
        // skip the main report, drops every row with no non-zero adjustment, no remark, no
        // auxiliary flag and no dirty flag. Summing marks touched main rows dirty, so they survive
        // even at zero.
        summaryChildToMain(changeData, fundPlanSystem);
        filterReportData(changeData, false, true);
        // Runs after the zero filter, so it only sees rows still carrying an adjustment, remark or
        // dirty flag.
        filterNotInputByHands(changeData.getChangeReportList());
        // Must follow the second filterReportData pass. That pass leaves the main report holding
        // only ReportChangeData rows, which generateAdjustAmtInfoList casts without checking.
        fillAdjustAmtInfoList(changeData, subjectFlowMap);
    }

    /**
     * Whatever the flags, every row that is not a ReportChangeData is removed from each report the
     * method processes. notFilterMain exempts the main report entirely; filterZero adds the
     * amount, remark and dirty test.
     */
    private void filterReportData(PlanChangeRecord changeRecord, boolean notFilterMain, boolean filterZero) {
        List<PlanChangeReport> changeReportList = changeRecord.getChangeReportList();
        for (PlanChangeReport changeReport : changeReportList) {
            // The main report is recognised by comparing its reportId with the record's
            // mainReportId, not by the template's main-table flag.
            if (notFilterMain && Objects.equals(changeReport.getReportId(), changeRecord.getMainReportId())) {
                continue;
            }
            List<ReportData> reportDataList = changeReport.getReportDataList().stream()
                    .filter(ReportChangeData.class::isInstance)
                    .map(reportData -> (ReportChangeData) reportData)
                    .filter(reportChangeData -> {
                        if (filterZero) {
                            // A null adjustment counts as zero. For example, adjustment 0 with
                            // remark "x" is kept, while adjustment null with no remark and dirty
                            // null is dropped.
                            boolean nonZeroAmountReportData = Objects.nonNull(reportChangeData.getCurrentAdjustAmt())
                                    && reportChangeData.getCurrentAdjustAmt().compareTo(BigDecimal.ZERO) != 0;
                            boolean nonEmptyRemarkReportData = EmptyUtil.isNoEmpty(reportChangeData.getRemark())
                                    || reportChangeData.isAuxiliaryInfo();
                            // isDirty returns a Boolean that can be null; null is treated as not
                            // dirty.
                            return nonZeroAmountReportData || nonEmptyRemarkReportData
                                    || reportChangeData.isDirty() != null && reportChangeData.isDirty();
                        }
                        return true;
                    })
                    .collect(Collectors.toList());
            // The report gets a newly collected list, so earlier references to the old list no
            // longer see these changes.
            changeReport.setReportDataList(reportDataList);
        }
    }

    /**
     * Changes baseTemplate in place and returns the same instance. Metrics are cleared and all
     * sums hidden. The remark column becomes an adjust-reason field when one is configured for the
     * system and the template is not a detail template. The period scope is narrowed, and a
     * generated virtual dimension is registered in the system and appended as the deepest column
     * dimension.
     */
    private ReportTemplate createTemplate(ReportTemplate baseTemplate, PlanChangeHeader changeHeader, Map<String, DimMember> virtMembers, FundPlanSystem system) {
        logger.info(String.format("ROW DIMS: %s", baseTemplate.getRowDimList()));
        logger.info(String.format("COL DIMS: %s", baseTemplate.getColDimList()));
        List<TemplateDim> colDimList = baseTemplate.getColDimList();
        List<TemplateMetric> metrics = baseTemplate.getMetrics();
        // The metric list is cleared in place, so anything else holding it sees it empty too.
        if (CollectionUtils.isNotEmpty(metrics)) {
            metrics.clear();
        }
        TemplateLayout dimLayout = baseTemplate.getDimLayout();

        baseTemplate.setTotalSumVisible(false);
        //总计/小计 隐藏
        baseTemplate.setSubSumVisible(false);
        //设置调整原因的维度
        Long systemId = baseTemplate.getSystemId();
        // Looks up the system's auxiliary field whose type is adjust reason. At most one record is
        // loaded, and null means none is configured.
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        qFilter.and("type", "=", AuxiliaryFieldTypeEnum.ADJUST_REASON.getValue());
        DynamicObject load = TmcDataServiceHelper.loadSingle("fpm_auxiliaryfields"
                , "id,ispreset,bodysys,usetype,type,enable"
                , new QFilter[]{qFilter});
        // Detail templates never show the remark column, and neither does any template when no
        // adjust-reason field exists for the system.
        if (Objects.isNull(load) || baseTemplate.getTemplateType() == TemplateType.DETAIL) {
            baseTemplate.setRemarkVisible(false);
        } else {
            AuxiliaryField adjustReason = ConverterUtils.convert(AuxiliaryField.class, load);
            // Whatever remark fields the template had, they are replaced by the single
            // adjust-reason field.
            baseTemplate.getRemarkEntityList().clear();
            baseTemplate.getRemarkEntityList().add(adjustReason);
            baseTemplate.setRemarkName(ResManager.loadKDString("调整原因", "PlanChangeService_0", "tmc-fpm-business", new Object[0]));
            baseTemplate.setRemarkVisible(true);
        }
        //避免与别的维度合计
        baseTemplate.setMetricTplDim(null);
        // Turning off includeSum on every layout and template dimension keeps total rows and
        // columns out of the adjustment view.
        List<TemplateLayout.LayoutInfo> dimLayoutInfoList = dimLayout.getDimLayoutInfoList();
        for (TemplateLayout.LayoutInfo layoutInfo : dimLayoutInfoList) {
            //避免出现合计
            layoutInfo.setIncludeSum(false);
        }

        List<TemplateDim> allTemplateDim = baseTemplate.getAllTemplateDim();
        for (TemplateDim templateDim : allTemplateDim) {
            //避免与别的维度合计
            templateDim.setIncludeSubSum(false);
            //避免出现合计
            templateDim.setIncludeSum(false);
        }
        // Only the first PERIOD column dimension is narrowed, and only when the header lists
        // detail periods; otherwise the template's period scope stays as it was.
        List<Long> detailPeriods = changeHeader.getDetailPeriods();
        Optional<TemplateDim> periodOp = colDimList.stream().filter(o -> o.getDimType() == DimensionType.PERIOD).findFirst();
        if (periodOp.isPresent() && EmptyUtil.isNoEmpty(detailPeriods)) {
            TemplateDim templateDim = periodOp.get();
            templateDim.setMemberScope(detailPeriods);
        }

        List<PlanChangeReferIndex> referIndexS = changeHeader.getReferIndexS();
        // Sorted ascending by sortNo. This order fixes the order of the generated member ids, the
        // virtual column order and the order in which changeDataBuildByTpl creates cells.
        referIndexS = referIndexS.stream().sorted((a, b) -> a.getSortNo() - b.getSortNo())
                .collect(Collectors.toList());
        logger.info(String.format("模板信息: %s", LoggerPrintHelper.printObjectLoggerByJSON(baseTemplate)));
        logger.info(String.format("调整参考信息: %s", LoggerPrintHelper.printObjectLoggerByJSON(changeHeader)));
        // The empty check comes after sorting. An empty reference list aborts loading with a
        // business exception before any ids are generated.
        if (EmptyUtil.isEmpty(referIndexS)) {
            throw new KDBizException(ResManager.loadKDString("参考信息为空。", "PlanChangeService_1", "tmc-fpm-business", new Object[0]));
        }
        // Cleared so the map holds only this call's members, keyed by each member's number string.
        virtMembers.clear();

        // One new id per reference index, so virtual member ids differ on every load and are never
        // stored members.
        long[] memberIds = DB.genLongIds("fpm_member", referIndexS.size());
        List<DimMember> virtualMembers = new ArrayList<>(referIndexS.size());
        List<Long> virtualMemberIds = new ArrayList<>(referIndexS.size());
        for (int index = 0; index < referIndexS.size(); index++) {
            PlanChangeReferIndex referIndex = referIndexS.get(index);
            DimMember virtMember = new DimMember();
            virtMember.setId(memberIds[index]);
            virtualMemberIds.add(memberIds[index]);
            virtMember.setName(referIndex.getName());
            // The number is the reference value's string form, and the long number prefixes the
            // sort number; for example, sortNo 3 with value v gives number "v" and long number
            // "3_v".
            virtMember.setNumber(String.format("%s", referIndex.getValue()));
            virtMember.setLongNumber(String.format("%s_%s", referIndex.getSortNo(), referIndex.getValue()));
            virtMember.setMemberType(MemberType.DIM_MEMBER);
            virtualMembers.add(virtMember);
            virtMembers.put(virtMember.getNumber(), virtMember);
        }

        Dimension virtDim = new Dimension();
        virtDim.setId(DB.genLongId("fpm_dimension"));
        virtDim.setDimType(DimensionType.ADJUSTDATATYPE);
        virtDim.setName("Adjust-Virtual-Dimenssion");
        virtDim.setVisible(true);
        virtDim.setNumber(DimensionType.ADJUSTDATATYPE.getNumber());
        virtDim.setMemberList(virtualMembers);
        // Adds the virtual dimension to the shared system object, so each call appends one more
        // ADJUSTDATATYPE dimension to its list.
        system.getDimList().add(virtDim);

        TemplateLayout.LayoutInfo virtLayout = new TemplateLayout.LayoutInfo();
        // max.get() requires at least one column dimension. The maximum level is read before the
        // levels below are shifted.
        Optional<TemplateDim> max = colDimList.stream().max(Comparator.comparingInt(TemplateDim::getLevel));
        int maxLevel = max.get().getLevel();
        colDimList.stream().forEach(colDim -> {
            // Each column dimension above level 0 moves up one level. For example, levels 0, 1 and
            // 2 become 0, 0 and 1, and the virtual dimension then takes the old maximum 2, so it
            // is the only dimension at the highest level.
            int colLevel = colDim.getLevel() > 0 ? colDim.getLevel() - 1 : colDim.getLevel();
            colDim.setLevel(colLevel);
        });
        virtLayout.setLevel(maxLevel);
        virtLayout.setDimensionId(virtDim.getId());
        virtLayout.setVisible(true);
        virtLayout.setDimLocation(DimLocation.COL);

        TemplateDim virtTempDim = new TemplateDim();
        virtTempDim.setDimensionId(virtDim.getId());
        // The sequence is one past the count of all template dimensions, placing the virtual
        // dimension after every existing one.
        virtTempDim.setSequence(baseTemplate.getAllTemplateDim().size() + 1);
        virtTempDim.setDimensionName(virtDim.getName());
        // The member scope is the virtual member ids in sorted reference order, so the columns
        // appear in that order.
        virtTempDim.setMemberScope(virtualMemberIds);
        virtTempDim.setVisible(true);
        DimensionType dimType = virtDim.getDimType();
        virtTempDim.setDimType(dimType);
        virtTempDim.setLocation(virtLayout.getDimLocation());
        virtTempDim.setLevel(virtLayout.getLevel());
        // Appends to the same list object read at the start; setColDimList is given that same list
        // back.
        colDimList.add(virtTempDim);
        baseTemplate.setColDimList(colDimList);
        logger.info(String.format("ROW DIMS: %s", baseTemplate.getRowDimList()));
        logger.info(String.format("COL DIMS: %s", baseTemplate.getColDimList()));
        return baseTemplate;
    }

    /**
     * 变动前后的数据表，经过多人调整之后两个表的维度信息是不同的，要转换成一致的
     *
     * @param changeReport
     * @param report
     */
    @Override
    public void changeDataBuildByRD(PlanChangeReport changeReport, Report report) {
        // Pulls the source report's rows for the current period into the adjustment report. Rows
        // not yet adjusted are added as they are, and already-adjusted rows only get their lock
        // and actual amounts refreshed. Adjustment rows are matched by originalReportDataId; if
        // two share one, the first wins.
        List<ReportData> targetPlanDataList = changeReport.getReportDataList();
        //来自编制
        List<ReportData> sourceReportDataList = report.getReportDataList();
        //建立map关系核对
        Map<Long, ReportData> reportDataMap = targetPlanDataList.stream()
                .filter(ReportChangeData.class::isInstance)
                .map(reportData -> (ReportChangeData) reportData)
                .collect(Collectors.toMap(ReportChangeData::getOriginalReportDataId, Function.identity(), (a, b) -> a));

        // Without a detail period type, only the current period qualifies; otherwise each detail
        // period of the current period does.
        Set<Long> memberIds = new HashSet<>(16);
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        if (reportPeriodType.getDetailPeriodType() == null) {
            memberIds.add(report.getCurrentReportPeriod().getId());
        } else {
            memberIds.addAll(report.getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
        }
        // 明细模板时计算新数据的起始行
        changeReport.calNewDataStartRowIfDetailTemplate(sourceReportDataList, memberIds);

        // calNewDataStartRowIfDetailTemplate has already run by now. A source with no rows, or
        // only auxiliary rows, adds nothing.
        if (CollectionUtils.isEmpty(sourceReportDataList) || sourceReportDataList.stream().noneMatch(item -> !item.isAuxiliaryInfo())) {
            return;
        }
        List<ReportData> sourceReportValidDataList = sourceReportDataList.stream()
            .filter(item -> !item.isAuxiliaryInfo())
            .collect(Collectors.toList());
        // The period position is taken from the first non-auxiliary row and applied to every row,
        // so all rows must share that row's dimension order.
        List<TemplateDim> dimList = sourceReportValidDataList.get(0).getDimList();
        int index = IntStream.range(0, dimList.size())
                .filter(i -> dimList.get(i).getDimType() == DimensionType.PERIOD)
                .findAny()
                .orElse(-1);
        for (ReportData reportData : sourceReportValidDataList) {
            // Rows whose period value is outside the set built above are skipped.
            Long memberId = (Long) reportData.getDimValList().get(index);
            if (!(memberIds.contains(memberId))) {
                continue;
            }
            Long id = reportData.getId();
            // Clears the remark on the source report's own row object, so the report loses it too,
            // not just the copy shown here.
            if (EmptyUtil.isNoEmpty(reportData.getRemark())) {
                reportData.setRemark(null);
            }

            // The source id is compared with originalReportDataId. An unmatched source row is
            // added as a plain ReportData, which changeDataBuildByTpl later turns into plain,
            // non-editable-flag cells.
            if (!reportDataMap.containsKey(id)) {
                targetPlanDataList.add(reportData);
            } else {
                // Only the lock and actual amounts are refreshed. The adjustment row keeps its own
                // plan, adjustment and adjusted amounts.
                ReportData reportChangeData = reportDataMap.get(id);
                reportChangeData.setLockAmt(reportData.getLockAmt());
                reportChangeData.setActAmt(reportData.getActAmt());
            }
        }
    }

    /**
     * 按参考指标将每个编制数据拆分为虚拟列维度下的单元格
     *
     * @param planChangeReport
     * @param template
     * @param changeHeader
     * @param virtMembers
     */
    private void changeDataBuildByTpl(PlanChangeReport planChangeReport, ReportTemplate template, PlanChangeHeader changeHeader, Map<String, DimMember> virtMembers) {
        // Groups cells by row, sorts each row by column, and replaces every non-auxiliary cell
        // with one cell per reference index. Each new cell carries the virtual member id as an
        // extra dimension value. A HashSet is used so new cells can be added while originals are
        // collected; the final list therefore loses the original order.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("changeDataBuildByTpl")) {
            Set<ReportData> planDataList = new HashSet<>(planChangeReport.getReportDataList());

            Optional<TemplateDim> virtTempDimOp = template.getColDimList().stream().filter(Objects::nonNull)
                    .filter(o -> o.getDimType() == DimensionType.ADJUSTDATATYPE)
                    .findAny();
            // Without the virtual column dimension from createTemplate, cells could not be placed,
            // so loading stops with a business exception.
            if (!virtTempDimOp.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("没有创建对应的调整单虚拟维度（没有选择对应的参考指标）", "PlanChangeService_2", "tmc-fpm-business", new Object[0]));
            }

            List<PlanChangeReferIndex> refers = changeHeader.getReferIndexS();
            Set<ReportData> oldReportDatas = new HashSet<>(planDataList.size());
            Map<Integer, List<ReportData>> reportMaps = planDataList.stream()
                    .filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getRow()));
            Set<Map.Entry<Integer, List<ReportData>>> entries = reportMaps.entrySet();
            span.addTag("init create cells.");
            // In an audited detail template, newly entered adjustment rows become read-only like
            // rows linked to existing data.
            boolean auditedDetailTemplate = (planChangeReport.getRecordBillStatus() == BillStatus.AUDITED)
                    && (template.getTemplateType() == TemplateType.DETAIL);
            for (Map.Entry<Integer, List<ReportData>> entry : entries) {
                List<ReportData> reportDatas = entry.getValue().stream().filter(Objects::nonNull)
                        .sorted((a, b) -> a.getCol() - b.getCol()).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(reportDatas)) {
                    continue;
                }
                // In detail templates the split cells are laid out one after another from the
                // row's first column. For example, cells at columns 2 and 3 with three reference
                // indices land in columns 2–4 and 5–7.
                int offset = reportDatas.get(0).getCol();

                for (ReportData reportData : reportDatas) {
                    // Auxiliary cells are not added to oldReportDatas, so they stay in the list
                    // unchanged and are not split.
                    if (reportData.isAuxiliaryInfo()) {
                        continue;
                    }
                    oldReportDatas.add(reportData);
                    List<TemplateDim> dimList = reportData.getDimList();
                    List<Object> dimValList = reportData.getDimValList();

                    for (PlanChangeReferIndex refer : refers) {
                        ReportData virtData = null;
                        // An adjustment cell linked to original data (a non-null, non-zero
                        // originalReportDataId) is read-only in every reference column. An
                        // unlinked one is editable unless the bill is audited and the template is
                        // a detail template. Plain source cells get no editable setting here.
                        if (reportData instanceof ReportChangeData) {
                            virtData = new ReportChangeData();
                            Long originalReportDataId = ((ReportChangeData) reportData).getOriginalReportDataId();
                            if (originalReportDataId != null && !originalReportDataId.equals(0L)) {
                                virtData.setEditable(false);
                            } else if (auditedDetailTemplate) {
                                virtData.setEditable(false);
                            } else {
                                virtData.setEditable(true);
                            }

                        } else {
                            virtData = new ReportData();
                        }
                        // Every split cell copies the source id, so one row yields several cells
                        // with the same id that differ only in the virtual dimension value.
                        virtData.setId(reportData.getId());
                        virtData.setVersion(reportData.getVersion());
                        virtData.setReportPeriodId(reportData.getReportPeriodId());
                        virtData.setAmountUnit(reportData.getAmountUnit());

                        // Amounts are zeroed first, and only the plan amount is then set to the
                        // reference value, so lock and actual read zero on split cells.
                        virtData.setActAmt(BigDecimal.ZERO);
                        virtData.setPlanAmt(BigDecimal.ZERO);
                        virtData.setLockAmt(BigDecimal.ZERO);
                        // The auxiliary map is the source row's own instance, shared by all of its
                        // split cells.
                        virtData.setAuxiliaryValMap(reportData.getAuxiliaryValMap());
                        List<TemplateDim> virtTempDims = new ArrayList<>(dimList);
                        //将虚拟列维度添加到维度中用于定位
                        virtTempDims.add(virtTempDimOp.get());
                        virtData.setDimList(virtTempDims);

                        List<Object> virtDimVals = new ArrayList<>(dimValList);
                        // The member is looked up from virtMembers by the reference value and
                        // appended last, matching the virtual dimension appended last to the
                        // dimension list.
                        virtDimVals.add(virtMembers.get(refer.getValue()).getId());
                        virtData.setDimValList(virtDimVals);
                        // The displayed value is the reference amount; it is stored both as the
                        // plan amount and as the cell's decimal value.
                        BigDecimal referAmt = calcReferAmtValue(refer, reportData);
                        virtData.setPlanAmt(referAmt);
                        virtData.setBigDecimalValueOrDefault(referAmt);
                        // In detail templates a plain source cell is placed one row lower than its
                        // source, while an adjustment cell keeps its row.
                        if (template.getTemplateType() == TemplateType.DETAIL) {
                            if (!(reportData instanceof ReportChangeData)) {
                                virtData.setRow(reportData.getRow() + 1);
                            } else {
                                virtData.setRow(reportData.getRow());
                            }
                            virtData.setCol(offset++);
                        }
                        planDataList.add(virtData);
                    }
                }
            }
            span.addTag("remove old cells.");
            // The originals are removed only after all cells are created, leaving the split cells
            // plus untouched auxiliary cells.
            planDataList.removeAll(oldReportDatas);
            planChangeReport.setReportDataList(new ArrayList<>(planDataList));
        }
    }

    /**
     * Maps a reference index to an amount of one cell. Unhandled indices, and ADJUSTAMT or
     * AFTERADJUSTAMT on a plain ReportData, give zero. For example, plan 100, lock 20 and actual
     * 30 give 50 available; with an adjusted plan of 130, the adjusted available amount is 80.
     */
    private BigDecimal calcReferAmtValue(PlanChangeReferIndex refer, ReportData reportData) {
        BigDecimal referAmt = BigDecimal.ZERO;
        if (PlanChangeReferIndex.CURRENTPLANAMT == refer) {
            referAmt = reportData.getPlanAmt();
        } else if (PlanChangeReferIndex.ADJUSTAMT == refer) {
            if (reportData instanceof ReportChangeData) {
                referAmt = ((ReportChangeData) reportData).getCurrentAdjustAmt();
            }
        } else if (PlanChangeReferIndex.AFTERADJUSTAMT == refer) {
            if (reportData instanceof ReportChangeData) {
                referAmt = ((ReportChangeData) reportData).getAdjustedPlanAmt();
            }
        } else if (PlanChangeReferIndex.PLANAMT == refer) {
            referAmt = reportData.getOriginalPlanAmt();
        } else if (PlanChangeReferIndex.LOCKAMT == refer) {
            referAmt = reportData.getLockAmt();
        } else if (PlanChangeReferIndex.REALAMT == refer) {
            referAmt = reportData.getActAmt();
        } else if (PlanChangeReferIndex.AVAILABLEAMT == refer) {
            //可用预算=调整前发布数 - 锁定 - 实发
            BigDecimal beforeAdjustAmt = reportData.getPlanAmt();
            referAmt = beforeAdjustAmt.subtract(reportData.getLockAmt()).subtract(reportData.getActAmt());
        } else if (PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT == refer) {
            //可用预算=调整后发布数 - 锁定 - 实发
            BigDecimal afterAdjustAmt = reportData.getPlanAmt();
            if (reportData instanceof ReportChangeData) {
                afterAdjustAmt = ((ReportChangeData) reportData).getAdjustedPlanAmt();
            }
            referAmt = afterAdjustAmt.subtract(reportData.getLockAmt()).subtract(reportData.getActAmt());
        }
        return referAmt;
    }

    /**
     * The main report is the first whose template is a main table; without one, nothing is summed.
     * Every other report adds its adjustments to the main report if its reportId is in the
     * record's original report list; otherwise its contributions to the main report are reset to
     * zero.
     */
    private void summaryChildToMain(PlanChangeRecord changeData, FundPlanSystem fundPlanSystem) {
        List<PlanChangeReport> changeReportList = changeData.getChangeReportList();
        Optional<PlanChangeReport> first = changeReportList.stream()
                .filter(planChangeReport1 -> planChangeReport1.getTemplate().isMainTable())
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        PlanChangeReport mainReport = first.get();
        for (PlanChangeReport planChangeReport : changeReportList) {
            if (mainReport == planChangeReport) {
                continue;
            }
            Set<Long> originalReportIds = new HashSet<>(changeData.getOriginalReportIdList());
            Long reportId = planChangeReport.getReportId();
            if (originalReportIds.contains(reportId)) {
                //如果是更新原始调整单据，则需要更改原始调整单的调整金额
                sumSubData(mainReport, planChangeReport, fundPlanSystem);
            } else {
                //否则将主表对应的调整金额清零
                subSubData(mainReport, planChangeReport, fundPlanSystem);
            }
        }
    }

    /**
     * 从表存在明细填报，需要从上一级开始往下计算
     *
     * @param parentReport
     * @param subReport
     */
    public FpmOperateResult sumSubData(ReportDataSource parentReport, ReportDataSource subReport, FundPlanSystem fundPlanSystem) {
        // Adds the child report's detail-input adjustments into the parent's matching rows.
        return addOrSubSubData(parentReport, subReport, fundPlanSystem, true);
    }

    /**
     * Clears the parent's matching rows for this child, leaving their adjustment at zero.
     */
    public FpmOperateResult subSubData(ReportDataSource parentReport, ReportDataSource subReport, FundPlanSystem fundPlanSystem) {
        return addOrSubSubData(parentReport, subReport, fundPlanSystem, false);
    }


    /**
     * Only parent subjects set to detail input whose child template is this child's template are
     * handled. For each such subject, every combination of the child's non-detail dimension
     * members is looked up in the child index tree. Each adjustment row found is mapped to the
     * parent's dimensions and added to, or reset in, the parent's adjustment row at that node. The
     * result is always success; missing parent nodes throw instead.
     */
    private FpmOperateResult addOrSubSubData(ReportDataSource parentReport, ReportDataSource subReport, FundPlanSystem fundPlanSystem, boolean isAdd) {
        DimensionIndexTree parentIndexTree = parentReport.getIndexTree(fundPlanSystem);
        DimensionIndexTree subIndexTree = subReport.getIndexTree(fundPlanSystem);
        ReportTemplate parentTemplate = parentReport.getTemplate();
        ReportTemplate subTemplate = subReport.getTemplate();
        List<TemplateAccountSetting> needSummarySubjects = parentTemplate.getAccountSettings().stream()
                .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType() && Objects.equals(item.getChildTemplateId(), subTemplate.getId()))
                .collect(Collectors.toList());
        logger.info(String.format("父表科目属性设置：【%s】", JSON.toJSONString(parentTemplate.getAccountSettings())));
        logger.info(String.format("子表模板id：【%s】", subTemplate.getId()));
        logger.info(String.format("符合条件的科目属性设置：【%s】", JSON.toJSONString(needSummarySubjects)));
        //清空父表明细行数据
        clearParentNodeData(needSummarySubjects, parentReport, parentTemplate,fundPlanSystem);
        for (TemplateAccountSetting accountSetting : needSummarySubjects) {
            // Tracks which parent rows this subject has already touched. The first touch replaces
            // the running sum and later touches add to it; for example, child rows 10 and 5 mapped
            // to one parent row give 15.
            HashMap<ReportData, Boolean> handleMap = new HashMap<>(16);
            PeriodType detailPeriodType = subReport.getReportPeriodType().getDetailPeriodType();
            // When the child has a detail period type, its period scope expands to the children of
            // the template-scoped period members, so detail-period rows are found.
            boolean subHasDetailPeriod = detailPeriodType != null;
            List<Long> subDimenssionIds = new ArrayList<>(5);
            List<List<Long>> subDimenssionMemberIds = new ArrayList<>(5);
            subTemplate.getAllTemplateDim().stream().filter(Objects::nonNull)
                    .filter(templateDim -> !templateDim.isDetailDim())
                    .forEach(templateDim -> {
                        subDimenssionIds.add(templateDim.getDimensionId());
                        if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                            // The subject dimension is pinned to this setting's single subject, so
                            // each lookup stays within one subject.
                            List<Long> accountMemIdLst = new ArrayList<Long>() {{
                                add(accountSetting.getAccountMemId());
                            }};
                            subDimenssionMemberIds.add(accountMemIdLst);
                        } else if (templateDim.getDimType() == DimensionType.PERIOD) {
                            if (subHasDetailPeriod) {
                                List<DimMember> allDimMemberList = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList();
                                List<Long> detailPeriodMembers = allDimMemberList.stream()
                                        .filter(Objects::nonNull)
                                        .filter(b -> templateDim.getMemberScope().contains(b.getId()))
                                        .map(DimMember::getChildren)
                                        .flatMap(Collection::stream)
                                        .map(DimMember::getId)
                                        .collect(Collectors.toList());
                                List<Long> periodMemberScopes = new ArrayList<>(10);
                                periodMemberScopes.addAll(detailPeriodMembers);
                                subDimenssionMemberIds.add(periodMemberScopes);
                            } else {
                                subDimenssionMemberIds.add(templateDim.getMemberScope());
                            }
                        } else {
                            subDimenssionMemberIds.add(templateDim.getMemberScope());
                        }
                    });
            // Each group holds one member id per non-detail dimension, in subDimenssionIds order;
            // for example, 2 periods × 3 companies × 1 subject gives 6 lookups.
            List<List<Long>> sonMemberIdDescarteGroups = CollectionBuildUtil.descartes(subDimenssionMemberIds);
            for (List<Long> sonMemberIdDescarteGroup : sonMemberIdDescarteGroups) {
                List<Object> members = new ArrayList<>(sonMemberIdDescarteGroup);
                DimensionInfoBean sonDimssion = new DimensionInfoBean();
                sonDimssion.setDimensionIdList(subDimenssionIds);
                sonDimssion.setMemberIdList(members);
                TreeNode subTreeNode = subIndexTree.find(sonDimssion);
                Optional<List<Object>> subDataListOp = Optional.ofNullable(subTreeNode.getDataList());
                if (!subDataListOp.isPresent()) {
                    continue;
                }
                List<ReportData> currSubjectDataList = subTreeNode.getDataList().stream().filter(o -> o instanceof ReportData).map(o -> (ReportData) o).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(currSubjectDataList)) {
                    continue;
                }
                logger.info(String.format("子表数据：%s", JSON.toJSONString(currSubjectDataList)));
                ReportHelper.getLoggerInfo(currSubjectDataList, fundPlanSystem);
                for (ReportData reportData : currSubjectDataList) {
                    // Only adjustment rows carry a current adjustment amount; plain planning rows
                    // in the child are logged and ignored.
                    if (!ReportChangeData.class.isInstance(reportData)) {
                        logger.info("子表编制数据：{}，不是调整数据", reportData);
                        continue;
                    }
                    ReportChangeData subReportChangeData = (ReportChangeData) reportData;
                    List<TemplateDim> currDimList = subReportChangeData.getDimList();
                    List<Object> currDimValList = subReportChangeData.getDimValList();
                    // Skips rows without a period dimension, and, for children with a detail
                    // period type, rows whose period is in the child's period member list.
                    if (needSkip(subReport, currDimList, currDimValList)) {
                        continue;
                    }
                    List<TemplateDim> currMainDimList = new ArrayList<>(5);
                    List<Object> currMainDimValList = new ArrayList<>(5);
                    // 因为同一个节点下只有一个科目，最终的维度只需取主表维度
                    fillMainDim(parentTemplate, currDimList, currDimValList, currMainDimList, currMainDimValList);
                    List<Long> currDimIdList = currMainDimList.stream().map(item -> item.getDimensionId()).collect(Collectors.toList());
                    DimensionInfoBean parentDimssion = new DimensionInfoBean();
                    parentDimssion.setDimensionIdList(currDimIdList);
                    parentDimssion.setMemberIdList(currMainDimValList);
                    TreeNode parentTreeNode = parentIndexTree.find(parentDimssion);
                    // Every mapped child row must match a parent node; a missing node aborts the
                    // save with a business exception.
                    if (parentTreeNode == null) {
                        throw new KDBizException(ResManager.loadKDString("暂无在维度树中找到对应维度组合的节点，请检查。", "PlanChangeService_3", "tmc-fpm-business", new Object[0]));
                    }
                    List<ReportData> parentReportDataList = new ArrayList<>(0);
                    Optional<List<Object>> dataListOp = Optional.ofNullable(parentTreeNode.getDataList());
                    if (dataListOp.isPresent()) {
                        parentReportDataList = dataListOp.get().stream().filter(o -> o instanceof ReportData).map(o -> (ReportData) o).collect(Collectors.toList());
                    }
                    logger.info(String.format("父表库中对应的数据：%s", JSON.toJSONString(parentReportDataList)));
                    // A parent node can exist without data, for instance for a detail month absent
                    // from the parent; such rows are skipped.
                    if (CollectionUtils.isEmpty(parentReportDataList)) {
                        // 等不同周期汇总后，会出现一个细节账上月份不在父表中的情况，这样的情况会在父表的一个维度组合中找不到期间这个维度的数据
                        logger.info("子表维度：{}，维度值:{}，在父表中没有对应维度的编制数据", currDimIdList, currMainDimValList);
                        continue;
                    }
                    // An existing adjustment row in the parent node is preferred; otherwise the
                    // node's first row is used as the base for a new adjustment row.
                    Optional<ReportData> first = parentReportDataList.stream().filter(ReportChangeData.class::isInstance).findFirst();
                    ReportChangeData parentReportChangeData = null;
                    ReportData parentRD = first.isPresent() ? first.get() : parentReportDataList.get(0);
                    parentReportChangeData = createNewReportChangeDataIfNeed(parentRD, parentReport, parentTreeNode);
                    ReportHelper.getLoggerInfo(Collections.singletonList(parentReportChangeData), fundPlanSystem);

                    // Null only when the parent is not a PlanChangeReport, in which case nothing
                    // is summed for this row.
                    if (Objects.isNull(parentReportChangeData)) {
                        logger.info("子表不是调整单");
                        continue;
                    }
                    logger.info(String.format("父表数据：%s", JSON.toJSONString(parentRD)));
                    summaryToMainReportChangeData(parentReportChangeData,subReportChangeData,handleMap,isAdd);
                }
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Walks the same member combinations as addOrSubSubData, using the parent template and the
     * parent's period type. Every adjustment row found gets adjustment zero, adjusted plan equal
     * to plan, and the dirty flag. parentReport must be a PlanChangeReport, or the cast throws.
     */
    private void clearParentNodeData(List<TemplateAccountSetting> needSummarySubjects, ReportDataSource parentReport, ReportTemplate parentTemplate, FundPlanSystem fundPlanSystem) {
        PlanChangeReport planChangeReport = (PlanChangeReport) parentReport;
        DimensionIndexTree parentIndexTree = parentReport.getIndexTree(fundPlanSystem);
        List<ReportChangeData> updateDatas = new ArrayList<>(10);
        for (TemplateAccountSetting accountSetting : needSummarySubjects) {
            List<Long> dimenssionIds = new ArrayList<>(5);
            List<List<Long>> dimenssionMemberIds = new ArrayList<>(5);
            PeriodType detailPeriodType = parentReport.getReportPeriodType().getDetailPeriodType();
            boolean hasDetailPeriod = detailPeriodType != null;
            parentTemplate.getAllTemplateDim().stream()
                    .filter(Objects::nonNull)
                    .filter(templateDim -> !templateDim.isDetailDim()).forEach(templateDim -> {
                        dimenssionIds.add(templateDim.getDimensionId());
                        if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                            List<Long> accountMemIdLst = new ArrayList<Long>() {{
                                add(accountSetting.getAccountMemId());
                            }};
                            dimenssionMemberIds.add(accountMemIdLst);
                        } else if (templateDim.getDimType() == DimensionType.PERIOD) {
                            if (hasDetailPeriod) {
                                List<DimMember> allDimMemberList = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList();
                                List<Long> detailPeriodMembers = allDimMemberList.stream()
                                        .filter(Objects::nonNull)
                                        .filter(b -> templateDim.getMemberScope().contains(b.getId()))
                                        .map(DimMember::getChildren)
                                        .flatMap(Collection::stream)
                                        .map(DimMember::getId)
                                        .collect(Collectors.toList());
                                List<Long> periodMemberScopes = new ArrayList<>(10);
                                periodMemberScopes.addAll(detailPeriodMembers);
                                dimenssionMemberIds.add(periodMemberScopes);
                            } else {
                                dimenssionMemberIds.add(templateDim.getMemberScope());
                            }
                        } else {
                            dimenssionMemberIds.add(templateDim.getMemberScope());
                        }
                    });
            List<List<Long>> memberIdDescarteGroups = CollectionBuildUtil.descartes(dimenssionMemberIds);
            for (List<Long> memberIdDescarteGroup : memberIdDescarteGroups) {
                List<Object> members = new ArrayList<>(memberIdDescarteGroup);
                DimensionInfoBean sonDimssion = new DimensionInfoBean();
                sonDimssion.setDimensionIdList(dimenssionIds);
                sonDimssion.setMemberIdList(members);
                TreeNode parentTree = parentIndexTree.find(sonDimssion);
                Optional<List<Object>> dataListOp = Optional.ofNullable(parentTree.getDataList());
                if (!dataListOp.isPresent()) {
                    continue;
                }
                parentTree.getDataList().forEach(o -> {
                    if (o instanceof ReportChangeData) {
                        ReportChangeData changeData = (ReportChangeData) o;
                        changeData.setCurrentAdjustAmt(BigDecimal.ZERO);
                        changeData.setAdjustedPlanAmt(changeData.getPlanAmt());
                        changeData.setDirty(true);
                    }
                });
            }
        }
        planChangeReport.getReportDataList().addAll(updateDatas);
    }

    /**
     * Updates one parent adjustment row from one child row. For example, with parent plan 100, a
     * first child adjustment of 20 gives adjustment 20 and adjusted plan 120, and a second child
     * row of 5 gives 25 and 125. When subtracting, the adjustment becomes 0 and the adjusted plan
     * 100.
     */
    private void summaryToMainReportChangeData(ReportChangeData parentReportChangeData, ReportChangeData subReportChangeData, HashMap<ReportData, Boolean> handleMap, boolean isAdd) {
        // 如果是新增或更新单据，需要累计，如果是现在删除需要累计操作
        // 1。调整前分析发布数 为原始的分析发布数，无需赋值
        // 2。本次调整金额 = 父表单原始的本次调整金额  + 子表单的本次调整金额  如果是删除，则是 0
        // 3。调整后分析发布数 = 金额发布数 + 本周调整金额
        BigDecimal currentAdjustAmt = parentReportChangeData.getCurrentAdjustAmt();
        // Until the row is marked in handleMap, its stored adjustment is ignored so stale values
        // are not carried into the sum.
        if (!handleMap.getOrDefault(parentReportChangeData, Boolean.FALSE)) {
            //如果同个单据下同个编制数据多个子表继续累计，如果又是第一次，只需要用最新值
            currentAdjustAmt = BigDecimal.ZERO;
        }
        currentAdjustAmt = currentAdjustAmt == null ? BigDecimal.ZERO : currentAdjustAmt;
        BigDecimal subActAmount = subReportChangeData.getCurrentAdjustAmt();
        // When subtracting, the child amount is not used at all; the parent row is simply reset to
        // zero adjustment.
        currentAdjustAmt = isAdd ? currentAdjustAmt.add(subActAmount) : BigDecimal.ZERO;
        parentReportChangeData.setCurrentAdjustAmt(currentAdjustAmt);
        BigDecimal planAmt = parentReportChangeData.getPlanAmt() == null ? BigDecimal.ZERO : parentReportChangeData.getPlanAmt();
        parentReportChangeData.setAdjustedPlanAmt(planAmt.add(currentAdjustAmt));
        // Dirty keeps the row through the zero filter in beforeSave even when the resulting
        // adjustment is zero.
        parentReportChangeData.setDirty(true);
        handleMap.put(parentReportChangeData, true);
    }

    /**
     * Returns the node's adjustment row, creating one from a planning row if needed. A new row
     * copies dimensions and amounts from the planning row and links to it through the original
     * report and data ids. It is added both to the report's list and to the tree node, so later
     * child rows hitting that node reuse it.
     */
    private ReportChangeData createNewReportChangeDataIfNeed(ReportData parentRD, ReportDataSource parentReport, TreeNode parentTreeNodes) {
        if (!PlanChangeReport.class.isInstance(parentReport)) {
            logger.info("不是调整表，不创建新的ReportChangeData");
            return null;
        }

        if (ReportChangeData.class.isInstance(parentRD)) {
            logger.info("父表的中存在相同维度的调整编制数据:{}", JSON.toJSONString(parentRD));
            return (ReportChangeData) parentRD;
        }
        logger.info("父表中不存在相同维度的调整编制数据，基于父表的编制数据：{}创建调整编制数据", JSON.toJSONString(parentRD));
        PlanChangeReport planChangeReport = (PlanChangeReport) parentReport;
        ReportChangeData reportChangeData = new ReportChangeData();
        ReportTemplate template = planChangeReport.getTemplate();
        // New rows start at version 1, linked to this adjustment report and carrying the
        // template's main-table flag and amount unit.
        reportChangeData.setVersion(1);
        reportChangeData.setLinkedReportId(planChangeReport.getReportId());
        reportChangeData.setDimList(parentRD.getDimList());
        reportChangeData.setDimValList(parentRD.getDimValList());
        reportChangeData.setReportPeriodId(planChangeReport.getReportPeriodId());
        reportChangeData.setMainTable(template.isMainTable());
        reportChangeData.setAmountUnit(template.getAmountUnit());
        reportChangeData.setOriginalReportId(parentRD.getReportId());
        reportChangeData.setOriginalReportDataId(parentRD.getId());
        reportChangeData.setPlanAmt(parentRD.getPlanAmt());
        reportChangeData.setLockAmt(parentRD.getLockAmt());
        reportChangeData.setActAmt(parentRD.getActAmt());
        reportChangeData.setOriginalPlanAmt(parentRD.getOriginalPlanAmt());
        planChangeReport.getReportDataList().add(reportChangeData);
        parentTreeNodes.addData(reportChangeData);
        return reportChangeData;
    }

    /**
     * 找主表维度(维度来源于模板)
     *
     * @param parentTemplate
     * @param currDimList
     * @param currDimValList
     * @param currMainDimList
     * @param currMainDimValList
     */
    private void fillMainDim(ReportTemplate parentTemplate, List<TemplateDim> currDimList, List<Object> currDimValList, List<TemplateDim> currMainDimList, List<Object> currMainDimValList) {
        // Preserves the child's dimension order and pairs each kept dimension with the value at
        // the same index. Dimensions are matched to the parent template by dimension id, and
        // DETAILDIM ones are dropped even when present.
        for (int i = 0; i < currDimList.size(); i++) {
            TemplateDim templateDim = currDimList.get(i);
            List<TemplateDim> allTemplateDim = parentTemplate.getAllTemplateDim();

            if (allTemplateDim.stream().filter(item -> item.getDimensionId().equals(templateDim.getDimensionId())).findFirst().isPresent()) {
                if (DimensionType.DETAILDIM == templateDim.getDimType()) {
                    continue;
                }
                currMainDimList.add(templateDim);
                currMainDimValList.add(currDimValList.get(i));
            }
        }
    }


    /**
     * Rows without a period dimension are always skipped. For children with a detail period type,
     * a row is also skipped when its period value is in subReport.getPeriodMemberList(). Otherwise
     * a row with a period is kept.
     */
    private boolean needSkip(ReportDataSource subReport, List<TemplateDim> currDimList, List<Object> currDimValList) {
        boolean hasPeriod = currDimList.stream().anyMatch(item -> item.getDimType() == DimensionType.PERIOD);
        if (!hasPeriod) {
            return true;
        }
        boolean subHasDetailPeriod = subReport.getReportPeriodType().getDetailPeriodType() != null;
        if (subHasDetailPeriod) {
            TemplateDim perDim = currDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
            Object periodId = currDimValList.get(currDimList.indexOf(perDim));
            List<PeriodMember> periodMemberList = subReport.getPeriodMemberList();
            List<Long> periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
            if (periDimValList.contains(periodId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 去除既非人工录入项也非明细填报项的调整
     *
     * @param changeReportList
     */
    private void filterNotInputByHands(List<PlanChangeReport> changeReportList) {
        // Detail templates are left untouched. In every other report, non-auxiliary rows are
        // dropped when their subject has no account setting or its input type is neither manual
        // input nor detail input. Rows with no subject value find no setting and are dropped too.
        for (PlanChangeReport planChangeReport : changeReportList) {
            ReportTemplate template = planChangeReport.getTemplate();
            if (template.getTemplateType() == TemplateType.DETAIL) {
                continue;
            }
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            Map<Long, TemplateAccountSetting> accountSettingMap = accountSettings.stream().collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));
            List<ReportData> reportDataList = planChangeReport.getReportDataList();
            logger.info("调整表：{},即将保存的调整单数据记录条数(过滤了未调整或调整金额为0的数据):{}", planChangeReport.getReportId(), reportDataList.size());
            // Initial capacity 2 with load factor 1 fits the two input types without resizing.
            Set<ReportInputType> needSave = new HashSet<>(2, 1f);
            needSave.add(ReportInputType.MANUAL_INPUT);
            needSave.add(ReportInputType.DETAIL_INPUT);
            List<ReportData> notInoutByHands = reportDataList.stream()
                    .filter(reportData -> !reportData.isAuxiliaryInfo())
                    .filter(reportData -> {
                        Long dimValByDimType = (Long) reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                        TemplateAccountSetting templateAccountSetting = accountSettingMap.get(dimValByDimType);
                        if (Objects.isNull(templateAccountSetting) || !needSave.contains(templateAccountSetting.getInputType())) {
                            String subjectId = Objects.isNull(templateAccountSetting) ? "" : String.valueOf(templateAccountSetting.getAccountMemId());
                            logger.info("模板：{},科目：{}为非手动录入项或明细填报项，对应的编制数据：{}即将删除", template.getNumber(), subjectId, reportData.getId());
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
            // Removes in place from the report's list, so the report itself loses these rows.
            reportDataList.removeAll(notInoutByHands);
        }
    }

    /**
     * Works only on the main-table report; without one, the record's adjustment list is left
     * unchanged. Infos with equal combination keys are merged into one through addAdjustAmtInfo.
     * Each group takes the amount unit of its first info.
     */
    public void fillAdjustAmtInfoList(PlanChangeRecord planChangeRecord, Map<FlowType, Set<Long>> subjectFlowMap) {
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        Optional<PlanChangeReport> first = changeReportList.stream()
                .filter(planChangeReport1 -> planChangeReport1.getTemplate().isMainTable())
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        PlanChangeReport planChangeReport = first.get();
        List<AdjustAmtInfo> adjustAmtInfoList = generateAdjustAmtInfoList(planChangeReport, subjectFlowMap, planChangeRecord);
        Map<AdjustAmtInfo.CombinationKey, List<AdjustAmtInfo>> combinationKeyListMap = adjustAmtInfoList.stream().collect(Collectors.groupingBy(AdjustAmtInfo::getCombinationKey));
        List<AdjustAmtInfo> adjustAmtInfos = new ArrayList<>(combinationKeyListMap.size());

        for (Map.Entry<AdjustAmtInfo.CombinationKey, List<AdjustAmtInfo>> entry : combinationKeyListMap.entrySet()) {
            List<AdjustAmtInfo> amtInfos = entry.getValue();
            if (CollectionUtils.isEmpty(amtInfos)) {
                continue;
            }
            AdjustAmtInfo amtInfo = new AdjustAmtInfo(entry.getKey(), amtInfos.get(0).getAmountUnit());

            for (AdjustAmtInfo adjustAmtInfo : amtInfos) {
                amtInfo.addAdjustAmtInfo(adjustAmtInfo);
            }
            adjustAmtInfos.add(amtInfo);
        }
        planChangeRecord.setAdjustAmtInfoList(adjustAmtInfos);
    }

    /**
     * Produces, for each adjustment row with an amount, one total info keyed by currency, plus one
     * more keyed by its page-dimension values when it has one or two. Returns an empty list when
     * there are no rows or no flow map. Every row is cast to ReportChangeData.
     */
    public List<AdjustAmtInfo> generateAdjustAmtInfoList(PlanChangeReport planChangeReport, Map<FlowType, Set<Long>> subjectFlowMap, PlanChangeRecord planChangeRecord) {
        ReportTemplate template = planChangeReport.getTemplate();
        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        if (CollectionUtils.isEmpty(reportDataList)) {
            return Collections.emptyList();
        }
        if (Objects.isNull(subjectFlowMap) || subjectFlowMap.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> pageList = new ArrayList<>(2);
        List<TemplateDim> pageDimList = template.getPageDimList();
        Set<Long> pageDimIds = pageDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        List<AdjustAmtInfo> adjustAmtInfoList = new ArrayList<>(reportDataList.size());

        for (ReportData reportData : reportDataList) {
            ReportChangeData reportChangeData = (ReportChangeData) reportData;
            BigDecimal currentAdjustAmt = reportChangeData.getCurrentAdjustAmt();
            // Rows whose adjustment EmptyUtil reports as empty add nothing.
            if (EmptyUtil.isEmpty(currentAdjustAmt)) {
                continue;
            }
            List<TemplateDim> dimList = reportChangeData.getDimList();
            Long currencyId = (Long) reportChangeData.getDimValByDimType(DimensionType.CURRENCY, null);
            Long subjectId = (Long) reportChangeData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Every subject with an adjustment must appear in one of the flow sets, or the save
            // fails with a business exception.
            FlowType flowType = getSubjectFlow(subjectId, subjectFlowMap);
            // 先把本次金额的总计入库
            AdjustAmtInfo adjustAmtInfoSum = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, 0L, 0L), reportChangeData.getAmountUnit());
            setAmtByFlowType(flowType, adjustAmtInfoSum, currentAdjustAmt);
            adjustAmtInfoList.add(adjustAmtInfoSum);
            // The list is reused across rows, so it is cleared before each row's page values are
            // gathered.
            pageList.clear();

            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (candidate(templateDim, pageDimIds)) {
                    // The record's first and second page dimension types are set once, from the
                    // first row that supplies them. For example, page dimensions company then
                    // period in dimList order give company as type 1 and period as type 2.
                    if (pageList.isEmpty() && StringUtils.isBlank(planChangeRecord.getPageDimensionType1())) {
                        planChangeRecord.setPageDimensionType1(templateDim.getDimType().getNumber());
                    }
                    if (!pageList.isEmpty() && StringUtils.isBlank(planChangeRecord.getPageDimensionType2())) {
                        planChangeRecord.setPageDimensionType2(templateDim.getDimType().getNumber());
                    }
                    // The value is read by dimension type, so the template must have one dimension
                    // of each candidate type.
                    pageList.add((Long) reportChangeData.getDimValByDimType(templateDim.getDimType(), null));
                }
            }
            generateAdjustAmtInfoForPageList(adjustAmtInfoList, reportChangeData, pageList, currencyId, flowType);
        }
        return adjustAmtInfoList;
    }

    private void generateAdjustAmtInfoForPageList(List<AdjustAmtInfo> adjustAmtInfoList, ReportChangeData reportChangeData, List<Long> pageList, Long currencyId, FlowType flowType) {
        // Zero page values add nothing; one or two add a record keyed by currency plus those
        // values; three or more add nothing.
        if (pageList.isEmpty()) {
            return;
        }
        if (pageList.size() == 1) {
            AdjustAmtInfo adjustAmtInfo = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, pageList.get(0)), reportChangeData.getAmountUnit());
            setAmtByFlowType(flowType, adjustAmtInfo, reportChangeData.getCurrentAdjustAmt());
            adjustAmtInfoList.add(adjustAmtInfo);
            return;
        }
        if (pageList.size() == 2) {
            AdjustAmtInfo adjustAmtInfo = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, pageList.get(0), pageList.get(1)), reportChangeData.getAmountUnit());
            setAmtByFlowType(flowType, adjustAmtInfo, reportChangeData.getCurrentAdjustAmt());
            adjustAmtInfoList.add(adjustAmtInfo);
        }
    }

    /**
     * Puts the amount into the inflow, outflow or balance field by flow type; any other flow type
     * leaves the info's amounts unset.
     */
    private static void setAmtByFlowType(FlowType flowType, AdjustAmtInfo adjustAmtInfo, BigDecimal currentAdjustAmt) {
        switch (flowType) {
            case IN:
                adjustAmtInfo.setAdjustSumAmtIn(currentAdjustAmt);
                break;
            case OUT:
                adjustAmtInfo.setAdjustSumAmtOut(currentAdjustAmt);
                break;
            case BALANCE:
                adjustAmtInfo.setAdjustSumAmtBal(currentAdjustAmt);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first flow type whose subject set contains the id, so map iteration order
     * decides when a subject is listed under several types. Throws a business exception when none
     * matches.
     */
    private static FlowType getSubjectFlow(Long subjectId, Map<FlowType, Set<Long>> subjectFlowMap) {
        for (Map.Entry<FlowType, Set<Long>> entry : subjectFlowMap.entrySet()) {
            Set<Long> subjectIds = entry.getValue();
            if (subjectIds.contains(subjectId)) {
                return entry.getKey();
            }
        }
        throw new KDBizException("");
    }

    /**
     * Only page dimensions of settlement type, period or company count as page values; other page
     * dimensions are ignored.
     */
    private boolean candidate(TemplateDim templateDim, Set<Long> pageDimIdSet) {
        Long dimensionId = templateDim.getDimensionId();
        if (!pageDimIdSet.contains(dimensionId)) {
            return false;
        }
        switch (templateDim.getDimType()) {
            case SETTLEMENT_TYPE:
            case PERIOD:
            case COMPANY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Narrows the template's first subject dimension to subjects present in non-auxiliary rows,
     * keeping the scope's original order. The template must have a subject dimension, or get()
     * throws.
     */
    private void removeUnChangeAccount(ReportTemplate template, PlanChangeReport changeReport) {
        List<ReportData> reportDataList = changeReport.getReportDataList();
        Set<Object> subjectIdSet = reportDataList.stream().filter(item -> !item.isAuxiliaryInfo())
                .map(item -> item.getDimValByDimType(DimensionType.SUBJECTS, null)).collect(Collectors.toSet());
        TemplateDim templateDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        List<Long> finalMemberScope = templateDim.getMemberScope().stream().filter(item -> subjectIdSet.contains(item)).collect(Collectors.toList());
        templateDim.setMemberScope(finalMemberScope);
    }

    /**
     * Runs only for a main-table source report with non-auxiliary rows. For detail-input subjects,
     * all rows under one dimension node are collapsed into a single summary row. The others are
     * removed from the source report, and the adjustment row linked to the summary row takes the
     * summed amounts.
     */
    private void mergeDetailInputReportDataAmtIfAdjustMainTable(FundPlanSystem system, PlanChangeReport planChangeReport, Report report) {
        if (!report.getTemplate().isMainTable() ||
            CollectionUtils.isEmpty(report.getReportDataList()) ||
            report.getReportDataList().stream().noneMatch(item -> !item.isAuxiliaryInfo())) {
            return;
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        DimensionIndexTree indexTree = report.getIndexTree(system);
        List<TemplateAccountSetting> accountSettings = report.getTemplate().getAccountSettings();
        // 明细录入科目
        Set<Long> detailInputSubjects = accountSettings.stream()
                .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        // 明细录入行
        List<ReportData> detailInputRdList = report.getReportDataList().stream()
                .filter(item -> !item.isAuxiliaryInfo())
                .filter(item -> {
                    // Subject values are read by the system's main subject dimension id; rows
                    // without one are left out of the merge.
                    Object subjectMemId = item.getDimValByDimensionId(subjectDim.getId());
                    if (subjectMemId == null) {
                        return false;
                    }
                    return detailInputSubjects.contains((Long) subjectMemId);
                })
                .collect(Collectors.toList());
        // 明细录入行维度节点信息
        Set<DimensionInfoBean> dimBeanList = detailInputRdList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, report.getTemplate()))
                .collect(Collectors.toSet());

        // 需要删除的报表数据
        Set<Long> waitRemoveReportDataIds = new HashSet<>(8);
        // 调整表的原始编制数据：调整后的【要创建调整单的】编制数据id -> 调整数据
        Map<Long, ReportChangeData> reportDataId2ChangeDataMap = planChangeReport.getReportDataList().stream()
                .map(reportData -> (ReportChangeData) reportData)
                .collect(Collectors.toMap(ReportChangeData::getOriginalReportDataId, Function.identity(), (a, b) -> a));

        boolean changeReportAudited = planChangeReport.getRecordBillStatus() == BillStatus.AUDITED;
        // 报表上的数据汇总
        for (DimensionInfoBean dimensionInfoBean : dimBeanList) {
            TreeNode treeNode = indexTree.find(dimensionInfoBean);
            if (Objects.isNull(treeNode) || CollectionUtils.isEmpty(treeNode.getDataList())) {
                continue;
            }
            List<Object> dataList = treeNode.getDataList();
            // 找到有没有在调整表中存在需要汇总的编制数据
            Optional<ReportData> adjustedOriginalReportDataOpt = dataList.stream()
                    .map(o -> (ReportData) o)
                    .filter(reportData -> reportDataId2ChangeDataMap.containsKey(reportData.getId()))
                    .findAny();
            // 以调整的编制数据为汇总项，若无，则以该维度组合中的某个数据为汇总项
            ReportData sumReportData = adjustedOriginalReportDataOpt.isPresent() ? adjustedOriginalReportDataOpt.get() : (ReportData) dataList.get(0);
            // The summary row's dirty flag is reset before other rows are added into it.
            sumReportData.setDirty(false);
            // The plan amount before summing is kept so that, for audited bills, only the amount
            // added by the merge is applied to the adjustment row.
            BigDecimal currPlanAmtBeforeSum = sumReportData.getPlanAmt();
            // Every other row in the node is added into the summary row, which is the source
            // report's own object, and queued for removal. For example, rows of 100, 30 and 20
            // give 150.
            dataList.stream()
                    .map(reportData -> (ReportData) reportData)
                    // 过滤出要删除的数据
                    .filter(reportData -> !Objects.equals(reportData.getId(), sumReportData.getId()))
                    .forEach(reportData -> {
                        // 数据汇总
                        sumReportData.addPlanAmt(reportData.getPlanAmt());
                        sumReportData.addActAmt(reportData.getActAmt());
                        sumReportData.addLockAmt(reportData.getLockAmt());
                        sumReportData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                        sumReportData.addReportPlanAmt(reportData.getReportPlanAmt());
                        sumReportData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                        waitRemoveReportDataIds.add(reportData.getId());
                    });
            // 汇总数据与调整编制数据合二为一
            if (adjustedOriginalReportDataOpt.isPresent()) {
                ReportChangeData currChangeData = reportDataId2ChangeDataMap.get(sumReportData.getId());
                // Audited: the adjustment row's plan plus what the merge added; with the example
                // above and a stored plan of 110, this gives 150 − 100 + 110 = 160. Otherwise the
                // summed plan, 150, is used. The adjusted plan is then this plan plus the current
                // adjustment.
                BigDecimal currDisplayPlanAmt = changeReportAudited ? sumReportData.getPlanAmt().subtract(currPlanAmtBeforeSum).add(currChangeData.getPlanAmt()) : sumReportData.getPlanAmt();
                currChangeData.setPlanAmt(currDisplayPlanAmt);
                BigDecimal adjustedPlanAmt = currChangeData.getPlanAmt().add(currChangeData.getCurrentAdjustAmt());
                currChangeData.setAdjustedPlanAmt(adjustedPlanAmt);
                currChangeData.setActAmt(sumReportData.getActAmt());
                currChangeData.setLockAmt(sumReportData.getLockAmt());
                currChangeData.setPlanReferenceAmt(sumReportData.getPlanReferenceAmt());
                currChangeData.setReportPlanAmt(sumReportData.getReportPlanAmt());
                currChangeData.setOriginalPlanAmt(sumReportData.getOriginalPlanAmt());
            }

        }
        // 删除需要删除的报表数据、重置维度树
        report.getReportDataList().removeIf(reportData -> waitRemoveReportDataIds.contains(reportData.getId()));
        // The index tree built before removal still held the merged-away rows, so it is cleared
        // after the rows are dropped.
        report.clearIndexTree();
    }
}
