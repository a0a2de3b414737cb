/*
 * Audits adjustment bills one at a time through the plan change business service, inside a trace
 * span whose trace is printed after the span has closed. The selector adds the bill number and
 * status, so a failure message can name the bill and the status can be set back. Bills that fail
 * are reported in the operation result and returned to the submitted status.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * @description 调整单审核
 */
public class ReportChangeAuditService extends AbstractTmcBizOppService {
    private IPlanChangeBizService changeBizService = new PlanChangeBizServiceImpl();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        try (IFpmTracer tracer = IFpmTracer.getInstance()) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("ReportChangeAuditService")) {
                span.addTag("ReportChangeAuditService_audit");
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long id = dynamicObject.getLong("id");

                    // Each bill is audited by its own id, so a failed bill does not stop the loop
                    // over the remaining bills.
                    FpmOperateResult<Void> audit = changeBizService.audit(id);
                    if (!audit.isSuccess()) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        // The message is the bill number, a colon, then the service messages
                        // joined by semicolons, e.g. BN01:msg1;msg2.
                        operateErrorInfo.setMessage(dynamicObject.get("billno") + ":" + String.join(";", audit.getMessageList()));
                        operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                        this.operationResult.addErrorInfo(operateErrorInfo);
                        this.operationResult.setSuccess(false);
                        dynamicObject.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                    }
                }
            }
            tracer.print();
        }
    }
}
