/*
 * Imports an Excel sheet into a fund plan report. acquireHeader lists the header rows at the top
 * of the import file: system, report, organization, period type, period, page dimensions, currency
 * and, for detail templates, a row-info line. convertToReport reads the sheet back into ReportData
 * records and dispatches on the template type. Fixed templates are mapped cell by cell through the
 * report's dimension index tree. Detail templates are handled row by row: each row's dimension
 * cells are first resolved to member, base-data or plain values, and then the row's data cells are
 * created or updated with those values. New records are appended to the report's data list and
 * registered in an index, so later cells of the same import find them instead of creating
 * duplicates.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ImportDataTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ImportDataContext;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportFormHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IReportImportDataService;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.business.utils.ImportDataHelper;
import kd.tmc.fpm.business.utils.ImportDateTimeHelper;
import kd.tmc.fpm.business.utils.POIHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 填报环境，报表数据引入服务
 */
public class ReportImportDataServiceImpl implements IReportImportDataService {

    /**
     * Maps the localized counterparty type labels a user types in the sheet to the base-data
     * entity names used to look the counterparty up. It is filled once in the static block and
     * only read afterwards.
     */
    private static final Map<String,String> COUNTER_PARTY_TYPE_MAP = new HashMap<>(4);

    /**
     * 行、列偏移
     */
    private static final int ROW_OFFSET = 4;
    /**
     * Subtracted from a calc-model cell position to get the row and column stored on
     * fixed-template data; for example a cell at row 10, column 3 is stored as row 6, column 2.
     */
    private static final int COL_OFFSET = 1;

    static {
        // Keys come from ResManager, so they follow the current language; a type label typed in
        // another language will not match, and the detail import then rejects the row.
        COUNTER_PARTY_TYPE_MAP.put(ResManager
                .loadKDString("客户", "ReportImportDataServiceImpl_0", "tmc-fpm-business",
                        new Object[0]), "bd_customer");
        COUNTER_PARTY_TYPE_MAP.put(ResManager
                .loadKDString("供应商", "ReportImportDataServiceImpl_1", "tmc-fpm-business",
                        new Object[0]), "bd_supplier");
        COUNTER_PARTY_TYPE_MAP.put(ResManager
                .loadKDString("职员", "ReportImportDataServiceImpl_2", "tmc-fpm-business",
                        new Object[0]), "bos_user");
        COUNTER_PARTY_TYPE_MAP.put(ResManager
                .loadKDString("公司", "ReportImportDataServiceImpl_3", "tmc-fpm-business",
                        new Object[0]), "bos_org");
    }

