/*
 * Pushes fund plan systems (fpm_bodysysmanage), with their dimensions and members, to the Shrek
 * multidimensional store when the startmutilsync switch is on. updateData loads every system not
 * yet in SYNC_DONE. It first saves SYNC_DONE and data keys for those systems and for their
 * dimensions and members, and caches the Dimension models per system id in instance fields. It
 * then sends one SYNC_CUBE and one SYNC_DIMENSION command per system; the latter carries the
 * stored dimensions plus a derived report period dimension and dimensions built from redundant
 * fields. If any step for a system throws, that system and its cached dimension and member records
 * are saved as SYNC_FAILED.
 */
package kd.tmc.fpm.business.mvc.service.impl;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.converter.ShrekModelConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.helper.ReportDataFieldHelper;
import kd.tmc.fpm.olap.command.ShrekSyncCommand;
import kd.tmc.fpm.olap.command.executor.ShrekExecutor;
import kd.tmc.fpm.olap.enums.ShrekCommandType;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 同步多维体系数据到多维数据库
 *
 */
public class ShrekBodySystemSyncUpgradeServiceImpl implements IUpgradeService {

    private final static Log logger = LogFactory.getLog(ShrekBodySystemSyncUpgradeServiceImpl.class);

    /**
     * Source of the Dimension models, with their members, that updateDimAndMembersStatus loads per
     * system and that the sync commands later carry.
     */
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * 同步成功 体系
     */
    private List<DynamicObject> syncSystem = new ArrayList<>();

    /**
     * 同步成功 维度
     */
    private List<DynamicObject> syncDim;

    /**
     * 同步成功 维度成员
     */
    private List<DynamicObject> syncDimensionMember;

    /**
     * 同步成功的维度列表
     */
    private Map<Long, List<Dimension>> syncDimensions = new HashMap<>();

    /**
     * The lists and the map start empty and nothing in this class clears them, so each updateData
     * call on the same instance adds to what earlier calls collected.
     */
    public ShrekBodySystemSyncUpgradeServiceImpl() {
        syncDim = new ArrayList<>();
        syncDimensionMember = new ArrayList<>();
    }

