/*
 * Pushes the dimension that saved plan members belong to, together with a derived report-period
 * dimension, to the Shrek cube of their body system. process loads the members and reloads their
 * body system. If that system is already synced, process marks the dimension and all of its
 * members as synced and queues the dimension model; otherwise it only triggers the system sync
 * operation. afterProcess then builds and runs a SYNC_DIMENSION command from the queued models,
 * and handlerException rewrites the recorded dimension and member rows as failed. The fields carry
 * state from process into the later phases, so process must run first.
 */
package kd.tmc.fpm.business.opservice.shrek;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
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
import kd.tmc.fpm.olap.command.ShrekSyncCommand;
import kd.tmc.fpm.olap.command.executor.ShrekExecutor;
import kd.tmc.fpm.olap.enums.ShrekCommandType;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

/**
 * @Description : 成员所属维度同步至Shrek
 */
public class ShrekMemberSyncService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ShrekMemberSyncService.class);
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Body system reloaded in process; afterProcess reads its id, number and report-type entries
     * from here.
     */
    private DynamicObject bodySystem;
    /**
     * Together with syncDimensionMember, holds the dimension and member rows written as SYNC_DONE
     * in updateMembersStatus, kept so handlerException can rewrite them as SYNC_FAILED.
     */
    private List<DynamicObject> syncDimObjs;
    /**
     * Dimension models to send to Shrek; it stays empty when process returns early, which makes
     * afterProcess skip the command.
     */
    private List<Dimension> syncDimModels = new ArrayList<>();
    private List<DynamicObject> syncDimensionMember;

    public ShrekMemberSyncService(){
        this.syncDimObjs = new ArrayList<>();
        this.syncDimensionMember = new ArrayList<>();
    }
    /**
     * Adds the dimension and bodysystem fields to the fields loaded with the operation's data.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("dimension");
        selector.add("bodysystem");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 成员隶属与维度,一次保存应该只有一个维度
        Object[] ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).toArray();
        // Members are reloaded by primary key as full fpm_member objects, but only the first one
        // is read afterwards, so all members in one call are treated as sharing its body system
        // and dimension.
        DynamicObject[] members = TmcDataServiceHelper.load(ids,
                MetadataServiceHelper.getDataEntityType("fpm_member"));
        // 取bodySystem
        DynamicObject bodySys = members[0].getDynamicObject("bodysystem");
        // Reloads the body system as fpm_bodysysmanage to get its sync status, number and
        // report-type entries.
        bodySystem = TmcDataServiceHelper.loadSingle(bodySys.getPkValue(),"fpm_bodysysmanage");
        // 校验BodySystem
        if (Objects.isNull(bodySystem)) {
            // No body system found: nothing is queued, so afterProcess also does nothing.
            return;
        }

        // 是否已同步
        if (!ShrekSyncStatus.SYNC_DONE.name().equals(bodySystem.getString("shreksyncstatus"))) {
            // 自动同步体系
            OperationServiceHelper.executeOperate("syncsys_mdd", "fpm_bodysysmanage", new DynamicObject[]{this.bodySystem}, OperateOption.create());
            // Body system not yet synced: the syncsys_mdd operation is run on it and no member
            // sync follows in this call, so syncDimModels stays empty and afterProcess does
            // nothing.
            return;
        }

        // 更新成员同步状态
        updateMembersStatus(members, bodySystem);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // 无需同步维度
        if (CollectionUtils.isEmpty(syncDimModels)) {
            return;
        }

        // The cube number is derived by ShrekIdUtil from the body system id and number.
        long systemId = Long.parseLong(bodySystem.getPkValue().toString());
        String cubeNumber = ShrekIdUtil.getCubeNumber(String.valueOf(systemId),bodySystem.getString("number"));
        // The report-period dimension is built from the period dimensions already queued, so it is
        // computed before being appended to the same list.
        Dimension reportPeriodDim = generateReportPeriodDim(bodySystem,syncDimModels);
        if (EmptyUtil.isNoEmpty(reportPeriodDim)) {
            syncDimModels.add(reportPeriodDim);
        }

        // The dimension and member rows were already saved as SYNC_DONE during process, before
        // this command runs.
        ShrekSyncCommand syncCommand = new ShrekSyncCommand();
        syncCommand.setMetaDataByNumber(cubeNumber);
        syncCommand.setCommandType(ShrekCommandType.SYNC_DIMENSION);
        syncCommand.setDimensionList(ShrekModelConverter.convertAndFillRoot(cubeNumber,syncDimModels));
        ShrekExecutor.execute(syncCommand);
    }

    /**
     * Marks every dimension and member row recorded by updateMembersStatus as SYNC_FAILED and
     * writes them again; with nothing recorded, both updates receive empty arrays.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        this.syncDimObjs.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
        this.syncDimensionMember.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
        SaveServiceHelper.update(this.syncDimObjs.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(this.syncDimensionMember.toArray(new DynamicObject[0]));
    }

    /**
     * 更新成员同步状态
     * @param objects   待上传成员
     */
    private void updateMembersStatus(DynamicObject[] objects,DynamicObject bodySystem) {

        // Only the first member's dimension is read, following the rule that one save holds
        // members of a single dimension.
        DynamicObject memberObj = objects[0];
        // 解析成员隶属维度
        Object dimensionObj = memberObj.get("dimension");
        List<Dimension> dimensions;
        // The dimension field may hold a bare Long id or a referenced DynamicObject; both paths
        // load the main dimension by that id.
        if  (dimensionObj instanceof Long) {
            dimensions = dimensionRepository.loadMainDimension(Lists.newArrayList((Long) dimensionObj));
        } else {
            dimensions = dimensionRepository.loadMainDimension(Lists.newArrayList((Long)((DynamicObject)dimensionObj).getPkValue()));
        }

        // No dimension model found: nothing is queued or marked.
        if (CollectionUtils.isEmpty(dimensions)) {
            return;
        }
        Dimension dimension = dimensions.get(0);
        syncDimModels.add(dimension);

        // 维度同步状态更新
        DynamicObject dimObj = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
        // New objects carrying the existing id, the Shrek key and SYNC_DONE are written with
        // SaveServiceHelper.update instead of loading and saving the full records.
        dimObj.set("id",dimension.getId());
        dimObj.set("shrekdatakey", ShrekIdUtil.getDimNumber(dimension.getNumber()));
        dimObj.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
        this.syncDimObjs.add(dimObj);

        // Every member of the dimension is marked, not only the members passed in.
        for (DimMember dimMember : dimension.getAllDimMemberList()) {
            // 更新成员同步状态
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("fpm_member");
            member.set("dimension",dimObj);
            member.set("bodysystem",bodySystem.get("id"));
            member.set("id",dimMember.getId());
            member.set("shrekdatakey", CommonUtils.getSyncShrekKey(dimMember));
            member.set("shreksyncstatus",ShrekSyncStatus.SYNC_DONE.name());
            this.syncDimensionMember.add(member);
        }
        // Both updates happen here, inside process, so the rows read SYNC_DONE before the Shrek
        // command in afterProcess has run.
        SaveServiceHelper.update(this.syncDimObjs.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(this.syncDimensionMember.toArray(new DynamicObject[0]));
    }

    /*
     * 按启用的上报类型的报表周期生成报表期间维度
     */
    private Dimension generateReportPeriodDim(DynamicObject system, List<Dimension> dimensions) {
        // Enabled entries (rereporttypestatus "enable") are mapped by report type primary key; two
        // enabled entries with the same report type would make Collectors.toMap throw
        // IllegalStateException.
        DynamicObjectCollection dynamicObjectCollection = system.getDynamicObjectCollection("applyrereportentry");
        Map<Object, DynamicObject> reportTypeDyMap = dynamicObjectCollection.stream()
                .filter(dy -> StringUtils.equals("enable", dy.getString("rereporttypestatus")))
                .map(dy -> dy.getDynamicObject("rerporttype"))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // 获取期间维度成员
        List<DimMember> reportPeriodDimMemberList = dimensions.stream()
                .filter(dimension -> dimension.getDimType().isPeriodDim()).map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull).flatMap(Collection::stream)
                // 获取报表周期成员
                .map(PeriodMember.class::cast)
                // 根据报表周期过滤
                .filter(p -> {
                    // A period member is kept only if its period type id keys an enabled report
                    // type and its period type number matches that report type's orgreportcycle.
                    Long periodTypeId = p.getPeriodTypeId();
                    DynamicObject reportTypeDy = reportTypeDyMap.get(periodTypeId);
                    if (Objects.isNull(reportTypeDy)) {
                        return false;
                    }
                    String number = p.getPeriodType().getNumber();
                    String reportCycle = reportTypeDy.getString("orgreportcycle");
                    // Example: when orgreportcycle is the MONTH_WEEK number, members of both
                    // YEAR_WEEK and MONTH_WEEK period types pass; for any other cycle only members
                    // whose period type number equals it pass.
                    if (PeriodType.MONTH_WEEK == PeriodType.getByNumber(reportCycle)) {
                        return PeriodType.YEAR_WEEK.getNumber().equals(number) || PeriodType.MONTH_WEEK.getNumber().equals(number);
                    }
                    return Objects.equals(number, reportCycle);
                }).collect(Collectors.toList());
        // Always returns a new dimension with the fixed number ReportPeriodDim, even when no
        // member passed and its member list is empty.
        Dimension dimension = new Dimension();
        // 固定的维度编码
        dimension.setNumber("ReportPeriodDim");
        dimension.setMemberList(reportPeriodDimMemberList);
        return dimension;
    }
}
