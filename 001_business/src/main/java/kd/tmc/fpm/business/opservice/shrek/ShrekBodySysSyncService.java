/*
 * Marks the selected body systems, their dimensions and their members as synced in the database,
 * then sends one cube per system, with its dimensions, to the Shrek side through ShrekExecutor
 * commands. process saves the SYNC_DONE statuses first and records the saved system objects in
 * syncSystem and the loaded dimension models in syncDimensions. afterProcess reads both, so it
 * depends on process having run first on the same instance. For each system, afterProcess also
 * adds a report-period dimension and dimensions built from
 * ReportDataFieldHelper.REDUNDANT_FIELD_MAPPING_MAP before sending. On failure, handlerException
 * re-saves every collected system, dimension and member object as SYNC_FAILED.
 */
package kd.tmc.fpm.business.opservice.shrek;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.converter.ShrekModelConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.helper.ReportDataFieldHelper;
import kd.tmc.fpm.olap.command.ShrekSyncCommand;
import kd.tmc.fpm.olap.command.executor.ShrekExecutor;
import kd.tmc.fpm.olap.enums.ShrekCommandType;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

public class ShrekBodySysSyncService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ShrekBodySysSyncService.class);
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Partial fpm_bodysysmanage objects built and saved by updateSystemStatus; afterProcess sends
     * one cube for each of them, and handlerException flips them to SYNC_FAILED.
     */
    private List<DynamicObject> syncSystem = new ArrayList<>();
    /**
     * Partial fpm_dimension and fpm_member status objects collected by updateDimAndMembersStatus;
     * they are saved as SYNC_DONE there and saved again as SYNC_FAILED by handlerException.
     */
    private List<DynamicObject> syncDim;
    private List<DynamicObject> syncDimensionMember;

    // sysId  <-> dimList维度列表带成员
    private Map<Long, List<Dimension>> syncDimensions = new HashMap<>();

    public ShrekBodySysSyncService() {
        syncDim = new ArrayList<>();
        syncDimensionMember = new ArrayList<>();
    }

    @Override
    public List<String> getSelector() {
        // The status and key fields and the report-type entry columns are added so that the
        // entities reaching afterProcess carry applyrereportentry, which generateReportPeriodDim
        // reads.
        List<String> selector = super.getSelector();
        selector.add("shreksyncstatus");
        selector.add("shrekdatakey");
        // 附加报表类型
        selector.add(String.join(".", "applyrereportentry", "rereporttypestatus"));
        selector.add(String.join(".", "applyrereportentry", "rerporttype"));
        return selector;
    }

    /**
     * Only the system objects returned by updateSystemStatus feed the dimension step, so the
     * dimension query covers exactly the systems of this batch.
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 1. 体系状态更新
        List<DynamicObject> syncSuccessList = updateSystemStatus(dynamicObjects);
        // 2. 维度&成员状态更新, 更新维度中的成员
        updateDimAndMembersStatus(syncSuccessList);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Keys the incoming entities by primary key so each saved system in syncSystem can find
        // its original entity with its report-type rows; Collectors.toMap throws
        // IllegalStateException if two entities share a key.
        Map<Object, DynamicObject> systemMap = Arrays
                .stream(dataEntities)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // 3. 每个体系创建一个cube
        for (DynamicObject system : syncSystem) {
            // The primary key is parsed through its string form so it matches the long keys that
            // updateDimAndMembersStatus put into syncDimensions.
            long systemId = Long.parseLong(system.getPkValue().toString());
            // cube number
            String cubeNumber = ShrekIdUtil.getCubeNumber(String.valueOf(systemId), system.getString("number"));
            ShrekSyncCommand syncCubeCommand = new ShrekSyncCommand();
            syncCubeCommand.setCommandType(ShrekCommandType.SYNC_CUBE);
            syncCubeCommand.setMetaDataByNumber(cubeNumber);
            ShrekExecutor.execute(syncCubeCommand);
            // 4. 同步维度和成员
            List<Dimension> dimensions = syncDimensions.computeIfAbsent(systemId, k -> new ArrayList<>());
            // 获取报表期间维度
            Dimension reportPeriodDim = generateReportPeriodDim(systemMap.get(system.getPkValue()), dimensions);
            if (EmptyUtil.isNoEmpty(reportPeriodDim)) {
                // This changes the list held in syncDimensions. If a system had no fpm_dimension
                // rows, an empty list was stored for it just above.
                dimensions.add(reportPeriodDim);
            }
            // Appends the redundant-field dimensions to the same list, so it must run after
            // computeIfAbsent above has stored a list for systemId, or syncDimensions.get would
            // return null.
            fillIntoRedundantFieldAsMember(systemId);
            // At this point the list holds the loaded dimensions, the report-period dimension and
            // the redundant-field dimensions, all converted together for this cube number.
            List<ShrekDimension> shrekDimensions = ShrekModelConverter.convertAndFillRoot(cubeNumber, dimensions);
            ShrekSyncCommand syncDimensionCommand = new ShrekSyncCommand();
            syncDimensionCommand.setMetaDataByNumber(cubeNumber);
            syncDimensionCommand.setCommandType(ShrekCommandType.SYNC_DIMENSION);
            syncDimensionCommand.setDimensionList(shrekDimensions);
            ShrekExecutor.execute(syncDimensionCommand);
        }
    }

    /**
     * Builds a dimension numbered ReportPeriodDim from the members of the system's period
     * dimensions whose period type is an enabled report type of the system and matches that type's
     * orgreportcycle. It always returns a new Dimension, with an empty member list when no report
     * type is enabled or no member matches.
     */
    private Dimension generateReportPeriodDim(DynamicObject system, List<Dimension> dimensions) {
        DynamicObjectCollection dynamicObjectCollection = system.getDynamicObjectCollection("applyrereportentry");
        // Maps each enabled row's rerporttype by primary key; two enabled rows with the same
        // report type make toMap throw IllegalStateException.
        Map<Object, DynamicObject> reportTypeDyMap = dynamicObjectCollection
                .stream()
                .filter(dy -> StringUtils.equals("enable", dy.getString("rereporttypestatus")))
                .map(dy -> dy.getDynamicObject("rerporttype"))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        List<DimMember> reportPeriodDimMemberList = dimensions.stream()
                .filter(s -> s.getDimType().isPeriodDim())
                .map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(PeriodMember.class::cast)
                .filter(p -> {
                    Long periodTypeId = p.getPeriodTypeId();
                    DynamicObject reportTypeDy = reportTypeDyMap.get(periodTypeId);
                    if (Objects.isNull(reportTypeDy)) {
                        return false;
                    }
                    String number = p.getPeriodType().getNumber();
                    final String reportCycle = reportTypeDy.getString("orgreportcycle");
                    // Example: a report type whose orgreportcycle is the MONTH_WEEK number keeps
                    // both YEAR_WEEK and MONTH_WEEK members of that period type, while any other
                    // cycle keeps only members whose period-type number equals the cycle exactly.
                    if (PeriodType.MONTH_WEEK == PeriodType.getByNumber(reportCycle)) {
                        return PeriodType.YEAR_WEEK.getNumber().equals(number)
                                || PeriodType.MONTH_WEEK.getNumber().equals(number);
                    } else {
                        return Objects.equals(number, reportCycle);
                    }
                }).collect(Collectors.toList());
        Dimension dimension = new Dimension();
        dimension.setNumber("ReportPeriodDim");
        dimension.setMemberList(reportPeriodDimMemberList);
        return dimension;
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // Every object collected before the failure is marked SYNC_FAILED, possibly including
        // systems that updateSystemStatus already saved as SYNC_DONE; a list that was still empty
        // leads to an update with an empty array.
        syncSystem.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
        syncDim.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
        syncDimensionMember.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
        SaveServiceHelper.update(syncSystem.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(syncDim.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(syncDimensionMember.toArray(new DynamicObject[0]));
    }

    /**
     * Builds one new partial fpm_bodysysmanage object per input, carrying only id, number,
     * shrekdatakey and SYNC_DONE, saves them all in one update call and records them in
     * syncSystem.
     */
    private List<DynamicObject> updateSystemStatus(DynamicObject[] dynamicObjects) {
        List<DynamicObject> updateSystem = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            ShrekSyncStatus systemStatus = ShrekSyncStatus.SYNC_DONE;
            // 将体系状态更新为同步完成
            DynamicObject bodySystem = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
            bodySystem.set("id", dynamicObject.getPkValue());
            bodySystem.set("number", dynamicObject.getString("number"));
            // The key is the primary key string followed by the number, e.g. pk 100 and number S01
            // give 100S01.
            String cubeNumber = dynamicObject.getPkValue() + dynamicObject.getString("number");
            bodySystem.set("shrekdatakey", cubeNumber);
            bodySystem.set("shreksyncstatus", systemStatus.name());
            updateSystem.add(bodySystem);
        }
        SaveServiceHelper.update(updateSystem.toArray(new DynamicObject[0]));
        syncSystem.addAll(updateSystem);
        return updateSystem;
    }

    private void updateDimAndMembersStatus(List<DynamicObject> syncSuccessList) {
        Set<Object> ids = syncSuccessList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // The reloaded full system objects, not the partial status objects, become the bodysystem
        // reference on each dimension update object.
        DynamicObject[] systemList = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        Map<Object, DynamicObject> systemMap = Arrays
                .stream(systemList)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // 先查出所有维度
        DynamicObject[] dimArr = TmcDataServiceHelper.load("fpm_dimension",
                String.join(",", "id", "basedata", "bodysystem"),
                new QFilter[]{new QFilter("bodysystem", "in", ids)});
        // 按体系分组
        Map<Object, List<DynamicObject>> collect = Arrays
                .stream(dimArr)
                .collect(Collectors.groupingBy(o -> o.getDynamicObject("bodysystem").getPkValue()));
        // Only systems with at least one fpm_dimension row get an entry in syncDimensions;
        // afterProcess covers the rest with computeIfAbsent.
        for (Map.Entry<Object, List<DynamicObject>> entry : collect.entrySet()) {
            Object systemId = entry.getKey();
            List<Long> mainIdList = entry.getValue().stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            // 根据维度id, 查询出 当前体系下的维度和维度成员
            List<Dimension> dimensions = dimensionRepository.loadMainDimension(mainIdList);
            DynamicObject system = systemMap.get(systemId);
            setDimensionAndMemberList(syncDim, syncDimensionMember, system, dimensions);
            // These dimension models are kept per system for afterProcess, which later appends
            // more dimensions to this same list.
            syncDimensions.put(Long.parseLong(systemId.toString()), dimensions);
        }
        // 更新维度和成员的状态
        SaveServiceHelper.update(syncDim.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(syncDimensionMember.toArray(new DynamicObject[0]));
    }

    /**
     * For each dimension and each of its members, builds a partial fpm_dimension or fpm_member
     * object with id, owning system, Shrek key and SYNC_DONE and appends it to the given lists;
     * nothing is saved here.
     */
    private void setDimensionAndMemberList(List<DynamicObject> updateDimension, List<DynamicObject> updateMember, DynamicObject bodySystem, List<Dimension> dimList) {
        for (Dimension dimension : dimList) {
            // 更新状态
            DynamicObject dimensionObj = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
            dimensionObj.set("bodysystem", bodySystem);
            dimensionObj.set("id", dimension.getId());
            dimensionObj.set("shrekdatakey", ShrekIdUtil.getDimNumber(dimension.getNumber()));
            dimensionObj.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
            updateDimension.add(dimensionObj);
            for (DimMember dimMember : dimension.getAllDimMemberList()) {
                // 更新状态
                DynamicObject member = BusinessDataServiceHelper.newDynamicObject("fpm_member");
                member.set("dimension", dimensionObj);
                member.set("bodysystem", bodySystem.get("id"));
                member.set("id", dimMember.getId());
                member.set("shrekdatakey", CommonUtils.getSyncShrekKey(dimMember));
                member.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
                updateMember.add(member);
            }
        }
    }

    /**
     * Adds one dimension per REDUNDANT_FIELD_MAPPING_MAP entry, numbered by the key, with one
     * member per mapped value, each summed with PLUS; these dimensions and members carry no ids
     * and are not written to the database.
     */
    private void fillIntoRedundantFieldAsMember(long systemId) {
        // Assumes that a list has already been stored for this system.
        List<Dimension> dimensions = syncDimensions.get(systemId);
        ReportDataFieldHelper.REDUNDANT_FIELD_MAPPING_MAP.forEach((key, val) -> {
            Dimension dim = new Dimension();
            dim.setNumber(key);
            List<DimMember> dimMembers = new ArrayList<>();
            val.forEach(item -> {
                DimMember member = new DimMember();
                member.setNumber(item);
                member.setSumType(MemberSumEnum.PLUS.getCode());
                dimMembers.add(member);
            });
            dim.setMemberList(dimMembers);
            dimensions.add(dim);
        });
    }
}
