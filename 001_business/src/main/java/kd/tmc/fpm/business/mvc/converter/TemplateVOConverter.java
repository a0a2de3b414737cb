/*
 * Turns a report template record (a DynamicObject) into a ReportTemplate domain object.
 * convertManageDataToTemplate fills one fresh ReportTemplate in a fixed order. It first builds
 * base info through convertToBaseInfoModel, which also loads statistical templates, preset metric
 * members and auxiliary fields. It then builds the layout through convertToDimLayoutModel, then
 * the page, column and row dimensions for the template type, then the account settings (fixed
 * templates only), and last the currency members. Later steps read what earlier ones stored:
 * template type, use, system id, the layout and the built dimensions. convertDimLayoutInfo is a
 * separate entry point that builds a smaller FIXED-type layout from the same layout entry.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.DimLayoutHelper;
import kd.tmc.fpm.business.mvc.converter.member.MetricMemberConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.common.enums.DetailTemplateColDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表模板多维  vo 转换
 */
public class TemplateVOConverter {
    /**
     * 维度管理转换为报表模板
     * @param template 模板编辑页面对象
     * @return 转换后的VO
     */
    public static ReportTemplate convertManageDataToTemplate(DynamicObject template) {
        // Every init step below mutates this one object. Base info must come first because the
        // dimension step reads its template type, use and system id back from reportTemplate.
        ReportTemplate reportTemplate = new ReportTemplate();
        initBaseInfo(template, reportTemplate);
        // The layout is attached before the dimension conversion because
        // fillMemberScopeAndFilterDimToTemplateDim reads it back through getDimLayout to copy
        // scope type and filter flags.
        TemplateLayout templateLayout = TemplateVOConverter.convertToDimLayoutModel(template);
        reportTemplate.setDimLayout(templateLayout);
        initTemplateDimConversion(template, reportTemplate);
        // Account settings are read only when the raw templatetype string equals the FIXED enum
        // value; other template types get none.
        if (TemplateTypeEnum.FIXED.getValue().equals(template.getString("templatetype"))) {
            initSubjectSetting(template, reportTemplate);
        }
        // Runs last because it collects member scopes from the template dimensions built by the
        // steps above.
        initCurrencyMember(template, reportTemplate);
        return reportTemplate;
    }

    /**
     * 填充模板基础信息
     *
     * @param template       模板编辑页面对象 DynamicObject template
     * @param reportTemplate VO对象 ReportTemplate reportTemplate
     */
    private static void initBaseInfo(DynamicObject template, ReportTemplate reportTemplate) {
        // Base info is built from the same record and copied into the template; the id, users,
        // creator and release flag are then set on the template itself.
        TemplateBaseInfo templateBaseInfo = convertToBaseInfoModel(template);
        reportTemplate.fillBaseInfo(templateBaseInfo);
        reportTemplate.setId(template.getLong("id"));
        // Each user row holds a base data reference under fbasedataid, and the user id list keeps
        // the ids in entry order.
        DynamicObjectCollection memberList = template.getDynamicObjectCollection("user");
        List<Long> userIdList = memberList.stream()
                .map(o -> o.getDynamicObject("fbasedataid"))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        reportTemplate.setUserIdList(userIdList);
        // The creator's primary key is turned into a string and parsed, so this works for any key
        // whose string form is a decimal long.
        reportTemplate.setCreatorId(Long.parseLong(template.getDynamicObject("creator").getPkValue().toString()));
        reportTemplate.setRelease(template.getBoolean("releasestatus"));
    }