    /**
     * 获取文件头信息
     *
     * @param report 报表
     * @param system 预算体系
     * @return 文件头信息
     */
    @Override
    public List<ReportFormHeader> acquireHeader(Report report, FundPlanSystem system) {
        // Rows 1 to 5 are fixed, each page dimension takes the next row, then currency, then the
        // detail row info. For example, two page dimensions put currency on row 8 and detail row
        // info on row 9.
        List<ReportFormHeader> headerInfo = new ArrayList<>();
        ReportTemplate template = report.getTemplate();
        // 设置体系、预算表信息
        headerInfo.add(new ReportFormHeader(1, 1, system.getNumber(),
                system.getName(), ImportDataTypeEnum.BODY_SYSTEM));
        headerInfo.add(new ReportFormHeader(2, 1, report.getNumber(),
                report.getName(), ImportDataTypeEnum.REPORT));
        // 假设组织维度只会有一个主体
        List<OrgMember> companyMemberLst = report.getCompanyMemberList();
        // The "-" placeholders are written when the report has no organization member; otherwise
        // only the first member is used.
        String mainBody = "-";
        String mainBodyName = "-";
        if (EmptyUtil.isNoEmpty(companyMemberLst)) {
            mainBodyName = companyMemberLst.get(0).getName();
            mainBody = companyMemberLst.get(0).getNumber();
        }
        headerInfo.add(new ReportFormHeader(3, 1, mainBody,
                mainBodyName, ImportDataTypeEnum.ORG));
        // 设置年度和周期，假设年度维度只会有一个主体
        List<PeriodMember> periodMemberLst = report.getPeriodMemberList();
        String periodTypeStr = "-";
        String periodTypeNumber = "-";
        String periodStr = "-";
        String periodNumber = "-";
        if (EmptyUtil.isNoEmpty(periodMemberLst)) {
            // Only the first period member is used. The system must hold a report period type
            // whose id equals the member's period type id, otherwise Optional.get throws
            // NoSuchElementException.
            PeriodMember periodMember = periodMemberLst.get(0);
            // 通过预算体系，找到预算周期类型
            ReportPeriodType reportPeriodType = system.getReportTypeList().stream()
                    .filter(rpt -> Objects.equals(periodMember.getPeriodTypeId(), rpt.getReportPeriodId()))
                    .findFirst().get();
            periodStr = periodMember.getName();
            periodNumber = periodMember.getLongNumber();
            periodTypeNumber = reportPeriodType.getNumber();
            periodTypeStr = reportPeriodType.getName();
        }
        headerInfo.add(new ReportFormHeader(4, 1, periodTypeNumber,
                periodTypeStr, ImportDataTypeEnum.PERIOD_DIM));
        headerInfo.add(new ReportFormHeader(5, 1, periodNumber, periodStr,
                ImportDataTypeEnum.PERIOD_MEMBER));
        // Holds the last header row used so far; each following header increments it before use.
        int currIdx = 5;
        // 页签，按顺序设置
        if (CollectionUtils.isNotEmpty(template.getPageDimList())) {
            for (int i = 0; i < template.getPageDimList().size(); i++) {
                currIdx++;
                // Page dimension headers carry only their row and type, with no number or name.
                headerInfo.add(new ReportFormHeader(currIdx, 1, ImportDataTypeEnum.PAGE_DIM));
            }
        }
        // 币种，偏移起始所在行
        String amountUnit = template.getAmountUnit().getName();
        String amountNumber = template.getAmountUnit().getNumber();
        currIdx++;
        headerInfo.add(new ReportFormHeader(currIdx, 1, amountNumber, amountUnit,
                ImportDataTypeEnum.CURRENCY));
        // 明细表模型，明细表行信息
        if (template.getTemplateType() == TemplateType.DETAIL) {
            // The row-info header only exists for detail templates and is always the last header
            // row.
            currIdx++;
            headerInfo.add(new ReportFormHeader(currIdx, 1,
                    ImportDataTypeEnum.DETAIL_ROW_INFO));
        }

        return headerInfo;
    }

    @Override
    public int getColOffset() {
        return COL_OFFSET;
    }

    @Override
    public int getRowOffset() {
        return ROW_OFFSET;
    }

    /**
     * 转换为报表数据
     *
     * @param context 环境参数
     */
    @Override
    public void convertToReport(ImportDataContext context) {
        // Every template type other than DETAIL takes the fixed path.
        if (context.getReport().getTemplate().getTemplateType() == TemplateType.DETAIL) {
            handleDetailModel(context);
        } else {
            handleFixModel(context);
        }
    }

