/*
 * Fills the non-summary cells of a calc model from a report data source, splitting the work
 * between data cells and remark cells. Data cells are matched through the dimension index tree.
 * The first ReportData on the matching node supplies the value and ids, and the cell is then added
 * to that same node. Remark cells use a separate query index built over the report data, keyed by
 * random temporary ids, and the match is then narrowed by period in findAuxiliaryValue. The whole
 * pass runs inside a trace span.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections.CollectionUtils;

public class FixReportDataToCalcValSplitStrategy implements IReportDataToCalcValStrategy {
    private FundPlanSystem system;
    /**
     * Auxiliary fields of the system keyed by id; when two fields share an id, the merge function
     * keeps the first.
     */
    private Map<Long, AuxiliaryField> auxiliaryFieldMap;


    public FixReportDataToCalcValSplitStrategy(FundPlanSystem system) {
        this.system = system;
        auxiliaryFieldMap = system.getAuxiliaryFieldList().stream().collect(Collectors.toMap(AuxiliaryField::getId, v -> v, (k1, k2) -> k1));
    }

    @Override
    public void transfer(ReportDataSource report, ReportCalcModel reportCalcModel) {
        // The span is closed by try-with-resources after every cell is processed; the tags only
        // mark the phases.
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(FixReportDataToCalcValSplitStrategy.class.getSimpleName())){;

            span.addTag("generate index");
            //生成临时id和ReportData的map
            List<WarpBean<String, ReportData>> warpBeanList = report.getReportDataList().stream().map(item -> {
                DimensionInfoBean dimensionInfoBean1 = DimensionInfoHelper.getDimensionInfoBean(item);
                // The random UUID is a temporary key that exists only for this call; remarkDataMap
                // turns it back into the ReportData.
                return new WarpBean<String, ReportData>(UUID.randomUUID().toString(), dimensionInfoBean1, item);
            }).collect(Collectors.toList());

//        {String-id,map<维度,ReportData>} 为生成后报表  备注类型的单元格构建查询map
            QueryIndexInfo<String, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList,this.system, ReportData::isAuxiliaryInfo);

            // Built with ReportData::isAuxiliaryInfo passed in and read only by the remark branch
            // below.
            ReportDataIndexQueryMap<String> remarkIndexQueryMap = queryIndexInfo.getIndexQueryMap();
            Map<String, ReportData> remarkDataMap = queryIndexInfo.getDataMap();


            //1、从数据源中获取基于所有模板维度的IndexTree
            span.addTag("generate indexTree");
            DimensionIndexTree indexTree = report.getIndexTree(system);
            // The tree is stored on the model before cells are filled, so the nodes found below
            // are the ones the model keeps.
            reportCalcModel.setIndexTree(indexTree);

            //2、初始化所有数据单元格

            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            span.addTag("init data cell");
            for (ReportCalcVal reportCalcVal : dataValList) {
                // Summary cells get nothing from report data in this pass.
                if (reportCalcVal.isSummary()) {
                    continue;
                }

                if (reportCalcVal.isDataCell()) {

                    // The cell's column and row are resolved into a dimension combination; a cell
                    // with no tree node is left untouched, not even typed.
                    DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
                    TreeNode treeNode = indexTree.find(dimensionInfoBean);
                    if(treeNode == null){
                        continue;
                    }
                    // A node can also hold calc values added for earlier cells, so only ReportData
                    // entries are kept, and when several exist the first one is used.
                    List<ReportData> currReportDataList = treeNode.getDataList()==null? Collections.emptyList(): treeNode.getDataList().stream().filter(o->o instanceof ReportData).map(o->(ReportData)o).collect(Collectors.toList());
                    ReportData reportData = CollectionUtils.isEmpty(currReportDataList)?null: currReportDataList.get(0);
                    if(reportData!=null){
                        BigDecimal amtVal = reportData.getBigDecimalValue();
                        reportCalcVal.setValue(amtVal);

                        if (report instanceof SumPlanReport) {
                            // Summary plan reports point the cell at all source record ids instead
                            // of one data id.
                            reportCalcVal.setDataId(reportData.getSourceIdList());
                        } else {
                            reportCalcVal.setDataId(reportData.getId());
                        }

                        reportCalcVal.setSourceIdList(reportData.getSourceIdList());
                        // A null amount is shown as an empty string.
                        reportCalcVal.setDisplayVal(amtVal==null?"":amtVal.toString());

                        // The cell's position is written back onto the data unless the source is a
                        // Report with initFlag set or a PlanChangeReport. For example, an initial
                        // Report keeps its data rows and columns unchanged.
                        if ((!(report instanceof Report) || !((Report) report).getInitFlag()) && !(report instanceof PlanChangeReport)) {
                            reportData.setCol(reportCalcVal.getCol());
                            reportData.setRow(reportCalcVal.getRow());
                        }
                    }

                    // Only a missing value type becomes AMOUNT; an existing type is kept as is.
                    if(reportCalcVal.getValueType() == null){
                        ReportValueType reportValueType = new ReportValueType();
                        reportValueType.setReportCellType(ReportCellType.AMOUNT);
                        reportCalcVal.setValueType(reportValueType);
                    }

                    reportCalcVal.setDataCell(true);

                    // The cell is attached to the node even when no ReportData matched, so the
                    // node holds both the data and its calc value.
                    treeNode.addData(reportCalcVal);

                } else if (reportCalcVal.isRemarkCell()) {

                    // If no auxiliary record matches, the cell keeps its current value and value
                    // type.
                    ReportData reportData = findAuxiliaryValue(reportCalcModel, reportCalcVal, remarkIndexQueryMap, remarkDataMap, report);
                    if(reportData!=null) {
                        // The text is the auxiliary value keyed by the cell's own dimension id.
                        String remark = reportData.getAuxiliaryVal(reportCalcVal.getDimensionId());
                        reportCalcVal.setDisplayVal(remark);
                        reportCalcVal.setValue(remark);

                        // Unlike data cells, remark cells also write their position back for
                        // PlanChangeReport sources.
                        if (!(report instanceof Report) || !((Report) report).getInitFlag()) {
                            reportData.setCol(reportCalcVal.getCol());
                            reportData.setRow(reportCalcVal.getRow());
                        }

                        reportCalcVal.setDataId(reportData.getId());

                        // An existing value type is reused and only switched to TEXT.
                        ReportValueType valueType = reportCalcVal.getValueType();
                        valueType = valueType == null?new ReportValueType():valueType;
                        valueType.setReportCellType(ReportCellType.TEXT);
                        reportCalcVal.setValueType(valueType);
                    }
                }
            }
        }
    }


    /**
     * Returns the first record from the remark query map at the cell's dimensions whose report
     * period matches. It returns null when the map has no hit or no record passes the period
     * filter.
     */
    private ReportData findAuxiliaryValue(ReportCalcModel reportCalcModel,ReportCalcVal reportCalcVal,
                                         ReportDataIndexQueryMap<String> remarkIndexQueryMap,
                                         Map<String, ReportData> remarkDataMap,ReportDataSource report)
    {
        DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        List<String> list = remarkIndexQueryMap.findList(dimensionInfoBean);
        if(EmptyUtil.isEmpty(list)){
            return null;
        }

        // The order of the key list decides which record findFirst returns when several match the
        // period.
        List<ReportData> reportDataList = list.stream().map(remarkDataMap::get).collect(Collectors.toList());

        ReportData reportData = null;

        Long dimensionId = reportCalcVal.getDimensionId();

        AuxiliaryField auxiliaryField = auxiliaryFieldMap.get(dimensionId);

        Predicate<ReportData> predicate = null;
        // The first period member of the source is the default period to match.
        PeriodMember periodMember = report.getPeriodMemberList().get(0);

        //执行偏差分析类辅助字段优先取参考期间的数据
        if(auxiliaryField!=null && auxiliaryField.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS){
            // For execution deviation analysis fields, the reference period is used when one is
            // set; otherwise the first period is used. This path casts the source to Report.
            PeriodMember referencePeriodMember = ((Report) report).getReferencePeriodMember();
            if(referencePeriodMember==null){
                predicate = r->r.getReportPeriodId().equals(periodMember.getId());
            }
            else {
                predicate = r -> r.getReportPeriodId().equals(referencePeriodMember.getId());
            }
        }else{
            // Any other use type, and a dimension id with no auxiliary field, matches the first
            // period.
            predicate = r->r.getReportPeriodId().equals(periodMember.getId());
        }

        Optional<ReportData> find = reportDataList.stream().filter(predicate).findFirst();

        if(find.isPresent()){
            reportData = find.get();
        }

        return reportData;
    }
}
