/*
 * Lays out an import form around each calculated report model. Three header rows (description,
 * code, name) are built from the configured header entries, and page dimensions and a detail-row
 * range are among those entries. The model's data, row-dimension, column-dimension and tree-leaf
 * cells are shifted by offsets from the import data service, and the model's own offsets are
 * increased to match. For detail templates it also adds an original-row-number column,
 * dimension-name headers and per-dimension member lists in "number*name" form, and it turns
 * base-data cells into dropdowns of those lists. The member lists are loaded once in execute,
 * before the loop over models, and every model uses them.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ImportDataTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportFormHeader;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IReportImportDataService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds the system and data source given to the constructor; execute rewrites the cells of every
 * calc model of the model it is given, in place.
 */
public class ReportFormHeaderImportAction implements IReportDataProcessAction {

    /**
     * execute casts this to Report, so it must be a Report instance or a ClassCastException
     * follows; fillDimMemberMap also reads the current period members from it.
     */
    protected ReportDataSource report;
    /**
     * Its main dimensions supply the member lookup used for page-dimension codes.
     */
    protected FundPlanSystem system;
    /**
     * Supplies the header configuration and the row and column offsets applied in execute.
     */
    protected IReportImportDataService reportImportDataService;

    /**
     * Localized label per header type, written to row 0 of the header block; the PAGE_DIM entry is
     * a format string that takes the 1-based page-dimension index and the dimension name.
     */
    private static final Map<ImportDataTypeEnum, String> HEADER_DESC_MAP = new HashMap<>();