    /**
     * 转换模板维度
     *
     * @param template       模板编辑页面对象 DynamicObject template
     * @param reportTemplate VO对象 ReportTemplate reportTemplate
     */
    private static void initTemplateDimConversion(DynamicObject template, ReportTemplate reportTemplate) {
        // 1. 填充单据模板的页维度信息
        List<TemplateDim> pageDimLst = new ArrayList<>(3);
        // Each pagedimentry row becomes a page-level dimension at level 0 that is always visible,
        // never expanded and never includes a sum.
        DynamicObjectCollection pageDimEntryCol = template.getDynamicObjectCollection("pagedimentry");
        int row = 0;
        for (DynamicObject pageDimEntry : pageDimEntryCol) {
            TemplateDim templateDim = new TemplateDim();
            templateDim.setId(pageDimEntry.getLong("id"));
            // The dotted path reads the id of the dimension that the row references.
            templateDim.setDimensionId(pageDimEntry.getLong("pagedim.id"));
            templateDim.setIncludeSum(false);
            templateDim.setLocation(DimLocation.PAGE);
            templateDim.setVisible(true);
            templateDim.setExpand(false);
            // Rows with an empty fbasedataid reference are filtered out, so the scope holds only
            // members that are set.
            DynamicObjectCollection memberIds = pageDimEntry.getDynamicObjectCollection("pagedimmember");
            List<Long> memberIdLst = memberIds.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            templateDim.setMemberScope(memberIdLst);
            // The default display member is set only when the row has one, and its primary key is
            // cast straight to Long.
            DynamicObject defaultDisplayMemberDO = (DynamicObject) pageDimEntry.get("defaultdisplaymember");
            if (defaultDisplayMemberDO != null) {
                templateDim.setDefaultDisplayMember((Long) defaultDisplayMemberDO.getPkValue());
            }
            templateDim.setLevel(0);
            // The sequence is consumed before the empty-number check below. For rows A, (no
            // number), C, the kept rows get sequences 0 and 2, so sequences can have gaps.
            templateDim.setSequence(row++);
            String pageDimStr = pageDimEntry.getString("pagedim.number");
            // Rows whose referenced dimension has no number are not added to the page list.
            if (StringUtils.isEmpty(pageDimStr)) {
                continue;
            }
            templateDim.setDimType(DimensionType.getDimsionByNumber(pageDimStr));
            templateDim.setDimensionName(pageDimEntry.getString("pagedim.name"));
            pageDimLst.add(templateDim);
        }
        reportTemplate.setPageDimList(pageDimLst);

        // The template type comes from the base info filled earlier, and the branches below
        // compare it by number.
        TemplateType type = reportTemplate.getTemplateType();
        // 2. 填充模板不同类型的列维度信息
        if (TemplateType.DETAIL.getNumber().equals(type.getNumber())) {
            // For detail templates, the columns come from colentry rows, each naming a dimension
            // through dimid.
            DynamicObjectCollection colEntryColl = template.getDynamicObjectCollection("colentry");
            List<Long> detailDimIds = colEntryColl.stream().map(o -> o.getLong("dimid")).collect(Collectors.toList());
            // All dimid values are loaded in one batch from the detail field entity and mapped by
            // id. The map is only read for rows whose column type is DETAIL.
            Map<Long, DynamicObject> detailDimMap = TmcDataServiceHelper.loadDataAndMapById("fpm_detailplanfields", detailDimIds);
            List<TemplateDim> colDimList = new ArrayList<>(1);
            for (int i = 0; i < colEntryColl.size(); i++) {
                DynamicObject colEntry = colEntryColl.get(i);
                TemplateDim templateDim = new TemplateDim();
                templateDim.setId(colEntry.getLong("id"));
                templateDim.setDimensionId(colEntry.getLong("dimid"));
                templateDim.setDimensionName(colEntry.getDynamicObject("dimbd").getString("name"));
                templateDim.setVisible(true);
                templateDim.setLocation(DimLocation.COL);
                templateDim.setLevel(1);
                // Detail columns take visibility from colselect instead of staying always visible,
                // and get their data type and detail type from the loaded detail field row.
                if (DetailTemplateColDimTypeEnum.DETAIL.getValue().equals(colEntry.getString("coldimtype"))) {
                    templateDim.setDetailDim(true);
                    templateDim.setVisible(colEntry.getBoolean("colselect"));
                    templateDim.setDimType(DimensionType.DETAILDIM);
                    // Both type lookups use the same map entry, keyed by this column's dimension
                    // id.
                    templateDim.setDetailDataType(ITypeEnum.getByNumber(detailDimMap.get(templateDim.getDimensionId()).getString("datatype"), DetailDataType.class));
                    templateDim.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimMap.get(templateDim.getDimensionId()).getString("detaildimtype")));
                } else {
                    // Non-detail columns resolve their dimension type from the number of the
                    // referenced dimension.
                    templateDim.setDimType(DimensionType.getDimsionByNumber(colEntry.getString("dimbd.number")));
                }
                // Expanded columns take their scope from expandmemberids, and all others take it
                // from colmember. Both read ids through the dotted path fbasedataid.id.
                if (colEntry.getBoolean("expand")) {
                    List<Long> memberList = colEntry.getDynamicObjectCollection("expandmemberids").stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toList());
                    templateDim.setExpand(true);
                    templateDim.setMemberScope(memberList);
                } else {
                    List<Long> scopeList = colEntry.getDynamicObjectCollection("colmember").stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toList());
                    templateDim.setMemberScope(scopeList);
                }
                // The sequence is the zero-based position of the row in colentry.
                templateDim.setSequence(i);
                templateDim.setTotalRow(colEntry.getBoolean("totalrow"));
                colDimList.add(templateDim);
            }
            reportTemplate.setColDimList(colDimList);

        } else if (TemplateType.FIXED.getNumber().equals(type.getNumber())) {

            // 固定表：列维度最多三级，行维度最多两级
            List<TemplateDim> colDimLst = new ArrayList<>(4);
            DynamicObjectCollection colDimEntrys = template.getDynamicObjectCollection("colentryentity");
            // Only the first row is read, so the entry must hold at least one row.
            DynamicObject colDimEntry = colDimEntrys.get(0);
            TemplateDim lv1ColDimTemplate = new TemplateDim();
            lv1ColDimTemplate.setId(colDimEntry.getLong("id"));
            // The dimension id, type number and name for each level come from DimLayoutHelper,
            // keyed by location and level and read from the template.
            lv1ColDimTemplate.setDimensionId(DimLayoutHelper.getDimessionId(DimLocation.COL, 1, template));
            lv1ColDimTemplate.setIncludeSum(false);
            lv1ColDimTemplate.setVisible(true);
            lv1ColDimTemplate.setLocation(DimLocation.COL);
            lv1ColDimTemplate.setExpand(false);

            DynamicObjectCollection lv1membersofcol = colDimEntry.getDynamicObjectCollection("lv1coldimmember");
            // A null member collection yields an empty scope, and rows with a null fbasedataid are
            // skipped. The same pattern repeats for every level below.
            List<Long> lv1MemberIdLstOfCol = Optional.ofNullable(lv1membersofcol).map(members -> members.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList())).orElseGet(ArrayList::new);


            lv1ColDimTemplate.setMemberScope(lv1MemberIdLstOfCol);
            lv1ColDimTemplate.setLevel(1);
            // Every column level shares the entry id and sequence 1, so only the level tells them
            // apart.
            lv1ColDimTemplate.setSequence(1);
            lv1ColDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 1, template)));
            lv1ColDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.COL, 1, template));
            colDimLst.add(lv1ColDimTemplate);


            // Level 2 is added only when the id is present and not zero. For example, a layout
            // returning 0L for column level 2 leaves only level 1.
            Long lv2ColDim = DimLayoutHelper.getDimessionId(DimLocation.COL, 2, template);
            if (null != lv2ColDim && 0 != lv2ColDim.compareTo(0L)) {
                TemplateDim lv2ColDimTemplate = new TemplateDim();
                lv2ColDimTemplate.setId(colDimEntry.getLong("id"));
                lv2ColDimTemplate.setDimensionId(lv2ColDim);
                // Level 1 never includes a sum, while levels 2 and 3 take their subtotal flag from
                // their own checkbox on the column row.
                lv2ColDimTemplate.setIncludeSum(colDimEntry.getBoolean("lv2colsubtotal"));
                lv2ColDimTemplate.setVisible(true);
                lv2ColDimTemplate.setExpand(false);
                lv2ColDimTemplate.setLocation(DimLocation.COL);
                DynamicObjectCollection lv2membersofcol = colDimEntry.getDynamicObjectCollection("lv2coldimmember");
                List<Long> lv2MemberIdLstOfCol = Optional.ofNullable(lv2membersofcol).map(members -> members.stream()
                        .map(o -> o.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toList())).orElseGet(ArrayList::new);
                lv2ColDimTemplate.setMemberScope(lv2MemberIdLstOfCol);
                lv2ColDimTemplate.setLevel(2);
                lv2ColDimTemplate.setSequence(1);
                lv2ColDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 2, template)));
                lv2ColDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.COL, 2, template));
                colDimLst.add(lv2ColDimTemplate);
            }

            // Level 3 is added only when EmptyUtil.isNoEmpty accepts the id, unlike the explicit
            // null and zero check used for level 2.
            Long lv3ColDim = DimLayoutHelper.getDimessionId(DimLocation.COL, 3, template);
            if (EmptyUtil.isNoEmpty(lv3ColDim)) {
                TemplateDim lv3ColDimTemplate = new TemplateDim();
                lv3ColDimTemplate.setId(colDimEntry.getLong("id"));
                lv3ColDimTemplate.setDimensionId(lv3ColDim);
                lv3ColDimTemplate.setIncludeSum(colDimEntry.getBoolean("lv3colsubtotal"));
                lv3ColDimTemplate.setVisible(true);
                lv3ColDimTemplate.setExpand(false);
                lv3ColDimTemplate.setLocation(DimLocation.COL);
                DynamicObjectCollection lv3MembersOfCol = colDimEntry.getDynamicObjectCollection("lv3coldimmember");
                List<Long> lv3MemberIdLstOfCol = Optional.ofNullable(lv3MembersOfCol).map(members -> members.stream()
                        .map(o -> o.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toList())).orElseGet(ArrayList::new);
                lv3ColDimTemplate.setMemberScope(lv3MemberIdLstOfCol);
                lv3ColDimTemplate.setLevel(3);
                lv3ColDimTemplate.setSequence(1);
                lv3ColDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 3, template)));
                lv3ColDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.COL, 3, template));
                colDimLst.add(lv3ColDimTemplate);
            }
            reportTemplate.setColDimList(colDimLst);

            // The remark (note) settings live on the same first column row as the column
            // dimensions.
            reportTemplate.setRemarkVisible(colDimEntry.getBoolean("isshownote"));
            reportTemplate.setRemarkName(colDimEntry.getString("notename"));
            DynamicObjectCollection remarkFieldDc = colDimEntry.getDynamicObjectCollection("remarkfield");
            // Remark field ids drop empty references and cast each primary key to Long.
            reportTemplate.setRemarkFieldList(remarkFieldDc.stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList()));

            // Auxiliary field entities are loaded and converted only when remark ids exist and no
            // entity list has been set yet.
            if (EmptyUtil.isNoEmpty(reportTemplate.getRemarkFieldList()) && EmptyUtil.isEmpty(reportTemplate.getRemarkEntityList())) {
                DynamicObject[] load = TmcDataServiceHelper.load(reportTemplate.getRemarkFieldList().toArray(), EntityMetadataCache.getDataEntityType("fpm_auxiliaryfields"));
                reportTemplate.setRemarkEntityList(ConverterUtils.convert(AuxiliaryField.class, Arrays.asList(load)));
            }

            reportTemplate.setShowcombine(colDimEntry.getBoolean("isshowcombine"));
            reportTemplate.setDistinguish(colDimEntry.getBoolean("isdistinguish"));


            // Row dimensions come from the first row of rowentryentity and have at most two
            // levels. Unlike columns, no sequence is set on them.
            DynamicObjectCollection rowDimEntrys = template.getDynamicObjectCollection("rowentryentity");
            DynamicObject rowDimEntry = rowDimEntrys.get(0);
            List<TemplateDim> rowDimList = new ArrayList<>(10);
            TemplateDim lv1RowDimTemplate = new TemplateDim();
            lv1RowDimTemplate.setId(rowDimEntry.getLong("id"));
            lv1RowDimTemplate.setDimensionId(DimLayoutHelper.getDimessionId(DimLocation.ROW, 1, template));
            lv1RowDimTemplate.setIncludeSum(false);
            lv1RowDimTemplate.setVisible(true);
            lv1RowDimTemplate.setLocation(DimLocation.ROW);
            lv1RowDimTemplate.setExpand(false);
            DynamicObjectCollection lv1membersofrow = rowDimEntry.getDynamicObjectCollection("lv1rowdimmember");
            List<Long> lv1MemberIdLstOfRow = Optional.ofNullable(lv1membersofrow).map(members -> members.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList())).orElseGet(ArrayList::new);
            lv1RowDimTemplate.setMemberScope(lv1MemberIdLstOfRow);
            lv1RowDimTemplate.setLevel(1);
            lv1RowDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 1, template)));
            lv1RowDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.ROW, 1, template));
            rowDimList.add(lv1RowDimTemplate);


            // The level 2 object is always created but is added to the list only when the layout
            // gives a non-null, non-zero dimension id.
            TemplateDim lv2RowDimTemplate = new TemplateDim();
            Long lv2RowDim = DimLayoutHelper.getDimessionId(DimLocation.ROW, 2, template);
            if (null != lv2RowDim && 0 != lv2RowDim.compareTo(0L)) {
                lv2RowDimTemplate.setId(rowDimEntry.getLong("id"));
                lv2RowDimTemplate.setDimensionId(lv2RowDim);
                // The row level 2 subtotal flag comes from lv2rowsubtotal, while row level 1 never
                // includes a sum.
                lv2RowDimTemplate.setIncludeSum(rowDimEntry.getBoolean("lv2rowsubtotal"));
                lv2RowDimTemplate.setVisible(true);
                lv2RowDimTemplate.setLocation(DimLocation.ROW);
                lv2RowDimTemplate.setExpand(false);
                DynamicObjectCollection lv2membersofrow = rowDimEntry.getDynamicObjectCollection("lv2rowdimmember");
                List<Long> lv2MemberIdLstOfRow = Optional.ofNullable(lv2membersofrow).map(members -> members.stream()
                        .map(o -> o.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toList())).orElseGet(ArrayList::new);
                lv2RowDimTemplate.setMemberScope(lv2MemberIdLstOfRow);
                lv2RowDimTemplate.setLevel(2);
                lv2RowDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 2, template)));
                lv2RowDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.ROW, 2, template));
                rowDimList.add(lv2RowDimTemplate);
            }
            reportTemplate.setRowDimList(rowDimList);
        }
        // These two steps run for every template type. The metric dimension is added first, and
        // then layout scope and filter flags are copied onto the built dimensions.
        fillMetricDimAndMemberScopeIfNeed(template, reportTemplate);
        fillMemberScopeAndFilterDimToTemplateDim(reportTemplate);
    }

    /**
     * 模板没有指标维度且不是明细表时，创建一个指标维度在列维度中
     *
     * @param template       模板编辑页面对象
     * @param reportTemplate VO对象
     */
    private static void fillMetricDimAndMemberScopeIfNeed(DynamicObject template, ReportTemplate reportTemplate) {
        // Returns early when a metric dimension already exists, for example one taken from a fixed
        // template's row or column levels.
        if (Objects.nonNull(reportTemplate.getMetricTplDim())) { // 固定模板已有指标维度，不处理
            return;
        }
        // Detail templates never get a generated metric dimension.
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            return;
        }
        // PLANAMT is always requested, and summary-use templates also request REPORTPLANAMT and
        // ORIGINALPLANAMT, so the list holds one or three numbers.
        List<String> metricNumber = new ArrayList<>(3);
        metricNumber.add(TemplateMetricType.PLANAMT.getNumber());
        if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
            metricNumber.add(TemplateMetricType.REPORTPLANAMT.getNumber());
            metricNumber.add(TemplateMetricType.ORIGINALPLANAMT.getNumber());
        }
        String selectFields = String.join(",", "id", "metricpresettype", "dimension");
        // Only preset metric members of the template's own system whose preset type is in the list
        // are loaded, with just id, preset type and dimension selected.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{
                new QFilter("metricpresettype", "in", metricNumber)
                        .and("bodysystem", "=", reportTemplate.getSystemId())
                        .and("preset", "=", Boolean.TRUE) // 目前只获取预置的指标进行处理
                        .and("dimtype", "=", DimensionType.METRIC.getNumber()),
        });
        if (EmptyUtil.isEmpty(load)) {
            // 没有对应的指标，不处理
            return;
        }
        // The first loaded row supplies the metric dim, and the ids of all loaded rows form the
        // member scope.
        DynamicObject metricMember = load[0];
        // 填充指标维度
        TemplateDim metricDim = new TemplateDim();
        metricDim.setDimensionId(metricMember.getLong("dimension.id"));
        metricDim.setDimensionName(metricMember.getString("dimension.name"));
        metricDim.setDetailDim(false);
        metricDim.setIncludeSum(false);
        metricDim.setVisible(true);
        metricDim.setExpand(false);
        // The generated dimension is a fixed-member column dimension. It is stored through
        // setMetricTplDim rather than added to the column list.
        metricDim.setScopeType(TemplateDimMemScopeType.FIXED_MEMBER);
        metricDim.setLocation(DimLocation.COL);
        metricDim.setDimType(DimensionType.METRIC);
        // The scope holds every loaded member id in load order. A summary template with all three
        // preset metrics present gets a scope of three ids.
        metricDim.setMemberScope(Arrays.stream(load).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList()));
        reportTemplate.setMetricTplDim(metricDim);
    }

    /**
     * 从模板的维度结构信息先获取，填入到模板维度中
     *
     * @param reportTemplate 模板的VO信息
     */
    private static void fillMemberScopeAndFilterDimToTemplateDim(ReportTemplate reportTemplate) {
        // Layout rows are keyed by dimension id. Collectors.toMap throws IllegalStateException on
        // a repeated key, so each layout row must name a different dimension.
        TemplateLayout dimLayout = reportTemplate.getDimLayout();
        Map<Long, TemplateLayout.LayoutInfo> layoutInfoMap = dimLayout.getDimLayoutInfoList().stream().collect(Collectors.toMap(TemplateLayout.LayoutInfo::getDimensionId, Function.identity()));
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        for (TemplateDim templateDim : allTemplateDim) {
            // 明细表的维度不校验哦
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                continue;
            }
            Long dimensionId = templateDim.getDimensionId();
            TemplateLayout.LayoutInfo layoutInfo = layoutInfoMap.get(dimensionId);
            // A dimension with no matching layout row keeps its scope type and filter flag
            // unchanged.
            if (EmptyUtil.isEmpty(layoutInfo)) {
                // 未找到对应的结构信息，不处理
                continue;
            }
            // Only scope type and filter flag are copied here. Expand, sum and visibility from the
            // layout are left out.
            templateDim.setScopeType(layoutInfo.getScopeType());
            templateDim.setFilterDim(layoutInfo.isFilterDim());
        }
    }

    /**
     * 填充报表模板的科目设置信息
     *
     * @param template       模板编辑页面对象 DynamicObject template
     * @param reportTemplate VO对象 ReportTemplate reportTemplate
     */
    private static void initSubjectSetting(DynamicObject template, ReportTemplate reportTemplate) {
        // Each subjectsetentry row becomes one account setting, and rows with no subject are
        // dropped.
        List<TemplateAccountSetting> accountSettings = new ArrayList<>(10);
        DynamicObjectCollection accountSettingEntrys = template.getDynamicObjectCollection("subjectsetentry");
        for (DynamicObject accountSettingEntry : accountSettingEntrys) {
            TemplateAccountSetting templateAccountSetting = new TemplateAccountSetting();
            templateAccountSetting.setId(accountSettingEntry.getLong("id"));
            templateAccountSetting.setFormula(accountSettingEntry.getString("formula"));
            // The formula and input type are read before the subject check, but a row skipped
            // below is discarded together with them.
            ReportInputType inputType = ReportInputType.getByNumber(accountSettingEntry.getString("reportways"));
            templateAccountSetting.setInputType(inputType);
            DynamicObject member = accountSettingEntry.getDynamicObject("subject");
            if (Objects.isNull(member)) {
                continue;
            }
            templateAccountSetting.setAccountMemId(member.getLong("id"));

            // The child template id is set explicitly to null when no sub template is chosen, so
            // it never keeps a value from elsewhere.
            DynamicObject subTemplateObj = accountSettingEntry.getDynamicObject("subtemplate");
            if (!EmptyUtil.isEmpty(subTemplateObj)) {
                templateAccountSetting.setChildTemplateId(subTemplateObj.getLong("id"));

            } else {
                templateAccountSetting.setChildTemplateId(null);
            }

            // The leaf flag is copied as stored, and this method does not check it against the
            // subject tree.
            templateAccountSetting.setLeaf(accountSettingEntry.getBoolean("isleaf"));
            accountSettings.add(templateAccountSetting);
        }
        reportTemplate.setAccountSettings(accountSettings);
    }

    /**
     * 将模板的结构布局分录转换为报表模板结构信息对象
     *
     * @param template 模板编辑页面对象
     * @return 结构信息
     */
    public static TemplateLayout convertToDimLayoutModel(DynamicObject template) {
        // 获取位置信息
        TemplateType templateType = TemplateType.getByNumber(template.getString("templatetype"));
        // Each layoutentry row becomes one LayoutInfo in entry order, and the template type is
        // stored with the layout.
        DynamicObjectCollection layoutColl = template.getDynamicObjectCollection("layoutentry");
        TemplateLayout templateLayout = new TemplateLayout();
        templateLayout.setTemplateType(templateType);
        List<TemplateLayout.LayoutInfo> layoutInfoLst = new ArrayList<>(5);
        for (DynamicObject entry : layoutColl) {
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            // The dotted path reads the id of the dimension that the layout row places.
            layoutInfo.setDimensionId(entry.getLong("layoutdim.id"));
            layoutInfo.setDimLocation(DimLocation.getByNumber(entry.getString("dimtype")));
            layoutInfo.setLevel(entry.getInt("dimlevel"));
            layoutInfo.setExpand(entry.getBoolean("isopen"));
            layoutInfo.setIncludeSum(entry.getBoolean("iscontaintotal"));
            // The collected list holds the expand member ids from each row's fbasedataid
            // reference.
            DynamicObjectCollection memberList = entry.getDynamicObjectCollection("expandmember");
            List<Long> userIdList = memberList.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            layoutInfo.setExpandMembers(userIdList);
            // Visibility is the inverse of the dimhide checkbox: a hidden dimension becomes
            // visible false.
            layoutInfo.setVisible(!entry.getBoolean("dimhide"));
            // The scope type is resolved from the memberscope string through the ITypeEnum lookup
            // on TemplateDimMemScopeType.
            layoutInfo.setScopeType(ITypeEnum.getByNumber(entry.getString("memberscope"), TemplateDimMemScopeType.class));
            layoutInfo.setFilterDim(entry.getBoolean("filterdim"));
            layoutInfoLst.add(layoutInfo);
        }
        templateLayout.setDimLayoutInfoList(layoutInfoLst);
        return templateLayout;
    }

    /**
     * 工厂方法
     *
     * @param template 报表模板-数据库实体
     * @return 模板基础信息
     */
    public static TemplateBaseInfo convertToBaseInfoModel(DynamicObject template) {
        // Besides copying fields, this performs database loads for statistical templates, preset
        // metrics and auxiliary fields, so each call costs several queries.
        TemplateBaseInfo templateBaseInfo = new TemplateBaseInfo();
        TemplateType templateType = TemplateType.getByNumber(template.getString("templatetype"));
        templateBaseInfo.setTemplateType(templateType);
        // The system id from model.id is later passed to getMetricMap and, through the template,
        // used by the metric dimension query.
        templateBaseInfo.setSystemId(template.getLong("model.id"));
        templateBaseInfo.setName(template.get("name"));
        templateBaseInfo.setNumber(template.getString("number"));
        templateBaseInfo.setMainTable(template.getBoolean("ismaintable"));
        templateBaseInfo.setStartLocation(template.getString("startcell"));
        String templateUses = template.getString("templateuses");
        templateBaseInfo.setTemplateUses(ITypeEnum.getByNumber(templateUses, TemplateUseType.class));
        templateBaseInfo.setEffectiveDate(template.getDate("effectivedate"));

        DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("statanalysistemplate");

        // A zero-capacity empty list is the default and is kept when no statistical analysis
        // templates are chosen.
        List<ReportTemplate> statReportTemplateList = Lists.newArrayListWithCapacity(0);
        if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
            // Ids of the chosen statistical templates are loaded as full fpm_template rows, and
            // each row is converted through TemplatePOConverter.convertToTemplate.
            List<Long> statTemplateIds = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(statTemplateIds)) {
                DynamicObject[] load = TmcDataServiceHelper.load(statTemplateIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_template"));
                statReportTemplateList = Arrays.stream(load).map(TemplatePOConverter::convertToTemplate).collect(Collectors.toList());
            }
        }
        templateBaseInfo.setStatAnalysisTemplateList(statReportTemplateList);

        // The maximum line count is read from maxnum only for detail templates, and all other
        // types get 0.
        int maxLines = 0;
        if (templateType.getNumber().equals(TemplateType.DETAIL.getNumber())) {
            maxLines = template.getInt("maxnum");
        }
        templateBaseInfo.setMaxLineCount(maxLines);
        templateBaseInfo.setDescription(template.getString("comment"));
        templateBaseInfo.setEnable(template.getBoolean("enable"));
        AmountUnit amount = AmountUnit.getByNumber(template.getString("amountunit"));
        templateBaseInfo.setDetailIncludeSum(template.getBoolean("isincludesum"));
        templateBaseInfo.setAmountUnit(amount);
        // The metric map is loaded once here and reused for every report type row to resolve
        // reference positions into members.
        Map<Object, MetricMember> metricMap = getMetricMap(templateBaseInfo.getSystemId());
        DynamicObjectCollection reportTypeColl = template.getDynamicObjectCollection("reporttypeentry");
        List<TemplateReportType> reportTypeList = new ArrayList<>(reportTypeColl.size());
        for (DynamicObject dynamicObject : reportTypeColl) {
            TemplateReportType templateReportType = new TemplateReportType();
            // Each reporttypeentry row gives a report type id and a referenced report type id
            // through dotted id paths.
            templateReportType.setReportTypeId(dynamicObject.getLong("e_reporttype.id"));
            templateReportType.setReferenceReportTypeId(dynamicObject.getLong("e_refrenceorg.id"));
            // 引用取数位置
            if (StringUtils.isNotEmpty(dynamicObject.getString("refrencepos"))) {
                String[] referencePosArr = dynamicObject.getString("refrencepos").split(",");
                List<TemplateReferencePosType> referencePosTypeArr = new ArrayList<>(referencePosArr.length);
                for (String referencePos : referencePosArr) {
                    if (StringUtils.isNotEmpty(referencePos)) {
                        referencePosTypeArr.add(TemplateReferencePosType.getByNumber(referencePos));
                    }
                }
                templateReportType.setReferencePosTypeS(referencePosTypeArr);
            }
            // newreferencepos ids drop empty references and are cast to Long before they are
            // resolved against the metric map.
            templateReportType.setReferencePosIds(dynamicObject
                    .getDynamicObjectCollection("newreferencepos").stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));


            // Ids not found in the metric map are dropped, so the resolved list can be shorter
            // than the id list.
            templateReportType.setReferencePosList(templateReportType.getReferencePosIds().stream().map(metricMap::get).filter(Objects::nonNull).collect(Collectors.toList()));
            templateReportType.setAuxiliaryFieldIds(dynamicObject
                    .getDynamicObjectCollection("auxiliaryfield").stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));


            // Auxiliary fields are loaded for each report type row separately, and only when ids
            // exist and no list is set on that row yet.
            if (EmptyUtil.isNoEmpty(templateReportType.getAuxiliaryFieldIds()) && EmptyUtil.isEmpty(templateReportType.getAuxiliaryFieldList())) {
                DynamicObject[] load = TmcDataServiceHelper.load(templateReportType.getAuxiliaryFieldIds().toArray(), EntityMetadataCache.getDataEntityType("fpm_auxiliaryfields"));
                templateReportType.setAuxiliaryFieldList(ConverterUtils.convert(AuxiliaryField.class, Arrays.asList(load)));
            }


            // The consult seat type comes from the ITypeEnum lookup, and the period count is
            // copied as stored.
            templateReportType.setConsultSeatType(ITypeEnum.getByNumber(dynamicObject.getString("consultseat"), TemplateConsultSeatType.class));
            templateReportType.setPeriodNum(dynamicObject.getInt("periodnum"));
            reportTypeList.add(templateReportType);
        }
        templateBaseInfo.setReportTypeList(reportTypeList);

        // Without report type rows, the periods come from the reporttype multi-select. Otherwise
        // they are the report type ids of the rows, in row order.
        if (CollectionUtils.isEmpty(reportTypeList)) {
            DynamicObjectCollection periodList = template.getDynamicObjectCollection("reporttype");
            List<Long> periodIdList = periodList.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            templateBaseInfo.setReportPeriods(periodIdList);

        } else {
            List<Long> periodIdList = reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
            templateBaseInfo.setReportPeriods(periodIdList);
        }

        // The smart value-fetch setting is set only when the field is non-empty, and is otherwise
        // left unset on the base info.
        String smartGetSetStr = template.getString("smartgetvalset");
        if (StringUtils.isNotEmpty(smartGetSetStr)) {
            templateBaseInfo.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(smartGetSetStr));
        }
        return templateBaseInfo;
    }

    /**
     * 获取系统预置的额参考项
     *
     * @param bodySysId 体系id
     * @return map<id, metric>
     */
    private static Map<Object, MetricMember> getMetricMap(Object bodySysId) {
        // Every TemplateMetricType except CUSTOM is included, matched by code.
        Set<String> metricCodeSet = Arrays.stream(TemplateMetricType.values()).filter(tm -> tm != TemplateMetricType.CUSTOM).map(TemplateMetricType::getCode).collect(Collectors.toSet());

        // The first query fetches only the ids of the matching preset metric members.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{
                new QFilter("metricpresettype", "in", metricCodeSet)
                        .and("bodysystem", "=", bodySysId)
                        .and("preset", "=", Boolean.TRUE) // 目前只获取预置的指标进行处理
                        .and("dimtype", "=", DimensionType.METRIC.getNumber()),
        });
        // A second load by those ids fetches full fpm_member rows, so the converter sees every
        // field of each member.
        load = TmcDataServiceHelper.load(Arrays.stream(load).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
        // The factory result for the METRIC type is cast to MetricMemberConverter.
        MetricMemberConverter memberConverter = (MetricMemberConverter) MemberConverterFactory.createMemberConverterByDimType(DimensionType.METRIC);
        // The map is keyed by each row's primary key object and holds the converted MetricMember.
        return Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> (MetricMember) memberConverter.convertToMember(dy)));
    }

    /**
     * 填充模板的币别成员信息
     *
     * @param template       模板编辑页面对象
     * @param reportTemplate VO对象
     */
    private static void initCurrencyMember(DynamicObject template, ReportTemplate reportTemplate) {
        DynamicObjectCollection layoutEntry = template.getDynamicObjectCollection("layoutentry");
        // The currency dimension is the first layout row whose dimension's basedata equals the
        // CURRENCY enum number. Without one, the currency member list is not touched.
        Optional<DynamicObject> firstLayoutOptional = layoutEntry.stream().filter(e -> DimsionEnums.CURRENCY.getNumber().equals(e.getDynamicObject("layoutdim").getString("basedata"))).findFirst();
        if (firstLayoutOptional.isPresent()) {
            DynamicObject currencyLayout = firstLayoutOptional.get();
            Object pkValue = currencyLayout.getDynamicObject("layoutdim").getPkValue();
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            // This collects every built template dimension whose dimension id equals the currency
            // dimension's primary key.
            List<TemplateDim> currencyDimList = allTemplateDim.stream().filter(e -> pkValue.equals(e.getDimensionId())).collect(Collectors.toList());
            if (currencyDimList.size() > 0) {
                // Non-empty scopes are merged into a set, which removes repeats. Page scope [1, 2]
                // and column scope [2, 3] give {1, 2, 3}, in the set's iteration order.
                Set<Long> currencyMemberIdSet = currencyDimList.stream().map(TemplateDim::getMemberScope).filter(o -> !CollectionUtils.isEmpty(o)).flatMap(Collection::stream).collect(Collectors.toSet());
                reportTemplate.setCurrencyMemberIdList(new ArrayList<>(currencyMemberIdSet));
            }
        }
    }

    /**
     * 根据表单中的固定表结构布局分录和BOD中的结构信息对象
     *
     * @param dataEntity 表单实体数据
     * @return TemplateLayout 结构信息
     */
    public static TemplateLayout convertDimLayoutInfo(DynamicObject dataEntity) {
        // The layout type is always FIXED here whatever the record says, and only id, location,
        // level, expand, expand members and visibility are filled.
        TemplateLayout templateLayout = new TemplateLayout();
        templateLayout.setTemplateType(TemplateType.FIXED);
        List<TemplateLayout.LayoutInfo> layoutInfoLst = new ArrayList<>(5);
        DynamicObjectCollection dimEntryCol = dataEntity.getDynamicObjectCollection("layoutentry");
        for (DynamicObject dimEntry : dimEntryCol) {

            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            layoutInfo.setDimensionId(dimEntry.getLong("layoutdim.id"));
            layoutInfo.setDimLocation(DimLocation.getByNumber(dimEntry.getString("dimtype")));
            layoutInfo.setLevel(dimEntry.getInt("dimlevel"));
            layoutInfo.setExpand(dimEntry.getBoolean("isopen"));
            DynamicObjectCollection memberList = dimEntry.getDynamicObjectCollection("expandmember");
            // A null expandmember collection yields an empty list.
            List<Long> userIdList = Optional.ofNullable(memberList).map(members -> members.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList())).orElseGet(ArrayList::new);

            layoutInfo.setExpandMembers(userIdList);
            layoutInfo.setVisible(!(dimEntry.getBoolean("dimhide")));
            layoutInfoLst.add(layoutInfo);
        }
        templateLayout.setDimLayoutInfoList(layoutInfoLst);
        return templateLayout;
    }


}
