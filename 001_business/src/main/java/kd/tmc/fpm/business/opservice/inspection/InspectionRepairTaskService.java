/*
 * Builds repair parameters from inspection log records and hands each one to an
 * InspectionController for repair. The log's inspectionscope picks the builder: BILL_NOT_EXIST
 * collects pending execution records, and BILL_INSPECTION collects unrepaired result details
 * together with their error business bills. REPORT_INSPECTION passes a period or date range and an
 * org scope. Logs are handled in array order, and the first failure is logged and rethrown, so
 * later logs in that call are not repaired. A null header, which comes from a bill inspection
 * without result details, skips repair for that log.
 */
package kd.tmc.fpm.business.opservice.inspection;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.mvc.controller.IInspectionController;
import kd.tmc.fpm.business.mvc.controller.impl.InspectionController;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 巡检数据修复调度
 **/
public class InspectionRepairTaskService extends AbstractTmcBizOppService {
    private final static Log logger = LogFactory.getLog(InspectionRepairTaskService.class);

    /**
     * Created directly rather than through the service factory. The one instance is shared by
     * every log in a call.
     */
    private final IInspectionController inspectionController = new InspectionController();

    @Override
    public List<String> getSelector() {
        // Covers the fields read by all three builders. The entry_error_bizinfo fields link each
        // error business bill to its result detail row through a_resultentryid.
        List<String> selectors = super.getSelector();
        selectors.add("inspectionscope");
        selectors.add("exec_period_scope");
        selectors.add("exec_org_scope");
        selectors.add("startdate");
        selectors.add("enddate");
        selectors.add("inspectiontype");
        selectors.add("billno");
        selectors.add("inspection_config");
        selectors.add("entry_result_detail");
        selectors.add("entry_exec_record");
        selectors.add(String.join(".", "entry_exec_record", "e_exec_record"));
        selectors.add(String.join(".", "entry_exec_record", "e_exec_repairresult"));
        selectors.add(String.join(".", "entry_error_bizinfo", "a_resultentryid"));
        selectors.add(String.join(".", "entry_error_bizinfo", "a_bizbillid"));
        selectors.add(String.join(".", "entry_result_detail", "e_detail_repairreuslt"));
        selectors.add(String.join(".", "entry_result_detail", "e_detail_inspecttarget"));
        selectors.add(String.join(".", "entry_result_detail", "e_detail_bizobj"));

        return selectors;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("开始执行数据修复任务");
        for (DynamicObject inspectionLog : dynamicObjects) {
            try {
                //根据巡检的类型和巡检结果封装修复参数
                RepairHeader repairHeader = wrapperHeader(inspectionLog);
                // Only the bill-inspection builder can return null; the other paths always return
                // a header.
                if(!Objects.isNull(repairHeader)) {
                    //执行修复,根据巡检结果判断具体的修复方法
                    inspectionController.repair(repairHeader);
                    inspectionLog.getLong("inspection_config.id");
                }
            } catch (Exception e) {
                logger.error("数据修复任务执行异常，巡检日志：[{}]，巡检配置id：[{}]", inspectionLog.getString("billno"),inspectionLog.getString("inspection_config.number"));
                // Rethrowing stops the loop, so any logs after the failing one stay unprocessed in
                // this call.
                throw e;
            }
        }
        logger.info("数据修复任务执行结束");
    }

    /**
     * Scope values other than the three below yield a RepairHeader with no field set, and that
     * header still goes to repair.
     */
    private RepairHeader wrapperHeader(DynamicObject inspectionLog) {
        String inspectionScope = inspectionLog.getString("inspectionscope");
        switch (inspectionScope) {
            case "BILL_NOT_EXIST": {
                return wrapperBillNotExitHeader(inspectionLog);
            }
            case "BILL_INSPECTION" : {
                return wrapperBIllInspectionHeader(inspectionLog);
            }
            case "REPORT_INSPECTION" : {
                return wrapperAmtConsistencyHeader(inspectionLog);
            }
            default:
                return new RepairHeader();
        }
    }

    // 生成金额一致性的修复参数
    private RepairHeader wrapperAmtConsistencyHeader(DynamicObject inspectionLog) {
        //封装修复的期间范围
        RepairHeader header = new RepairHeader();
        // Log id, configuration id, scope and type are set the same way in each builder.
        header.setInspectionLogId((Long) inspectionLog.getPkValue());
        header.setInspectionConfigId(inspectionLog.getLong("inspection_config.id"));
        header.setInspectionScope(ITypeEnum.getByNumber(inspectionLog.getString("inspectionscope"), InspectionScope.class));
        header.setInspectionType(ITypeEnum.getByNumber(inspectionLog.getString("inspectiontype"), InspectionType.class));
        // A period scope takes precedence over dates. When any period is present, startdate and
        // enddate are not copied to the header.
        DynamicObjectCollection periodScopeColl = inspectionLog.getDynamicObjectCollection("exec_period_scope");
        if (CollectionUtils.isNotEmpty(periodScopeColl)) {
            // Each row of the multi-select collection holds the referenced record under
            // fbasedataid, and its id is collected.
            List<Long> periodScope = periodScopeColl.stream().map(dy -> dy.getDynamicObject("fbasedataid")).map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setPeriodScope(periodScope);
        } else {
            Date startDate = inspectionLog.getDate("startdate");
            Date endDate = inspectionLog.getDate("enddate");
            header.setEndDate(endDate);
            header.setStartDate(startDate);
        }
        //封装修复的主体范围
        DynamicObjectCollection orgScopeCollection = inspectionLog.getDynamicObjectCollection("exec_org_scope");
        // With no org rows, orgScope is left unset on the header.
        if (CollectionUtils.isNotEmpty(orgScopeCollection)) {
            List<Long> orgScope = orgScopeCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid")).map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrgScope(orgScope);
        }
        return header;
    }