    /**
     * 处理固定表模型数据
     * @param context 环境参数
     */
    private void handleFixModel(ImportDataContext context) {
        Report report = context.getReport();
        ReportCalcModel reportCalcModel = context.getReportCalcModel();
        Sheet sheet = context.getSheet();
        FundPlanSystem system = context.getSystem();

        // 表头高度
        ReportCalcTree colTree = reportCalcModel.getColTree();
        // Collects the calc value of every column header node. colHeight is the deepest header
        // row, and any data cell at or above it is treated as header and filtered out below; an
        // empty tree gives 0.
        List<ReportCalcVal> colDimList = colTree.getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        int colHeight = colDimList.stream().max(Comparator.comparing(ReportCalcVal::getRow)).map(ReportCalcVal::getRow).orElse(0);
        // 报表索引树
        DimensionIndexTree indexTree = report.getIndexTree(system);
        // 数据区域
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        // 输入项
        List<ReportCalcVal> inputCalcValList = dataValList.stream()
                .filter(r -> r.getRow() > colHeight)
                .filter(r -> !r.isSummary())
                .filter(r -> !r.isReferenceCell())
                .filter(r -> r.isRemarkCell() || r.isDataCell())
                .collect(Collectors.toList());
        // 辅助维度列
        Map<Integer,Long> colAuxMap = colDimList.stream().filter(ReportCalcVal::isRemarkCell)
                .collect(Collectors.toMap(ReportCalcVal::getCol,ReportCalcVal::getDimensionId));
        // 查询索引
        QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(report.getReportDataList(), system,ReportData::isAuxiliaryInfo);
        // Id-to-record lookup for remark records. Null entries are dropped, and on a duplicate id
        // the first record wins.
        Map<Long,ReportData> reportDataMapping = report.getReportDataList().stream().filter(Objects::nonNull).collect(Collectors.toMap(ReportData::getId, o1 -> o1, (a, b) -> a));
        for (ReportCalcVal reportCalcVal : inputCalcValList) {
            // Stored positions are shifted by the offsets; for example a calc cell at row 7,
            // column 3 becomes row 3, column 2.
            int col = reportCalcVal.getCol() - getColOffset();
            int row = reportCalcVal.getRow() - getRowOffset();
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
            // The sheet is read at the calc-model coordinates, not at the shifted ones.
            Object cellValue = POIHelper.getCellValue(reportCalcVal.getRow(), reportCalcVal.getCol(), sheet);
            /*先加载表格数据*/
            if(!reportCalcVal.isRemarkCell()){
                // With no matching index node the cell is skipped silently, because columns
                // without a member value are expected here.
                TreeNode treeNode = indexTree.find(dimensionInfo);
                // 特殊模型里是以 列 为维度，所以存在列无值的情况切不可抛异常
                if(treeNode == null){
                    continue;
                }
                ReportData reportData;
                // 索引表中存在
                if (CollectionUtils.isNotEmpty(treeNode.getDataList())) {
                    // An existing record is reused: only the first record of the node is updated,
                    // and it is marked dirty so it is saved.
                    reportData = (ReportData) treeNode.getDataList().get(0);
                    reportData.setDirty(true);
                } else {
                    // A new record is added both to the node and to the report list, so a later
                    // cell with the same dimensions reuses it.
                    reportData = buildNewReportData(dimensionInfo, report, row, col,false);
                    treeNode.addData(reportData);
                    report.getReportDataList().add(reportData);
                }
                // For a disabled cell the record is still found or created and marked dirty, but
                // its value is not overwritten.
                if(reportCalcVal.isEnable()){
                    // A blank cell becomes zero. Text that BigDecimal cannot parse throws
                    // NumberFormatException.
                    reportData.setBigDecimalValueOrDefault(convertBigDecimal(cellValue));
                }
            }
            // 再加载备注
            else{
                // Remarks are keyed by the cell's dimension combination through the auxiliary
                // index. A null or unknown id fails the containsKey check below, and a new remark
                // record is built.
                Long reportDataId = queryIndexInfo.getIndexQueryMap().find(dimensionInfo);
                ReportData reportData;
                // 索引表中存在
                if (reportDataMapping.containsKey(reportDataId)) {
                    reportData = reportDataMapping.get(reportDataId);
                }else {
                    // 处理备注
                    reportData = buildNewReportData(dimensionInfo, report, row, col,true);
                    report.getReportDataList().add(reportData);
                    queryIndexInfo.updateIndex(new WarpBean<>(reportData.getId(),dimensionInfo, reportData));
                    reportDataMapping.put(reportData.getId(),reportData);
                }
                // 直接获取辅助维度
                Long dimensionId = colAuxMap.get(reportCalcVal.getCol());
                String remark = cellValue == null ? "" : cellValue.toString();
                reportData.putAuxiliaryVal(dimensionId,remark);
            }
        }
    }