    /**
     * Status is saved as SYNC_DONE before any command runs. A system whose commands succeed
     * therefore needs no further write, and only the failure path changes it again.
     */
    @Override
    public void updateData() {
        logger.info("[ShrekBodySystemSyncUpgradeServiceImpl] >>>> 体系、维度同步多维数据库开始... ");

        // With the global switch off, nothing is loaded or written.
        if (!FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            logger.info("未启动多维同步功能，停止同步.");
            return;
        }

        // The two applyrereportentry columns are loaded only for generateReportPeriodDim, which
        // reads each entry's enable status and report type.
        String selectProp = String.join(",", "id", "number", "shreksyncstatus", "shrekdatakey", String.join(".", "applyrereportentry", "rereporttypestatus"), String.join(".", "applyrereportentry", "rerporttype"));
        // Only systems whose status is not SYNC_DONE are picked up, so systems that failed or were
        // never synced are retried on each run; an empty result ends the call with nothing
        // written.
        DynamicObject[] allSystem = TmcDataServiceHelper.load("fpm_bodysysmanage", selectProp, new QFilter[]{new QFilter("shreksyncstatus", "!=", ShrekSyncStatus.SYNC_DONE.name())});
        if (allSystem == null || allSystem.length == 0) {
            logger.info("[ShrekBodySystemSyncUpgradeServiceImpl] >>>> 体系、维度同步多维数据库结束, 体系查询为空");
            return;
        }

        //更新体系、维度、成员状态
        List<DynamicObject> syncSuccessList = updateSystemStatus(allSystem);
        // This must follow updateSystemStatus: it takes the ids of the systems just marked and
        // fills syncDim, syncDimensionMember and syncDimensions, which the loop below and its
        // failure path read.
        updateDimAndMembersStatus(syncSuccessList);

        // The objects in syncSystem are newly built and carry only id, number, key and status. The
        // loaded object, found here by primary key, is needed for the applyrereportentry rows.
        Map<Object, DynamicObject> systemMap = Arrays.stream(allSystem).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // Iterates syncSystem, not allSystem, so on a reused instance systems marked in earlier
        // calls are sent again.
        for (DynamicObject system : syncSystem) {
            try {
                logger.info("[ShrekBodySystemSyncUpgradeServiceImpl] >>>> 当前同步体系为:{}", system.getString("id"));
                // The key is parsed from the primary key text in the same way as in
                // updateDimAndMembersStatus, so lookups in syncDimensions match.
                long systemId = Long.parseLong(system.getPkValue().toString());
                String cubeNumber = ShrekIdUtil.getCubeNumber(String.valueOf(systemId), system.getString("number"));
                //同步体系
                ShrekSyncCommand syncCubeCommand = new ShrekSyncCommand();
                syncCubeCommand.setCommandType(ShrekCommandType.SYNC_CUBE);
                syncCubeCommand.setMetaDataByNumber(cubeNumber);
                ShrekExecutor.execute(syncCubeCommand);

                //同步维度
                List<Dimension> dimensions = syncDimensions.computeIfAbsent(systemId, k -> new ArrayList<>());
                // A system with no stored dimension has no entry in syncDimensions, so
                // computeIfAbsent stores an empty list and the commands still run with only
                // derived dimensions. The period dimension is built before the redundant-field
                // dimensions are appended, so only stored period dimensions feed it.
                Dimension reportPeriodDim = generateReportPeriodDim(systemMap.get(system.getPkValue()), dimensions);
                if (EmptyUtil.isNoEmpty(reportPeriodDim)) {
                    dimensions.add(reportPeriodDim);
                }
                // This reads syncDimensions.get(systemId) and appends to it, so it relies on the
                // list that computeIfAbsent stored above.
                fillIntoRedundantFieldAsMember(systemId);

                ShrekSyncCommand syncDimensionCommand = new ShrekSyncCommand();
                syncDimensionCommand.setMetaDataByNumber(cubeNumber);
                syncDimensionCommand.setCommandType(ShrekCommandType.SYNC_DIMENSION);
                syncDimensionCommand.setDimensionList(ShrekModelConverter.convertAndFillRoot(cubeNumber, dimensions));
                ShrekExecutor.execute(syncDimensionCommand);
            } catch (Throwable e) {
                logger.warn("[ShrekBodySystemSyncUpgradeServiceImpl] >>>> 体系、维度同步多维数据库结束, 体系：{}，同步报错:{}", system.getString("number"), ExceptionUtils.getStackTrace(e));
                //将体系状态更改为 同步失败
                system.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name());
                SaveServiceHelper.update(new DynamicObject[]{system});
                //体系下更新失败的维度
                if (CollectionUtils.isNotEmpty(syncDim)) {
                    // The lists hold records of every system in the run, so they are matched on
                    // the bodysystem reference set in setDimensionAndMemberList, and only the
                    // failing system's dimensions change.
                    List<DynamicObject> updateFailDim = syncDim.stream().filter(item -> item.getDynamicObject("bodysystem").getPkValue().equals(system.getPkValue())).collect(Collectors.toList());
                    updateFailDim.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
                    SaveServiceHelper.update(updateFailDim.toArray(new DynamicObject[0]));
                }
                //体系下更新失败的维度成员
                if (CollectionUtils.isNotEmpty(syncDimensionMember)) {
                    // Members are matched the same way, through the bodysystem reference given to
                    // each member object.
                    List<DynamicObject> updateFailDimMember = syncDimensionMember.stream().filter(item -> item.getDynamicObject("bodysystem").getPkValue().equals(system.getPkValue())).collect(Collectors.toList());
                    updateFailDimMember.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
                    SaveServiceHelper.update(updateFailDimMember.toArray(new DynamicObject[0]));
                }
            }
        }
        logger.info("[ShrekBodySystemSyncUpgradeServiceImpl] >>>> 体系、维度同步多维数据库结束... ");
    }

    // 构建报表期间维度
    private Dimension generateReportPeriodDim(DynamicObject system, List<Dimension> dimensions) {
        // 仅保留启用的周期类型，和对应的周期维度成员(存在，不存在则剔除)
        DynamicObjectCollection dynamicObjectCollection = system.getDynamicObjectCollection("applyrereportentry");
        // Keys are the primary keys of the report types of enabled entries. Two enabled entries
        // with the same report type make Collectors.toMap throw IllegalStateException.
        Map<Object, DynamicObject> reportTypeDyMap = dynamicObjectCollection.stream()
                .filter(dy -> StringUtils.equals("enable", dy.getString("rereporttypestatus")))
                .map(dy -> dy.getDynamicObject("rerporttype"))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // 所有的报表期间成员
        List<DimMember> reportPeriodDimMemberList = dimensions.stream().filter(dimension -> dimension.getDimType().isPeriodDim())
                .map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(PeriodMember.class::cast)
                .filter(p -> {
                    // 过滤掉未启用的期间类型，以及非对应报表主期间的周期成员
                    Long periodTypeId = p.getPeriodTypeId();
                    // Example: a member with period type id 7 is kept only if an enabled entry's
                    // report type has key 7 and that type's orgreportcycle equals the member's
                    // period type number; any other member is dropped. Every member of a period
                    // dimension is cast to PeriodMember first.
                    DynamicObject reportTypeDy = reportTypeDyMap.get(periodTypeId);
                    if (Objects.isNull(reportTypeDy)) {
                        return false;
                    }
                    String reportCycle = reportTypeDy.getString("orgreportcycle");
                    return Objects.equals(p.getPeriodType().getNumber(), reportCycle);
                }).collect(Collectors.toList());
        // A new dimension is always returned, with no id and the number ReportPeriodDim; its
        // member list is empty when no entry is enabled or no member matches.
        Dimension dimension = new Dimension();
        dimension.setNumber("ReportPeriodDim");
        dimension.setMemberList(reportPeriodDimMemberList);
        return dimension;
    }

    /**
     * Builds one new fpm_bodysysmanage object per loaded system, holding only the fields set
     * below, and saves them in a single update. The same objects are appended to syncSystem and
     * returned.
     */
    private List<DynamicObject> updateSystemStatus(DynamicObject[] dynamicObjects) {
        List<DynamicObject> updateSystem = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            ShrekSyncStatus systemStatus = ShrekSyncStatus.SYNC_DONE;
            DynamicObject bodySystem = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
            bodySystem.set("id", dynamicObject.getPkValue());
            bodySystem.set("number", dynamicObject.getString("number"));
            // The data key is the primary key text followed by the number: pk 1001 with number
            // FP01 gives 1001FP01.
            String cubeNumber = dynamicObject.getPkValue() + dynamicObject.getString("number");
            bodySystem.set("shrekdatakey", cubeNumber);
            bodySystem.set("shreksyncstatus", systemStatus.name());
            updateSystem.add(bodySystem);
        }
        SaveServiceHelper.update(updateSystem.toArray(new DynamicObject[0]));
        syncSystem.addAll(updateSystem);
        return updateSystem;
    }

    /**
     * Loads, for the given systems, their dimension rows and Dimension models, queues SYNC_DONE
     * status objects for both dimensions and members, and saves them in two batch updates.
     */
    private void updateDimAndMembersStatus(List<DynamicObject> syncSuccessList) {
        Set<Object> ids = syncSuccessList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        //加载体系
        DynamicObject[] systemList  = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        // The fully loaded systems are used as the bodysystem reference on each new dimension and
        // member object.
        Map<Object, DynamicObject> systemMap = Arrays.stream(systemList).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        //维度
        DynamicObject[] dimArr = TmcDataServiceHelper.load("fpm_dimension", String.join(",", "id", "basedata", "bodysystem"), new QFilter[]{new QFilter("bodysystem", "in", ids)});
        // Groups dimension rows by owning system; a system with no dimension rows gets no entry
        // here and so none in syncDimensions.
        Map<Object, List<DynamicObject>> collect = Arrays.stream(dimArr).collect(Collectors.groupingBy(o1 -> o1.getDynamicObject("bodysystem").getPkValue()));
        for (Map.Entry<Object, List<DynamicObject>> entry : collect.entrySet()) {
            Object systemId = entry.getKey();
            // The ids of one system's dimension rows are passed to the repository together.
            List<Long> mainIdList = entry.getValue().stream().map(o1 -> o1.getLong("id")).collect(Collectors.toList());
            List<Dimension> dimensions = dimensionRepository.loadMainDimension(mainIdList);
            DynamicObject system = systemMap.get(systemId);
            setDimensionAndMemberList(syncDim, syncDimensionMember, system, dimensions);
            // The key is parsed to long, matching the lookup in updateData.
            syncDimensions.put(Long.parseLong(systemId.toString()), dimensions);
        }

        // Both saves run once, after all systems are processed, and cover everything collected so
        // far in syncDim and syncDimensionMember.
        SaveServiceHelper.update(syncDim.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(syncDimensionMember.toArray(new DynamicObject[0]));
    }

    /**
     * Builds one new fpm_dimension object per dimension and one new fpm_member object per member.
     * Each carries only its id, owning system, data key and SYNC_DONE, and is appended to the
     * caller's lists.
     */
    private void setDimensionAndMemberList(List<DynamicObject> updateDimension, List<DynamicObject> updateMember, DynamicObject bodySystem, List<Dimension> dimList) {
       //维度和维度成员 状态
        for (Dimension dimension : dimList) {
            DynamicObject dimensionObj = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
            dimensionObj.set("bodysystem", bodySystem);
            dimensionObj.set("id", dimension.getId());
            dimensionObj.set("shrekdatakey", ShrekIdUtil.getDimNumber(dimension.getNumber()));
            dimensionObj.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
            updateDimension.add(dimensionObj);
            for (DimMember dimMember : dimension.getAllDimMemberList()) {
                DynamicObject member = BusinessDataServiceHelper.newDynamicObject("fpm_member");
                // Each member points to the new dimension object built just above, not to a loaded
                // record.
                member.set("dimension", dimensionObj);
                member.set("bodysystem", bodySystem);
                member.set("id", dimMember.getId());
                member.set("shrekdatakey", ShrekIdUtil.getDefaultMemberNumber(dimMember.getNumber()));
                member.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
                updateMember.add(member);
            }
        }
    }

    /**
     * 将冗余字段转换成维度成员进行处理
     */
    private void fillIntoRedundantFieldAsMember(long systemId) {
        // Appends one dimension per mapping entry, with a member for each mapped name; these
        // members have a number and the PLUS sum type, and no id.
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