    static {
        HEADER_DESC_MAP.put(ImportDataTypeEnum.BODY_SYSTEM, ResManager.loadKDString("体系", "ReportFormHeaderImportAction_0", "tmc-fpm-business"));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.REPORT, ResManager.loadKDString("报表名称", "ReportFormHeaderImportAction_1", "tmc-fpm-business"));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.ORG, ResManager.loadKDString("编报主体", "ReportFormHeaderImportAction_2", "tmc-fpm-business"));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.PERIOD_DIM, ResManager.loadKDString("编报类型", "ReportFormHeaderImportAction_3", "tmc-fpm-business"));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.PERIOD_MEMBER, ResManager.loadKDString("编报期间", "ReportFormHeaderImportAction_4", "tmc-fpm-business"));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.CURRENCY, ResManager.loadKDString("金额单位", "ReportFormHeaderImportAction_5", "tmc-fpm-business"));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.PAGE_DIM, ResManager.loadKDString("页面维%1$s：%2$s", "ReportFormHeaderImportAction_12", "tmc-fpm-business"));
        HEADER_DESC_MAP.put(ImportDataTypeEnum.DETAIL_ROW_INFO, ResManager.loadKDString("明细计划行数", "ReportFormHeaderImportAction_6", "tmc-fpm-business"));
    }

    public ReportFormHeaderImportAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        reportImportDataService = FpmServiceFactory.getBizService(IReportImportDataService.class);
    }

    @Override
    public void execute(ReportModel reportModel) {
        // An empty model leaves every field and model unchanged.
        if (EmptyUtil.isEmpty(reportModel))
            return;
        Report report = (Report) this.report;
        ReportTemplate template = report.getTemplate();
        // Header entries are processed in list order, and each one fills its own column (getCol)
        // in all three header rows.
        List<ReportFormHeader> reportFormHeaders = reportImportDataService.acquireHeader(report, system);
        // One TEXT value type is shared by every header, label and row-number cell created here.
        ReportValueType valType = getValType(ReportCellType.TEXT, null);
        // Maps member id to member across all main dimensions; when an id occurs twice, the first
        // member found is kept.
        Map<Long, DimMember> dimMemberMap = system.getMainDimList().stream().map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
        // Both maps are filled once by fillDimMemberMap and reused for every model: dimension id
        // to dropdown options, and member id to "number*name" display text.
        Map<Long, String[]> colDropMap = new HashMap<>(2);
        Map<Long, String> dimMemberNameMap = new HashMap<>(2);

        // 按照维度类型分组
        Map<DimensionType, List<TemplateDim>> groupByDim = groupByDimTypeMap(report);

        fillDimMemberMap(colDropMap, dimMemberNameMap, groupByDim);
        // 往来单位下拉框
        ReportValueType connTerPartyValType = getConnTerPartyValType();

        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // These are added to every data, row-dimension, column-dimension and tree-leaf cell of
        // each model below.
        int colOffset = reportImportDataService.getColOffset();
        int rowOffset = reportImportDataService.getRowOffset();

        // 已处理的模型hashCode列表
        Set<Integer> rowFlagSet = new HashSet<>();
        // Hash codes of the trees already shifted in this call, so a tree shared by several models
        // is moved only once.
        Set<Integer> colFlagSet = new HashSet<>();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            // 头部信息列表
            List<ReportCalcVal> descResultList = new ArrayList<>();
            List<ReportCalcVal> numberResultList = new ArrayList<>();
            List<ReportCalcVal> nameResultList = new ArrayList<>();
            // Row 0 holds descriptions, row 1 codes and row 2 names; column 0 carries the row
            // labels, and row 0 is left blank there.
            descResultList.add(createCalcVal("", valType, 0, 0, false));
            numberResultList.add(createCalcVal(ResManager.loadKDString("编码", "ReportFormHeaderImportAction_7", "tmc-fpm-business"), valType, 1, 0, false));
            nameResultList.add(createCalcVal(ResManager.loadKDString("名称", "ReportFormHeaderImportAction_8", "tmc-fpm-business"), valType, 2, 0, false));

            // Rightmost column used by the column-dimension cells, or 0 if there are none;
            // detail-template extras are placed relative to it.
            int maxRCVCol = reportCalcModel.getColDimValList().stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(0);
            // 遍历头部配置
            int pagePointer = 0;
            for (ReportFormHeader reportFormHeader : reportFormHeaders) {
                int headerCol = reportFormHeader.getCol();
                // 添加页面维度信息
                if (reportFormHeader.getImportDataTypeEnum() == ImportDataTypeEnum.PAGE_DIM) {
                    // pagePointer counts the PAGE_DIM headers seen so far, so the n-th PAGE_DIM
                    // header takes the n-th page cell; the model must have at least as many page
                    // cells as there are PAGE_DIM headers.
                    ReportCalcVal pageDim = reportCalcModel.getPageDimValList().get(pagePointer);
                    String pageDimName = String.format(HEADER_DESC_MAP.get(reportFormHeader.getImportDataTypeEnum()),
                            pagePointer + 1, pageDim.getDimensionName());
                    descResultList.add(createCalcVal(pageDimName, valType, 0, headerCol, false));
                    // The page cell's value is a member id, and its code is looked up in
                    // dimMemberMap.
                    numberResultList.add(createCalcVal(dimMemberMap.get((Long) pageDim.getValue()).getNumber(), valType,
                            1, headerCol, false));
                    nameResultList.add(createCalcVal(pageDim.getDisplayVal(), valType, 2, headerCol, false));
                    pagePointer++;
                } else if (reportFormHeader.getImportDataTypeEnum() == ImportDataTypeEnum.DETAIL_ROW_INFO) {
                    // The range runs from column B on the first data row to the column two right
                    // of maxRCVCol on the last data row, with 5 added to each row; e.g. data rows
                    // 3 to 10 with maxRCVCol 4 give "B8;F15" and a count of 8.
                    String countColNam = ResManager.loadKDString("明细计划行数", "ReportFormHeaderImportAction_9", "tmc-fpm-business");
                    String beginNum = "";
                    String endNum = "";
                    int lineCnt = 0;

                    Optional<ReportCalcVal> minCalcValOptional = reportCalcModel.getDataValList().stream().min(Comparator.comparing(ReportCalcVal::getRow));
                    if (minCalcValOptional.isPresent()) {
                        beginNum = "B" + (minCalcValOptional.get().getRow() + 5);
                    }
                    Optional<ReportCalcVal> maxCalcValOptional = reportCalcModel.getDataValList().stream().max(Comparator.comparing(ReportCalcVal::getRow));
                    if (maxCalcValOptional.isPresent()) {
                        endNum = ITransformation(maxRCVCol + 2) + (maxCalcValOptional.get().getRow() + 5);
                    }
                    // With no data cells, both ends stay empty, giving ";" and a count of 0.
                    if (minCalcValOptional.isPresent() && maxCalcValOptional.isPresent()) {
                        lineCnt = maxCalcValOptional.get().getRow() - minCalcValOptional.get().getRow() + 1;
                    }
                    String location = String.format("%s;%s", beginNum, endNum);
                    descResultList.add(createCalcVal(countColNam, valType, 0, headerCol, false));
                    numberResultList.add(createCalcVal(location, valType, 1, headerCol, false));
                    nameResultList.add(createCalcVal(lineCnt, valType, 2, headerCol, false));
                } else {
                    // All other header types show their label with the configured number and name.
                    descResultList.add(createCalcVal(HEADER_DESC_MAP.get(reportFormHeader.getImportDataTypeEnum()), valType,
                            0, headerCol, false));
                    numberResultList.add(createCalcVal(reportFormHeader.getNumber(), valType, 1, headerCol, false));
                    nameResultList.add(createCalcVal(reportFormHeader.getName(), valType, 2, headerCol, false));
                }
            }


            // The original-row-number cells are appended to this list before the offset shift, so
            // they move with the data; the dimension-name cells go into colDimValList before that
            // list is shifted.
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // 明细表添加原始表行号
            addOriginalRowNum(template, valType, reportCalcModel, dataValList);
            // 头部信息
            detailReportCalcVal(template, valType, groupByDim, reportCalcModel, descResultList, maxRCVCol);
            // Existing ext cells move down three rows, the same count as the header rows built
            // above; the description cells are then appended without that shift.
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            if (EmptyUtil.isEmpty(extValList)) {
                extValList = new ArrayList<>(10);
            }
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            extValList.addAll(descResultList);
            reportCalcModel.setExtValList(extValList);
            // 数据区域处理
            handelDataValList(colDropMap, dimMemberNameMap, connTerPartyValType, dataValList);
            // handelDataValList has already rewritten the value types here, and every data cell
            // now takes the service offsets.
            dataValList.forEach(o -> {
                o.setRow(o.getRow() + rowOffset);
                o.setCol(o.getCol() + colOffset);
            });
            // 添加编码行和名称行 必须在数据区处理后再添加
            dataValList.addAll(numberResultList);
            // The code and name cells are added after the shift and after handelDataValList, so
            // they keep rows 1 and 2 at their header columns; the member-list cells added next
            // also skip the shift.
            dataValList.addAll(nameResultList);
            // 维度成员信息
            addExtCalcValList(template, valType, colDropMap, groupByDim, maxRCVCol, dataValList);

            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> {
                o.setRow(o.getRow() + rowOffset);
                o.setCol(o.getCol() + colOffset);
            });
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            // This list includes the dimension-name cells added by detailReportCalcVal.
            colDimValList.forEach(o -> {
                o.setRow(o.getRow() + rowOffset);
                o.setCol(o.getCol() + colOffset);
            });
            ReportCalcTree rowTree = reportCalcModel.getRowTree();
            // Only leaf nodes are moved; a tree with no leaves is neither moved nor recorded.
            if (rowTree != null && CollectionUtils.isNotEmpty(rowTree.getLeafList()) && !rowFlagSet.contains(rowTree.hashCode())) {
                List<ReportCalcValTreeNode> calcValTreeNodes = rowTree.getLeafList();
                calcValTreeNodes.forEach(c -> {
                    c.setRow(c.getRow() + rowOffset);
                    c.setCol(c.getCol() + colOffset);
                });
                rowFlagSet.add(rowTree.hashCode());
            }
            ReportCalcTree colTree = reportCalcModel.getColTree();
            if (colTree != null && CollectionUtils.isNotEmpty(colTree.getLeafList()) && !colFlagSet.contains(colTree.hashCode())) {
                List<ReportCalcValTreeNode> calcValTreeNodes = colTree.getLeafList();
                calcValTreeNodes.forEach(c -> {
                    c.setRow(c.getRow() + rowOffset);
                    c.setCol(c.getCol() + colOffset);
                });
                colFlagSet.add(colTree.hashCode());
            }


            // The offsets add to any already recorded, so a model processed twice stores the sum.
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset() + rowOffset);
            reportCalcModel.setColOffset(reportCalcModel.getColOffset() + colOffset);

        }
    }

    /**
     * 明细表原始表行号
     *
     * @param template       当前模板
     * @param valType        行号格式
     * @param reportCalcModel 模板模型
     * @param dataValList    数据区
     */
    private void addOriginalRowNum(ReportTemplate template, ReportValueType valType, ReportCalcModel reportCalcModel, List<ReportCalcVal> dataValList) {
        // Only detail templates get this column; for other templates the data list is unchanged.
        if (template.getTemplateType() == TemplateType.DETAIL) {
            // 插入原始行号
            Set<Integer> originalRowS = dataValList.stream()
                    .filter(c -> c.getCol() >= 0 && c.getRow() > 0)
                    .filter(calcVal -> EmptyUtil.isNoEmpty(calcVal.getValue()))
                    .map(ReportCalcVal::getRow).collect(Collectors.toSet());
            // The set holds the rows of non-empty cells at column 0 or greater and below row 0, so
            // each row gets one number; the column-dimension cell with the greatest row gives the
            // header height and the level.
            Optional<ReportCalcVal> rowEndInxOp = reportCalcModel.getColDimValList().stream().max(Comparator.comparing(ReportCalcVal::getRow));
            int colTreeHeight = rowEndInxOp.map(ReportCalcVal::getRow).orElse(0); // 列树高
            int colTreeLevel = rowEndInxOp.map(ReportCalcVal::getLevel).orElse(0); // 列树层级

            int currentHeight = colTreeHeight;
            if (EmptyUtil.isNoEmpty(originalRowS)) {
                for (Integer originalRow : originalRowS) {
                    // The value written is the row plus 1, or just the row when the header height
                    // exceeds that cell's level; e.g. row 3 with height 2 and level 1 gives 3, and
                    // with level 2 gives 4.
                    originalRow++;
                    if (colTreeHeight > colTreeLevel) {
                        originalRow--;
                    }
                    // Numbers go into consecutive rows below colTreeHeight at column -1, in the
                    // set's iteration order, so gaps between data rows are not kept.
                    currentHeight++;
                    dataValList.add(createCalcVal(originalRow, valType, currentHeight, -1, false));
                }
                // The title sits on row colTreeHeight at column -1, and it is added only when at
                // least one row was found.
                dataValList.add(createCalcVal(ResManager.loadKDString("原始表行号", "ReportFormHeaderImportAction_10", "tmc-fpm-business"), valType, colTreeHeight, -1, false));
            }
        }
    }

    /**
     * 按照维度类型分组
     *
     * @param report 模板对象
     * @return 分组后的map
     */
    private static Map<DimensionType, List<TemplateDim>> groupByDimTypeMap(Report report) {
        // 按照维度类型分组
        Map<DimensionType, List<TemplateDim>> groupByDim = report.getTemplate().getColDimList().stream()
                .filter(c -> EmptyUtil.isNoEmpty(c.getMemberScope())).collect(Collectors.groupingBy(TemplateDim::getDimType, LinkedHashMap::new, Collectors.toList()));
        // 期间要以当前报表的明细期间 拆分
        if (report.getReportPeriodType().getDetailPeriodType() != null) {
            // The groups keep column-dimension order and leave out dimensions with an empty scope;
            // the other methods assign one column per group in this order.
            groupByDim.get(DimensionType.PERIOD).forEach(templateDim -> {
                List<Long> parentMemberIds = templateDim.getMemberScope();
                // The report's period members whose id is in the scope are replaced by their
                // children's ids; e.g. a scope [A], where A has children B and C, becomes [B, C].
                // The new scope is set on the TemplateDim objects from getColDimList.
                List<Long> periodMemberIds = report.getPeriodMemberList().stream().filter(c -> parentMemberIds.contains(c.getId()))
                        .map(DimMember::getChildren).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                templateDim.setMemberScope(periodMemberIds);
            });
        }
        return groupByDim;
    }

    private ReportValueType getConnTerPartyValType() {
        // 往来单位类型
        List<JSONObject> connTerPartyList = JSONArray
                .parseArray(DetailDimType.CONNTERPARTY_TYPE.getExtVal().toString(), JSONObject.class);
        // The options are the "value" field of each JSON object in the counterparty type's
        // extension value.
        return getValType(ReportCellType.ENUM, connTerPartyList.stream().map(c -> c.getString("value"))
                .toArray(String[]::new));
    }

    /**
     * Each group gets one column at maxCol + 3 + its group index, listing its options downward
     * from row 6; e.g. maxCol 5 with two groups uses columns 8 and 9.
     */
    private void addExtCalcValList(ReportTemplate template, ReportValueType valType, Map<Long, String[]> colDropMap,
                                   Map<DimensionType, List<TemplateDim>> groupByDim, int maxCol,
                                   List<ReportCalcVal> dataValList) {
        // 维度成员选择范围
        if (template.getTemplateType() == TemplateType.DETAIL) {
            int count = 0;
            for (Map.Entry<DimensionType, List<TemplateDim>> entry : groupByDim.entrySet()) {
                // A group that has no loaded members writes nothing but still advances count, so
                // later groups keep their columns.
                String[] dimMemberNameS = colDropMap.getOrDefault(entry.getValue().get(0).getDimensionId(), new String[0]);
                for (int i = 0; i < dimMemberNameS.length; i++) {
                    dataValList.add(createCalcVal(dimMemberNameS[i], valType, 6 + i,
                            maxCol + 3 + count, false));
                }
                count++;
            }
        }
    }

    /**
     * Rewrites each data cell's value type, and sometimes its display text, in place according to
     * its cell type.
     */
    private void handelDataValList(Map<Long, String[]> colNumMap, Map<Long, String> dimMemberMap,
                                   ReportValueType conTerPartyValType, List<ReportCalcVal> dataValList) {
        dataValList.forEach(c -> {
            ReportValueType valueType = c.getValueType();
            ReportCellType reportCellType = valueType.getReportCellType();
            // MUTI_BASE_DATA cells all get the single counterparty dropdown type; cell types not
            // handled here are left as they are.
            if (reportCellType == ReportCellType.BASE_DATA) {
                // The options are keyed by the cell's dimension id; when they exist, the cell
                // becomes an ENUM with the "number*name" options.
                String[] dimMemberDrop = colNumMap.get(c.getDimensionId());
                if (EmptyUtil.isNoEmpty(dimMemberDrop)) {
                    ReportValueType dimMemberValType = getValType(ReportCellType.ENUM, dimMemberDrop);
                    c.setValueType(dimMemberValType);
                }
                if (EmptyUtil.isEmpty(c.getValue()))
                    return;
                // The value is taken as a member id; when no name is found, the display text stays
                // as it was.
                String dimMemberName = dimMemberMap.get((Long) c.getValue());
                if (EmptyUtil.isNoEmpty(dimMemberName)) {
                    c.setDisplayVal(dimMemberName);
                }
            } else if (reportCellType == ReportCellType.MUTI_BASE_DATA) {
                // 往来单位类型处理
                c.setValueType(conTerPartyValType);
            } else if (reportCellType == ReportCellType.ENUM) {
                // 枚举值只保留键
                Map<String, String> value = (HashMap) c.getValueType().getValue();
                // The map held by the cell's value type is replaced with an array of its keys.
                c.getValueType().setValue(value.keySet().toArray(new String[0]));
            }
        });
    }

    private void fillDimMemberMap(Map<Long, String[]> colNumMap, Map<Long, String> dimMemberMap,
                                  Map<DimensionType, List<TemplateDim>> groupByDim) {
        for (Map.Entry<DimensionType, List<TemplateDim>> entry : groupByDim.entrySet()) {
            Set<Long> dimMemberIdSet;
            if (entry.getKey() == DimensionType.PERIOD) {
                // PERIOD groups use all current period members of the report rather than the
                // template scope; the other groups use the union of every dimension's scope.
                dimMemberIdSet = report.getCurrentAllPeriodMembers().stream().map(DimMember::getId).collect(Collectors.toSet());
            } else {
                dimMemberIdSet = entry.getValue().stream().map(TemplateDim::getMemberScope)
                        .flatMap(Collection::stream).collect(Collectors.toSet());
            }
            // Loads id, number and name from fpm_member ordered by startdate, so the dropdown
            // options follow start date.
            DynamicObject[] dimMembers = TmcDataServiceHelper.load("fpm_member",
                    String.join(",", "id", "number", "name"),
                    new QFilter[]{new QFilter("id", "in", dimMemberIdSet)}, "startdate");
            // With no records, that dimension gets no dropdown and its base-data cells keep their
            // type.
            if (EmptyUtil.isEmpty(dimMembers)) {
                continue;
            }
            // The options are keyed by the first template dimension's id in the group; the text
            // joins number and name with "*", e.g. number 1001 and name X give "1001*X".
            colNumMap.put(entry.getValue().get(0).getDimensionId(), Arrays.stream(dimMembers)
                    .map(c -> String.join("*", c.getString("number"), c.getString("name")))
                    .toArray(String[]::new));
            Arrays.stream(dimMembers).forEach(c ->
                    dimMemberMap.put(c.getLong("id"), String.join("*", c.getString("number"), c.getString("name"))
                    ));
        }

    }

    /**
     * Detail templates only: the title goes at row 4, column maxCol + 3, and one name cell per
     * group goes at row 1, column maxCol + 2 + index; e.g. maxCol 5 with two groups puts names at
     * 7 and 8 and the title at 8.
     */
    private void detailReportCalcVal(ReportTemplate template, ReportValueType valType,
                                     Map<DimensionType, List<TemplateDim>> groupByDim,
                                     ReportCalcModel reportCalcModel, List<ReportCalcVal> tempHeaderDescCalcValLst,
                                     int maxCol) {
        if (template.getTemplateType() == TemplateType.DETAIL) {
            // 维度成员范围
            String dimMemberTitle = ResManager.loadKDString("维度成员范围", "ReportFormHeaderImportAction_11", "tmc-fpm-business");
            tempHeaderDescCalcValLst.add(createCalcVal(dimMemberTitle, valType, 4, maxCol + 3, false));
            // 头部加上维度列
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            int count = 0;
            for (Map.Entry<DimensionType, List<TemplateDim>> entry : groupByDim.entrySet()) {
                colDimValList.add(createCalcVal(entry.getValue().get(0).getDimensionName(), valType, 1,
                        maxCol + 2 + count, false));
                count++;
            }
        }
    }

    /**
     * Every cell made here is a 1x1 normal-display cell that is neither summary, remark nor data;
     * in this file isEnable is always false.
     */
    private ReportCalcVal createCalcVal(Object value, ReportValueType type, int row, int col, boolean isEnable) {
        // 添加报表标题的值
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);
        // The display text is the value's toString, or "-" when the value is null.
        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElseGet(() -> "-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        calcVal.setDisplayType(DisplayTypeEnum.NORMAR);
        return calcVal;
    }

    /**
     * For ENUM types the value holds the options; here the TEXT type gets null.
     */
    private ReportValueType getValType(ReportCellType cellType, Object val) {
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * 将数字列索引转换为excel中的字母形式
     *
     * @param colNum from 1
     */
    public String ITransformation(Integer colNum) {
        // Converts a 1-based column number to letters: the loop sums 26, 26², ... until the sum
        // reaches colNum, which gives the letter count; e.g. 28 gives len 2, sum 702 and power
        // 676. Zero or a negative number gives an empty string.
        int len = 0;
        int power = 1;
        int sum = 0;
        while (sum < colNum) {
            power *= 26;
            len++;
            sum += power;
        }

        char[] excelNum = new char[len];
        // 减去位数更少的列所占的总数量
        colNum = colNum - (sum - power);
        colNum--;
        //根据剩余的数字，转化为字母表示
        for (int i = 0; i < len; i++) {
            power /= 26;
            // Each base-26 digit is added to 65, the char code of 'A'; for position 1 this gives
            // 'A' then 'B', so 28 becomes "AB".
            excelNum[i] = (char) (colNum / power + 65);
            colNum = colNum % power;
        }
        return String.valueOf(excelNum);
    }
}
