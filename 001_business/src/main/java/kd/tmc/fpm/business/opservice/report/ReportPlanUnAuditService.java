/*
 * Un-audits report plans one at a time, unless the ReportOpType operation variable equals the
 * SERVICE type's number. Each entity's report is loaded with all its dimensions and passed to the
 * business service for an OP-type un-audit. A failure is recorded on the operation result for that
 * bill instead of aborting, so the remaining entities are still processed.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * @Description 填报计划_反审核
 */
public class ReportPlanUnAuditService extends AbstractTmcBizOppService {
    private ReportBizService reportBizService = new ReportBizService();
    private ReportRepository repository = new ReportRepository();

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        try (IFpmTracer tracer = IFpmTracer.getInstance();
             IFpmTraceSpan span = IFpmTracer.getInstance()
                     .createSpan(String.format("%s-%s", ReportPlanUnAuditService.class.getSimpleName(), "process"))) {
            String reportOpType = this.getOperationVariable().get("ReportOpType");
            if (ReportOpType.SERVICE.getNumber().equals(reportOpType)) {
                return;
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                span.addTag("Query report data");
                Report report = repository.loadReportWithAllDimension(dynamicObject.getLong("id"));

                span.addTag("De-approve Report");
                // The un-audit is always requested with type OP, whatever non-SERVICE value the
                // variable held.
                FpmOperateResult unAudit = reportBizService.unAuditReport(report, ReportOpType.OP);
                if (!unAudit.isSuccess()) {
                    // A bill R001 with messages a and b yields "R001:a;b"; the error carries the
                    // entity's primary key so the result shows which bill failed.
                    String errMsg = dynamicObject.get("billno") + ":" + String.join(";", unAudit.getMessageList());
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(errMsg);
                    operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                    operationResult.addErrorInfo(operateErrorInfo);
                    // Marking the result unsuccessful does not end the loop; later entities are
                    // still un-audited.
                    operationResult.setSuccess(false);

                    //校验不通过，单据状态重置为审核通过
                    dynamicObject.set("billstatus", BillStatusEnum.AUDIT.getValue());
                }
            }
            // Printed only after every entity has been handled; try-with-resources closes span and
            // tracer in either case.
            tracer.print();
        }
    }
}
