/*
 * Builds the fund-plan domain model from platform data objects: a plan system with its report
 * period settings, main dimensions with member trees, detail dimensions read from entry rows, and
 * dimension member mappings. All methods are static and keep no state between calls. Callers pass
 * objects that are already loaded, and only the mapping conversion queries the database, to expand
 * rows whose range includes lower levels. For those rows, getAllSubData first collects every
 * descendant of the listed ids, level by level, into one flat node list. getAllSubId then walks
 * that list for each row to gather the ids under one root.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.common.enums.BizBDRangeEnum;

public class DimensionPOConverter {
    /**
     * Copies the header fields and turns each row of the report type entry into a
     * ReportPeriodType, keeping entry order. The org, currency and rate type references are
     * dereferenced directly, so each must be filled. The given dimension list is attached as it
     * is.
     */
    public static FundPlanSystem convertToSystem(DynamicObject system, List<Dimension> dimList) {
        FundPlanSystem systemInfo = new FundPlanSystem();
        systemInfo.setId(system.getLong("id"));
        systemInfo.setName(system.getString("name"));
        systemInfo.setNumber(system.getString("number"));
        systemInfo.setOrgId(system.getDynamicObject("org").getLong("id"));
        systemInfo.setCurrencyId(system.getDynamicObject("currency").getLong("id"));
        systemInfo.setExchangeRateId(system.getDynamicObject("ratetype").getLong("id"));
        systemInfo.setEnable(system.getBoolean("enable"));
        systemInfo.setShrekKey(system.getString("shrekdatakey"));
        systemInfo.setDimList(dimList);
        DynamicObjectCollection entryEntity = system.getDynamicObjectCollection("applyrereportentry");
        List<ReportPeriodType> reportPeriodTypeList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            ReportPeriodType reportPeriodType = new ReportPeriodType();
            DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");
            // A row counts as enabled only when its status string equals "enable"; any other
            // value, including empty, gives false.
            reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
            reportPeriodType.setId((Long) entry.getPkValue());
            reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
            reportPeriodType.setName(reportPeriodPO.getString("name"));
            reportPeriodType.setNumber(reportPeriodPO.getString("number"));
            reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
            String detailType = reportPeriodPO.getString("orgreporttype");
            // An empty detail cycle leaves the detail period type null, so callers must handle a
            // report type that has no detail level.
            if (!EmptyUtil.isEmpty(detailType)) {
                reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
            } else {
                reportPeriodType.setDetailPeriodType(null);
            }
            reportPeriodType.setSum(entry.getBoolean("issumreport"));
            reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
            reportPeriodType.setRoll(entry.getBoolean("isroll"));
            reportPeriodType.setRollNum(entry.getInt("rollnumber"));
            reportPeriodType.setRollIncludeDetailPeriod(entry.getBoolean("iscontaindetail"));
            reportPeriodTypeList.add(reportPeriodType);
        }
        systemInfo.setReportTypeList(reportPeriodTypeList);
        return systemInfo;
    }

    /**
     * Maps the header fields and picks a member converter by the dimension type read from the
     * basedata field. Main dimensions are always marked as required.
     */
    public static Dimension convertToMainDimension(DynamicObject mainDimension, List<DynamicObject> memberList) {
        Dimension dimension = new Dimension();
        dimension.setId(mainDimension.getLong("id"));
        dimension.setName(mainDimension.getString("name"));
        dimension.setNumber(mainDimension.getString("number"));
        dimension.setDimensionRel(mainDimension.getString("dimensionrel"));
        dimension.setShrekKey(mainDimension.getString("shrekdatakey"));
        long sysId = mainDimension.getDynamicObject("bodysystem").getLong("id");
        dimension.setSystemId(sysId);
        dimension.setDimType(DimensionType.getDimsionByNumber(mainDimension.getString("basedata")));
        // 维成员列表-正常的扁平树
        IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(dimension.getDimType());
        // With a null or empty member list the converter is not called, and the member list stays
        // unset on the dimension.
        if (!CollectionUtils.isEmpty(memberList)) {
            List<DimMember> memberTreeList = memberConverter.convertToMemberTree(memberList);
            dimension.setMemberList(memberTreeList);
        }
        dimension.setMustInput(true);
        return dimension;
    }
    /**
     * Converts each given entry row in order; each system id comes from the row's own bodysys.id
     * value.
     */
    public static List<Dimension> convertToDetailDimension(DynamicObject[] detailDimensionArr) {
        List<Dimension> detailDimList = new ArrayList<>(detailDimensionArr.length);
        for (DynamicObject detailDimension : detailDimensionArr) {
            detailDimList.add(convertToDetailDimension(detailDimension));
        }
        return detailDimList;
    }
    /**
     * Searches the entry rows for the one whose id equals detailDimId and overrides its system id
     * with the header's bodysys. Returns null when no row matches. detailDimId must not be null,
     * because equals is called on it.
     */
    public static Dimension convertToDetailDimension(DynamicObject detailDimension, Long detailDimId) {
        long sysId = detailDimension.getDynamicObject("bodysys").getLong("id");
        DynamicObjectCollection entryList = detailDimension.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryList) {
            long entryId = entry.getLong("id");
            if (detailDimId.equals(entryId)) {
                Dimension dimension = convertToDetailDimension(entry);
                dimension.setSystemId(sysId);
                return dimension;
            }
        }
        return null;
    }

    /**
     * Maps one detail dimension entry row: the number is the detail type code, and the dimension
     * type is always DETAILDIM.
     */
    private static Dimension convertToDetailDimension(DynamicObject detailDimEntry) {
        Dimension dimension = new Dimension();
        dimension.setId(detailDimEntry.getLong("id"));
        dimension.setSystemId(detailDimEntry.getLong("bodysys.id"));
        dimension.setName(detailDimEntry.getString("name"));
        dimension.setNumber(detailDimEntry.getString("detaildimtype"));
        dimension.setDimType(DimensionType.DETAILDIM);
        dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimEntry.getString("detaildimtype")));
        MemberType memberType = MemberType.getDimsionByNumber(detailDimEntry.getString("datatype"));
        dimension.setMemberType(memberType);
        // 枚举集合
        if (memberType == MemberType.ENUM) {
            String enumVal = detailDimEntry.getString("option");
            dimension.setMemberValList(Arrays.asList(enumVal.split(",")));
        }
        // 基础资料类型
        dimension.setBaseDataType(detailDimEntry.getString("basedatatype.number"));
        dimension.setMustInput(detailDimEntry.getBoolean("ismustinput"));
        dimension.setVisible(detailDimEntry.getBoolean("isshow"));
        return dimension;
    }

    /**
     * Builds a member mapping from a mapping header and its rows. Each row maps a main base data
     * id, plus an assist id, to a dimension member. Rows whose range is the sub-level value also
     * map every descendant of that main id to the same member.
     */
    public static DimMemberMapping convertToDimMemberMapping(DynamicObject dynamicObject) {
        DimMemberMapping dimMemberMapping = new DimMemberMapping();
        dimMemberMapping.setId(dynamicObject.getLong("id"));
        dimMemberMapping.setNumber(dynamicObject.getString("number"));
        dimMemberMapping.setName(dynamicObject.getString("name"));
        dimMemberMapping.setMainEntityType(dynamicObject.getDynamicObject("bizbasedata").getString("number"));
        dimMemberMapping.setDimId(dynamicObject.getLong(String.join(".", "dimension", "id")));

        dimMemberMapping.setAssistEntity(dynamicObject.getBoolean("useassistbasedata"));
        // The assist entity type is read only when the flag is set, so the assist reference need
        // not be filled otherwise.
        if (dynamicObject.getBoolean("useassistbasedata")) {
            dimMemberMapping.setAssistEntityType(dynamicObject.getDynamicObject("assistbizbasedata").getString("number"));
        }

        DynamicObjectCollection entryInfoColl = dynamicObject.getDynamicObjectCollection("entryentity");
        List<MappingInfo> mappingInfos = new ArrayList<>(entryInfoColl.size());


        // 存不存在到下级的
        boolean needSubLevel = entryInfoColl.stream().anyMatch(item -> BizBDRangeEnum.SUBLEVEL.getValue().equals(item.getString("bizbdrange")));
        // Holds the descendant nodes of all sub-level rows together; they are loaded once and
        // shared by the row loop below.
        List<DimTreeNode> allSubDimList = new ArrayList<>(16);
        if(needSubLevel) {
            List<Long> mainIds = entryInfoColl.stream()
                    .filter(e -> BizBDRangeEnum.SUBLEVEL.getValue().equals(e.getString("bizbdrange")))
                    .map(e -> e.getLong("bizbasedatadetailid"))
                    .collect(Collectors.toList());
            if (!mainIds.isEmpty()) {
                // A blank object of the main entity type is created only to read its property
                // metadata. A "parent" property is preferred, then "parentid". If the type has
                // neither, nothing is loaded and sub-level rows map only their own id.
                DynamicObject mainObj = BusinessDataServiceHelper.newDynamicObject(dimMemberMapping.getMainEntityType());
                DynamicObjectType objectType = mainObj.getDynamicObjectType();
                IDataEntityProperty parent = objectType.getProperties().get("parent");
                IDataEntityProperty parentId = objectType.getProperties().get("parentid");
                if (parent != null) {
                    getAllSubData(dimMemberMapping.getMainEntityType(), mainIds, allSubDimList, "parent");
                } else if (parentId != null) {
                    getAllSubData(dimMemberMapping.getMainEntityType(), mainIds, allSubDimList, "parentid");
                }
            }
        }

        for (DynamicObject entryInfo : entryInfoColl) {
            String bizRange = entryInfo.getString("bizbdrange");
            long mainId = entryInfo.getLong("bizbasedatadetailid");

            // A set, so an id reached twice within one row gets a single mapping; the same id
            // coming from two different rows still yields two mappings.
            Set<Long> mainIdList = new HashSet<>(16);
            mainIdList.add(mainId);
            // Example: take a sub-level row with main id 1, where 2 and 3 are children of 1 and 4
            // is a child of 2. It gives ids {1, 2, 3, 4} and four MappingInfo objects that share
            // the row's assist id and member id.
            if(BizBDRangeEnum.SUBLEVEL.getValue().equals(bizRange)){
                List<Long> subIdList = new ArrayList<>(10);
                getAllSubId(allSubDimList, mainId, subIdList);
                mainIdList.addAll(subIdList);
            }
            for (Long currMainId : mainIdList) {
                MappingInfo mappingInfo = new MappingInfo();
                mappingInfo.setMainId(currMainId);
                mappingInfo.setAssistId(entryInfo.getLong("assistbasedatadetailid"));
                mappingInfo.setMemberId(entryInfo.getLong(String.join(".", "dimmember", "id")));
                mappingInfos.add(mappingInfo);
            }
        }
        dimMemberMapping.setMappings(mappingInfos);
        return dimMemberMapping;
    }

    /**
     * Depth-first walk over the preloaded nodes: adds the ids of every node whose parent is
     * parentId, then recurses into each of them. For root 1 in the example above it adds {2, 3},
     * then {4} under 2, and stops at 3 and 4, which have no children. Each call scans the whole
     * list.
     */
    private static void getAllSubId(List<DimTreeNode> allSubDimList, Long parentId, List<Long> subIdList){
        Set<Long> treeNodes = allSubDimList.stream().filter(n -> n.getParentId().equals(parentId))
                .map(DimTreeNode::getId)
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(treeNodes)) {
            return;
        }
        subIdList.addAll(treeNodes);
        for (Long nodeId : treeNodes) {
            getAllSubId(allSubDimList, nodeId, subIdList);
        }
    }

    /**
     * Loads the tree one level per query. It fetches the ids whose parent property is in
     * parentIds, records each as a node with its parent, then recurses with those ids. For roots
     * [1] it finds 2 and 3, then 4 under 2, and ends when a query returns no rows.
     */
    private static void getAllSubData(String entityNumber, List<Long> parentIds, List<DimTreeNode> resultList, String parentIdProp){
        DynamicObjectCollection subObjList = QueryServiceHelper.query(entityNumber, "id,"+parentIdProp, new QFilter(parentIdProp, "in", parentIds).toArray());
        if(!subObjList.isEmpty()) {
            List<Long> subIdList = new ArrayList<>(subObjList.size());
            for (DynamicObject subObj : subObjList) {
                Long id=subObj.getLong("id");
                resultList.add(new DimTreeNode(id, subObj.getLong(parentIdProp)));
                subIdList.add(id);
            }
            getAllSubData(entityNumber, subIdList, resultList, parentIdProp);
        }
    }

    /**
     * Minimal id and parent pair, used only to rebuild the hierarchy in memory.
     */
    private static class DimTreeNode {

        private Long id;
        private Long parentId;

        public DimTreeNode(Long id, Long parentId) {
            this.id = id;
            this.parentId = parentId;
        }
        public Long getId() {
            return id;
        }

        public Long getParentId() {
            return parentId;
        }
    }
}
