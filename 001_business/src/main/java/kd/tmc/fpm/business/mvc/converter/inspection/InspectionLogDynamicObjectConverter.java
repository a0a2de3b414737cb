/*
 * Builds a new fpm_inspection_log dynamic object from an inspection log model. convert copies the
 * header fields, loads the scope members and notified users into multi-valued properties, and
 * stamps the current request user as creator. When the execution result is anything but SUCCESS,
 * it then fills entry rows according to the log's concrete subtype. For bill inspection logs, each
 * result-detail row gets a pre-generated id first. The error bill rows and error execution record
 * rows live in header-level entries shared by all details, and they point back to their detail
 * through their resultentryid fields.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.Deque;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionDetail;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BillNotExistInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BillNotExistLog;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 日志表的转换器
 */
public class InspectionLogDynamicObjectConverter implements IConverter<DynamicObject, BaseLog> {

    /**
     * Requires a non-null inspection type, scope, execution status and execution result, because
     * each is dereferenced without a check. The repair result and the three id lists may be null
     * or empty, and their fields are then left unset.
     */
    @Override
    public DynamicObject convert(BaseLog log) {
        // Starts from a blank object of the log entity rather than a loaded record, and the
        // model's id is copied in as is.
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_inspection_log");

        // 设置基本信息
        dynamicObject.set("id", log.getId());
        dynamicObject.set("bodysys", log.getSystemId());
        dynamicObject.set("inspectiontype", log.getInspectionType().getNumber());
        dynamicObject.set("inspectionscope", log.getInspectionScope().getNumber());

        // 设置期间范围
        List<Long> inspectionPeriodScope = log.getInspectionPeriodScope();

        if(CollectionUtils.isNotEmpty(inspectionPeriodScope)){
            // Loads the referenced fpm_member records by id and wraps them as values of the
            // multi-valued exec_period_scope property. With a null or empty list, the property
            // keeps its default.
            DynamicObject[] inspectionPeriodArray = TmcDataServiceHelper.load(inspectionPeriodScope.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));

            DynamicObjectCollection periodScopeColl = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "exec_period_scope", inspectionPeriodArray);