    //单据巡检根据日志明细中的修复来决定本次是否要调用修复的方法
    private RepairHeader wrapperBIllInspectionHeader(DynamicObject inspectionLog) {
        RepairHeader header = new RepairHeader();
        DynamicObject config = inspectionLog.getDynamicObject("inspection_config");
        Long id = (Long) inspectionLog.getPkValue();
        // 设置修复日志id
        header.setInspectionLogId(id);
        // The configuration id is read from the loaded inspection_config object's primary key
        // here, while the other builders read inspection_config.id.
        header.setInspectionConfigId((Long) config.getPkValue());
        header.setInspectionScope(ITypeEnum.getByNumber(inspectionLog.getString("inspectionscope"), InspectionScope.class));
        header.setInspectionType(ITypeEnum.getByNumber(inspectionLog.getString("inspectiontype"), InspectionType.class));
        //遍历inspectresult
        DynamicObjectCollection entryEntity = inspectionLog.getDynamicObjectCollection("entry_result_detail");
        // 修复详情为空不做任何事
        if (EmptyUtil.isEmpty(entryEntity)) return null;
        // 获取所有的bizInfo
        DynamicObjectCollection billBizEntry = inspectionLog.getDynamicObjectCollection("entry_error_bizinfo");
        // Groups error bill rows by the result detail row they belong to. Example: rows with
        // a_resultentryid 7, 7 and 9 give {7: two rows, 9: one row}.
        Map<Long, List<DynamicObject>> listMap = billBizEntry.stream().collect(Collectors.groupingBy(dy -> dy.getLong("a_resultentryid")));
        for (DynamicObject dynamicObject : entryEntity) {
            String repairResult = dynamicObject.getString("e_detail_repairreuslt");
            //修复结果为空或已修复时跳过
            if (EmptyUtil.isEmpty(repairResult) || Objects.equals(InspectionRepairResult.REPAIRED.getNumber(),repairResult)) {
                // Details with an empty repair result, or one already marked REPAIRED, are not
                // repaired again.
                continue;
            }
            // A detail with no error bills is skipped as well. If every detail is skipped, the
            // header is still returned with no repair info, unlike the null returned for an empty
            // detail entry.
            List<DynamicObject> billIdList = listMap.get(dynamicObject.getLong("id"));
            if (EmptyUtil.isEmpty(billIdList))
                continue;
            String inspectTarget = dynamicObject.getString("e_detail_inspecttarget");
            // The business object's primary key is a string and serves as the entity type of the
            // bills to repair.
            String entityType = (String) dynamicObject.getDynamicObject("e_detail_bizobj").getPkValue();
            ControlRepairInfo controlRepairInfo = new ControlRepairInfo(ITypeEnum.getByNumber(inspectTarget, InspectionTargetType.class));
            controlRepairInfo.setEntityType(entityType);
            // Storing the detail row id lets the repair refer back to the log detail it came from.
            controlRepairInfo.setLogDetailEntryId(dynamicObject.getLong("id"));
            controlRepairInfo.setInspectionTargetType(InspectionTargetType.getByCode(inspectTarget));
            // Each bill info pairs the error row's own id with the business bill id it reports.
            billIdList.stream().map(dy -> new ControlRepairInfo.LogBillInfo(dy.getLong("id"), dy.getLong("a_bizbillid"))).
                    forEach(controlRepairInfo::addLogBillInfo);
            header.addControlRepairInfo(controlRepairInfo);
        }
        return header;
    }

    //生成单据不存在的修复参数
    private RepairHeader wrapperBillNotExitHeader(DynamicObject inspectionLog) {
        RepairHeader header = new RepairHeader();
        header.setInspectionLogId((Long) inspectionLog.getPkValue());
        header.setInspectionConfigId(inspectionLog.getLong("inspection_config.id"));
        header.setInspectionScope(ITypeEnum.getByNumber(inspectionLog.getString("inspectionscope"), InspectionScope.class));
        header.setInspectionType(ITypeEnum.getByNumber(inspectionLog.getString("inspectiontype"), InspectionType.class));
        DynamicObjectCollection execRecordColl = inspectionLog.getDynamicObjectCollection("entry_exec_record");
        // Keeps only rows that reference an execution record and whose repair result equals
        // PENDING. The resulting list may be empty, and it is set on the header either way.
        List<Long> execRecordIdList = execRecordColl.stream()
                .filter(dynamicObject -> Objects.nonNull(dynamicObject.getDynamicObject("e_exec_record")))
                .filter(dynamicObject -> InspectionRepairResult.PENDING.getNumber().equals(dynamicObject.getString("e_exec_repairresult")))
                .map(dynamicObject -> dynamicObject.getLong("e_exec_record.id")).collect(Collectors.toList());
        header.setExecRecordIdList(execRecordIdList);
        return header;
    }


}
