/*
 * Assembles plan systems and their dimensions from ORM records. loadSystem loads the system master
 * record, then collects main dimensions with their members and detail plan field dimensions,
 * converts them into a FundPlanSystem, and finally attaches auxiliary fields. Main dimensions are
 * loaded in two steps: first ids, then full records. Their members are batch-loaded from
 * fpm_member and grouped by dimension id, so each dimension receives its own member list. Trace
 * spans are opened in try-with-resources so they close even when a load throws.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.DimensionProp;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class DimensionRepository implements IDimensionRepository {
    private static final Log LOGGER = LogFactory.getLog(DimensionRepository.class);

    @Override
    public FundPlanSystem loadSystem(long systemId) {
        // The span's tags mark each loading phase in order, from master data through conversion.
        try (IFpmTraceSpan fpmTraceSpan = IFpmTracer.getInstance().createSpan(DimensionRepository.class.getSimpleName())) {
            fpmTraceSpan.addTag("Load system master data");
            DynamicObject systemPO = TmcDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
            fpmTraceSpan.addTag("Load primary dimension");
            List<Dimension> mainDimList = loadMainDimension(systemId);
            fpmTraceSpan.addTag("Load detail plan fields");
            List<Dimension> detailDimList = loadDetailDimension(systemId);
            // Main dimensions come before detail dimensions in the list passed to the converter.
            List<Dimension> dimList = new ArrayList<>();
            dimList.addAll(mainDimList);
            dimList.addAll(detailDimList);
            fpmTraceSpan.addTag("Conversion system");
            FundPlanSystem system = DimensionPOConverter.convertToSystem(systemPO, dimList);
            // Auxiliary fields are set on the already built system, so this step must follow
            // conversion.
            loadAuxiliaryFields(system);
            return system;
        }
    }

    private void loadAuxiliaryFields(FundPlanSystem system) {
        // This filters on bodysys equal to the system id and reads only the listed fields before
        // converting each record into an AuxiliaryField.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_auxiliaryfields",
                "id,bodysys,usetype,type,ispreset,enable", new QFilter[]{new QFilter("bodysys", "=", system.getId())});
        system.setAuxiliaryFieldList(ConverterUtils.convert(AuxiliaryField.class, Arrays.stream(load).collect(Collectors.toList())));
    }

    /**
     * 根据体系ID加载主维度
     */
    private List<Dimension> loadMainDimension(long systemId) {
        try (IFpmTraceSpan fpmTraceSpan = IFpmTracer.getInstance().createSpan(DimensionRepository.class.getSimpleName())) {
            fpmTraceSpan.addTag("Access");
            // Only the ids of this system's dimensions are used. The overload below reloads them
            // as full records together with their members.
            DynamicObject[] dimArr = TmcDataServiceHelper.load("fpm_dimension",
                    String.join(",", "id", "basedata"),
                    new QFilter[]{new QFilter("bodysystem", "=", systemId)});
            fpmTraceSpan.addTag("assemble");
            List<Long> mainIdList = Arrays.stream(dimArr).map(o -> o.getLong("id")).collect(Collectors.toList());
            List<Dimension> dimensions = loadMainDimension(mainIdList);
            return dimensions;
        }
    }

    /**
     * 根据体系ID加载明细计划字段维度
     */
    private List<Dimension> loadDetailDimension(long systemId) {
        // This is a two-step load. The query returns just the ids, and the full records are then
        // loaded by id with the fpm_detailplanfields entity type.
        DynamicObjectCollection detailDimColl = QueryServiceHelper.query("fpm_detailplanfields", "id",
                new QFilter[]{new QFilter("bodysys", "=", systemId)});
        // A system with no detail plan fields yields an empty list rather than null.
        if (detailDimColl.size() > 0) {
            List<Object> detailIdList = detailDimColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            DynamicObject[] detailDimPO = TmcDataServiceHelper.load(detailIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
            List<Dimension> detailDimList = DimensionPOConverter.convertToDetailDimension(detailDimPO);
            return detailDimList;
        }
        return new ArrayList<>(1);
    }

    @Override
    public Dimension loadDimension(long dimensionId, DimensionType dimType) {
        Dimension dimension;
        // For a detail dimension, this finds the detail-fields record whose entry matches
        // dimensionId and passes both to the converter.
        if (dimType == DimensionType.DETAILDIM) {
            DynamicObject detailPlanFields = TmcDataServiceHelper.loadSingle("fpm_detailplanfields", "id, entryentity",
                    new QFilter[]{new QFilter("entryentity", "=", dimensionId)});
            dimension = DimensionPOConverter.convertToDetailDimension(detailPlanFields, dimensionId);
        } else {
            DynamicObject mainDimension = TmcDataServiceHelper.loadSingle(dimensionId, "fpm_dimension");
            // The basedata string selects the DimsionEnums value, and that value names the entity
            // holding this dimension's members.
            String dimensionType = mainDimension.getString("basedata");
            DimsionEnums dimensionEnum = DimsionEnums.getDimsionByNumber(dimensionType);
            // Members are filtered by both the dimension and its plan system, and only their ids
            // are read. The full member records are loaded by id afterwards.
            DynamicObject[] memberIdArr = TmcDataServiceHelper.load(dimensionEnum.getMetadata(), "id", new QFilter[]{
                    new QFilter("dimension", "=", mainDimension.getPkValue()),
                    new QFilter("bodysystem", "=", mainDimension.getLong("bodysystem.id"))});
            Object[] memIdArr = Arrays.stream(memberIdArr).map(DynamicObject::getPkValue).toArray();
            DynamicObject[] memberArr = TmcDataServiceHelper.load(memIdArr,
                    EntityMetadataCache.getDataEntityType(dimensionEnum.getMetadata()));
            dimension = DimensionPOConverter.convertToMainDimension(mainDimension, Arrays.asList(memberArr));
        }
        return dimension;
    }

    @Override
    public List<Dimension> loadDimensions(long systemId) {
        // Unlike loadDimension, this reads members for all of the system's dimensions from
        // fpm_member in one batch, whatever their basedata type.
        DynamicObject[] dimensions = TmcDataServiceHelper.load("fpm_dimension", DimensionProp.allSelectProp,
                new QFilter[]{new QFilter("bodysystem", "=", systemId)});
        List<Dimension> result = new ArrayList<>(dimensions.length);
        List<Long> mainDimensionIdList = Arrays.stream(dimensions).map(item -> item.getLong("id")).collect(Collectors.toList());

        DynamicObject[] memberIdArr = TmcDataServiceHelper.load("fpm_member", "id",
                new QFilter[]{new QFilter("dimension", "in", mainDimensionIdList)});
        Object[] memIdArr = Arrays.stream(memberIdArr).map(DynamicObject::getPkValue).toArray();
        DynamicObject[] memberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType("fpm_member"));
        // 按维度id分组成员
        Map<Long, List<DynamicObject>> memberArrMap = Arrays.stream(memberArr).collect(Collectors.groupingBy(item -> item.getLong("dimension.id")));

        for (DynamicObject mainDim : dimensions) {
            // A dimension without members gets null from the map, and that null is what the
            // converter receives.
            List<DynamicObject> memberList = memberArrMap.get(mainDim.getLong("id"));
            Dimension dimension = DimensionPOConverter.convertToMainDimension(mainDim, memberList);
            result.add(dimension);
        }
        return result;
    }

    @Override
    public List<Dimension> loadMainDimension(List<Long> dimensionIdS) {
        try (IFpmTraceSpan fpmTraceSpan = IFpmTracer.getInstance().createSpan(DimensionRepository.class.getSimpleName())) {
            fpmTraceSpan.addTag("Access");
            List<Dimension> result = new ArrayList<>(dimensionIdS.size());
            // Ids with no stored record drop out here, because later steps work from the loaded
            // rows rather than from dimensionIdS.
            DynamicObject[] mainDimensionArr = TmcDataServiceHelper.load(dimensionIdS.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fpm_dimension"));
            List<Long> mainDimensionIdList = Arrays.stream(mainDimensionArr).map(item -> item.getLong("id")).collect(Collectors.toList());

            fpmTraceSpan.addTag("Load primary dimension-1");
            // A single "in" query covers the members of every loaded dimension, avoiding one query
            // per dimension.
            DynamicObject[] memberIdArr = TmcDataServiceHelper.load("fpm_member", "id",
                    new QFilter[]{new QFilter("dimension", "in", mainDimensionIdList)});
            fpmTraceSpan.addTag("Load primary dimension members");
            Object[] memIdArr = Arrays.stream(memberIdArr).map(DynamicObject::getPkValue).toArray();
            DynamicObject[] memberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType("fpm_member"));
            // 按维度id分组成员
            Map<Long, List<DynamicObject>> memberArrMap = Arrays.stream(memberArr).collect(Collectors.groupingBy(item -> item.getLong("dimension.id")));

            for (DynamicObject mainDim : mainDimensionArr) {
                // A tag is added once per converted dimension.
                fpmTraceSpan.addTag("Primary dimension conversion");
                List<DynamicObject> memberList = memberArrMap.get(mainDim.getLong("id"));
                Dimension dimension = DimensionPOConverter.convertToMainDimension(mainDim, memberList);
                result.add(dimension);
            }
            return result;
        }
    }

    @Override
    public Dimension saveDimension(Dimension dimension) {
        // Saving is not supported by this repository; every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DimMemberMapping> loadDimMemberMapping(List<Long> ids) {
        // One DimMemberMapping is produced per loaded fpm_dimensionmember record, in the order the
        // load returns them.
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_dimensionmember"));
        List<DimMemberMapping> result = new ArrayList<>(dbDataArr.length);
        for (DynamicObject dbData : dbDataArr) {
            result.add(DimensionPOConverter.convertToDimMemberMapping(dbData));
        }
        return result;
    }

}