            dynamicObject.set("exec_period_scope", periodScopeColl);
        }

        // 设置组织范围
        List<Long> inspectionOrgScope = log.getInspectionOrgScope();

        if(CollectionUtils.isNotEmpty(inspectionOrgScope)){
            // Organisation scope ids are loaded from fpm_member, the same entity as periods, and
            // are wrapped for exec_org_scope in the same way.
            DynamicObject[] inspectionOrgArray = TmcDataServiceHelper.load(inspectionOrgScope.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));

            DynamicObjectCollection orgScopeColl = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "exec_org_scope", inspectionOrgArray);

            dynamicObject.set("exec_org_scope", orgScopeColl);
        }

        // 设置被通知者范围
        List<Long> notifyStaffIdList = log.getNotifyStaffIdList();

        if (CollectionUtils.isNotEmpty(notifyStaffIdList)) {
            // Notified staff are loaded as bos_user records instead.
            DynamicObject[] notifyStaffArray = TmcDataServiceHelper.load(notifyStaffIdList.toArray(), EntityMetadataCache.getDataEntityType("bos_user"));

            DynamicObjectCollection periodScopeColl = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "notifiedstaffs", notifyStaffArray);

            dynamicObject.set("notifiedstaffs", periodScopeColl);
        }

        // 设置开始日期、结束日期
        dynamicObject.set("startdate", log.getInspectionStartDate());
        dynamicObject.set("enddate", log.getInspectionEndDate());

        // 设置执行日期、完成日期
        dynamicObject.set("execdate", log.getExecDate());
        dynamicObject.set("finishdate", log.getFinishDate());

        // 设置执行状态、执行结果
        dynamicObject.set("execstatus", log.getExecStatus().getNumber());
        dynamicObject.set("execresult", log.getExecResult().getNumber());

        // 设置对应的配置id
        dynamicObject.set("inspection_config", log.getInspectionConfigId());

        //设置执行人为当前用户
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());

        // 修复结果
        if (log.getInspectionRepairResult() != null) {
            dynamicObject.set("repairresult", log.getInspectionRepairResult().getNumber());
        }

        // 执行成功无需记录其他信息
        if (log.getExecResult() == InspectionExecResult.SUCCESS) {
            return dynamicObject;
        }

        // Dispatches on the runtime subtype. A log of any other class, including a plain BaseLog,
        // keeps only the header fields set above.
        if(log instanceof BillInspectionLog){
            convertBillInspectionLog(log, dynamicObject);
        }else if(log instanceof AmtConsistencyLog) {
            convertAmtConsistencyLog(log, dynamicObject);
        }else if(log instanceof BillNotExistLog){
            convertBillNotExistLog(log, dynamicObject);
        }

        return dynamicObject;
    }

    /**
     * 转换并填充单据巡检结果
     * @param log   业务异常信息
     * @param dynamicObject 可以转换为日志表的动态对象
     */
    private void convertBillInspectionLog(BaseLog log, DynamicObject dynamicObject) {
        // The cast relies on convert having checked instanceof BillInspectionLog before calling.
        BillInspectionLog billInspectionLog = (BillInspectionLog) log;

        // All three entries belong to the header. Rows from every detail therefore accumulate in
        // the same error collections and are told apart only by their resultentryid.
        DynamicObjectCollection resultDetailColl = dynamicObject.getDynamicObjectCollection("entry_result_detail");

        // 主表错误业务单据信息
        DynamicObjectCollection errorBizInfoColl = dynamicObject.getDynamicObjectCollection("entry_error_bizinfo");
        // 主表错误执行记录信息
        DynamicObjectCollection chainErrorColl = dynamicObject.getDynamicObjectCollection("entry_exec_chainerror");

        // One id per detail is generated in a single batch. Each id is polled and set on its row
        // before that detail's error rows are written, because convertErrorBizInfoColl and
        // convertChainErrorColl read the row's id back to link their rows. With three details,
        // three ids are queued and polled in list order.
        Deque<Long> idQ = CommonUtils.batchGenerateIds(billInspectionLog.getBillInspectionDetailList().size());
        for (BillInspectionDetail detail : billInspectionLog.getBillInspectionDetailList()) {
            DynamicObject detailDO = resultDetailColl.addNew();

            detailDO.set("id", idQ.poll());
            detailDO.set("e_detail_inspecttarget", detail.getInspectTarget().getCode());
            detailDO.set("e_detail_bizobj", detail.getBizBill());
            detailDO.set("e_detail_inspectrange", detail.getInspectRange());
            detailDO.set("e_detail_inspectresult", detail.getExecResult().getNumber());

            // 将错误业务单据填充到主表
            List<BillInspectionDetail.BillObject> errorBizBillList = detail.getErrorBizBillList();
            // This call must come after the row id is set above, otherwise the linked error rows
            // would not carry this detail's id.
            convertErrorBizInfoColl(errorBizBillList, errorBizInfoColl, detailDO);

            // 将错误执行记录填充到主表
            List<BillInspectionDetail.BillObject> errorExecRecordList = detail.getErrorExecRecordList();
            convertChainErrorColl(errorExecRecordList, chainErrorColl, detailDO);

            detailDO.set("e_detail_repairmethod", detail.getRepairMethod());
            // Passes an empty string as the default for a detail without a repair result, unlike
            // the other enum fields, which are read directly.
            detailDO.set("e_detail_repairreuslt", CommonUtils.getEnumNumberOrDefault(detail.getRepairResult(),""));

            // 关联的业务规则id
            detailDO.set("e_detail_matchrule", detail.getMatchRuleId());
        }
    }

    /**
     * 将异常业务单据信息列表进行转换，并填充到日志表中
     * @param errorBizBillList  异常业务单据信息列表
     * @param errorBizInfoColl  目标表中的错误业务单据信息集合
     * @param detailDO          对应的巡检检查结果行
     */
    private void convertErrorBizInfoColl(List<BillInspectionDetail.BillObject> errorBizBillList, DynamicObjectCollection errorBizInfoColl, DynamicObject detailDO) {
        // 如果单据列表不空，则尝试转换
        if (CollectionUtils.isNotEmpty(errorBizBillList)) {
            // Builds a comma-separated summary of the bill numbers for the detail row's display
            // field, while every bill still gets its own entry row.
            StringBuilder displayNumberSb = new StringBuilder();

            for (BillInspectionDetail.BillObject billObject : errorBizBillList) {
                DynamicObject errorBizInfoDO = errorBizInfoColl.addNew();

                errorBizInfoDO.set("a_resultentryid", detailDO.getLong("id"));
                errorBizInfoDO.set("a_bizbillid", billObject.getId());
                errorBizInfoDO.set("a_errorinfo", billObject.getInspectErrorType().getNumber());
                errorBizInfoDO.set("a_bizbillnumber", billObject.getNumber());
                // Every new error row starts as pending repair, whatever the log's overall repair
                // result is.
                errorBizInfoDO.set("a_repairresult", InspectionRepairResult.PENDING.getNumber());

                // A number is appended only if the current length plus its own length stays below
                // 1023, so with the trailing comma the text never exceeds 1023 characters, and it
                // is at most 1022 after trimming. Numbers that do not fit are skipped, not cut.
                // For example, at length 1015 an 8-character number is left out, yet a later
                // 5-character one can still be added.
                if (displayNumberSb.length() + billObject.getNumber().length() < 1023) {
                    displayNumberSb.append(billObject.getNumber());
                    displayNumberSb.append(",");
                }
            }

            if (displayNumberSb.length() > 0) {
                // Drops the trailing comma. The guard covers the case where no number fit and the
                // builder stayed empty, which leaves an empty summary.
                displayNumberSb.deleteCharAt(displayNumberSb.length() - 1);
            }

            detailDO.set("e_detail_errorbizinfo", displayNumberSb.toString());
        }
    }

    /**
     * 将异常执行记录信息列表进行转换，并填充到日志表中
     * @param errorExecRecordList   异常执行记录信息列表
     * @param chainErrorColl        目标表中的错误执行记录信息集合
     * @param detailDO              对应的巡检检查结果行
     */
    private void convertChainErrorColl(List<BillInspectionDetail.BillObject> errorExecRecordList, DynamicObjectCollection chainErrorColl, DynamicObject detailDO) {
        // 如果执行记录列表不空，则尝试转换
        if (CollectionUtils.isNotEmpty(errorExecRecordList)) {
            // Applies the same row-per-record and capped-summary rules as convertErrorBizInfoColl,
            // here to execution records and the b_ fields.
            StringBuilder displayNumberSb = new StringBuilder();

            for (BillInspectionDetail.BillObject billObject : errorExecRecordList) {
                DynamicObject errorBizInfoDO = chainErrorColl.addNew();

                errorBizInfoDO.set("b_resultentryid", detailDO.getLong("id"));
                errorBizInfoDO.set("b_execrecordid", billObject.getId());
                errorBizInfoDO.set("b_errorinfo", billObject.getInspectErrorType().getNumber());
                errorBizInfoDO.set("b_execrecordnumber", billObject.getNumber());
                errorBizInfoDO.set("b_repairresult", InspectionRepairResult.PENDING.getNumber());

                if (displayNumberSb.length() + billObject.getNumber().length() < 1023) {
                    displayNumberSb.append(billObject.getNumber());
                    displayNumberSb.append(",");
                }
            }

            if (displayNumberSb.length() > 0) {
                displayNumberSb.deleteCharAt(displayNumberSb.length() - 1);
            }

            detailDO.set("e_detail_errorexecrecord", displayNumberSb.toString());
        }

    }

    /**
     * Adds one entry_exec_record row per error info, holding the execution record id and its
     * repair result number.
     */
    private void convertBillNotExistLog(BaseLog log, DynamicObject dynamicObject) {
        BillNotExistLog billNotExistLog = (BillNotExistLog) log;

        // 没有执行明细记录的情况下无需转换
        if(CollectionUtils.isEmpty(billNotExistLog.getExecRecordErrorInfoList())){
            return;
        }

        DynamicObjectCollection execRecordColl = dynamicObject.getDynamicObjectCollection("entry_exec_record");

        for(BillNotExistInfo billNotExistInfo : billNotExistLog.getExecRecordErrorInfoList()){
            DynamicObject execRecordDO = execRecordColl.addNew();

            execRecordDO.set("e_exec_record", billNotExistInfo.getExecRecordId());
            // Each info must carry a repair result, because its number is read without a null
            // check.
            execRecordDO.set("e_exec_repairresult", billNotExistInfo.getRepairResult().getNumber());
        }
    }

    /**
     * Adds one entry_consistency_error row per amount exception, copying report, organisation,
     * period, dimension combination, repair result and error text. Unlike the other subtypes, the
     * list is iterated without an empty check, so it must be non-null.
     */
    private void convertAmtConsistencyLog(BaseLog log, DynamicObject dynamicObject) {
        AmtConsistencyLog amtConsistencyLog = (AmtConsistencyLog) log;

        DynamicObjectCollection consistencyErrorColl = dynamicObject.getDynamicObjectCollection("entry_consistency_error");

        for(AmtExceptionInfo amtExceptionInfo : amtConsistencyLog.getAmtExceptionInfoList()){
            DynamicObject amtExceptionDO = consistencyErrorColl.addNew();

            amtExceptionDO.set("e_cons_reportid", amtExceptionInfo.getReportId());
            amtExceptionDO.set("e_cons_org", amtExceptionInfo.getOrgId());
            amtExceptionDO.set("e_cons_period", amtExceptionInfo.getPeriodId());
            amtExceptionDO.set("e_cons_errordim", amtExceptionInfo.getDimensionCombo());
            amtExceptionDO.set("e_cons_repairresult", amtExceptionInfo.getRepairResult().getNumber());
            amtExceptionDO.set("e_cons_errorinfo", amtExceptionInfo.getErrorInfo());
        }
    }
}
