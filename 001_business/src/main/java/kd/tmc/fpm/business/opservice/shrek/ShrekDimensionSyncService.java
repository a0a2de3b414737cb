/*
 * Marks the selected fpm_dimension records and their members as SYNC_DONE and sends their
 * dimension trees to the Shrek cube of their body system. process checks the system first: if it
 * lacks SYNC_DONE status, process runs the syncsys_mdd operation on the system instead and stops.
 * Otherwise the loaded models collect in syncDimModels, which afterProcess extends with the
 * redundant-field dimensions and sends in one SYNC_DIMENSION command. handlerException marks the
 * collected status objects SYNC_FAILED.
 */
package kd.tmc.fpm.business.opservice.shrek;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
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
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

public class ShrekDimensionSyncService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ShrekDimensionSyncService.class);
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Status objects and dimension models collected by updateDimAndMembersStatus; the models feed
     * afterProcess, and the objects are saved again as SYNC_FAILED by handlerException.
     */
    private List<DynamicObject> syncDimObjs = new ArrayList<>();
    private List<Dimension> syncDimModels = new ArrayList<>();
    private List<DynamicObject> syncDimensionMember = new ArrayList<>();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // bodysystem must be loaded because process and afterProcess read it from the first
        // entity.
        selector.add("bodysystem");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 1. 判断体系是否已同步
        DynamicObject bodySystem = dynamicObjects[0].getDynamicObject("bodysystem");
        DynamicObject systemPO = TmcDataServiceHelper
                .loadSingle(bodySystem.getPkValue(), "fpm_bodysysmanage");
        if (Objects.isNull(systemPO)) { // 体系不存在时不处理
            return;
        }
        // A system not yet synced, e.g. one with status SYNC_FAILED or with no status, is handed
        // to syncsys_mdd, and no dimension status is written here.
        if (!ShrekSyncStatus.SYNC_DONE.name().equals(systemPO.getString("shreksyncstatus"))) {
            OperationServiceHelper.executeOperate("syncsys_mdd", "fpm_bodysysmanage", new DynamicObject[]{systemPO}, OperateOption.create());
            return;
        }
        // 2. 更新状态 及 成员
        updateDimAndMembersStatus(dynamicObjects);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // If process returned early, syncDimModels contains only the redundant-field dimensions
        // added here.
        fillIntoRedundantFieldAsMember();
        DynamicObject bodySystem = dataEntities[0].getDynamicObject("bodysystem");
        // 3. 同步
        long systemId = Long.parseLong(bodySystem.getPkValue().toString());
        // The cube number is derived from the system id and number the same way as in
        // ShrekBodySysSyncService.afterProcess, so both services address the same cube.
        String cubeNumber = ShrekIdUtil.getCubeNumber(String.valueOf(systemId), bodySystem.getString("number"));
        ShrekSyncCommand syncDimensionCommand = new ShrekSyncCommand();
        syncDimensionCommand.setMetaDataByNumber(cubeNumber);
        syncDimensionCommand.setCommandType(ShrekCommandType.SYNC_DIMENSION);
        syncDimensionCommand.setDimensionList(ShrekModelConverter.convertAndFillRoot(cubeNumber, syncDimModels));
        ShrekExecutor.execute(syncDimensionCommand);
    }

    /**
     * Same construction as in the body-system service: one dimension per mapping key and one PLUS
     * member per mapped value, with no ids and nothing saved.
     */
    private void fillIntoRedundantFieldAsMember()
    {
        ReportDataFieldHelper.REDUNDANT_FIELD_MAPPING_MAP.forEach((key,val)->{
            Dimension dim = new Dimension();
            dim.setNumber(key);
            List<DimMember> dimMembers = new ArrayList<>();
            val.forEach(item->{
                DimMember member = new DimMember();
                member.setNumber(item);
                member.setSumType(MemberSumEnum.PLUS.getCode());
                dimMembers.add(member);
            });
            dim.setMemberList(dimMembers);
            syncDimModels.add(dim);
        });
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // Only the dimensions and members of this batch are marked failed; the body system status
        // is left unchanged.
        syncDimObjs.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
        syncDimensionMember.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
        SaveServiceHelper.update(syncDimObjs.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(syncDimensionMember.toArray(new DynamicObject[0]));
    }

    private void updateDimAndMembersStatus(DynamicObject[] objects) {
        // 所有的体系都是一致的
        DynamicObject bodySystem = objects[0].getDynamicObject("bodysystem");
        // The selected entities are the fpm_dimension records themselves, so their primary keys
        // are the main dimension ids to load.
        List<Long> mainIdList = Arrays.stream(objects).map(item -> Long.valueOf(item.getPkValue().toString())).collect(Collectors.toList());
        // 根据维度id, 查询出 当前体系下的维度和维度成员
        List<Dimension> dimensions = dimensionRepository.loadMainDimension(mainIdList);
        setDimensionAndMemberList(bodySystem, dimensions);
        // 更新维度和成员的状态
        SaveServiceHelper.update(syncDimObjs.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(syncDimensionMember.toArray(new DynamicObject[0]));
        // Models are added only after both saves succeed; if a save throws, syncDimModels stays
        // without them.
        syncDimModels.addAll(dimensions);
    }

    /**
     * Same as the body-system version, but it appends to this instance's lists: one partial object
     * per dimension and per member, and nothing is saved here.
     */
    private void setDimensionAndMemberList(DynamicObject bodySystem, List<Dimension> dimList) {
        for (Dimension dimension : dimList) {
            // 更新状态
            DynamicObject dimensionObj = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
            dimensionObj.set("bodysystem", bodySystem);
            dimensionObj.set("id", dimension.getId());
            dimensionObj.set("shrekdatakey", ShrekIdUtil.getDimNumber(dimension.getNumber()));
            dimensionObj.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
            syncDimObjs.add(dimensionObj);
            for (DimMember dimMember : dimension.getAllDimMemberList()) {
                // 更新状态
                DynamicObject member = BusinessDataServiceHelper.newDynamicObject("fpm_member");
                member.set("dimension", dimensionObj);
                member.set("bodysystem", bodySystem.get("id"));
                member.set("id", dimMember.getId());
                member.set("shrekdatakey", CommonUtils.getSyncShrekKey(dimMember));
                member.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
                syncDimensionMember.add(member);
            }
        }
    }
}
