/*
 * Builds the managers that assign bill trace ids for a ControlContext. The default manager is
 * returned bare, while the break manager gets four trace strategies attached in a fixed sequence,
 * three of which wrap one shared can-break strategy built from the execute parameters.
 */
package kd.tmc.fpm.business.mvc.service.control.factory;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.trace.IBillTraceIdManager;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.AbstractControlStrategy;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.AmountOppositeControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.CanBreakControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.DefaultBillTraceIdManager;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.MultiSourceNotBreakControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.ReportOrgChangeControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.SubjectFlowChangeControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * description: 业务单据链路id管理器工厂
 */
public class BillTraceIdManagerFactory {

    /**
     * Returns a plain DefaultBillTraceIdManager with no trace strategies added.
     */
    public static IBillTraceIdManager getDefaultBillTraceIdManager(ControlContext controlContext) {
        return new DefaultBillTraceIdManager(controlContext);
    }

    public static IBillTraceIdManager getControlTraceBreakManager(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // One can-break strategy instance holds the execute parameter list and is shared by the
        // report-org, subject-flow and amount-opposite strategies below, so all three delegate to
        // the same parameters; the multi-source strategy takes only the context.
        AbstractControlStrategy controlStrategy = new CanBreakControlTraceStrategy(controlContext, controlExecuteParamList);
        //这里的策略有先后顺序，不能改变顺序
        return new DefaultBillTraceIdManager(controlContext)
                .addControlTraceStrategy(new MultiSourceNotBreakControlTraceStrategy(controlContext))
                .addControlTraceStrategy(new ReportOrgChangeControlTraceStrategy(controlStrategy))
                .addControlTraceStrategy(new SubjectFlowChangeControlTraceStrategy(controlStrategy))
                .addControlTraceStrategy(new AmountOppositeControlTraceStrategy(controlStrategy))
                ;
    }

}