    /**
     *  处理明细表模型数据
     * @param context 环境参数
     */
    private void handleDetailModel(ImportDataContext context) {
        Report report = context.getReport();
        ReportCalcModel reportCalcModel = context.getReportCalcModel();
        Sheet sheet = context.getSheet();
        FundPlanSystem system = context.getSystem();
        report.getReportPeriodType().getId();
        /* region 数据信息拼装*/
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList().stream()
                .filter(reportCalcVal -> reportCalcVal.getDimensionId() != null || reportCalcVal.isDataCell())
                .collect(Collectors.toList());
        // 以行数分组
        Map<Integer, List<ReportCalcVal>> rowRCVMap = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
        // 模板维度
        List<TemplateDim> allTemplateDim = report.getTemplate().getAllTemplateDim();
        // Collectors.toMap throws IllegalStateException if the template lists the same dimension
        // id twice.
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        // 展开维度，取第一个
        Optional<TemplateDim> expandOptional = allTemplateDim.stream().filter(TemplateDim::isExpand).findFirst();
        // 最小表头的行数，用于富文本列的判断
        Integer minRow = reportCalcModel.getColDimValList().stream().min(Comparator.comparing(ReportCalcVal::getRow)).map(ReportCalcVal::getRow).orElse(0);
        // 对手方类型
        int counterPartyTypeCol = reportCalcModel.getColDimValList().stream()
                .filter(c->c.getRow()==minRow)
                .filter(colDim -> Objects.nonNull(colDim.getValueType()) && (colDim.getValueType().getReportCellType() == ReportCellType.MUTI_BASE_DATA))
                .findFirst().map(ReportCalcVal::getCol).orElse(0);
        // 查询索引
        QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(report.getReportDataList(), system,p -> true);
        ReportCalcTree colTree = reportCalcModel.getColTree();
        // Holds the dimension ids of base-data columns. countBDColsOfRCVs uses it to undo the
        // extra sheet column that each earlier base-data dimension adds, compared with the column
        // tree.
        Set<Long> bdColSet = context.getBaseDataSet();
        /* endregion */
        /*遍历制作维度填值*/
        for (Map.Entry<Integer, List<ReportCalcVal>> rowEntry : rowRCVMap.entrySet()) {
            Integer row = rowEntry.getKey();
            // Rows not listed as valid in the context are skipped entirely.
            if (!context.getValidLines().contains(row)) {
                continue;
            }
            List<ReportCalcVal> rowRCVs = rowEntry.getValue();
            // 汇总行跳过
            List<ReportCalcVal> sortedRCVs = rowRCVs.stream().filter(reportCalcVal -> !reportCalcVal.isSummary())
                    .sorted(Comparator.comparing(ReportCalcVal::isDataCell)).collect(Collectors.toList());
            // A LinkedHashMap keeps the first-seen order of groups, so dimension groups are still
            // processed before data groups.
            Map<Long, List<ReportCalcVal>> dimIdToRVCMap = new LinkedHashMap<>(sortedRCVs.size());
            // 按维度id分组，无维度id时按原表的列从列树中取
            for(ReportCalcVal rcv : sortedRCVs){
                Long dimensionId = rcv.getDimensionId();
                if(dimensionId == null){
                    // For a cell without a dimension id, its column-tree column is found and the
                    // first header value there is taken as the dimension id. For example, column 6
                    // with two base-data dimensions before it maps to tree column 6 - 1 - 2 = 3.
                    List<ReportCalcVal> dimCalcValList = colTree.getDimCalcValList(rcv.getCol() - 1 - countBDColsOfRCVs(rowRCVs, bdColSet, rcv.getCol()), 0);
                    dimensionId = (Long) dimCalcValList.get(0).getValue();
                }
                if(dimIdToRVCMap.containsKey(dimensionId)){
                    dimIdToRVCMap.get(dimensionId).add(rcv);
                } else {
                    List<ReportCalcVal> rcvs = new ArrayList<>();
                    rcvs.add(rcv);
                    dimIdToRVCMap.put(dimensionId, rcvs);
                }
            }
            /* 各维度信息获取 & 构造查询条件*/
            /* region 维度 值拼装 */
            Map<Long, Object> dimensionIdValMap = new HashMap<>();
            for (Map.Entry<Long, List<ReportCalcVal>> dimEntry : dimIdToRVCMap.entrySet()) {
                Long dimensionId = dimEntry.getKey();
                TemplateDim templateDim = templateDimMap.get(dimensionId);
                List<ReportCalcVal> rcvGroup = dimEntry.getValue();
                // A group of two or more cells is a base-data dimension: the first cell holds the
                // number and the second holds the name. When both are blank, the dimension value
                // is null.
                if (rcvGroup.size() > 1) {
                    ReportCalcVal rcvOfNumber = rcvGroup.get(0);
                    String cellNumber = (String) POIHelper.getCellValue(rcvOfNumber.getRow(), rcvOfNumber.getCol(), sheet);
                    ReportCalcVal rcvOfName = rcvGroup.get(1);
                    String cellName = (String) POIHelper.getCellValue(rcvOfName.getRow(), rcvOfName.getCol(), sheet);
                    // 名称和编码都为空时取空
                    if (StringUtils.isEmpty(cellName) && StringUtils.isEmpty(cellNumber)) {
                        dimensionIdValMap.put(dimensionId, null);
                        continue;
                    }
                    // 对手方，根据对手方类型匹配导入
                    DynamicObject bd;
                    // For a counterparty name, the counterparty type is read from the same row in
                    // the type column. The type must be filled in and must be a known label, which
                    // selects the entity to search.
                    if (DetailDimType.COUNTERPARTY_NAME == templateDim.getDetailDimType()) {
                        String cellCounter = (String) POIHelper.getCellValue(rcvOfNumber.getRow(), counterPartyTypeCol, sheet);
                        if (StringUtils.isEmpty(cellCounter)) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("sheet页：%1$s，第%2$s行，请输入对手方类型，引入失败。",
                                            "ReportImportDataServiceImpl_4",
                                            "tmc-fpm-business", new Object[0]),
                                    sheet.getSheetName(), (row + 1), cellCounter));
                        }
                        if(!COUNTER_PARTY_TYPE_MAP.containsKey(cellCounter)){
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("sheet页：%1$s，第%2$s行，对手方类型【%3$s】在系统中无法匹配到有效可选项，引入失败。",
                                            "ReportImportDataServiceImpl_5",
                                            "tmc-fpm-business", new Object[0]),
                                    sheet.getSheetName(), (row + 1), cellCounter));
                        }
                        String entity = COUNTER_PARTY_TYPE_MAP.get(cellCounter);
                        bd = ImportDataHelper.loadBaseData(entity, cellCounter, cellNumber,cellName, null,row, sheet);
                    } else {
                        // For other base data, the entity name is the value of the cell's value
                        // type.
                        String entity = rcvOfNumber.getValueType().getValue().toString();
                        bd = ImportDataHelper.loadBaseData(entity, cellNumber,cellName, null, row, sheet);
                    }
                    // 直接存基础资料PK
                    dimensionIdValMap.put(dimensionId, bd.getPkValue());
                    continue;
                }
                ReportCalcVal rcv = rcvGroup.get(0);
                Object cellValue = POIHelper.getCellValue(rcv.getRow(), rcv.getCol(), sheet);
                if (rcv.isDataCell()) {
                    // Column of the record: for example, sheet column 8 with two base-data
                    // dimensions before it gives 8 - 1 - 2 = 5.
                    int ogCol = rcv.getCol() - COL_OFFSET - countBDColsOfRCVs(rowRCVs, bdColSet, rcv.getCol());
                    int ogRow = getOriginalRow(rcv.getRow(), context, expandOptional);
                    DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(rcv.getCol(), rcv.getRow());
                    // Non-main dimensions and null members are stripped in place, so the lookup
                    // matches on main dimensions only. Several records can share these dimensions,
                    // hence findList and the row and column match below.
                    removeDetailDimensionInfo(system, dimensionInfo);
                    // 先查索引表是否存在
                    List<Long> reportIdList = queryIndexInfo.getIndexQueryMap().findList(dimensionInfo);
                    List<ReportData> reportDataList = reportIdList.stream().map(queryIndexInfo.getDataMap()::get).collect(Collectors.toList());
                    ReportData reportData;
                    // A new record is created and indexed when no record matches the dimensions,
                    // or when none of the matches sits at the same original row and column.
                    if(CollectionUtils.isEmpty(reportDataList)){
                        reportData = createRDForDetail(report, reportCalcModel, rcv, ogRow, ogCol);
                        queryIndexInfo.updateIndex(new WarpBean<>(reportData.getId(), dimensionInfo, reportData));
                    } else {
                        Optional<ReportData> first = reportDataList.stream().filter(Objects::nonNull)
                            .filter(rd -> rd.getRow() == ogRow && rd.getCol() == ogCol)
                            .findFirst();
                        if(!first.isPresent()){
                            reportData = createRDForDetail(report, reportCalcModel, rcv, ogRow, ogCol);
                            queryIndexInfo.updateIndex(new WarpBean<>(reportData.getId(), dimensionInfo, reportData));
                        } else {
                            reportData = first.get();
                            reportData.setDirty(true);
                        }
                    }
                    // 用本行的维度值覆盖填报数据的维度值
                    for(int i = 0;i < reportData.getDimList().size();i++) {
                        TemplateDim dim = reportData.getDimList().get(i);
                        if(dimensionIdValMap.containsKey(dim.getDimensionId())){
                            reportData.getDimValList().set(i, dimensionIdValMap.get(dim.getDimensionId()));
                        }
                    }
                    // The cell amount is written both as the value and as the plan amount.
                    reportData.setBigDecimalValueOrDefault(convertBigDecimal(cellValue));
                    reportData.setPlanAmt(convertBigDecimal(cellValue));
                    // Data cells add nothing to dimensionIdValMap.
                    continue;
                }
                Object dimVal = null;
                // 对手方类型、枚举、日期 比较特殊，其他直接存入
                if (DetailDimType.CONNTERPARTY_TYPE == templateDim.getDetailDimType()) {
                    if (Objects.nonNull(cellValue) && COUNTER_PARTY_TYPE_MAP.containsKey(cellValue.toString())) {
                        dimVal = COUNTER_PARTY_TYPE_MAP.get(cellValue.toString());
                    }
                }
                else if(rcv.getValueType().getReportCellType() == ReportCellType.ENUM) {
                    // When the template dimension's detail data type is an enum, the raw cell
                    // value is stored as it is.
                    if (templateDim.getDetailDataType() == DetailDataType.ENUM) {
                        dimVal = cellValue;
                    } else if (cellValue != null && StringUtils.isNotBlank(cellValue.toString())) {
                        // A non-enum member must be written as "number*name". For example
                        // "01*Cash" splits into number "01" and name "Cash"; an empty cell leaves
                        // the member empty.
                        String[] split = cellValue.toString().trim().split("\\*");
                        if (split.length != 2) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("sheet页：%1$s，第%2$s行，%3$s成员【%4$s】数据格式有误，请确认。",
                                            "ReportImportDataServiceImpl_6",
                                            "tmc-fpm-business", new Object[0]),
                                    sheet.getSheetName(), (row + 1), templateDim.getDimensionName(), cellValue));
                        }
                        String number = split[0];
                        String name = split[1];
                        new QFilter("number", "=", number);
                        // The member must belong to this dimension and to the template's member
                        // scope. Period members are matched by name and all other members by
                        // number; for example "01*Cash" on a non-period dimension searches for
                        // number "01".
                        QFilter qFilter = new QFilter("dimension", "=", dimensionId)
                            .and("id", "in", templateDim.getMemberScope());
                        if (templateDim.getDimType() == DimensionType.PERIOD) {
                            qFilter.and(new QFilter("name", "=", name));
                        } else {
                            qFilter.and(new QFilter("number", "=", number));
                        }
                        DynamicObject memberDO = FpmDataServiceHelper.loadSingle("fpm_member", new QFilter[]{qFilter});
                        if (EmptyUtil.isEmpty(memberDO)) {
                            // 若给定名称和编码参数后超出当前计划编制表成员范围，则报错
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("sheet页：%1$s，第%2$s行，%3$s成员【%4$s】非当前计划编制表成员范围，请确认。",
                                            "ReportImportDataServiceImpl_7",
                                            "tmc-fpm-business", new Object[0]),
                                    sheet.getSheetName(), (row + 1), templateDim.getDimensionName(), cellValue));
                        }
                        dimVal = memberDO.getPkValue();
                    }
                }
                else if(rcv.getValueType().getReportCellType() == ReportCellType.DATE){
                    // Cells that are already dates pass through unchanged. Anything else is
                    // converted by the helper, which receives the row and sheet for its messages.
                    if (cellValue == null || cellValue instanceof Date){
                        dimVal = cellValue;
                    } else {
                        dimVal = ImportDateTimeHelper.handleDateValue(cellValue, row, sheet);
                    }
                }
                else{
                    // Every other value type stores the raw cell value.
                    dimVal = cellValue;
                }
                dimensionIdValMap.put(dimensionId, dimVal);
            }
        }
    }

    /**
     * 找到子单元对应原始报表单元的行数据
     * @param rcvRow 子单元行数据
     * @param context 上下文
     * @param expandOptional 展开维度
     * @return 原始报表单元的行数据
     */
    private int getOriginalRow(int rcvRow, ImportDataContext context, Optional<TemplateDim> expandOptional) {
        // Without an expand dimension, the header height is simply subtracted; for example row 12
        // with a header height of 4 gives row 8.
        if (!expandOptional.isPresent()) {
            return rcvRow - context.getColHeight();
        }
        // 有展开维度
        TemplateDim expandDim = expandOptional.get();
        // A non-period expand dimension adds one; for example 12 - 4 + 1 = 9.
        if (expandDim.getDimType() != DimensionType.PERIOD) {
            return rcvRow - context.getColHeight() + 1;
        }
        // 拿到时间维度的子单元
        // 获取报表列树
        Optional<ReportCalcValTreeNode> periodNode = context.getReportCalcModel().getColTree().getRoot().getChildren().stream()
            .filter(node -> node.getCalcVal() != null)
            .filter(node -> node.getCalcVal().getDimensionId().equals(expandDim.getDimensionId()))
            .findFirst();
        // 最深的维度分了多少期
        List<ReportCalcValTreeNode> children = periodNode.get().getChildren();
        // Counts levels by always following the first child, so all branches are assumed to be
        // equally deep. For example, year to quarters to months gives a depth of 2, so row 12 with
        // a header height of 4 maps to 10.
        int maxDepth = 0;
        while (EmptyUtil.isNoEmpty(children)) {
            ReportCalcValTreeNode anyChild = children.get(0);
            children = anyChild.getChildren();
            maxDepth++;
        }
        return rcvRow - context.getColHeight() + maxDepth;
    }

    /**
     * 移除明细表维度
     * @param system 体系
     * @param dimensionInfo 维度信息
     */
    private void removeDetailDimensionInfo(FundPlanSystem system, DimensionInfoBean dimensionInfo) {
        // 体系主维度id集合
        Set<Long> mainDimensionIdSet = system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        // Both lists belong to the caller's bean and are modified in place. They are parallel, so
        // they must lose the same index together.
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        // The loop walks backwards so that removing an entry does not shift the indices still to
        // be visited.
        for (int i = dimensionIdList.size() - 1; i >= 0;i--) {
            Long dimensionId = dimensionIdList.get(i);
            if (!mainDimensionIdSet.contains(dimensionId) || Objects.isNull(memberIdList.get(i))) {
                dimensionIdList.remove(i);
                memberIdList.remove(i);
            }
        }
    }


    /**
     * 创建填报数据，用于明细表
     * @param report 报表
     * @param reportCalcModel 计算模型
     * @param calcVal 单元格计算值
     * @param currRow 当前行
     * @param col 当前列
     * @return 填报数据
     */
    private ReportData createRDForDetail(Report report, ReportCalcModel reportCalcModel, ReportCalcVal calcVal, int currRow,int col) {
        // 构建当前的维度配置
        DimensionInfoBean dimensionInfo = getDetailDimensionInfo(reportCalcModel, calcVal);
        // The dimension info is rebuilt from the column tree and page dimensions and then
        // de-duplicated. The new record is appended to the report list here, but indexing it is
        // left to the caller.
        distinctDimensionId(dimensionInfo);
        ReportData reportData = buildNewReportData(dimensionInfo, report, currRow, col,false);
        report.getReportDataList().add(reportData);
        return reportData;
    }

    /**
     * 获取明细模板维度对应的成员信息
     *
     * @param reportCalcModel 报表计算模型
     * @param rcv 当前单元格
     *
     * @return 维度信息
     */
    private DimensionInfoBean getDetailDimensionInfo(ReportCalcModel reportCalcModel, ReportCalcVal rcv) {
        // Stays null when the model has no column tree.
        DimensionInfoBean dimensionInfoBean = null;
        // Page dimension values are collected first but are placed after the column dimensions by
        // concat.
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        for (ReportCalcVal reportCalcVal : reportCalcModel.getPageDimValList()) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }
        // 存在列树时才收集列维度
        if (reportCalcModel.getColTree() != null) {
            DimensionInfoBean colDimList = new DimensionInfoBean();
            List<ReportCalcValTreeNode> leafList = reportCalcModel.getColTree().getLeafList();
            // 每一个叶子节点，搜索最有可能的成员信息
            for (ReportCalcValTreeNode node : leafList) {
                // Walks from each leaf up to the root, without including the root, and skips nodes
                // flagged to skip their value. Every leaf contributes, so the same dimension id
                // can appear several times, which distinctDimensionId removes afterwards.
                for (ReportCalcValTreeNode n = node; n != null && n != reportCalcModel.getColTree().getRoot(); n = n.getParent()) {
                    if (n.isSkipVal()) {
                        continue;
                    }
                    ReportCalcVal calcVal = n.getCalcVal();
                    Long dimensionId = calcVal.getDimensionId();
                    // 列表头有m行n列，dimensionId可能在每一行都有
                    // 找到所有维度ID对应的成员值，n为所在列
                    ReportCalcVal cell = reportCalcModel.getReportCalcVal(calcVal.getCol(), rcv.getRow());
                    Object value = cell.getValue();
                    boolean isDim = true; // n节点是否是dimTree
                    // A header whose value differs from its dimension id is a member header. If
                    // the target column lies within its span (for example, columns 5 to 7 with the
                    // cell at column 6), the header's value is the member; otherwise the node is
                    // treated as an indicator and dropped.
                    if (!dimensionId.equals(calcVal.getValue())) {
                        // 如果在当前列属于其计算列范围，那么算作成员，否则算作指标
                        if (calcVal.getCol() <= rcv.getCol()
                            && calcVal.getEndCol() >= rcv.getCol()) {
                            value = calcVal.getValue();
                        } else {
                            isDim = false;
                        }
                    }
                    if (isDim) {
                        colDimList.getDimensionIdList().add(dimensionId);
                        colDimList.getMemberIdList().add(value);
                    }
                }
            }
            dimensionInfoBean = DimensionInfoBean.concat(colDimList, pageDimInfoBean);
        }
        return dimensionInfoBean;
    }

    /**
     * 去除重复的维度id，相同维度id只保留最后出现的一个
     *
     * @param dimensionInfo 维度信息
     */
    private void distinctDimensionId(DimensionInfoBean dimensionInfo) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        int size = dimensionInfo.getDimensionIdList().size();
        // Later puts overwrite earlier ones, so the map keeps the last index of each dimension id.
        Map<Long, Integer> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            // dimensionId, index
            map.put(dimensionIdList.get(i), i);
        }
        List<Object> newMemberList = new ArrayList<>(size);
        List<Long> newDimensionIdList = new ArrayList<>(size);
        // Keeps an entry only at the last index of its id. For example, ids [A, B, A] give A at 2
        // and B at 1, so the result is [B, A].
        for (int i = 0; i < memberIdList.size(); i++) {
            int idx = map.get(dimensionIdList.get(i));
            if(idx == i){
                newMemberList.add(memberIdList.get(i));
                newDimensionIdList.add(dimensionIdList.get(i));
            }
        }
        dimensionInfo.setDimensionIdList(newDimensionIdList);
        dimensionInfo.setMemberIdList(newMemberList);
    }


    /**
     * 找到rcv里对基础资料的数量，用于富文本修正
     * @param rowRCVs 行列值
     * @param bdColSet 基础列
     * @param currCol 当前列
     * @return 当前列之前的基础资料维度数量
     */
    private int countBDColsOfRCVs(List<ReportCalcVal> rowRCVs, Set<Long> bdColSet, int currCol) {
        // Counts the distinct base-data dimension ids among the first currCol cells of the row
        // list, taken by list position. A base-data dimension's number and name cells therefore
        // count once.
        Set<Long> countSet = new HashSet<>();
        for (int i = 0; i < currCol; i++) {
            ReportCalcVal reportCalcVal = rowRCVs.get(i);
            if(bdColSet.contains(reportCalcVal.getDimensionId())){
                countSet.add(reportCalcVal.getDimensionId());
            }
        }
        return countSet.size();
    }


    /**
     * 读入数据
     * @param cellValue 字符串
     * @return 转换结果
     */
    private BigDecimal convertBigDecimal(Object cellValue) {
        // Null or blank cells become zero. Other values go through BigDecimal's string parser, so
        // text such as "1,000" throws NumberFormatException.
        if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(cellValue.toString());
    }

    /**
     * 根据当前维度信息构造对应的填报数据对象
     * <p>
     * 不会将当前新加的reportData对象加入到report对象中，需要额外主动添加。
     *
     * @param currDimInfoBean 当前维度信息
     * @param report 报表
     * @param row 当前数据所在行
     * @param col 当前数据所在列
     * @param isRemark 是否填充的是备注信息
     *
     * @return ReportData 填报数据
     */
    private ReportData buildNewReportData(DimensionInfoBean currDimInfoBean, Report report, int row, int col,boolean isRemark) {
        // A new record starts at version 1, dirty, with a fresh global id from the database.
        ReportData reportData = new ReportData();
        reportData.setVersion(1);
        reportData.setLinkedReportId(report.getId());
        reportData.setDirty(true);
        reportData.setRow(row);
        reportData.setCol(col);
        // 报表id
        reportData.setReportId(report.getId());
        reportData.setId(DB.genGlobalLongId());

        // Dimensions are listed in the order of the info bean. An id that is not in the template
        // adds a null entry, which keeps the list aligned with the member values.
        List<TemplateDim> allTemplateDim = report.getTemplate().getAllTemplateDim();
        Map<Long, TemplateDim> templateDimMap =
                allTemplateDim.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
        for (Long dimId : currDimInfoBean.getDimensionIdList()) {
            targetTplDimList.add(templateDimMap.get(dimId));
        }

        reportData.setDimList(targetTplDimList);
        reportData.setDimValList(currDimInfoBean.getMemberIdList());

        // Requires the report to have at least one period member; only the first one is used.
        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        // 是否存放于主表
        reportData.setMainTable(report.getTemplate().isMainTable());
        reportData.setAmountUnit(report.getTemplate().getAmountUnit());
        // All amounts start at zero, so a new cell without a value still saves as zero.
        reportData.setPlanAmt(BigDecimal.ZERO);
        reportData.setAuxiliaryInfo(isRemark);
        reportData.setBigDecimalValueOrDefault(BigDecimal.ZERO);
        reportData.setPlanAmt(BigDecimal.ZERO);
        reportData.setActAmt(BigDecimal.ZERO);
        reportData.setLockAmt(BigDecimal.ZERO);
        reportData.setOffsetAmt(BigDecimal.ZERO);
        reportData.setReportPlanAmt(BigDecimal.ZERO);
        reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        return reportData;
    }

}
